package kr.soltadex.wechat.mp.bean.wxa;

/**
 * 获取小程序码（wxa/getwxacode）的请求参数：在 weixin-popular 的 Getwxacode 上增加 path 的设置和 is_hyaline。
 */
public class Getwxacode extends weixin.popular.bean.wxa.Getwxacode {

    /** 是否需要透明底色 */
    private Boolean is_hyaline;

    /**
     * 设置小程序页面路径（可带参数）；weixin-popular 中该字段的设置方法名为 setScene。
     */
    public void setPath(String path) {
        super.setScene(path);
    }

    public Boolean getIs_hyaline() {
        return is_hyaline;
    }

    public void setIs_hyaline(Boolean is_hyaline) {
        this.is_hyaline = is_hyaline;
    }
}
