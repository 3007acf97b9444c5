/*
 * Declares mini-program operations: session code exchange, access tokens, four code-generation
 * variants, decryption, template messages and live info. Every method but one takes a DataRequest
 * and returns a DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * WechatMiniProgramService
 * 微信小程序模块
 */

public interface MiniProgramService {

    public DataResponse code2Session(DataRequest dataRequest);

    public DataResponse getAccessToken(DataRequest dataRequest);
    /**
     * Overload that takes the appid directly and returns the bare token string rather than a
     * DataResponse.
     */
    public String getAccessToken(String public_appid);

    public DataResponse getWXACode(DataRequest dataRequest);
    public DataResponse getWXACodeUnlimit(DataRequest dataRequest);
    public DataResponse getWXACodeImage(DataRequest dataRequest);
    public DataResponse getWXACodeUnlimitImage(DataRequest dataRequest);

    public DataResponse decrypt(DataRequest dataRequest);

    public DataResponse sendTemplateMessage(DataRequest dataRequest);

    public DataResponse getliveinfo(DataRequest dataRequest);
}
