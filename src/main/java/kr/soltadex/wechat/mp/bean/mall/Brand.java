/*
 * Holds only the contact page, as a Page bean, for an order's brand_info.
 */
package kr.soltadex.wechat.mp.bean.mall;

/**
 * 商家信息（客服页面），用于微信好物圈订单。
 */
public class Brand {

    private Page contact_detail_page;

    public Page getContact_detail_page() {
        return contact_detail_page;
    }

    public void setContact_detail_page(Page contact_detail_page) {
        this.contact_detail_page = contact_detail_page;
    }
}
