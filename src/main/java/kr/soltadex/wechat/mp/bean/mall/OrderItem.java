/*
 * Describes one purchased product line: item code and SKU, quantity, total fee, thumbnail, title,
 * unit and original price, category names and a detail page. No field in the order beans holds it
 * directly, so it travels inside OrderExtInfo's product_info JSON.
 */
package kr.soltadex.wechat.mp.bean.mall;

import java.util.List;

/**
 * 订单商品，微信好物圈订单 product_info.item_list 的元素。
 */
public class OrderItem {

    private String item_code;
    private String sku_id;
    /**
     * amount, total_fee, unit_price and original_price are independent fields. Nothing here
     * derives total_fee from amount and unit_price, so the caller sets each one.
     */
    private Integer amount;
    private Integer total_fee;
    private String thumb_url;
    private String title;
    private Integer unit_price;
    private Integer original_price;
    private List<String> category_list;
    /**
     * Reuses the shared Page bean, the same type used for the brand contact page and the order
     * detail page.
     */
    private Page item_detail_page;

    public String getItem_code() {
        return item_code;
    }

    public void setItem_code(String item_code) {
        this.item_code = item_code;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Integer getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(Integer total_fee) {
        this.total_fee = total_fee;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(Integer unit_price) {
        this.unit_price = unit_price;
    }

    public Integer getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(Integer original_price) {
        this.original_price = original_price;
    }

    public List<String> getCategory_list() {
        return category_list;
    }

    public void setCategory_list(List<String> category_list) {
        this.category_list = category_list;
    }

    public Page getItem_detail_page() {
        return item_detail_page;
    }

    public void setItem_detail_page(Page item_detail_page) {
        this.item_detail_page = item_detail_page;
    }
}
