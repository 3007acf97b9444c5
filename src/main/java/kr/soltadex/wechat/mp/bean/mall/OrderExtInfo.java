/*
 * Groups the nested parts of an order. Express, brand and the order detail page are typed beans,
 * while product and promotion data are raw JSONObjects. It is the ext_info of an Order and links
 * it to Express, Brand and Page.
 */
package kr.soltadex.wechat.mp.bean.mall;

import com.alibaba.fastjson.JSONObject;

/**
 * 订单扩展信息（商品、物流、优惠、商家、支付方式、用户、订单详情页），用于微信好物圈订单。
 */
public class OrderExtInfo {

    /**
     * product_info is untyped. OrderItem, documented as the element of product_info.item_list, is
     * not referenced by any field, so its values must be placed into this JSONObject by whoever
     * builds it.
     */
    private JSONObject product_info;
    private Express express_info;
    private JSONObject promotion_info;
    private Brand brand_info;
    private Integer payment_method;
    private String user_open_id;
    private Page order_detail_page;

    public JSONObject getProduct_info() {
        return product_info;
    }

    public void setProduct_info(JSONObject product_info) {
        this.product_info = product_info;
    }

    public Express getExpress_info() {
        return express_info;
    }

    public void setExpress_info(Express express_info) {
        this.express_info = express_info;
    }

    public JSONObject getPromotion_info() {
        return promotion_info;
    }

    public void setPromotion_info(JSONObject promotion_info) {
        this.promotion_info = promotion_info;
    }

    public Brand getBrand_info() {
        return brand_info;
    }

    public void setBrand_info(Brand brand_info) {
        this.brand_info = brand_info;
    }

    public Integer getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(Integer payment_method) {
        this.payment_method = payment_method;
    }

    public String getUser_open_id() {
        return user_open_id;
    }

    public void setUser_open_id(String user_open_id) {
        this.user_open_id = user_open_id;
    }

    public Page getOrder_detail_page() {
        return order_detail_page;
    }

    public void setOrder_detail_page(Page order_detail_page) {
        this.order_detail_page = order_detail_page;
    }
}
