/*
 * Provides eight POST endpoints under /wechat/mp/material, each forwarding to the MaterialService
 * method of the same name. They cover permanent news and image materials: adding, modifying,
 * uploading an in-article image, fetching one material, deleting, counting and listing. Each
 * handler passes the body-bound DataRequest straight through and returns the service's
 * DataResponse, so request fields, validation and error codes are all decided in the service.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.MaterialService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号永久素材：图文、图片的新增、修改、查询、统计、列表和删除
 */
@Api(description = "公众号永久素材", value = "公众号永久素材", tags = "mpMaterial")
@RestController
@RequestMapping("/wechat")
public class MaterialController {
    /**
     * Injected by Spring into a package-private field, so a test in the same package can replace
     * it with a stub.
     */
    @Autowired
    MaterialService materialService;

    @ApiOperation(value = "新增永久图文素材", notes = "")
    @RequestMapping(value = "/mp/material/addNews", method = RequestMethod.POST)
    public DataResponse addNews(@RequestBody DataRequest request) {

        return materialService.addNews(request);
    }

    /**
     * Labelled as uploading an image for use inside article content, which is distinct from
     * addImage, labelled as adding a permanent image material.
     */
    @ApiOperation(value = "上传图文消息内的图片", notes = "")
    @RequestMapping(value = "/mp/material/addNewsImage", method = RequestMethod.POST)
    public DataResponse addNewsImage(@RequestBody DataRequest request) {

        return materialService.addNewsImage(request);
    }

    @ApiOperation(value = "修改永久图文素材", notes = "")
    @RequestMapping(value = "/mp/material/modNews", method = RequestMethod.POST)
    public DataResponse modNews(@RequestBody DataRequest request) {

        return materialService.modNews(request);
    }

    @ApiOperation(value = "新增永久图片素材", notes = "")
    @RequestMapping(value = "/mp/material/addImage", method = RequestMethod.POST)
    public DataResponse addImage(@RequestBody DataRequest request) {

        return materialService.addImage(request);
    }

    /**
     * Fetches a single material by the identifiers in request data; getBatchMaterial below returns
     * a list instead.
     */
    @ApiOperation(value = "获取永久素材", notes = "")
    @RequestMapping(value = "/mp/material/getMaterialInfo", method = RequestMethod.POST)
    public DataResponse getMaterialInfo(@RequestBody DataRequest request) {

        return materialService.getMaterialInfo(request);
    }

    @ApiOperation(value = "删除永久素材", notes = "")
    @RequestMapping(value = "/mp/material/delMaterial", method = RequestMethod.POST)
    public DataResponse delMaterial(@RequestBody DataRequest request) {

        return materialService.delMaterial(request);
    }

    /**
     * The read-only operations here, count, list and fetch, are still POST because the envelope
     * travels in the body.
     */
    @ApiOperation(value = "获取素材总数", notes = "")
    @RequestMapping(value = "/mp/material/getMaterialCount", method = RequestMethod.POST)
    public DataResponse getMaterialCount(@RequestBody DataRequest request) {

        return materialService.getMaterialCount(request);
    }

    @ApiOperation(value = "获取素材列表", notes = "")
    @RequestMapping(value = "/mp/material/getBatchMaterial", method = RequestMethod.POST)
    public DataResponse getBatchMaterial(@RequestBody DataRequest request) {

        return materialService.getBatchMaterial(request);
    }
}
