/*
 * Exposes POST endpoints under /wechat/mini for mini program operations: code2Session, access
 * tokens, several forms of QR code, decryption, template messages and live room listing. Each
 * handler takes the request body as a DataRequest, passes it unchanged to the matching
 * MiniProgramService method, and returns that method's DataResponse as is. The controller adds no
 * validation, conversion or shared state, so the service decides which keys the data must hold and
 * what the response contains. Only code2Session carries @WebLog and logs its result.
 */
package kr.soltadex.wechat.controller.authorize;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.MiniProgramService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 小程序
 */
@Api(description = "小程序", value = "小程序", tags = "miniWechat")
@RestController
@RequestMapping("/wechat")
public class MiniProgramController {
    private static final Logger log = LogManager.getLogger(MiniProgramController.class);
    @Autowired
    MiniProgramService miniProgramService;

    /**
     * 小程序，获取code2Session
     */
    @WebLog(description = "获取code2Session")
    @ApiOperation(value = "获取code2Session", notes = "")
    @RequestMapping(value = "/mini/code2Session", method = RequestMethod.POST)
    public DataResponse code2Session(@RequestBody DataRequest request) {

        // The body goes to the service untouched, so the fields that code2Session needs are
        // defined entirely by MiniProgramService.
        DataResponse dataResponse = miniProgramService.code2Session(request);
        // String concatenation logs the response through DataResponse's own toString, at info
        // level on every call.
        log.info("-----code2Session---------" + dataResponse);
        return dataResponse;
    }

    /**
     * 小程序，获取accessToken
     */
    @ApiOperation(value = "获取accessToken", notes = "")
    @RequestMapping(value = "/mini/getAccessToken", method = RequestMethod.POST)
    public DataResponse getAccessToken(@RequestBody DataRequest request) {

        return miniProgramService.getAccessToken(request);
    }
    /**
     * The path carries a V2 suffix, but the handler calls the service method getWXACodeUnlimit.
     * The handler for /mini/getWXACodeUnlimitImage calls a separate method,
     * getWXACodeUnlimitImage.
     */
    @ApiOperation(value = "生成小程序二维码", notes = "")
    @RequestMapping(value = "/mini/getWXACodeUnlimitV2", method = RequestMethod.POST)
    public DataResponse getWXACodeUnlimitV2(@RequestBody DataRequest request) {

        return miniProgramService.getWXACodeUnlimit(request);
    }
    /**
     * 生成小程序二维码
     */
    @ApiOperation(value = "生成小程序二维码", notes = "")
    @RequestMapping(value = "/mini/getWXACode", method = RequestMethod.POST)
    public DataResponse getWXACode(@RequestBody DataRequest request) {

        return miniProgramService.getWXACode(request);
    }

    /**
     * Calls getWXACodeImage, which is a different service method from the getWXACode behind
     * /mini/getWXACode. The service decides how the two outputs differ.
     */
    @ApiOperation(value = "生成小程序二维码图片", notes = "")
    @RequestMapping(value = "/mini/getWXACodeImage", method = RequestMethod.POST)
    public DataResponse getWXACodeImage(@RequestBody DataRequest request) {

        return miniProgramService.getWXACodeImage(request);
    }
    /**
     * Decryption inputs such as the ciphertext and session data must sit in the request data under
     * whatever keys MiniProgramService.decrypt reads. This handler does not check them.
     */
    @ApiOperation(value = "验证加密", notes = "")
    @RequestMapping(value = "/mini/decrypt", method = RequestMethod.POST)
    public DataResponse decrypt(@RequestBody DataRequest request) {

        return miniProgramService.decrypt(request);
    }



    @ApiOperation(value = "发送消息", notes = "")
    @RequestMapping(value = "/mini/sendTemplateMessage", method = RequestMethod.POST)
    public DataResponse sendTemplateMessage(@RequestBody DataRequest request) {

        return miniProgramService.sendTemplateMessage(request);
    }

    /**
     * The path is all lower case (getliveinfo), unlike the other mini paths, and clients must
     * match it exactly.
     */
    @ApiOperation(value = "获取小程序直播列表", notes = "")
    @RequestMapping(value = "/mini/getliveinfo", method = RequestMethod.POST)
    public DataResponse getliveinfo(@RequestBody DataRequest request) {

        return miniProgramService.getliveinfo(request);
    }

    @ApiOperation(value = "生成小程序二维码链接", notes = "")
    @RequestMapping(value = "/mini/getWXACodeUnlimitImage", method = RequestMethod.POST)
    public DataResponse getWXACodeUnlimitImage(@RequestBody DataRequest request) {

        return miniProgramService.getWXACodeUnlimitImage(request);
    }
}
