/*
 * Covers MiniProgramController's routes end to end against one seeded mini program. Sessions and
 * tokens are checked in the responses and in def_wechat_mini. Mini program codes are checked by
 * decoding the returned PNG back to the path it encodes, whether the PNG arrives as Base64 or as a
 * blob URL; cached codes are checked in def_scene. Decryption is checked by encrypting locally
 * with a session key the service handed out, and template sends by their log_send_template record.
 * decode and read are shared helpers that turn a PNG or a URL into the encoded text.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Test;

/** MiniProgramController's routes, against the WeChat stand-in and Azurite. */
public class MiniProgramTest extends ApiTest {
    /**
     * Every test uses this seeded appid, so tokens and scenes the tests store pile up on one
     * def_wechat_mini record.
     */
    private static final String APPID = "wxmini0000000001";

    @Test
    public void code2SessionGivesTheUsersOpenidOrTheError() {
        JSONObject ok = post("/wechat/mini/code2Session", data("mini_appid", APPID, "jscode", "jscode-0001"));
        assertEquals("SUCCESS", ok.getString("status"));
        // An openid must be "o" followed by 27 word characters or hyphens, 28 characters in all.
        assertTrue(ok.getJSONObject("data").getString("openid").matches("o[\\w-]{27}"));
        // 16 decoded bytes make an AES-128 key, which the decrypt test relies on.
        assertEquals(16, Base64.getDecoder().decode(ok.getJSONObject("data").getString("session_key")).length);

        // An unknown jscode must fail, with the upstream errcode passed back inside data.
        JSONObject badCode = post("/wechat/mini/code2Session", data("mini_appid", APPID, "jscode", "no-such-code"));
        assertEquals("FAILED", badCode.getString("status"));
        assertEquals("获取用户信息失败", badCode.getString("msg"));
        assertEquals(40029, badCode.getJSONObject("data").getIntValue("errcode"));

        // An appid with no record is refused before any upstream call is made.
        JSONObject unknownApp = post("/wechat/mini/code2Session", data("mini_appid", "wxnosuchmini0001", "jscode", "jscode-0001"));
        assertEquals("FAILED", unknownApp.getString("status"));
        assertEquals("appid不存在", unknownApp.getString("msg"));
    }

    @Test
    public void getAccessTokenStoresTheTokenAndReusesIt() {
        String token = post("/wechat/mini/getAccessToken", data("mini_appid", APPID)).getJSONObject("data").getString("access_token");
        assertEquals(64, token.length());
        DBObject mini = mongoTemplate.getCollection("def_wechat_mini").findOne(new BasicDBObject("mini_appid", APPID));
        assertEquals(token, mini.get("access_token"));
        assertNotNull(mini.get("refresh_token_date"));
        // A second call must return the same token, read back from the stored record.
        assertEquals(token, post("/wechat/mini/getAccessToken", data("mini_appid", APPID)).getJSONObject("data").getString("access_token"));

        // WeChat's expires_in (7200) is in seconds: still good after ten minutes, renewed in its last five
        refreshedMinutesAgo(10);
        // At 10 minutes old, the token has about 110 of its 120 minutes left, so it is reused.
        assertEquals(token, post("/wechat/mini/getAccessToken", data("mini_appid", APPID)).getJSONObject("data").getString("access_token"));
        // At 116 minutes old, only 4 minutes are left, which falls inside the final five minutes,
        // so a new token is fetched.
        refreshedMinutesAgo(116);
        assertNotEquals(token, post("/wechat/mini/getAccessToken", data("mini_appid", APPID)).getJSONObject("data").getString("access_token"));
    }

    private void refreshedMinutesAgo(int minutes) {
        // The timestamp uses the same string format the service stores. The long literal keeps the
        // multiplication in long arithmetic.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60_000L));
        mongoTemplate.getCollection("def_wechat_mini").update(new BasicDBObject("mini_appid", APPID),
                new BasicDBObject("$set", new BasicDBObject("refresh_token_date", date)));
    }

    @Test
    public void getWXACodeAnswersTheCodeOfThePathAndCachesItInDefScene() throws Exception {
        // scene_param is an object, and its entries become the query string after page.
        JSONObject request = data("mini_appid", APPID, "page", "pages/goods/goods", "scene_param", data("goods_id", "g-1001"));
        String qr = post("/wechat/mini/getWXACode", request).getJSONObject("data").getString("qr_base64");
        // The decoded text must be "pages/goods/goods?goods_id=g-1001", which is page plus "?"
        // plus the scene entries.
        assertEquals("pages/goods/goods?goods_id=g-1001", decode(Base64.getDecoder().decode(qr)));

        BasicDBObject query = new BasicDBObject("mini_appid", APPID).append("page", "pages/goods/goods");
        // The Base64 code is cached in def_scene, keyed by mini_appid and page.
        assertEquals(qr, mongoTemplate.getCollection("def_scene").findOne(query).get("scene_value"));
        // scene_value is overwritten with a marker so the next answer can show it came from the
        // cache and was not generated again.
        mongoTemplate.getCollection("def_scene").update(query, new BasicDBObject("$set", new BasicDBObject("scene_value", "cached")));
        assertEquals("cached", post("/wechat/mini/getWXACode", request).getJSONObject("data").getString("qr_base64"));
    }

    @Test
    public void getWXACodeUnlimitV2AnswersTheCodeOfTheScene() throws Exception {
        // Here a plain-string scene_param is encoded as "scene=" followed by the string.
        JSONObject answer = post("/wechat/mini/getWXACodeUnlimitV2", data("mini_appid", APPID, "page", "pages/index/index", "scene_param", "uid=u3002"));
        String qr = answer.getJSONObject("data").getString("qr_base64");
        assertEquals("pages/index/index?scene=uid=u3002", decode(Base64.getDecoder().decode(qr)));
    }

    @Test
    public void getWXACodeImageStoresTheCodeInAzureBlob() throws Exception {
        JSONObject request = data("mini_appid", APPID, "page", "pages/shop/shop", "scene_param", data("shop_id", "s-2001"));
        String url = post("/wechat/mini/getWXACodeImage", request).getJSONObject("data").getString("url");
        // The blob URL must sit under "/qrcode/{appid}/".
        assertTrue(url, url.contains("/qrcode/" + APPID + "/"));
        // The blob is downloaded over HTTP and decoded, which proves the upload holds the right
        // code.
        assertEquals("pages/shop/shop?shop_id=s-2001", decode(read(url)));
        BasicDBObject query = new BasicDBObject("mini_appid", APPID).append("page", "pages/shop/shop");
        // The blob URL is recorded in def_scene for the same appid and page.
        assertEquals(url, mongoTemplate.getCollection("def_scene").findOne(query).get("url"));
    }

    @Test
    public void getWXACodeUnlimitImageStoresTheCodeInAzureBlob() throws Exception {
        JSONObject request = data("mini_appid", APPID, "page", "pages/index/index", "scene_param", "uid=u3001");
        String url = post("/wechat/mini/getWXACodeUnlimitImage", request).getJSONObject("data").getString("url");
        assertTrue(url, url.contains("/qrcode/" + APPID + "/"));
        // Unlimited codes use the same "?scene=" form as the V2 route, but are stored as a blob.
        assertEquals("pages/index/index?scene=uid=u3001", decode(read(url)));
    }

    @Test
    public void decryptOpensDataEncryptedWithTheSessionKey() throws Exception {
        // A real session key from code2Session is needed because the service decrypts with the key
        // it receives.
        String sessionKey = post("/wechat/mini/code2Session", data("mini_appid", APPID, "jscode", "jscode-0002"))
                .getJSONObject("data").getString("session_key");
        String text = "{\"nickName\":\"小明\",\"watermark\":{\"appid\":\"" + APPID + "\"}}";
        // A fresh random 16-byte IV, the AES block size, is used on every run.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // AES/CBC/PKCS5Padding with the session key is the scheme the decrypt route must reverse.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"), new IvParameterSpec(iv));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));

        // The session key, the IV and the ciphertext are all passed as Base64 strings.
        JSONObject answer = post("/wechat/mini/decrypt", data("session_key", sessionKey, "iv", Base64.getEncoder().encodeToString(iv), "encrypted_data", encrypted));
        assertEquals("SUCCESS", answer.getString("status"));
        // The decrypted text must equal the original JSON exactly, character for character.
        assertEquals(text, answer.getJSONObject("data").getString("decrypt"));
    }

    @Test
    public void sendTemplateMessageSendsToTheUserAndLogsIt() {
        // The openid comes from a session, so the template is sent to a user the upstream knows.
        String openid = post("/wechat/mini/code2Session", data("mini_appid", APPID, "jscode", "jscode-0003"))
                .getJSONObject("data").getString("openid");
        // Each template field is an object holding its own value.
        JSONObject message = data("thing1", data("value", "保温杯"), "amount2", data("value", "59.00"), "time3", data("value", "2026-01-01 10:00"));
        JSONObject answer = post("/wechat/mini/sendTemplateMessage", data("mini_appid", APPID, "template_id", "tmpl-order-paid-0001",
                "openid", openid, "page", "pages/order/order?id=1", "data", message));
        assertEquals("SUCCESS", answer.getString("status"));
        // The send is logged under the openid, with errcode stored as the string "0".
        DBObject logged = mongoTemplate.getCollection("log_send_template").findOne(new BasicDBObject("openid", openid));
        assertEquals("0", logged.get("errcode"));
        assertEquals("tmpl-order-paid-0001", logged.get("template_id"));
    }

    @Test
    public void getliveinfoAnswersOnePageOfRooms() {
        // With three rooms and page_size 2, page 1 holds rooms 101 and 102.
        JSONObject answer = post("/wechat/mini/getliveinfo", data("mini_appid", APPID, "page_size", 2, "page_num", 1));
        assertEquals("SUCCESS", answer.getString("status"));
        JSONObject live = answer.getJSONObject("data");
        assertEquals(3, live.getIntValue("total"));
        JSONArray rooms = live.getJSONArray("room_info");
        assertEquals(2, rooms.size());
        assertEquals(101, rooms.getJSONObject(0).getIntValue("roomid"));
        assertEquals(102, rooms.getJSONObject(1).getIntValue("roomid"));

        // Page 2 holds only the one remaining room, 103.
        rooms = post("/wechat/mini/getliveinfo", data("mini_appid", APPID, "page_size", 2, "page_num", 2)).getJSONObject("data").getJSONArray("room_info");
        assertEquals(1, rooms.size());
        assertEquals(103, rooms.getJSONObject(0).getIntValue("roomid"));
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The text of the QR code in a PNG. */
    private static String decode(byte[] png) throws Exception {
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // The QR text is returned; QRCodeReader throws if the image has no readable code, which
        // fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
    }
}
