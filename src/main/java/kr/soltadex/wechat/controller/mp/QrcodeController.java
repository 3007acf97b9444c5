/*
 * Serves a single POST endpoint, /wechat/mp/qrcode/produce, whose JSON body binds to a
 * DataRequest. It hands that request straight to QrcodeService.produce and returns the result
 * unchanged.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.QrcodeService;
import kr.soltadex.wechat.swagger.SwaggerNote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号二维码
 */
@Api(description = "公众号二维码", value = "公众号二维码", tags = "mpQrcode")
@RestController
@RequestMapping("/wechat")
public class QrcodeController {
    @Autowired
    QrcodeService qrcodeService;

    /**
     * All request fields are read by the service; this handler only binds the body and forwards
     * it.
     */
    @ApiOperation(value = "生成带参数二维码", notes = SwaggerNote.PRODUCE_QRCODE)
    @RequestMapping(value = "/mp/qrcode/produce", method = RequestMethod.POST)
    public DataResponse produce(@RequestBody DataRequest request) {

        return qrcodeService.produce(request);
    }
}
