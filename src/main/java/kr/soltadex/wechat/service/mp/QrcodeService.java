/*
 * Declares one operation that produces a parameterised QR code from a DataRequest.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface QrcodeService {

    /** 带参数二维码 */
    public DataResponse produce(DataRequest dataRequest);
}
