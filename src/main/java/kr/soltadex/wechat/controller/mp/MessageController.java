/*
 * Provides five POST endpoints under /wechat/mp/message, each forwarding to the MessageService
 * method of the same name: customer-service send, mass send, mass status query, mass deletion and
 * temporary media upload. Handlers take the DataRequest bound from the JSON body and return the
 * service's DataResponse unchanged, so the data fields each call needs are set by the service.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.MessageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号消息：客服消息、群发、临时素材
 */
@Api(description = "公众号消息", value = "公众号消息", tags = "mpMessage")
@RestController
@RequestMapping("/wechat")
public class MessageController {
    /**
     * Injected by Spring into a package-private field, so a test in the same package can assign a
     * stub directly.
     */
    @Autowired
    MessageService messageService;

    @ApiOperation(value = "发送客服消息", notes = "")
    @RequestMapping(value = "/mp/message/sendMessage", method = RequestMethod.POST)
    public DataResponse sendMessage(@RequestBody DataRequest request) {

        return messageService.sendMessage(request);
    }

    /**
     * Labelled as mass sending, as opposed to sendMessage, which is labelled as a customer-service
     * message.
     */
    @ApiOperation(value = "群发消息", notes = "")
    @RequestMapping(value = "/mp/message/mass", method = RequestMethod.POST)
    public DataResponse mass(@RequestBody DataRequest request) {

        return messageService.mass(request);
    }

    @ApiOperation(value = "查询群发消息发送状态", notes = "")
    @RequestMapping(value = "/mp/message/getMass", method = RequestMethod.POST)
    public DataResponse getMass(@RequestBody DataRequest request) {

        return messageService.getMass(request);
    }

    @ApiOperation(value = "删除群发消息", notes = "")
    @RequestMapping(value = "/mp/message/delMass", method = RequestMethod.POST)
    public DataResponse delMass(@RequestBody DataRequest request) {

        return messageService.delMass(request);
    }

    /**
     * Temporary media are handled here, while permanent materials go through MaterialController.
     */
    @ApiOperation(value = "上传临时素材", notes = "")
    @RequestMapping(value = "/mp/message/uploadTempMedia", method = RequestMethod.POST)
    public DataResponse uploadTempMedia(@RequestBody DataRequest request) {

        return messageService.uploadTempMedia(request);
    }
}
