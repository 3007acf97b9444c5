/*
 * Declares the fan operations: profile lookup, follower lists, web-authorization code exchange and
 * scope-based user info. Each one maps a DataRequest to a DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface FansService {
    public DataResponse getFansInfo(DataRequest dataRequest);
    public DataResponse getFansList(DataRequest dataRequest);
    public DataResponse getWebAuthorize(DataRequest dataRequest);
    public DataResponse scopeInfo(DataRequest dataRequest);
}
