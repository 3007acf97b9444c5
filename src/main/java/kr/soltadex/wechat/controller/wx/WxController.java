/*
 * Exposes personal and enterprise WeChat operations as JSON-over-POST endpoints under /wxAuth,
 * covering login, QR codes, contacts, moments and chat messages. Each handler binds the request
 * body to a DataRequest and passes it unchanged to the matching WxService method. It returns that
 * method's DataResponse as the response body, so the controller holds no state beyond the injected
 * service. Because the bean is @RefreshScope, Spring Cloud rebuilds it after a configuration
 * refresh, and the service is injected again into the new instance.
 */
package kr.soltadex.wechat.controller.wx;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.wx.WxService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 微信的login相关控制器
 **/


@Api(value = "微信绑定", description = "个人微信服务", tags = "wxService")
@RestController
@RefreshScope
@RequestMapping("/wxAuth")
public class WxController {


    private static final Logger log = LogManager.getLogger(WxController.class);

    @Autowired
    WxService wxService;

    /**
     * Description  微信登入验证
     */
    @ApiOperation(value = "微信登入验证")
    @RequestMapping(value = "/checkLogin", method = RequestMethod.POST)
    public DataResponse checkLogin(@RequestBody DataRequest dataRequest) {
        // Nothing in the body is read or validated here, so the fields a login check needs are
        // defined only by WxService.checkLogin; Spring rejects a body that is not valid JSON
        // before this line runs.
        return wxService.checkLogin(dataRequest);
    }


    /**
     * Description  获取二维码
     */
    @ApiOperation("获取二维码")
    @RequestMapping(value = "/genQrcode", method = RequestMethod.POST)
    public DataResponse genQrcode(@RequestBody DataRequest dataRequest) {
        // Like the other handlers, this route accepts only POST, so Spring answers a GET on
        // /wxAuth/genQrcode with 405 before the service is reached.
        return wxService.genQrcode(dataRequest);
    }


    /**
     * Description 获取所有联系人
     */
    @ApiOperation(value = "获取所有联系人")
    @RequestMapping(value = "/getContactList", method = RequestMethod.POST)
    public DataResponse getContactList(@RequestBody DataRequest dataRequest) {
        return wxService.getContactList(dataRequest);
    }

    /**
     * Description 获取状态
     */
    @ApiOperation(value = "获取状态")
    @RequestMapping(value = "/getState", method = RequestMethod.POST)
    public DataResponse getState(@RequestBody DataRequest dataRequest) {
        return wxService.getState(dataRequest);
    }


    /**
     * Description  微信注销
     */
    @PostMapping("/logout")
    @ApiOperation(value = "微信注销")
    public DataResponse loginOut(@RequestBody DataRequest dataRequest) {
        // The route is /logout, the handler is loginOut and the service method is userLogout, so
        // searching by one name will not find the others. @PostMapping here is equivalent to the
        // RequestMapping with POST used elsewhere.
        return wxService.userLogout(dataRequest);
    }


    /**
     * Description  上传朋友圈图片
     */
    @ApiOperation(value = "上传朋友圈图片")
    @RequestMapping(value = "/snsUploadImg", method = RequestMethod.POST)
    public DataResponse snsUploadImg(@RequestBody DataRequest dataRequest) {
        return wxService.snsUploadImg(dataRequest);
    }

    /**
     * Description  发布朋友圈
     */
    @ApiOperation(value = "发布朋友圈")
    @RequestMapping(value = "/snsPublish", method = RequestMethod.POST)
    public DataResponse snsPublish(@RequestBody DataRequest dataRequest) {
        return wxService.snsPublish(dataRequest);
    }

    /**
     * Description  删除朋友圈
     */
    @ApiOperation(value = "删除朋友圈")
    @RequestMapping(value = "/snsRemove", method = RequestMethod.POST)
    public DataResponse snsRemove(@RequestBody DataRequest dataRequest) {
        return wxService.snsRemove(dataRequest);
    }


    /**
     * Description  获取在线用户
     */
    @ApiOperation(value = "获取在线用户")
    @RequestMapping(value = "/getOnlineUsers", method = RequestMethod.POST)
    public DataResponse getOnlineUsers(@RequestBody DataRequest dataRequest) {
        return wxService.getOnlineUsers(dataRequest);
    }


    /**
     * Description  获取用户二维码
     */
    @ApiOperation(value = "获取用户二维码")
    @RequestMapping(value = "/getUserQrcode", method = RequestMethod.POST)
    public DataResponse getUserQrcode(@RequestBody DataRequest dataRequest) {
        return wxService.getUserQrcode(dataRequest);
    }

    /**
     * Description 发送聊天消息
     */
    @ApiOperation(value = "发送聊天消息")
    @RequestMapping(value = "/sendMsg", method = RequestMethod.POST)
    public DataResponse sendMsg(@RequestBody DataRequest dataRequest) {
        return wxService.sendMsg(dataRequest);
    }

    /**
     * @Description : 获取企业微信token
     */
    @RequestMapping(value = "/getEnterpriseWechat/token", method = RequestMethod.POST)
    public DataResponse getToken(@RequestBody DataRequest dataRequest) {
        // Unlike its siblings, this route has a nested segment (/wxAuth/getEnterpriseWechat/token)
        // and no @ApiOperation.
        return wxService.getEnterpriseWechatToken(dataRequest);
    }

    /**
     * Description  获取企业微信用户的code2session
     */
    @ApiOperation(value = "获取企业微信用户的code2session")
    @RequestMapping(value = "/getQYCode2Session", method = RequestMethod.POST)
    public DataResponse getQYCode2Session(@RequestBody DataRequest dataRequest) {
        // Enterprise WeChat handlers use the same WxService as the personal WeChat ones, each
        // going to its own method rather than to a separate service.
        return wxService.getQYCode2Session(dataRequest);
    }


    /**
     * Description  推送企业微信消息
     */
    @ApiOperation(value = "推送企业微信消息")
    @RequestMapping(value = "sendQYMsg", method = RequestMethod.POST)
    public DataResponse sendQYMsg(@RequestBody DataRequest dataRequest) {
        // The mapping has no leading slash; Spring joins it with the class-level /wxAuth, so the
        // route is still /wxAuth/sendQYMsg.
        return wxService.sendQYMsg(dataRequest);
    }
}
