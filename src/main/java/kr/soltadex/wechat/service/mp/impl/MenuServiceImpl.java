/*
 * Publishes and reads an official account's custom menu. Each method loads the account info for
 * the given appid, passes it to publicManager.setPublic, uses publicManager's access token for the
 * MenuAPI call, and returns the call's result serialised to a JSON string.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weixin.popular.api.MenuAPI;
import weixin.popular.bean.BaseResult;
import weixin.popular.bean.menu.Menu;
import weixin.popular.bean.menu.MenuButtons;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.MenuService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MenuServiceImpl implements MenuService {
    private static final Logger log = LogManager.getLogger(MenuServiceImpl.class);
    @Autowired
    PublicManager publicManager;

    @Autowired
    GetWechatInfo getWechatInfo;

    @Override
    public String publish(MenuButtons menu, String publicAppid) {

        JSONObject publicInfo = getWechatInfo.getPublicInfo(publicAppid);
        log.debug("----->publicInfo:" + publicAppid + "," + publicInfo.toString());

        publicManager.setPublic(publicInfo);
        BaseResult br = null;
        try {
            // If menuCreate throws, the error is only logged and br stays null, so that null is
            // what gets serialised and returned.
            br = MenuAPI.menuCreate(publicManager.getAccessToken(),menu);
            log.debug("------br:"+br.isSuccess() +br.getErrcode());

        } catch (Exception e) {
             log.error("---publish error:"+e.getLocalizedMessage(),e);
        }

        return JSON.toJSONString(br);
    }

    @Override
    public String getMenu(String publicAppid) {
        JSONObject publicjo = getWechatInfo.getPublicInfo(publicAppid);
        publicManager.setPublic(publicjo);
        // There is no exception handling here, so failures from loading the account or from
        // menuGet propagate to the caller.
        Menu m = MenuAPI.menuGet(publicManager.getAccessToken());

        return JSON.toJSONString(m);

    }
}
