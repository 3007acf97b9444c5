/*
 * Routes three enterprise WeChat operations under /enterPriseWechat to EnterPriseWechatService: a
 * shared entry point for back-office calls, redirect URL building and H5 user id lookup. Each
 * handler is a POST that binds the JSON body to a DataRequest and returns the service's
 * DataResponse unchanged.
 */
package kr.soltadex.wechat.controller.wx;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.enterPriseWx.EnterPriseWechatService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信：组织结构等后台接口、网页授权重定向地址、H5 用户id
 */
@Api(value = "企业微信", description = "企业微信服务", tags = "enterPriseWechatService")
@RestController
@RefreshScope
@RequestMapping("/enterPriseWechat")
public class EnterPriseWechatController {

    @Autowired
    EnterPriseWechatService enterPriseWechatService;

    /**
     * Description  企业微信后台接口调用统一方法
     */
    @ApiOperation(value = "企业微信后台接口调用统一方法")
    @RequestMapping(value = "/enterPriseBackgroundCommonMethod", method = RequestMethod.POST)
    public DataResponse enterPriseBackgroundCommonMethod(@RequestBody DataRequest dataRequest) {
        // All back-office operations share this one path, and only the request is passed on, so
        // the operation to run must be chosen from the request contents inside the service.
        return enterPriseWechatService.enterPriseBackgroundCommonMethod(dataRequest);
    }

    /**
     * Description  获取重定向url
     */
    @ApiOperation(value = "获取重定向url")
    @RequestMapping(value = "/getRedirectUrlCommon", method = RequestMethod.POST)
    public DataResponse getRedirectUrlCommon(@RequestBody DataRequest dataRequest) {
        return enterPriseWechatService.getRedirectUrlCommon(dataRequest);
    }

    /**
     * Description  H5 获取企业微信用户id
     */
    @ApiOperation(value = "H5 获取企业微信用户id")
    @RequestMapping(value = "/getH5UserId", method = RequestMethod.POST)
    public DataResponse getH5UserId(@RequestBody DataRequest dataRequest) {
        return enterPriseWechatService.getH5UserId(dataRequest);
    }
}
