/*
 * Each test posts JSON to one group of the service's /wechat/mp endpoints through the inherited
 * post helper, then checks the answer's status or code, msg and data. It sends a valid request
 * first and then one the service must refuse. The JS-SDK and payment tests also recompute the
 * expected signature on their own side, from fields of the answer plus the ticket or the merchant
 * key. The menu test grows the same button array after the first publish, so its steps must run in
 * that order.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** Fans, JS-SDK, menu, QR code, short URL and payment of a public account. */
public class PublicServicesTest extends ApiTest {
    /**
     * Fixed identifiers shared by the tests; FAN and MCH_KEY also go into the requests and into
     * the recomputed payment signature.
     */
    private static final String APPID = "wxpublic00000001";
    private static final String FAN = "oFan0000000000000000000001";
    private static final String MCH_KEY = "mchkey0000000000000000000000001a";

    @Test
    public void fanProfileAndFollowerList() {
        JSONObject info = post("/wechat/mp/fans/getFansInfo", data("public_appid", APPID, "openid", FAN));
        assertEquals("SUCCESS", info.getString("status"));
        assertEquals("张三", info.getJSONObject("data").getString("nickname"));
        assertEquals(1, info.getJSONObject("data").getIntValue("subscribe"));

        // With next_openid set to FAN, the test expects total to count all 3 followers, while
        // count and the openid array hold only the 2 listed after FAN, starting with the one
        // ending in 2.
        JSONObject list = post("/wechat/mp/fans/getFansList", data("public_appid", APPID, "next_openid", FAN));
        assertEquals(3, list.getJSONObject("data").getIntValue("total"));
        assertEquals(2, list.getJSONObject("data").getIntValue("count"));
        assertEquals("oFan0000000000000000000002", list.getJSONObject("data").getJSONObject("data").getJSONArray("openid").get(0));

        // An openid that no follower has must come back FAILED with the message "invalid openid"
        // instead of an empty profile.
        JSONObject unknown = post("/wechat/mp/fans/getFansInfo", data("public_appid", APPID, "openid", "oNoSuchFan"));
        assertEquals("FAILED", unknown.getString("status"));
        assertEquals("invalid openid", unknown.getString("msg"));
    }

    @Test
    public void webAuthorizationCodeGivesOpenidThenUserInfo() {
        // The same code object is posted twice, here and again further down, so the second post
        // shows that a web authorization code can be used only once.
        JSONObject code = data("appid", APPID, "open_appid", "wxopen0000000001", "code", "webcode-userinfo-0002");
        // The token fields sit two levels down, under data.message, not directly under data.
        JSONObject token = post("/wechat/mp/fans/getWebAuthorize", code).getJSONObject("data").getJSONObject("message");
        assertEquals("oFan0000000000000000000002", token.getString("openid"));
        assertEquals("snsapi_userinfo", token.getString("scope"));

        // The access_token and openid taken from the authorization answer are the only inputs to
        // scopeInfo, so this call depends on the step above having succeeded.
        JSONObject user = post("/wechat/mp/fans/scopeInfo", data("access_token", token.getString("access_token"), "openid", token.getString("openid")));
        assertEquals("SUCCESS", user.getString("status"));
        assertEquals("李四", user.getJSONObject("data").getString("nickname"));

        // The code has already been exchanged above, so the test expects "code been used" rather
        // than a second token.
        JSONObject again = post("/wechat/mp/fans/getWebAuthorize", code);
        assertEquals("FAILED", again.getString("status"));
        assertEquals("code been used", again.getString("msg"));
    }

    @Test
    public void jssdkSignatureChecksAgainstTheTicket() {
        String url = "http://wxapp.example/view/store.html";
        JSONObject sign = post("/wechat/mp/jssdk/get", data("public_appid", APPID, "url", url, "state", "s1")).getJSONObject("data");
        // Reads the ticket that the service stored for APPID in the def_wechat_public collection,
        // field jssdk_access_token, so the signature can be recomputed without calling the service
        // again.
        String ticket = mongoTemplate.findOne(Query.query(Criteria.where("appid").is(APPID)), JSONObject.class, "def_wechat_public")
                .getString("jssdk_access_token");
        // The four fields are joined in ASCII key order (jsapi_ticket, noncestr, timestamp, url),
        // with the exact url that was sent, as the JS-SDK signature needs; any other order gives a
        // different hash.
        String text = "jsapi_ticket=" + ticket + "&noncestr=" + sign.getString("noncestr") + "&timestamp=" + sign.getString("timestamp") + "&url=" + url;
        // sha1Hex gives lowercase hex, so the service's signature must be lowercase too.
        assertEquals(DigestUtils.sha1Hex(text), sign.getString("signature"));
        assertTrue(sign.getString("auth_url").contains("appid=" + APPID));
    }

    @Test
    public void publishedMenuReadsBack() {
        JSONArray buttons = JSONArray.parseArray("[{\"type\":\"click\",\"name\":\"今日推荐\",\"key\":\"V1001\"},"
                + "{\"name\":\"门店\",\"sub_button\":[{\"type\":\"view\",\"name\":\"附近\",\"url\":\"http://wxapp.example/store\"}]}]");
        JSONObject published = post("/wechat/mp/menu/publish", data("public_appid", APPID, "menu", data("button", buttons)));
        assertEquals("SUCCESS", published.getString("status"));

        JSONObject menu = post("/wechat/mp/menu/getMenu", data("public_appid", APPID)).getJSONObject("data").getJSONObject("menu");
        // The whole array is compared, so the menu must read back with the same buttons, fields
        // and order, including the nested sub_button.
        assertEquals(buttons, menu.getJSONArray("button"));

        // Two more buttons make four at the top level, one above WeChat's limit of three, so the
        // test expects "invalid button size".
        buttons.add(data("type", "click", "name", "三", "key", "K3"));
        buttons.add(data("type", "click", "name", "四", "key", "K4"));
        JSONObject tooMany = post("/wechat/mp/menu/publish", data("public_appid", APPID, "menu", data("button", buttons)));
        assertEquals("FAILED", tooMany.getString("status"));
        assertEquals("invalid button size", tooMany.getString("msg"));
    }

    @Test
    public void qrcodeTicketForAScene() {
        JSONObject qr = post("/wechat/mp/qrcode/produce", data("public_appid", APPID, "scene_str", "store:s001"));
        assertEquals("SUCCESS", qr.getString("status"));
        assertTrue(qr.getJSONObject("data").getString("ticket").length() > 20);
        assertTrue(qr.getJSONObject("data").getString("url").startsWith("http://weixin.qq.com/q/"));

        // "%065d" pads 1 to 65 characters, 64 zeros and then the 1, which is one over the
        // 64-character limit for scene_str.
        JSONObject tooLong = post("/wechat/mp/qrcode/produce", data("public_appid", APPID, "scene_str", String.format("%065d", 1)));
        assertEquals("FAILED", tooLong.getString("status"));
    }

    @Test
    public void shortUrlForALongUrl() {
        JSONObject shortUrl = post("/wechat/mp/shorturl/get", data("public_appid", APPID, "url", "http://wxapp.example/view/vip/search_store.html"));
        // This endpoint reports its outcome in code ("0" or "-1") rather than in status.
        assertEquals("0", shortUrl.getString("code"));
        assertTrue(shortUrl.getJSONObject("data").getString("short_url").startsWith("https://w.url.cn/s/"));

        // A URL without a scheme must be refused with "invalid url".
        JSONObject bad = post("/wechat/mp/shorturl/get", data("public_appid", APPID, "url", "wxapp.example/no-scheme"));
        assertEquals("-1", bad.getString("code"));
        assertEquals("invalid url", bad.getString("msg"));
    }

    @Test
    public void jsapiPayPackageIsSignedWithTheKey() {
        JSONObject order = data("pay_appid", APPID, "mch_id", "1900000109", "key", MCH_KEY, "body", "微信充值", "isaccep", "N",
                "openid", FAN, "out_trade_no", "C-PUB-0001", "total_fee", "1", "spbill_create_ip", "203.0.113.10",
                "notify_url", "http://localhost:8081/notify", "trade_type", "JSAPI");
        JSONObject pay = post("/wechat/mp/pay/getPayInfo", order).getJSONObject("data");
        assertTrue(pay.getString("package").startsWith("prepay_id=wx"));
        // The paySign text joins appId, nonceStr, package, signType and timeStamp in ASCII key
        // order, then appends &key= and the merchant key. Its MD5, in uppercase hex, must equal
        // paySign.
        String text = "appId=" + APPID + "&nonceStr=" + pay.getString("nonceStr") + "&package=" + pay.getString("package")
                + "&signType=MD5&timeStamp=" + pay.getString("timeStamp") + "&key=" + MCH_KEY;
        assertEquals(DigestUtils.md5Hex(text).toUpperCase(), pay.getString("paySign"));

        // With a different 32-character key the request must fail with "签名错误" (signature error).
        order.put("key", "wrongkey0000000000000000000000000");
        JSONObject wrongKey = post("/wechat/mp/pay/getPayInfo", order);
        assertEquals("FAILED", wrongKey.getString("status"));
        assertEquals("签名错误", wrongKey.getString("msg"));
    }
}
