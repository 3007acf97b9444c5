/*
 * Exposes the public-account fan endpoints under /wechat/mp/fans as POST handlers. Each takes the
 * DataRequest envelope from the JSON body and returns FansService's DataResponse unchanged. The
 * controller does no validation or mapping of its own, so the data fields each call needs are
 * decided by the service.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.FansService;
import kr.soltadex.wechat.swagger.SwaggerNote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号粉丝
 */
@Api(description = "公众号粉丝", value = "公众号粉丝", tags = "mpFans")
@RestController
@RequestMapping("/wechat")
public class FansController {
    /**
     * The field is package-private and injected by Spring, so a test in the same package can
     * assign a stub directly.
     */
    @Autowired
    FansService fansService;

    /**
     * The body is bound by Spring's message converter, not by DataRequest.getRequestPayload, so a
     * missing body is rejected before this method runs.
     */
    @ApiOperation(value = "获取粉丝信息", notes = SwaggerNote.FANS_INFO)
    @RequestMapping(value = "/mp/fans/getFansInfo", method = RequestMethod.POST)
    public DataResponse getFansInfo(@RequestBody DataRequest request) {

        return fansService.getFansInfo(request);
    }

    @ApiOperation(value = "获取粉丝列表", notes = SwaggerNote.FANS_LIST)
    @RequestMapping(value = "/mp/fans/getFansList", method = RequestMethod.POST)
    public DataResponse getFansList(@RequestBody DataRequest request) {

        return fansService.getFansList(request);
    }

    /**
     * Labelled as exchanging a web authorisation code for an openid. The code itself travels
     * inside request data.
     */
    @ApiOperation(value = "网页授权code换取openid", notes = SwaggerNote.SCOPE_BASE)
    @RequestMapping(value = "/mp/fans/getWebAuthorize", method = RequestMethod.POST)
    public DataResponse getWebAuthorize(@RequestBody DataRequest request) {

        return fansService.getWebAuthorize(request);
    }

    @ApiOperation(value = "网页授权获取用户信息", notes = SwaggerNote.SCOPE_INFO)
    @RequestMapping(value = "/mp/fans/scopeInfo", method = RequestMethod.POST)
    public DataResponse scopeInfo(@RequestBody DataRequest request) {

        return fansService.scopeInfo(request);
    }
}
