/*
 * Serves fan lookups against the WeChat APIs through the weixin-popular client. The public-account
 * calls first load that account's info by appid and hand it to the injected publicManager, then
 * read the access token from it, so setPublic must precede getAccessToken. The web-authorization
 * exchange does the same with platformManager and the open-platform info. It returns an openid and
 * a user access_token that scopeInfo later takes as input. Each method echoes the request id,
 * marks the response FAILED with the API's errmsg when isSuccess is false, and otherwise returns
 * SUCCESS with a JSON payload.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import weixin.popular.api.SnsAPI;
import weixin.popular.api.UserAPI;
import weixin.popular.bean.sns.SnsToken;
import weixin.popular.bean.user.FollowResult;
import weixin.popular.bean.user.User;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PlatformManager;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.FansService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FansServiceImpl implements FansService {
    private static final Logger log = LogManager.getLogger(FansServiceImpl.class);
    @Autowired
    PublicManager publicManager;
    @Autowired
    PlatformManager platformManager;
    @Autowired
    GetWechatInfo getWechatInfo;

    /** 获取用户信息 **/
    @Override
    public DataResponse getFansInfo(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String openid = data_jo.getString("openid");
        // The account info is fetched on every call, and setPublic on the next line replaces
        // whatever account this injected manager held before.
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);
        // The token comes from the manager configured just above, so this call depends on the
        // setPublic before it.
        User user =  UserAPI.userInfo(publicManager.getAccessToken(), openid);

        DataResponse dataResponse = new DataResponse();
        // The request id is copied so the caller can pair this response with its request.
        dataResponse.setId(dataRequest.getId());
        if(!user.isSuccess()){
            dataResponse.setStatus(Status.FAILED).setMsg(user.getErrmsg());
            return  dataResponse;
        }
        // The fastjson round trip (serialize, then parse) turns the User bean into a JSONObject
        // keyed by its bean properties.
        dataResponse.setStatus(Status.SUCCESS).setMsg(user.getErrmsg()).setData(JSON.parseObject(JSON.toJSONString(user)));
        return dataResponse;
    }

    /** 获取粉丝列表 **/
    @Override
    public DataResponse getFansList(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        // next_openid is passed unchanged to UserAPI.userGet. It is null when the request data
        // lacks the key, since getString returns null for a missing key.
        String next_openid = data_jo.getString("next_openid");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);
        FollowResult user =  UserAPI.userGet(publicManager.getAccessToken(), next_openid);

        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        if(!user.isSuccess()){
            dataResponse.setStatus(Status.FAILED).setMsg(user.getErrmsg());
            return  dataResponse;
        }
        // Same round trip as getFansInfo, giving the FollowResult as a JSONObject.
        dataResponse.setStatus(Status.SUCCESS).setMsg(user.getErrmsg()).setData(JSON.parseObject(JSON.toJSONString(user)));
        return dataResponse;
    }

    /** 网页授权code换取access_token **/
    @Override
    public DataResponse getWebAuthorize(DataRequest dataRequest) {
        //将用户授权后的code转成openid,需要应用获取access_token和component_appid_access_token
        JSONObject data_jo = dataRequest.getData();
        log.debug("---->appid:"+data_jo.getString("appid"));
        // The keys differ from the other methods: appid names the public account and open_appid
        // the open-platform component.
        String public_appid = data_jo.getString("appid");
        String component_appid = data_jo.getString("open_appid");
        String code = data_jo.getString("code");
        data_jo.getString("component_access_token");
        log.debug("------>open_appid:"+component_appid);
        // The open-platform info is installed into platformManager before the exchange below,
        // whose component access token is read from that manager.
        JSONObject platJo = getWechatInfo.getOpenInfo(component_appid);
        platformManager.setDef_wx_platform(platJo);
        // Exchanges the authorization code for a user token on behalf of public_appid,
        // authenticated by component_appid and the component access token.
        SnsToken snsToken = SnsAPI.oauth2ComponentAccessToken(public_appid,code,component_appid,platformManager.getAccessToken());
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        try {
            log.debug("openid:"+snsToken.getOpenid());
        } catch (Exception e) {
            log.error(" error:"+e.getLocalizedMessage(),e);
        }

        if(!snsToken.isSuccess()){
            dataResponse.setStatus(Status.FAILED).setMsg(snsToken.getErrmsg());
            return  dataResponse;
        }
        // Only scope, openid, access_token and unionid are copied out. They are nested under a
        // message key, so callers read data.message.openid rather than data.openid.
        JSONObject return_data = new JSONObject();
        return_data.put("scope",snsToken.getScope());
        return_data.put("openid",snsToken.getOpenid());
        // This access_token and the openid above are exactly the inputs scopeInfo reads from its
        // request.
        return_data.put("access_token",snsToken.getAccess_token());
        return_data.put("unionid",snsToken.getUnionid());
        JSONObject result_data = new JSONObject();
        result_data.put("message",return_data);
        dataResponse.setStatus(Status.SUCCESS).setMsg(snsToken.getErrmsg()).setData(result_data);
        return dataResponse;
    }

    @Override
    public DataResponse scopeInfo(DataRequest dataRequest) {
        //scope为snsapi_base的时候只能获取openid，不能获取用户的其他信息
        //scope为snsapi_userinfo时再调用这个接口，获取用户的个人信息

        JSONObject request_data = dataRequest.getData();
        String access_token = request_data.getString("access_token");
        String openid = request_data.getString("openid");
        log.debug("----->scopeInfo:"+openid);
        // Uses the caller-supplied user access token directly, touching neither manager, and
        // always requests the zh_CN language for the profile.
        User user =  SnsAPI.userinfo(access_token, openid,"zh_CN");
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        if(!user.isSuccess()){
            dataResponse.setStatus(Status.FAILED).setMsg(user.getErrmsg());
            return  dataResponse;
        }
        dataResponse.setStatus(Status.SUCCESS).setMsg(user.getErrmsg()).setData(JSON.parseObject(JSON.toJSONString(user)));
        return dataResponse;
    }
}
