/*
 * Carries the shipping fee and the package list for express_info in OrderExtInfo. Both fields are
 * nullable, so an unset one stays null.
 */
package kr.soltadex.wechat.mp.bean.mall;

import java.util.List;

/**
 * 订单物流信息（运费、包裹列表），用于微信好物圈订单。
 */
public class Express {

    private Integer price;
    private List<ExpressPackage> express_package_info_list;

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public List<ExpressPackage> getExpress_package_info_list() {
        return express_package_info_list;
    }

    public void setExpress_package_info_list(List<ExpressPackage> express_package_info_list) {
        this.express_package_info_list = express_package_info_list;
    }
}
