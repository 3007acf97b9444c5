/*
 * Describes one variant of a Product with an id, price, status and its attribute list. Unlike the
 * Integer money fields in OrderItem, price and status are strings, so whatever text the caller
 * sets is kept unchanged.
 */
package kr.soltadex.wechat.mp.bean.mall;

import java.util.List;

/**
 * 商品 SKU，用于微信好物圈导入商品。
 */
public class Sku {

    private String sku_id;
    private String price;
    private String status;
    private List<ProductAttr> sku_attr_list;

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<ProductAttr> getSku_attr_list() {
        return sku_attr_list;
    }

    public void setSku_attr_list(List<ProductAttr> sku_attr_list) {
        this.sku_attr_list = sku_attr_list;
    }
}
