/*
 * Adds a nullable is_hyaline flag to the library's unlimited code request. WxaAPI serializes this
 * bean with fastjson as the request body.
 */
package kr.soltadex.wechat.mp.bean.wxa;

/**
 * 获取不限数量小程序码（wxa/getwxacodeunlimit）的请求参数：在 weixin-popular 的 Getwxacodeunlimit 上增加 is_hyaline。
 */
public class Getwxacodeunlimit extends weixin.popular.bean.wxa.Getwxacodeunlimit {

    /** 是否需要透明底色 */
    private Boolean is_hyaline;

    public Boolean getIs_hyaline() {
        return is_hyaline;
    }

    public void setIs_hyaline(Boolean is_hyaline) {
        this.is_hyaline = is_hyaline;
    }
}
