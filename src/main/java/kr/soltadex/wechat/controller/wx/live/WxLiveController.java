/*
 * Exposes WeChat live-streaming queries as POST endpoints under /live. They cover the live
 * application's token, live details, viewing details, and audience information for viewers sent on
 * to a mini-program mall. Each handler passes the JSON body, bound to a DataRequest, straight to
 * WxLiveService and returns its DataResponse, keeping no state besides the injected service.
 */
package kr.soltadex.wechat.controller.wx.live;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.wx.WxLiveService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description : 微信直播
 */
@Api(value = "微信直播", description = "微信直播相关接口", tags = "wxLiveService")
@RestController
@RefreshScope
@RequestMapping("/live")
public class WxLiveController {
    /**
     * Private field injection; each handler calls it with no null check, so a required
     * WxLiveService bean must exist for the controller to start.
     */
    @Autowired
    private WxLiveService liveService;

    /**
     * Description  获取微信直播应用的token
     */
    @ApiOperation(value = "获取微信直播应用的token")
    @RequestMapping(value = "/getToken", method = RequestMethod.POST)
    public DataResponse getToken(@RequestBody DataRequest req) {
        // This route is /live/getToken, which differs from WxController's
        // /wxAuth/getEnterpriseWechat/token by class prefix and path, so the two getToken handlers
        // coexist without a mapping clash.
        return liveService.getToken(req);
    }

    /**
     * @Description :  获取跳转小程序商城的直播观众信息
     */
    @ApiOperation(value = "获取跳转小程序商城的直播观众信息")
    @RequestMapping(value = "/getLivingShareInfo", method = RequestMethod.POST)
    public DataResponse getLivingShareInfo(@RequestBody DataRequest req) {
        return liveService.getLivingShareInfo(req);
    }


    /**
     * @Description : 获取直播详情
     */
    @ApiOperation(value = "获取直播详情")
    @RequestMapping(value = "/getLivingInfo", method = RequestMethod.POST)
    public DataResponse getLivingInfo(@RequestBody DataRequest req) {
        return liveService.getLivingInfo(req);
    }

    /**
     * @Description :  获取直播观看明细
     */
    @ApiOperation(value = "获取直播观看明细")
    @RequestMapping(value = "/getWatchStat", method = RequestMethod.POST)
    public DataResponse getWatchStat(@RequestBody DataRequest req) {
        return liveService.getWatchStat(req);
    }


}
