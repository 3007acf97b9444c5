/*
 * Declares product and order operations, each taking a DataRequest and returning a DataResponse.
 * Products can only be imported, while orders can also be updated and deleted.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface MallService {

    /** 商品管理 */
    public DataResponse importProduct(DataRequest dataRequest);

    /** 订单管理 */
    public DataResponse importOrder(DataRequest dataRequest);
    public DataResponse updateOrder(DataRequest dataRequest);
    public DataResponse deleteOrder(DataRequest dataRequest);
}
