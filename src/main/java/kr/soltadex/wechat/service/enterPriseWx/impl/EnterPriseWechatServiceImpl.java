/*
 * Calls enterprise WeChat (WeCom) server APIs and builds its OAuth links, wrapping every outcome
 * in a DataResponse. The generic call can fill url, requestMethod and scene from a named
 * EnterpriseWechatUrlEnum. It then gets an access token from WxService, sends a GET or POST to
 * baseUrl + url, and accepts only errcode 0. The redirect method reads the active applet config
 * for a corp from def_enterprise_wechat and picks a redirect enum by corp code and type. The H5
 * method exchanges an OAuth code for the user's id. Failures set only msg; code "0" and SUCCESS
 * are set on success paths alone.
 */
package kr.soltadex.wechat.service.enterPriseWx.impl;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.net.URLEncoder;

import kr.soltadex.business.EnterPriseWechatDirectUrlEnum;
import kr.soltadex.business.EnterpriseWechatUrlEnum;
import kr.soltadex.common.util.HttpClientUtils;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.wechat.service.enterPriseWx.EnterPriseWechatService;
import kr.soltadex.wechat.service.wx.WxService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 企业微信接口统一
 */
@Component
public class EnterPriseWechatServiceImpl implements EnterPriseWechatService {

    private final static Logger log = LoggerFactory.getLogger(EnterPriseWechatServiceImpl.class);

    /**
     * Prefix for both API calls: the enum's or request's url, and "/user/getuserinfo", are
     * appended to it.
     */
    @Value("${work.weixin.baseUrl}")
    private String baseUrl;

    @Autowired
    private WxService wxService;

    /**
     * Base of the OAuth authorize link built by getRedirectUrlCommon.
     */
    @Value("${work.weixin.oauthUrl}")
    private String oauthUrl;

    /**
     * Passed to EnterPriseWechatDirectUrlEnum.getUrl so each profile gets its own redirect
     * address.
     */
    @Value("${spring.profiles.active}")
    private String active;

    private static final String SCOPE = "snsapi_base";

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * 企业微信部分接口统一调用
     */
    @Override
    public DataResponse enterPriseBackgroundCommonMethod(DataRequest request) {
        JSONObject data = request.getData();

        String url = "";

        // A named enum overwrites any url, requestMethod and scene already in data. An unknown
        // name makes valueOf throw IllegalArgumentException before the try block, so it is not
        // caught here.
        if (StringUtils.isNotNull(data.getString("enum"))) {
            String name = data.getString("enum");
            EnterpriseWechatUrlEnum enterpriseWechatUrlEnum = EnterpriseWechatUrlEnum.valueOf(name);
            data.put("url", enterpriseWechatUrlEnum.getUrl());
            data.put("requestMethod", enterpriseWechatUrlEnum.getRequestMethod());
            data.put("scene", enterpriseWechatUrlEnum.getScene());
        }

        DataResponse backResponse = new DataResponse();
        // 获取token
        DataResponse tokenResponse = wxService.getEnterpriseWechatToken(request);

        url = data.getString("url");
        String requestMethod = data.getString("requestMethod");
        JSONObject params = data.getJSONObject("params");

        // A failed token response is returned to the caller unchanged.
        if (!"0".equals(tokenResponse.getCode())) {
            return tokenResponse;
        }
        String token = tokenResponse.getData().getString("token");
        String s = "";
        try {
            // Only "get" and "post" send a request; any other method leaves s empty, which ends at
            // the empty-response branch. POST sends the whole data object as its body, not just
            // params.
            StringBuilder requestUrl = new StringBuilder(baseUrl);
            requestUrl.append(url).append("?access_token=").append(token);
            //GET 传参
            if ("get".equals(requestMethod)) {
                // Null params iterate over an empty key set. Only non-null values are appended,
                // each UTF-8 URL-encoded; for example {"userid":"a b"} adds "&userid=a+b".
                for (String param : StringUtils.isNotNull(params) ? params.keySet() : new JSONObject().keySet()) {
                    if (StringUtils.isNotNull(params.getString(param))) {
                        requestUrl.append("&").append(param).append("=").append(URLEncoder.encode(params.getString(param), "UTF-8"));
                    }
                }
                s = HttpClientUtils.executeGet(requestUrl.toString(), null);
            } else if ("post".equals(requestMethod)) {
                // post
                s = HttpClientUtils.executePost(requestUrl.toString(), data.toJSONString(), null);
            }

            // access_token 不写入日志
            log.info("企业微信请求地址和参数:{} {}", url, params);
            if (StringUtils.isNull(s)) {
                backResponse.setMsg("请求企业微信组织结构返回为空。");
                return backResponse;
            }
            JSONObject responseObj = JSONObject.parseObject(s);
            // errcode is compared as the string "0", so a body without errcode also takes the
            // error path.
            if (!"0".equals(responseObj.getString("errcode"))) {
                backResponse.setMsg(responseObj.getString("errmsg"));
                log.error("企业微信接口返回异常:{}", responseObj.getString("errmsg"));
                return backResponse;
            }
            backResponse.setData(responseObj);
            backResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("请求成功");
            return backResponse;
        } catch (Exception e) {
            // An exception only sets msg; the response keeps no success code.
            log.error("获取企业微信异常失败:{}", e.getLocalizedMessage(), e);
            backResponse.setMsg(e.getLocalizedMessage());
        }
        return backResponse;
    }


    /**
     * 获取重定向访问地址
     */
    @Override
    public DataResponse getRedirectUrlCommon(DataRequest request) {

        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        String type = data.getString("type");

        if (StringUtils.isNull(type)) {
            response.setMsg("重定向类型为空");
            return response;
        }

        String corp_code = data.getString("corp_code");
        //查询资质数据
        DBObject query = new BasicDBObject();
        // Only an active config with scene_type "applet" for the given corp_code matches.
        query.put("is_active", "Y");
        query.put("corp_code", corp_code);
        query.put("scene_type", "applet");

        DBObject applet = mongoTemplate.getCollection("def_enterprise_wechat").findOne(query);
        if (StringUtils.isNull(applet)) {
            response.setMsg("未查询到应用信息");
            return response;
        }

        // The stored corpId becomes the appid of the authorize link, or an empty string if it is
        // missing.
        String appId = applet.get("corpId") != null ? applet.get("corpId").toString() : "";

        StringBuilder url = new StringBuilder(this.oauthUrl);
        // Only these two corp codes are supported. Type "KPI_REDIRECT_URL" selects the KPI
        // redirect and any other type selects the delivery redirect; for example C10042 with type
        // "X" uses DELIVERY_TH_URL.
        if ("C10041".equals(corp_code)) {
            if ("KPI_REDIRECT_URL".equals(type)) {
                type = "KPI_REDIRECT_CK_URL";
            } else {
                type = "DELIVERY_CK_URL";
            }
            url.append("?appid=").append(appId)
                    .append("&redirect_uri=")
                    .append(EnterPriseWechatDirectUrlEnum.valueOf(type).getUrl(active))
                    .append("&response_type=code&scope=").append(SCOPE).append("&state=PVH#wechat_redirect");
        } else if ("C10042".equals(corp_code)) {
            if ("KPI_REDIRECT_URL".equals(type)) {
                type = "KPI_REDIRECT_TH_URL";
            } else {
                type = "DELIVERY_TH_URL";
            }
            url.append("?appid=").append(appId)
                    .append("&redirect_uri=")
                    .append(EnterPriseWechatDirectUrlEnum.valueOf(type).getUrl(active))
                    .append("&response_type=code&scope=").append(SCOPE).append("&state=PVH#wechat_redirect");
        } else {
            // Any other corp code returns an error even when a config row was found.
            response.setMsg("未配置该企业的重定向地址");
            return response;
        }

        JSONObject backData = new JSONObject();
        backData.put("redirect_url", url.toString());
        // The result data is {"redirect_url": ...}.
        response.setCode("0");
        response.setStatus(Status.SUCCESS);
        response.setData(backData);
        return response;
    }

    /**
     * 企业微信H5 获取用户信息
     */
    @Override
    public DataResponse getH5UserId(DataRequest request) {
        JSONObject data = request.getData();
        String code = data.getString("code");

        // 场景
        String scene = data.getString("scene");

        DataResponse response = new DataResponse();

        // Both code and scene are checked before any token is requested.
        if (StringUtils.isNull(code)) {
            response.setMsg("用户code不能为空");
            return response;
        }

        if (StringUtils.isNull(scene)) {
            response.setMsg("场景不能为空");
            return response;
        }
        DataResponse enterpriseWechatToken = wxService.getEnterpriseWechatToken(request);
        if (!"0".equals(enterpriseWechatToken.getCode())) {
            return enterpriseWechatToken;
        }
        JSONObject tokenData = enterpriseWechatToken.getData();
        String token = tokenData.getString("token");

        // The code is appended as given, without URL encoding.
        String url = baseUrl + "/user/getuserinfo?access_token=" + token + "&code=" + code;
        String s = HttpClientUtils.executeGet(url, null);
        log.info("H5请求企业微信获取user_id返回:{}", s);
        if (StringUtils.isNull(s)) {
            log.error("企业微信获取用户id返回为空");
            response.setMsg("企业微信获取用户id返回为空");
            return response;
        }

        JSONObject backData = JSONObject.parseObject(s);
        // Here errcode is read as an integer, unlike the string comparison in the generic call.
        if (0 != backData.getInteger("errcode")) {
            response.setMsg(backData.getString("errmsg"));
            return response;
        }
        // The whole WeChat reply, including its user id fields, is returned as the data.
        response.setData(JSONObject.parseObject(s));
        response.setCode("0");
        response.setStatus(Status.SUCCESS);
        response.setMsg("请求成功");
        return response;
    }


}
