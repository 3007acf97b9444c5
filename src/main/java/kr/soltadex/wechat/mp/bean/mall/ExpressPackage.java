/*
 * Describes one shipped package: carrier id and name, tracking code, ship time and the goods it
 * holds. An Express holds a list of these.
 */
package kr.soltadex.wechat.mp.bean.mall;

import com.alibaba.fastjson.JSONArray;

/**
 * 物流包裹信息，微信好物圈订单 express_info.express_package_info_list 的元素。
 */
public class ExpressPackage {

    private Integer express_company_id;
    private String express_company_name;
    private String express_code;
    /**
     * Ship time is a Long, so values beyond the int range fit; no unit is enforced here.
     */
    private Long ship_time;
    /**
     * Goods are kept as a raw fastjson JSONArray, so no type here checks the shape of their
     * elements; that is up to whoever fills the array.
     */
    private JSONArray express_goods_info_list;

    public Integer getExpress_company_id() {
        return express_company_id;
    }

    public void setExpress_company_id(Integer express_company_id) {
        this.express_company_id = express_company_id;
    }

    public String getExpress_company_name() {
        return express_company_name;
    }

    public void setExpress_company_name(String express_company_name) {
        this.express_company_name = express_company_name;
    }

    public String getExpress_code() {
        return express_code;
    }

    public void setExpress_code(String express_code) {
        this.express_code = express_code;
    }

    public Long getShip_time() {
        return ship_time;
    }

    public void setShip_time(Long ship_time) {
        this.ship_time = ship_time;
    }

    public JSONArray getExpress_goods_info_list() {
        return express_goods_info_list;
    }

    public void setExpress_goods_info_list(JSONArray express_goods_info_list) {
        this.express_goods_info_list = express_goods_info_list;
    }
}
