/*
 * Holds one open-platform record per instance and obtains component tokens and pre-authorization
 * codes from WeChat through ComponentAPI. Prototype scope gives each bean lookup its own instance
 * and so its own record. A caller must first load the record with a setDef_wx_platform overload,
 * because every getter goes through getOpen, which throws when nothing is set. New values are
 * written to MongoDB and Redis through GetWechatInfo and also onto the held record, so later calls
 * on the same instance reuse the token until its stored expiry.
 */
package kr.soltadex.wechat.open;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import weixin.popular.api.ComponentAPI;
import weixin.popular.bean.component.ApiGetAuthorizerInfoResult;
import weixin.popular.bean.component.ApiQueryAuthResult;
import weixin.popular.bean.component.ComponentAccessToken;
import weixin.popular.bean.component.ComponentReceiveXML;
import weixin.popular.bean.component.PreAuthCode;
import kr.soltadex.wechat.open.schema.Wx_Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @description  管理开放平台信息，令牌过期时重新获取
 */
//保持每次调用的时候都是重新当前的信息
@Component
@Scope("prototype")
public class PlatformManager {
    private static final Logger log =LogManager.getLogger(PlatformManager.class);
    /**
     * Set by setDef_wx_platform and then changed in place by getAccessToken and
     * getPreAuthorizeCode.
     */
    private Wx_Platform wx_platform;


    @Autowired
    private GetWechatInfo getWechatInfo;

    private Wx_Platform getOpen(){
        if(this.wx_platform!=null){
            return this.wx_platform;
        }
        log.error("getopen open info is null");
        throw new CommonException("-20","平台信息为空");
    };

    public void setDef_wx_platform(Wx_Platform platform){
        this.wx_platform = platform;
    }

    public void setDef_wx_platform(JSONObject platform){
        // Round-trips through JSON text to map the object's keys onto Wx_Platform fields.
        this.wx_platform = JSONObject.parseObject(platform.toJSONString(),Wx_Platform.class);
    }

    public void setDef_wx_platform(String platform){
        setDef_wx_platform(JSONObject.parseObject(platform));
    }

    public String getAccessToken() {
        // cattime is an absolute expiry in epoch milliseconds; when it is unset or already past, a
        // new token is requested with the appid, appsecret and stored component_verify_ticket.
        if(StringUtils.isNull(getOpen().getCattime())||System.currentTimeMillis()>getOpen().getCattime()){
            //过期获取更新令牌
            ComponentAccessToken cat =ComponentAPI.api_component_token(getOpen().getAppid(),getOpen().getAppsecret(),getOpen().getComponent_verify_ticket());
            if(cat==null||!cat.isSuccess()){
                log.error("get platform token error:"+(cat==null?"result is null":cat.getErrmsg()));
                throw new CommonException("-10","获取平台令牌失败，请重试");
            }
            long currentTime=System.currentTimeMillis();
            // The expiry is set 300 seconds before WeChat's lifetime so the token is renewed
            // before it lapses, e.g. expires_in 7200 gives now + 6900000 ms.
            currentTime+= (cat.getExpires_in()-300)*1000;
            //更新缓存中的令牌数据
            getWechatInfo.refreshOpenInfo(getAppid());
            //更新数据库中的令牌数据
            getWechatInfo.updateOpenAccessToken(cat,getOpen().getAppid(),currentTime);
            // Updating the held record lets later calls on this instance skip the request until
            // the new cattime.
            getOpen().setComponent_access_token(cat.getComponent_access_token());
            getOpen().setCattime(currentTime);
        }
        return getOpen().getComponent_access_token();
    }


    /**
     * 返回平台的APPID
     * @return
     */
    public String getAppid(){
        return getOpen().getAppid();
    };

    public String getPreAuthorizeCode() {
        // A new code is requested on every call; the stored pattime is only logged, never checked.
        log.info("current:"+System.currentTimeMillis()+",pattime:"+getOpen().getPattime());
        PreAuthCode pac = ComponentAPI.api_create_preauthcode(getAccessToken(),getAppid());
        if(pac==null){
            log.error("get platform precode error result is null");
            throw new CommonException("-10","获取授权码错误，请重试");
        }
        if(!pac.isSuccess()){
            log.error("get platform precode error:"+pac.getErrmsg());
            throw new CommonException("-10",StringUtils.valueOf(pac.getErrmsg(),"获取授权码错误，请重试"));
        }
            //更新时间比授权码过期时间少300秒
        long currentTime=System.currentTimeMillis();
        // For example, expires_in 600 stores now + 300000 ms.
        currentTime+= (pac.getExpires_in()-300)*1000;
        getWechatInfo.updatePreAuthorizeCode(pac.getPre_auth_code(),getAppid(),currentTime);
            //更新缓存
        getWechatInfo.refreshOpenInfo(getAppid());
        getOpen().setPre_authorized_token(pac.getPre_auth_code());
        getOpen().setPattime(currentTime);
        return getOpen().getPre_authorized_token();

    }

    public String getToken(){
        return getOpen().getToken();
    }

    public String getNewEncodingAeskey(){
        return getOpen().getNew_encoding_aeskey();
    }

    public String getOldEncodingAeskey(){
        return getOpen().getOld_encoding_aeskey();
    }

    public ApiQueryAuthResult getPublicAuthorize(String authorizeCode){
        // Going through getAccessToken renews an expired component token before the call;
        // getPublicInfo below does the same.
        return ComponentAPI.api_query_auth(getAccessToken(),getOpen().getAppid(),authorizeCode);
    }

    public ApiGetAuthorizerInfoResult getPublicInfo(String publicAppid){
        return ComponentAPI.api_get_authorizer_info(getAccessToken(),getOpen().getAppid(),publicAppid);
    }

    public void updateTicket(ComponentReceiveXML eventInfo){
        // Only the stores are updated; the held record keeps its old component_verify_ticket,
        // which getAccessToken uses until the record is reloaded.
        getWechatInfo.updateOpenTicket(eventInfo);
    }
}
