/*
 * Serves one POST endpoint, /wechat/mp/jssdk/get, which passes the request envelope to
 * JssdkService.get and returns its response as is. The JS-SDK signature is produced inside the
 * service.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.JssdkService;
import kr.soltadex.wechat.swagger.SwaggerNote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号JS-SDK
 */
@Api(description = "公众号JS-SDK", value = "公众号JS-SDK", tags = "mpJssdk")
@RestController
@RequestMapping("/wechat")
public class JssdkController {
    /**
     * Injected by Spring into a package-private field, so a test in the same package can replace
     * it with a stub.
     */
    @Autowired
    JssdkService jssdkService;

    @ApiOperation(value = "获取JS-SDK签名", notes = SwaggerNote.JSSDK_INFO)
    @RequestMapping(value = "/mp/jssdk/get", method = RequestMethod.POST)
    public DataResponse get(@RequestBody DataRequest request) {

        return jssdkService.get(request);
    }
}
