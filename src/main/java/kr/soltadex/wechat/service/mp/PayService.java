/*
 * Declares a single payment-information lookup from a DataRequest to a DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface PayService {
    public DataResponse getPayInfo(DataRequest dataRequest);
}
