/*
 * Builds the signature package a web page needs to configure the WeChat JS-SDK for one public
 * account. It loads the account into the injected publicManager and takes a jsapi ticket from it.
 * It then signs timestamp, nonce, ticket and url with SHA-1 over a key=value string. When a url is
 * given, it also builds an OAuth authorize link under the configured component appid.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import weixin.popular.api.SnsAPI;
import kr.soltadex.wechat.mp.util.SignatureUtil;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.JssdkService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JssdkServiceImpl implements JssdkService {
    private static final Logger log = LogManager.getLogger(JssdkServiceImpl.class);
    @Autowired
    PublicManager publicManager;
    @Autowired
    GetWechatInfo getWechatInfo;

    /**
     * Open-platform component appid read from the component.appid property and passed to the
     * authorize link builder.
     */
    @Value("${component.appid}")
    String component_appid;
    @Override
    public DataResponse get(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String url = data_jo.getString("url");
        String state = data_jo.getString("state");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        // The jsapi ticket read below comes from this manager, so setPublic must run first.
        publicManager.setPublic(publicInfo);
        // The timestamp is in seconds, not milliseconds: 12345678 ms becomes "12345".
        String timestamp = String.valueOf(System.currentTimeMillis()/1000L);
        // Sixteen random letters and digits serve as the nonce; the same value goes into both the
        // signature and the response.
        String randomstr = RandomStringUtils.randomAlphanumeric(16);
        Map mp = new HashMap<>();
        mp.put("timestamp",timestamp);
        mp.put("noncestr",randomstr);
        mp.put("jsapi_ticket",publicManager.getJssdkAccessToken());
        mp.put("url",url);
        SignatureUtil su = new SignatureUtil();
        // Only the key order of middlemp is used; the loop reads the values back from mp.
        Map middlemp = su.doSort(mp,false);
        Object value = null;
        StringBuffer sb = new StringBuffer();
        // Builds key=value pairs joined by "&", e.g. jsapi_ticket=T&noncestr=N&timestamp=S&url=U
        // if doSort orders keys ascending.
        for (Object key : middlemp.keySet()){
            value= mp.get(key);
            if (sb.length() > 0) {
                sb.append("&");
            }
            // A null url is concatenated as the text null, so it still appears as a url=null pair.
            sb.append(key + "=" + value);
        }
        log.debug("signstring->"+sb.toString());
        // SHA-1 of the joined string, as 40 hex characters. The timestamp and noncestr returned
        // below are the exact values that were signed.
        String sign = DigestUtils.sha1Hex(sb.toString());
        log.debug("sign->"+sign);
        String auth_url=null;
        JSONObject signjo = new JSONObject();
        // The authorize link is built only when StringUtils.isNotNull accepts url; otherwise
        // auth_url stays null in the response.
        if(StringUtils.isNotNull(url)){
            auth_url = SnsAPI.connectOauth2Authorize(
                    public_appid,
                    url,
                    true,state,component_appid);
        }

        try {
            signjo.put("auth_url",auth_url);
            signjo.put("public_appid",public_appid);
            signjo.put("signature",sign);
            signjo.put("timestamp",timestamp);
            signjo.put("noncestr",randomstr);
            log.info("signjo;"+signjo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DataResponse dataResponse = new DataResponse();
        // There is no failure path: code is set to 0 and msg to success whatever the ticket lookup
        // returned. Unlike FansServiceImpl, this sets code rather than status.
        dataResponse.setId(dataRequest.getId())
                .setCode("0")
                .setMsg("success")
                .setData(signjo);
        return  dataResponse;
    }
}
