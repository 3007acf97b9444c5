/*
 * Exposes the official-account template message endpoints under /wechat/mp/template: listing,
 * deleting, counting, the batch endpoint and sending. Each handler takes a POST, binds its JSON
 * body to a DataRequest and passes it unchanged to the MsgTemplateService method of the same name.
 * It returns that service's DataResponse as the response body, so all checks and WeChat calls
 * happen in the service.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.MsgTemplateService;
import kr.soltadex.wechat.swagger.SwaggerNote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号模板消息：模板库和模板消息发送
 */
@Api(description = "公众号模板消息", value = "公众号模板消息", tags = "mpTemplate")
@RestController
@RequestMapping("/wechat")
public class MsgTemplateController {
    /**
     * Field-injected; the controller holds no other state, so every handler uses this one service
     * instance.
     */
    @Autowired
    MsgTemplateService msgTemplateService;

    @ApiOperation(value = "获取模板列表", notes = "")
    @RequestMapping(value = "/mp/template/getMsgTemplateInfo", method = RequestMethod.POST)
    public DataResponse getMsgTemplateInfo(@RequestBody DataRequest request) {

        return msgTemplateService.getMsgTemplateInfo(request);
    }

    @ApiOperation(value = "删除模板", notes = SwaggerNote.MsgTemplate_Del)
    @RequestMapping(value = "/mp/template/delMsgTemplate", method = RequestMethod.POST)
    public DataResponse delMsgTemplate(@RequestBody DataRequest request) {

        return msgTemplateService.delMsgTemplate(request);
    }

    @ApiOperation(value = "获取模板数量", notes = "")
    @RequestMapping(value = "/mp/template/getMsgTemplateCount", method = RequestMethod.POST)
    public DataResponse getMsgTemplateCount(@RequestBody DataRequest request) {

        return msgTemplateService.getMsgTemplateCount(request);
    }

    @ApiOperation(value = "添加模板", notes = SwaggerNote.MsgTemplate_List)
    @RequestMapping(value = "/mp/template/getBatchMsgTemplate", method = RequestMethod.POST)
    public DataResponse getBatchMsgTemplate(@RequestBody DataRequest request) {

        return msgTemplateService.getBatchMsgTemplate(request);
    }

    /**
     * Nothing is caught here, so an exception thrown by the service propagates to Spring's error
     * handling instead of becoming a DataResponse.
     */
    @ApiOperation(value = "发送模板消息", notes = SwaggerNote.MsgTemplate_Pub)
    @RequestMapping(value = "/mp/template/sendMsgTemplate", method = RequestMethod.POST)
    public DataResponse sendMsgTemplate(@RequestBody DataRequest request) {

        return msgTemplateService.sendMsgTemplate(request);
    }
}
