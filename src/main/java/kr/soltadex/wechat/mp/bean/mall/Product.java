/*
 * Describes one product for import: item code, title, description, image URLs, source mini program
 * path, categories and its SKUs. Lists are kept exactly as given, so the caller's order and any
 * duplicates stay in place.
 */
package kr.soltadex.wechat.mp.bean.mall;

import java.util.List;

/**
 * 商品信息，微信好物圈导入商品接口 product_list 的元素。
 */
public class Product {

    private String item_code;
    private String title;
    private String desc;
    private List<String> image_list;
    private String src_wxapp_path;
    private List<String> category_list;
    /**
     * Nesting runs from Product to Sku to ProductAttr, so attributes belong to a variant, not to
     * the product itself.
     */
    private List<Sku> sku_list;

    public String getItem_code() {
        return item_code;
    }

    public void setItem_code(String item_code) {
        this.item_code = item_code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getImage_list() {
        return image_list;
    }

    public void setImage_list(List<String> image_list) {
        this.image_list = image_list;
    }

    public String getSrc_wxapp_path() {
        return src_wxapp_path;
    }

    public void setSrc_wxapp_path(String src_wxapp_path) {
        this.src_wxapp_path = src_wxapp_path;
    }

    public List<String> getCategory_list() {
        return category_list;
    }

    public void setCategory_list(List<String> category_list) {
        this.category_list = category_list;
    }

    public List<Sku> getSku_list() {
        return sku_list;
    }

    public void setSku_list(List<Sku> sku_list) {
        this.sku_list = sku_list;
    }
}
