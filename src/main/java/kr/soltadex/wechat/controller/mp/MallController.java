/*
 * Provides four POST endpoints under /wechat/mp/mall that map one-to-one onto MallService: product
 * import, order import, order update and order delete. Each passes the body-bound DataRequest
 * through and returns the service's DataResponse, so field checks and result codes are decided
 * there. The empty Swagger notes leave these operations without extra description.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.MallService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信好物圈：商品导入，订单导入、修改和删除
 */
@Api(description = "微信好物圈", value = "微信好物圈", tags = "mpMall")
@RestController
@RequestMapping("/wechat")
public class MallController {
    /**
     * Injected by Spring into a package-private field, so a test in the same package can assign a
     * stub directly.
     */
    @Autowired
    MallService mallService;

    /**
     * Every handler here accepts only POST, so Spring MVC answers other HTTP methods on these
     * paths with 405.
     */
    @ApiOperation(value = "导入商品", notes = "")
    @RequestMapping(value = "/mp/mall/importProduct", method = RequestMethod.POST)
    public DataResponse importProduct(@RequestBody DataRequest request) {

        return mallService.importProduct(request);
    }

    @ApiOperation(value = "导入订单", notes = "")
    @RequestMapping(value = "/mp/mall/importOrder", method = RequestMethod.POST)
    public DataResponse importOrder(@RequestBody DataRequest request) {

        return mallService.importOrder(request);
    }

    @ApiOperation(value = "修改订单", notes = "")
    @RequestMapping(value = "/mp/mall/updateOrder", method = RequestMethod.POST)
    public DataResponse updateOrder(@RequestBody DataRequest request) {

        return mallService.updateOrder(request);
    }

    @ApiOperation(value = "删除订单", notes = "")
    @RequestMapping(value = "/mp/mall/deleteOrder", method = RequestMethod.POST)
    public DataResponse deleteOrder(@RequestBody DataRequest request) {

        return mallService.deleteOrder(request);
    }
}
