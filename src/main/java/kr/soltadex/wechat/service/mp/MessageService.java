/*
 * Declares messaging operations: direct sends, mass sends with their lookup and deletion, and
 * temporary media upload. Each passes its arguments inside a DataRequest and returns a
 * DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * WechatMessageService
 * mp微信消息模块
 */

public interface MessageService {

    //主动发送微信消息
    public DataResponse sendMessage(DataRequest dataRequest);

    //群发消息
    public DataResponse mass(DataRequest dataRequest);
    public DataResponse getMass(DataRequest dataRequest);
    public DataResponse delMass(DataRequest dataRequest);

    //素材管理 - 上传临时素材
    public DataResponse uploadTempMedia(DataRequest dataRequest);

}
