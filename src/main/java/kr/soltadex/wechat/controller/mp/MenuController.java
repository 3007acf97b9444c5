/*
 * Publishes and reads a public account's menu. publish converts data.menu into a weixin-popular
 * MenuButtons and passes it, with data.public_appid, to MenuService; getMenu passes only the
 * appid. Both hand the service's raw string reply to answer, which parses it and maps errcode 0 to
 * SUCCESS with the parsed JSON as data. Any other errcode becomes FAILED with errmsg, and the
 * request id is echoed in both cases.
 */
package kr.soltadex.wechat.controller.mp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.wechat.service.mp.MenuService;
import weixin.popular.bean.menu.MenuButtons;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号菜单：data 中 public_appid（发布时还有 menu，即 {"button":[...]}），返回微信的应答 JSON
 */
@Api(description = "公众号菜单", value = "公众号菜单", tags = "mpMenu")
@RestController
@RequestMapping("/wechat")
public class MenuController {
    @Autowired
    MenuService menuService;

    @ApiOperation(value = "发布菜单", notes = "")
    @RequestMapping(value = "/mp/menu/publish", method = RequestMethod.POST)
    public DataResponse publish(@RequestBody DataRequest request) {
        JSONObject data = request.getData();
        // Keys inside menu must match MenuButtons' properties, e.g. {"button":[...]}, for the
        // buttons to carry over.
        MenuButtons menu = JSON.toJavaObject(data.getJSONObject("menu"), MenuButtons.class);
        return answer(request, menuService.publish(menu, data.getString("public_appid")));
    }

    @ApiOperation(value = "获取菜单", notes = "")
    @RequestMapping(value = "/mp/menu/getMenu", method = RequestMethod.POST)
    public DataResponse getMenu(@RequestBody DataRequest request) {
        return answer(request, menuService.getMenu(request.getData().getString("public_appid")));
    }

    /** 微信应答 errcode 非 0（或无应答）为失败 */
    private DataResponse answer(DataRequest request, String result) {
        // fastjson returns null for a null or empty reply, which sends it to the failure branch
        // with msg "处理失败".
        JSONObject jo = JSON.parseObject(result);
        DataResponse dataResponse = new DataResponse().setId(request.getId());
        // getIntValue gives 0 when errcode is absent, so a reply without errcode, such as a plain
        // menu object, counts as success. A reply with errcode 1 becomes FAILED with code "-1" and
        // that reply's errmsg.
        if (jo == null || jo.getIntValue("errcode") != 0) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(jo == null ? "处理失败" : jo.getString("errmsg"));
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(jo);
    }
}
