package kr.soltadex.wechat.service.enterPriseWx;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Service;

/**
 * 企业微信接口调用
 */
@Service
public interface EnterPriseWechatService {


    /**
     * 企业微信后台接口调用统一方法
     */
    DataResponse enterPriseBackgroundCommonMethod(DataRequest request);

    /**
     * 获取重定向url
     */
    DataResponse getRedirectUrlCommon(DataRequest request);

    /**
     * H5 获取企业微信用户id
     */
    DataResponse getH5UserId(DataRequest request);

}
