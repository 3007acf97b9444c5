/*
 * Handles WeChat open platform traffic that arrives relayed as JSON. authorize takes an
 * AES-encrypted event whose query parameters come as get_param and whose XML body fields come as
 * post_param. It rebuilds and decrypts the XML, then hands the plaintext to WxAuthorize.authorize.
 * getAuthorizeUrl requests a pre-authorization code for the configured component appid and builds
 * the login page URL. getOpenInfo reports a platform's token and encoding keys. Credentials come
 * from GetWechatInfo.getOpenInfo as JSON, loaded into a new PlatformManager for each request.
 * authorize and getAuthorizeUrl turn errors into FAILED responses, while getOpenInfo lets
 * exceptions propagate.
 */
package kr.soltadex.wechat.controller.authorize;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.common.exception.AesException;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.XML;
import kr.soltadex.common.util.wxencrypt.WXBizMsgCrypt;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PlatformManager;
import kr.soltadex.wechat.service.authorize.WxAuthorize;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 授权
 * 开放平台信息
 */

@RestController
@RequestMapping("/wechat")
@Api(value = "授权", description = "开放平台信息", tags = "wechat")
public class WechatOpenController {
    private static final Logger log = LogManager.getLogger(WechatOpenController.class);
    /**
     * This is the configured open platform appid. getAuthorizeUrl stops with FAILED when
     * StringUtils.isNull reports it empty.
     */
    @Value("${component.appid}")
    String component_appid;
    /**
     * This value is joined directly with "/wechat/public/authorize/callback", so a trailing slash
     * here would produce a double slash in redirect_uri.
     */
    @Value("${weixin.server.domain}")
    String server_domain;
    /**
     * The qualifier selects the WxAuthorize bean named wxAuthorizeImpl.
     */
    @Autowired
    @Qualifier("wxAuthorizeImpl")
    WxAuthorize wx;
    @Autowired
    GetWechatInfo getWechatInfo;
    @Autowired
    PlatformManager platformManager;


    /**
     * 开放平台授权主入口
     */
    @ApiOperation(value = "开放平台授权", notes = "")
    @RequestMapping(value = "/open/authorize", method = RequestMethod.POST)
    public DataResponse authorize(@RequestBody DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        // Both objects are required. get_param holds the query values (encrypt_type,
        // msg_signature, timestamp, nonce), and post_param holds the body fields, including AppId.
        JSONObject get_param = data.getJSONObject("get_param");
        JSONObject post_param = data.getJSONObject("post_param");
        String encrypt_type = get_param.getString("encrypt_type");
        String msg_signature = get_param.getString("msg_signature");
        WXBizMsgCrypt wxBizMsgCrypt = null;
        // Only encrypt_type "aes", in any letter case, leads to decryption. Any other value, or
        // none, skips straight to the FAILED response at the end.
        boolean isAes = "aes".equalsIgnoreCase(encrypt_type);
        if (isAes) {
            try {
                String openAppid = post_param.getString("AppId");
                // The body's AppId selects which platform's token and keys are loaded.
                JSONObject platJo = getWechatInfo.getOpenInfo(openAppid);
                PlatformManager pm = new PlatformManager();

                pm.setDef_wx_platform(platJo);
                log.info("platJo loaded for appid:" + openAppid);
                // The token, the new encoding AES key and the appid build the crypto object. An
                // AesException is only logged and leaves wxBizMsgCrypt null, which again ends in
                // FAILED.
                wxBizMsgCrypt = new WXBizMsgCrypt(pm.getToken(),
                        pm.getNewEncodingAeskey(), pm.getAppid());
                log.info("PlatformManager appid:" + pm.getAppid());
            } catch (AesException e) {
                log.error("error:" + e.getLocalizedMessage(), e);

            }
        }
        if (wxBizMsgCrypt != null) {
            String signature = get_param.getString("signature");
            String timestamp = get_param.getString("timestamp");
            String nonce = get_param.getString("nonce");
            String echostr = get_param.getString("echostr");
            //解密
            String data_xml = null;
            try {
                // decryptMsg works on XML, so the JSON body is turned back into XML under a root
                // element named "xml". It is then checked and decrypted using msg_signature,
                // timestamp and nonce from the query.
                data_xml = XML.toString(post_param, "xml");
                log.info("msg_signature:" + msg_signature + ",timestamp:" + timestamp +
                        ",nonce:" + nonce + ",data_xml:" + data_xml);
                data_xml = wxBizMsgCrypt.decryptMsg(msg_signature, timestamp, nonce, data_xml);
                log.debug("data:" + data);
            } catch (Exception e) {
                log.error("decrypt errro:" + e.getLocalizedMessage(), e);
                // Any XML or decryption failure, including a signature mismatch, returns FAILED
                // with code "-1" at once.
                response.setStatus(Status.FAILED).setCode("-1");
                return response;
            }
            String resultStr = null;
            try {
                resultStr = wx.authorize(data_xml);
                // Whatever string wx.authorize returns goes back to the caller in msg, with code
                // "0".
                return response.setStatus(Status.SUCCESS).setCode("0").setMsg(resultStr);
            } catch (Exception e) {
                log.error("open event error:" + e.getLocalizedMessage(), e);
            }

        }

        // This is reached when encrypt_type is not aes, when the crypto object could not be built,
        // or when wx.authorize threw.
        response.setStatus(Status.FAILED).setCode("-1");
        return response;
    }

    /**
     * 获取预授权码
     */
    @RequestMapping(value = "/open/getAuhtorizeUrl", method = {RequestMethod.GET, RequestMethod.POST})
    @ApiOperation("获取预授权码")
    @ApiImplicitParam(name = "menu", value = "请求体", required = true, dataType = "datarequest")
    public DataResponse getAuthorizeUrl(@RequestBody DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataResponse error = new DataResponse();
        JSONObject resultJo = new JSONObject();
        // No pre-authorization code can be requested without the component appid, so the method
        // returns FAILED with code "-1" right away.
        if (StringUtils.isNull(component_appid)) {
            log.error("openAppid is null");
            resultJo.put("code", "-10");
            resultJo.put("message", "开放平台APPID不能为空");
            error.setStatus(Status.FAILED).setCode("-1").setMsg("开放平台APPID不能为空");
            return error;
        }
        try {
            // The request body is never read. The code depends only on the configured
            // component_appid.
            String preCode = wx.getPreAuthorizeCode(component_appid);
            log.info("server_domain:" + server_domain);
            resultJo.put("preAuthorizeCode", preCode);

            // With appid A, code P and domain D, the query becomes
            // component_appid=A&pre_auth_code=P&redirect_uri=D/wechat/public/authorize/callback.
            // The values are appended without URL encoding.
            StringBuffer auth_url = new StringBuffer("https://mp.weixin.qq.com/cgi-bin/componentloginpage?" +
                    "component_appid=");
            auth_url.append(component_appid);
            auth_url.append("&pre_auth_code=");
            auth_url.append(preCode);
            auth_url.append("&redirect_uri=");
            auth_url.append(server_domain);
            auth_url.append("/wechat/public/authorize/callback");
            resultJo.put("authorize_url", auth_url.toString());
            JSONObject result_data = new JSONObject();
            // The data nests resultJo under "message", so clients read data.message.authorize_url
            // and data.message.preAuthorizeCode.
            result_data.put("message", resultJo);
            dataResponse.setStatus(Status.SUCCESS);
            dataResponse.setCode("0");
            dataResponse.setMsg("success");
            dataResponse.setData(result_data);

        } catch (CommonException e) {
            log.error("get open precode error:" + e.getMessage(), e);
            dataResponse.setStatus(Status.FAILED);
            dataResponse.setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get open precode error:" + e.getLocalizedMessage(), e);
            dataResponse.setStatus(Status.FAILED);
            dataResponse.setMsg("获取预授权码失败");

        }
        return dataResponse;
    }


    /**
     * 获取第三方平台的token和encoding aeskey
     */
    @ApiOperation("第三方平台Token")
    @RequestMapping(value = "/open/info", method = RequestMethod.POST)
    public DataResponse getOpenInfo(@RequestBody DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        // The appid is read from the data key open_appid. Nothing here catches errors, so a
        // failing lookup surfaces as an exception from the handler.
        String open_appid = data_jo.getString("open_appid");

        JSONObject platJo = getWechatInfo.getOpenInfo(open_appid);
        PlatformManager platformManager = new PlatformManager();
        platformManager.setDef_wx_platform(platJo);

        JSONObject return_jo = new JSONObject();
        // Both the new and the old encoding AES keys are returned together with the token.
        return_jo.put("token", platformManager.getToken());
        return_jo.put("new_encoding_aeskey", platformManager.getNewEncodingAeskey());
        return_jo.put("old_encoding_aeskey", platformManager.getOldEncodingAeskey());
        DataResponse dataResponse = new DataResponse();
        // The response echoes the request id, so callers can match replies to requests.
        dataResponse.setId(dataRequest.getId()).setMsg("success").setStatus(Status.SUCCESS).setData(return_jo);
        return dataResponse;

    }


}
