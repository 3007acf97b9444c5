package kr.soltadex.wechat.service.wx;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 企业微信直播服务
 */
public interface WxLiveService {

    /**
     * 获取直播应用的token
     */
    DataResponse getToken(DataRequest req);

    /**
     * 获取跳转小程序商城的直播观众信息
     */
    DataResponse getLivingShareInfo(DataRequest req);

    /**
     * 获取直播详情
     */
    DataResponse getLivingInfo(DataRequest req);

    /**
     * 获取直播观看明细
     */
    DataResponse getWatchStat(DataRequest req);
}
