/*
 * Pairs a mini program page path with a customer service type. Brand, OrderExtInfo and OrderItem
 * all point to pages through it.
 */
package kr.soltadex.wechat.mp.bean.mall;

/**
 * 小程序页面信息（页面路径、客服类型），用于微信好物圈订单。
 */
public class Page {

    private String path;
    private Integer kf_type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getKf_type() {
        return kf_type;
    }

    public void setKf_type(Integer kf_type) {
        this.kf_type = kf_type;
    }
}
