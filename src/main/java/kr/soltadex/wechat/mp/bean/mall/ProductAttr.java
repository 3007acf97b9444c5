/*
 * Holds one name and value pair, both plain strings, describing a variant inside a Sku's
 * sku_attr_list.
 */
package kr.soltadex.wechat.mp.bean.mall;

/**
 * 商品 SKU 属性（属性名、属性值），用于微信好物圈导入商品。
 */
public class ProductAttr {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
