/*
 * Exercises the open platform and public-account routes over HTTP against seeded Mongo and Redis
 * state. Pushes are built the way WeChat sends them. The XML is encrypted with WXBizMsgCrypt using
 * the platform token, an AES key and the platform appid, then split into get_param and post_param.
 * get_param carries the URL signature, timestamp and nonce; post_param carries one plain outer
 * field plus Encrypt. The tests share the def_wechat_open, def_wechat_public and log_fans records.
 * Tests that change them either reset the new account first or put the stored values back in a
 * finally block, so the others still see the seeded state.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.UUID;

import kr.soltadex.common.util.XML;
import kr.soltadex.common.util.wxencrypt.WXBizMsgCrypt;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.ResponseEntity;

/**
 * The open platform's component events, authorize URLs and info, the public
 * accounts' authorization callback, authorize-URL beans, info and event push. Events are
 * encrypted here as WeChat sends them, with the platform's token and AES key (seed).
 */
public class OpenPlatformTest extends ApiTest {
    /**
     * The platform appid is also the app id given to WXBizMsgCrypt, so every encrypted push here
     * is addressed to this platform.
     */
    private static final String OPEN = "wxopen0000000001";
    /**
     * This account is not in the seed data; it only appears once an authorization event or
     * callback creates it.
     */
    private static final String NEW_APPID = "wxpublic00000002";
    /**
     * This is the authorization code exchanged for NEW_APPID's tokens.
     */
    private static final String NEW_CODE = "queryauthcode@@@public0002";
    @Autowired
    private StringRedisTemplate redis;

    /** The DataRequest data of a push: get_param of the URL, post_param the encrypted xml's fields. */
    private static JSONObject encrypted(String outerKey, String outerValue, String xml) throws Exception {
        // This uses the platform's new AES key, the value openInfoGivesTokenAndKeys reads back as
        // new_encoding_aeskey.
        return encrypted("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG", outerKey, outerValue, xml);
    }

    private static JSONObject encrypted(String aesKey, String outerKey, String outerValue, String xml) throws Exception {
        WXBizMsgCrypt crypt = new WXBizMsgCrypt("opentoken0001", aesKey, OPEN);
        // WeChat timestamps are in seconds, and the nonce is built from the timestamp.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = "n" + ts;
        // encryptMsg returns an XML envelope; once it is parsed, MsgSignature and Encrypt can be
        // read by name.
        JSONObject msg = XML.toJSONObject(crypt.encryptMsg(xml, ts, nonce));
        // get_param mirrors the callback URL's query: encrypt_type "aes" plus the signature
        // inputs. post_param carries the outer field that travels in clear next to Encrypt.
        return data("get_param", data("encrypt_type", "aes", "msg_signature", msg.getString("MsgSignature"),
                "timestamp", ts, "nonce", nonce), "post_param", data(outerKey, outerValue, "Encrypt", msg.getString("Encrypt")));
    }

    private void componentEvent(String infoType, String fields) throws Exception {
        // Component events carry the platform AppId as the outer field, and CreateTime is the
        // current time in seconds.
        JSONObject answer = post("/wechat/open/authorize", encrypted("AppId", OPEN, "<xml><AppId>" + OPEN + "</AppId><CreateTime>"
                + System.currentTimeMillis() / 1000 + "</CreateTime><InfoType>" + infoType + "</InfoType>" + fields + "</xml>"));
        assertEquals("SUCCESS", answer.getString("status"));
        // The service must acknowledge the event with msg "success".
        assertEquals("success", answer.getString("msg"));
    }

    private DBObject account(String appid) {
        return mongoTemplate.getCollection("def_wechat_public").findOne(new BasicDBObject("appid", appid));
    }

    private void forgetNewAccount() {
        // Removing both the Mongo record and the Redis entry makes the next authorization create
        // the account from scratch instead of finding a cached one.
        mongoTemplate.getCollection("def_wechat_public").remove(new BasicDBObject("appid", NEW_APPID));
        redis.delete("wechat-public-appid-" + NEW_APPID);
    }

    /** The account the stand-in knows as wxpublic00000002, with its token, nick name and QR code on OSS. */
    private void assertNewAccountAuthorized() {
        DBObject stored = account(NEW_APPID);
        String token = (String) stored.get("authorizer_access_token");
        // The fresh authorizer token must be 64 characters long.
        assertEquals(64, token.length());
        // The refresh token and platform_appid must come from the code exchange.
        assertEquals("refreshtoken@@@public0002", stored.get("authorizer_refresh_token"));
        assertEquals(OPEN, stored.get("platform_appid"));
        assertEquals("新授权公众号", stored.get("nick_name"));
        // qrcode_url is served by this service under a path built from "PUB-" and the appid.
        assertEquals("http://127.0.0.1:8083/wechat/baio/public/qrcode/PUB-" + NEW_APPID, stored.get("qrcode_url"));
        ResponseEntity<byte[]> qrcode = rest.getForEntity((String) stored.get("qrcode_url"), byte[].class);
        // The first four bytes of the fetched QR code must be the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(qrcode.getBody(), 4));
        JSONObject info = post("/wechat/getInfo", data("public_appid", NEW_APPID)).getJSONObject("data");
        assertEquals("新授权公众号", info.getString("nick_name"));
        // getInfo must return the stored authorizer token as access_token.
        assertEquals(token, info.getString("access_token"));
    }

    @Test
    public void verifyTicketEventGoesToMongoAndRedis() throws Exception {
        String ticket = "ticket@@@" + UUID.randomUUID();
        // Each run uses a unique ticket, so the asserts cannot pass on a value left by an earlier
        // run.
        componentEvent("component_verify_ticket", "<ComponentVerifyTicket>" + ticket + "</ComponentVerifyTicket>");
        DBObject open = mongoTemplate.getCollection("def_wechat_open").findOne(new BasicDBObject("appid", OPEN));
        assertEquals(ticket, open.get("component_verify_ticket"));
        // Redis holds the platform record as JSON under "wechat-open-appid-" plus the appid, and
        // it must carry the same ticket.
        assertEquals(ticket, JSON.parseObject(redis.opsForValue().get("wechat-open-appid-" + OPEN)).getString("component_verify_ticket"));
    }

    @Test
    public void authorizedEventCreatesPublicAccount() throws Exception {
        forgetNewAccount();
        // The authorized event must exchange its code and store the account just as the HTTP
        // callback does.
        componentEvent("authorized", "<AuthorizerAppid>" + NEW_APPID + "</AuthorizerAppid><AuthorizationCode>" + NEW_CODE
                + "</AuthorizationCode><AuthorizationCodeExpiredTime>3600</AuthorizationCodeExpiredTime>");
        assertNewAccountAuthorized();
    }

    @Test
    public void unauthorizedEventFlagsPublicAccount() throws Exception {
        // The account is saved as authorized so that the event visibly flips is_authorize.
        mongoTemplate.getCollection("def_wechat_public").save(new BasicDBObject("appid", "wxunauthorize001").append("is_authorize", "Y"));
        componentEvent("unauthorized", "<AuthorizerAppid>wxunauthorize001</AuthorizerAppid>");
        // The unauthorized event only changes is_authorize to "N"; the record stays in place.
        assertEquals("N", account("wxunauthorize001").get("is_authorize"));
    }

    @Test
    public void authorizeUrlCarriesNewPreAuthCode() {
        // an expired component token is fetched again with the stored verify ticket first
        mongoTemplate.getCollection("def_wechat_open").update(new BasicDBObject("appid", OPEN),
                new BasicDBObject("$set", new BasicDBObject("cattime", 0L)));
        // The Redis copy is removed so that the service reads the expired state from Mongo.
        redis.delete("wechat-open-appid-" + OPEN);
        JSONObject message = post("/wechat/open/getAuhtorizeUrl", data()).getJSONObject("data").getJSONObject("message");
        String code = message.getString("preAuthorizeCode");
        assertTrue(code.startsWith("preauthcode@@@"));
        // The authorize URL must carry the platform appid, the new pre-auth code and the
        // configured callback.
        assertEquals("https://mp.weixin.qq.com/cgi-bin/componentloginpage?component_appid=" + OPEN + "&pre_auth_code=" + code
                + "&redirect_uri=http://localhost:8081/wechat/public/authorize/callback", message.getString("authorize_url"));
        DBObject open = mongoTemplate.getCollection("def_wechat_open").findOne(new BasicDBObject("appid", OPEN));
        // The pre-auth code is stored in pre_authorized_token.
        assertEquals(code, open.get("pre_authorized_token"));
        assertTrue((Long) open.get("cattime") > System.currentTimeMillis());
        // The component token must differ from the seeded one, proving that it was renewed.
        assertNotEquals("seedcomponenttoken0001seedcomponenttoken0001seedcomponent01", open.get("component_access_token"));
    }

    @Test
    public void refusedTokenRenewalsKeepTheStoredTokens() {
        DBObject open = mongoTemplate.getCollection("def_wechat_open").findOne(new BasicDBObject("appid", OPEN));
        // An expired token with an empty verify ticket forces a renewal that must be refused.
        BasicDBObject stale = new BasicDBObject("cattime", 0L).append("component_verify_ticket", "");
        mongoTemplate.getCollection("def_wechat_open").update(new BasicDBObject("appid", OPEN), new BasicDBObject("$set", stale));
        redis.delete("wechat-open-appid-" + OPEN);
        try {
            JSONObject answer = post("/wechat/open/getAuhtorizeUrl", data());
            assertEquals("FAILED", answer.getString("status"));
            assertEquals("获取平台令牌失败，请重试", answer.getString("msg"));
            // After the refusal, the stored component token must be unchanged.
            assertEquals(open.get("component_access_token"),
                    mongoTemplate.getCollection("def_wechat_open").findOne(new BasicDBObject("appid", OPEN)).get("component_access_token"));
        } finally {
            // The original cattime and ticket are put back even if an assert fails, so the other
            // tests still renew normally.
            mongoTemplate.getCollection("def_wechat_open").update(new BasicDBObject("appid", OPEN), new BasicDBObject("$set",
                    new BasicDBObject("cattime", open.get("cattime")).append("component_verify_ticket", open.get("component_verify_ticket"))));
            redis.delete("wechat-open-appid-" + OPEN);
        }

        // An account whose token has expired (aattime 0) and whose refresh token the server
        // refuses.
        mongoTemplate.getCollection("def_wechat_public").save(new BasicDBObject("appid", "wxexpiredtoken01").append("platform_appid", OPEN)
                .append("authorizer_access_token", "expiredtoken01").append("authorizer_refresh_token", "refreshtoken@@@revoked").append("aattime", 0L));
        JSONObject answer = post("/wechat/mp/menu/getMenu", data("public_appid", "wxexpiredtoken01"));
        // This route reports its error under "message", not under "msg" as most other routes here
        // do.
        assertEquals("公众号令牌刷新失败，请重试", answer.getString("message"));
        // The refused refresh token must stay stored, not be overwritten.
        assertEquals("refreshtoken@@@revoked", account("wxexpiredtoken01").get("authorizer_refresh_token"));
    }

    @Test
    public void openInfoGivesTokenAndKeys() {
        JSONObject info = post("/wechat/open/info", data("open_appid", OPEN)).getJSONObject("data");
        // open/info returns the platform token and both AES keys, the new key and the old key that
        // the event tests encrypt with.
        assertEquals("opentoken0001", info.getString("token"));
        assertEquals("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG", info.getString("new_encoding_aeskey"));
        assertEquals("GFEDCBA9876543210zyxwvutsrqponmlkjihgfedcba", info.getString("old_encoding_aeskey"));
    }

    @Test
    public void callbackWithAuthCodeCreatesPublicAccount() {
        forgetNewAccount();
        // The auth code and its lifetime arrive as query parameters, and the body is empty.
        JSONObject answer = post("/wechat/public/authorize/callback",
                data("get_param", data("auth_code", NEW_CODE, "expires_in", 3600), "post_param", data()));
        assertEquals("SUCCESS", answer.getString("status"));
        assertNewAccountAuthorized();
    }

    @Test
    public void callbackRefusesEmptyOrUnknownCode() {
        // An empty code is refused with a fixed message of its own.
        JSONObject answer = post("/wechat/public/authorize/callback", data("get_param", data("auth_code", ""), "post_param", data()));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("公众号授权码不能为空", answer.getString("msg"));
        answer = post("/wechat/public/authorize/callback", data("get_param", data("auth_code", "queryauthcode@@@nobody"), "post_param", data()));
        assertEquals("FAILED", answer.getString("status"));
        // An unknown code fails with the upstream error text passed through as msg.
        assertEquals("code is invalid", answer.getString("msg"));
    }

    @Test
    public void payAuthorizeUrlCarriesOrderAndActivity() {
        // method names the URL bean to use, and the remaining post_param fields feed it.
        JSONObject answer = post("/wechat/public/authorize/getAuhtorizeUrl", data("post_param",
                data("method", "weixinPayAuthorizeUrl", "order_id", "order-0001", "url", "/pay/index")));
        // redirect_uri is the base URL plus url, order_id and an activity_type the service adds,
        // all encoded once; component_appid follows the state parameter.
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxpublic00000001&redirect_uri="
                + "http%3A%2F%2Flocalhost%3A8081%2Fpay%2Findex%3Forder_id%3Dorder-0001%26activity_type%3Dgroup_buy"
                + "&response_type=code&scope=snsapi_base&state=wechat&component_appid=" + OPEN + "#wechat_redirect",
                answer.getJSONObject("data").getJSONObject("message").getString("authorize_url"));
    }

    @Test
    public void vipOpenidAuthorizeUrlAndUnknownBean() {
        JSONObject answer = post("/wechat/public/authorize/getAuhtorizeUrl", data("post_param",
                data("method", "getOrderVipOpenidAuthorizeUrl", "redirect_url", "/vip/order", "scope", "snsapi_userinfo")));
        // This bean returns authorize_url directly under data, while the pay bean nests it under
        // message.
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxpublic00000001&redirect_uri="
                + "http%3A%2F%2Flocalhost%3A8081%2Fvip%2Forder&response_type=code&scope=snsapi_userinfo&state=wechat"
                + "&component_appid=" + OPEN + "#wechat_redirect", answer.getJSONObject("data").getString("authorize_url"));
        // An unknown bean name fails with a generic message.
        answer = post("/wechat/public/authorize/getAuhtorizeUrl", data("post_param", data("method", "noSuchUrlBean")));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("处理失败", answer.getString("msg"));
    }

    @Test
    public void getInfoWithAndWithoutAppid() {
        JSONObject answer = post("/wechat/getInfo", data("public_appid", "wxpublic00000001"));
        assertEquals("示例公众号", answer.getJSONObject("data").getString("nick_name"));
        // access_token must be the authorizer token stored for that account.
        assertEquals(account("wxpublic00000001").get("authorizer_access_token"), answer.getJSONObject("data").getString("access_token"));
        answer = post("/wechat/getInfo", data());
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("公众号参数不存在", answer.getString("msg"));
        // Without public_appid, data must be absent.
        assertNull(answer.get("data"));
    }

    @Test
    public void subscribeThenUnsubscribeChangesLogFans() throws Exception {
        // A random openid keeps this run's fan records apart from those of other runs.
        String openid = "o" + UUID.randomUUID();
        BasicDBObject fan = new BasicDBObject("open_id", openid).append("app_id", "wxpublic00000001");
        String xml = "<xml><ToUserName>gh_000000000001</ToUserName><FromUserName>" + openid
                + "</FromUserName><CreateTime>1700000000</CreateTime><MsgType>event</MsgType><Event>%s</Event></xml>";
        post("/wechat/public/event/wxpublic00000001", encrypted("ToUserName", "gh_000000000001", String.format(xml, "subscribe")));
        // append also adds app_user_name to fan, so this count checks that the ToUserName was
        // recorded too.
        assertEquals(1, mongoTemplate.getCollection("log_fans").count(fan.append("app_user_name", "gh_000000000001")));
        // The unsubscribe goes through the /wechat/mp route for the same account and must remove
        // the fan that the /wechat/public route created.
        post("/wechat/mp/event/wxpublic00000001", encrypted("ToUserName", "gh_000000000001", String.format(xml, "unsubscribe")));
        // The count is by open_id alone, so every record for this fan must be gone.
        assertEquals(0, mongoTemplate.getCollection("log_fans").count(new BasicDBObject("open_id", openid)));

        // the platform's old key, which the service also tries, with a signature that is not the message's
        JSONObject forged = encrypted("GFEDCBA9876543210zyxwvutsrqponmlkjihgfedcba", "ToUserName", "gh_000000000001", String.format(xml, "subscribe"));
        // The signature is replaced with forty zeros, so it no longer matches the message.
        forged.getJSONObject("get_param").put("msg_signature", "0000000000000000000000000000000000000000");
        post("/wechat/public/event/wxpublic00000001", forged);
        // A push whose signature does not match must add no fan, even though the old key would
        // decrypt it.
        assertEquals(0, mongoTemplate.getCollection("log_fans").count(new BasicDBObject("open_id", openid)));
    }

    @Test
    public void releaseCheckAccountGetsEncryptedReply() throws Exception {
        // A LOCATION event sent to the release-check account, which must get an encrypted text
        // reply.
        String xml = "<xml><ToUserName>gh_3c884a361561</ToUserName><FromUserName>ocheck01</FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType>event</MsgType><Event>LOCATION</Event></xml>";
        String reply = post("/wechat/public/event/wx570bc396a51b8ff8", encrypted("ToUserName", "gh_3c884a361561", xml))
                .getJSONObject("data").getString("message");
        // The reply is decrypted with the platform token, the new key and the appid, the same
        // values used to encrypt the push.
        WXBizMsgCrypt crypt = new WXBizMsgCrypt("opentoken0001", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG", OPEN);
        JSONObject text = XML.toJSONObject(crypt.decryptMsg(XML.toJSONObject(reply).getString("Encrypt")));
        // The reply is addressed back to the event's sender.
        assertEquals("ocheck01", text.getString("ToUserName"));
        // The reply text is the event name followed by "from_callback".
        assertEquals("LOCATIONfrom_callback", text.getString("Content"));
    }
}
