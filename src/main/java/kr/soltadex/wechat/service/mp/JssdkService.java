/*
 * Declares one operation that turns a DataRequest into a JS-SDK signing DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface JssdkService {

    public DataResponse get(DataRequest dataRequest);
}
