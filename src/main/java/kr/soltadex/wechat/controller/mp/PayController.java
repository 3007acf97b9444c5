/*
 * Provides one POST endpoint, /wechat/mp/pay/getPayInfo. It binds the JSON body to a DataRequest
 * and returns whatever PayService.getPayInfo builds from it, adding no checks or state of its own.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.PayService;
import kr.soltadex.wechat.swagger.SwaggerNote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信支付
 */
@Api(description = "微信支付", value = "微信支付", tags = "mpPay")
@RestController
@RequestMapping("/wechat")
public class PayController {
    @Autowired
    PayService payService;

    /**
     * There is no try/catch here, so a failure inside the service reaches Spring as an exception
     * rather than as a DataResponse.
     */
    @ApiOperation(value = "获取JSAPI支付参数", notes = SwaggerNote.GET_WECHAT_PAYINFO)
    @RequestMapping(value = "/mp/pay/getPayInfo", method = RequestMethod.POST)
    public DataResponse getPayInfo(@RequestBody DataRequest request) {

        return payService.getPayInfo(request);
    }
}
