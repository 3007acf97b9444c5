/*
 * Wraps mini program server calls. Login code exchange, access token fetch, live room listing and
 * subscribe message sending each build an HTTP request against BASE_URI and parse the reply into a
 * fastjson JSONObject through LocalHttpClient. decrypt runs locally on data the client sends. The
 * two POST calls share postJson. Tokens for them come from getAccessToken, and the session_key for
 * decrypt comes from code2Session, so those calls must happen first.
 */
package kr.soltadex.wechat.mp.api;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weixin.popular.api.API;
import weixin.popular.api.BaseAPI;
import weixin.popular.client.LocalHttpClient;

/**
 * 小程序接口：登录凭证校验、接口调用凭证、开放数据解密、直播房间列表、订阅消息。
 * 返回微信接口原样的 JSON；请求失败时返回 null。
 */
public class MiniProgramApi extends BaseAPI {

    private static final Logger log = LogManager.getLogger(MiniProgramApi.class);

    /**
     * 登录凭证校验（code2Session），返回 openid、session_key、unionid 或 errcode、errmsg。
     */
    public static JSONObject code2Session(String appid, String secret, String js_code) {
        // A GET with every value as a query parameter; grant_type is fixed to authorization_code
        // for this exchange.
        HttpUriRequest httpUriRequest = RequestBuilder.get()
                .setUri(BASE_URI + "/sns/jscode2session")
                .addParameter("appid", appid)
                .addParameter("secret", secret)
                .addParameter("js_code", js_code)
                .addParameter("grant_type", "authorization_code")
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest, JSONObject.class);
    }

    /**
     * 获取小程序接口调用凭证，返回 access_token、expires_in 或 errcode、errmsg。
     */
    public static JSONObject getAccessToken(String appid, String secret) {
        HttpUriRequest httpUriRequest = RequestBuilder.get()
                .setUri(BASE_URI + "/cgi-bin/token")
                .addParameter("grant_type", "client_credential")
                .addParameter("appid", appid)
                .addParameter("secret", secret)
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest, JSONObject.class);
    }

    /**
     * 解密小程序开放数据：AES-128-CBC（PKCS#7 填充），密钥为 session_key，三个参数均为 base64。
     * 解密失败返回 null。
     */
    public static String decrypt(String session_key, String iv, String encrypted_data) {
        try {
            // Any decode or cipher failure lands in the catch below and yields null: a wrong key
            // size, an IV that is not 16 bytes, or a padding error from a mismatched key. The key
            // size picks the AES variant; for example, a 24-character base64 session_key decodes
            // to 16 bytes and gives AES-128.
            byte[] key = Base64.decodeBase64(session_key);
            byte[] ivBytes = Base64.decodeBase64(iv);
            byte[] data = Base64.decodeBase64(encrypted_data);
            // Java 的 PKCS5Padding 对 16 字节分组即 PKCS#7
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
            // The decrypted bytes are read as UTF-8 text; parsing them is left to the caller.
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("小程序信息解密失败", e);
            return null;
        }
    }

    /**
     * 获取直播房间列表，data 为请求体（start、limit）。
     */
    public static JSONObject getliveinfo(String access_token, JSONObject data) {
        return postJson(BASE_URI + "/wxa/business/getliveinfo", access_token, data);
    }

    /**
     * 发送订阅消息，返回 errcode、errmsg。
     */
    public static JSONObject sendSubscribeMessage(String access_token, String template_id, String openid, String page, JSONObject data) {
        JSONObject entity = new JSONObject();
        // With fastjson defaults, a null page is left out of the serialized body rather than sent
        // as null.
        entity.put("touser", openid);
        entity.put("template_id", template_id);
        entity.put("page", page);
        entity.put("data", data);
        return postJson(BASE_URI + "/cgi-bin/message/subscribe/send", access_token, entity);
    }

    private static JSONObject postJson(String uri, String access_token, JSONObject entity) {
        // The token is passed through API.accessToken and goes in as the access_token query
        // parameter. The body is encoded as UTF-8 so non-ASCII template values keep their
        // characters.
        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri(uri)
                .addParameter(PARAM_ACCESS_TOKEN, API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest, JSONObject.class);
    }
}
