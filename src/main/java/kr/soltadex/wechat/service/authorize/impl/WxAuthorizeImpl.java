/*
 * Receives WeChat open-platform push messages and sends each one to a handler bean. The XML body
 * is parsed into a ComponentReceiveXML, and its InfoType is mapped through WechatOpenAuthorizeType
 * to a bean name. That bean is fetched from Spring as a WechatOpenAuthorizer, which then processes
 * the message. Every return path gives back "success", including the ones where parsing or lookup
 * failed. The second method loads open-platform info into PlatformManager and then asks it for a
 * pre-authorization code.
 */
package kr.soltadex.wechat.service.authorize.impl;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import weixin.popular.bean.component.ComponentReceiveXML;
import weixin.popular.util.XMLConverUtil;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PlatformManager;
import kr.soltadex.wechat.service.authorize.WechatOpenAuthorizeType;
import kr.soltadex.wechat.service.authorize.WechatOpenAuthorizer;
import kr.soltadex.wechat.service.authorize.WxAuthorize;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WxAuthorizeImpl implements WxAuthorize {

    private static final Logger log = LogManager.getLogger(WxAuthorizeImpl.class);

    @Autowired
    PlatformManager platformManager;

    @Autowired
    GetWechatInfo getWechatInfo;


    @Override
    public String authorize(String param) {
        log.debug("data:" + param);
        if (StringUtils.isNull(param)) {
            log.error("open event param is null");
            // Bad or missing input is only logged, and the same "success" reply as a handled
            // message is returned.
            return "success";
        }

        //初始化Xml对象
        ComponentReceiveXML authorizeinfo = XMLConverUtil.convertToObject(ComponentReceiveXML.class, param);
        if (authorizeinfo == null) {
            log.error("not init ComponentReceiveXML by data:" + param);
            return "success";
        }

        // A code with no enum entry, or an entry with no bean name, ends the handling here.
        WechatOpenAuthorizeType oat = WechatOpenAuthorizeType.getByCode(authorizeinfo.getInfoType());
        if (oat == null || StringUtils.isNull(oat.getBeanName())) {
            log.error("not find WechatOpenAuthorizeType by code:" + authorizeinfo.getInfoType());
            return "success";
        }
        String disposeBeanName = oat.getBeanName();

        // The bean is resolved by name at runtime and must implement WechatOpenAuthorizer, or the
        // cast throws.
        WechatOpenAuthorizer wop = (WechatOpenAuthorizer) SpringUtils.getBean(disposeBeanName);
        if (wop == null) {
            log.error("can not create instance by className:" + disposeBeanName);
            return "success";
        }

        // Any exception from the handler propagates to the caller instead of turning into
        // "success".
        wop.dispose(authorizeinfo);

        return "success";

    }

    @Override
    public String getPreAuthorizeCode(String openAppid) {
        JSONObject openInfo = getWechatInfo.getOpenInfo(openAppid);
        // The platform info must be set before getPreAuthorizeCode is called, because that call
        // reads it from the same PlatformManager.
        platformManager.setDef_wx_platform(openInfo);
        return platformManager.getPreAuthorizeCode();
    }

}
