/*
 * Drives the personal-WeChat routes through `post` and checks the answers against Redis, MongoDB,
 * a sync receiver and the seeded image file. The login test walks wxuser0002 through QR
 * generation, three login polls, a state read and logout, and each step depends on the one before
 * it. The other tests act as the already logged-in wxuser0001. Image checks either compare decoded
 * bytes with the PNG signature or compare byte counts with stubs/seed/oss/sns/demo.png.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import kr.soltadex.business.entity.User;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Personal WeChat through the protocol server's stand-in. Seed (stubs/seed):
 * wxuser0001 is bound to wxid_wxuser0001 and online from the start; wxuser0002 is not bound.
 */
public class PersonalWechatTest extends ApiTest {
    private static final String ONLINE_USER = "wxuser0001";
    /**
     * The first four bytes of the PNG file signature (0x89 then "PNG"), which is enough to tell a
     * PNG from other base64 payloads.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void loginByQrCodeThenLogout() {
        JSONObject qr = post("/wxAuth/genQrcode", data("user_id", "wxuser0002"));
        assertEquals("SUCCESS", qr.getString("status"));
        String uuid = qr.getJSONObject("data").getString("Uuid");
        assertPng(qr.getJSONObject("data").getString("QrBase64"));
        // The QR session is cached in Redis under wxBind_ plus the user id; the window from 590 to
        // 600 seconds lets the check pass even when up to ten seconds have gone by since the key
        // was written.
        long ttl = redis.getExpire("wxBind_wxuser0002");
        assertTrue("cached for ten minutes: " + ttl, ttl > 590 && ttl <= 600);
        // A second request within the cache lifetime must reuse the cached session, so it returns
        // the same Uuid instead of starting a new login.
        assertEquals(uuid, post("/wxAuth/genQrcode", data("user_id", "wxuser0002")).getJSONObject("data").getString("Uuid"));

        // The three polls must run in this order, because each one moves the seeded login a step
        // further: first nothing is scanned, then the code is scanned but not yet online, then it
        // is online with a wx_id.
        JSONObject first = post("/wxAuth/checkLogin", data("user_id", "wxuser0002")).getJSONObject("data");
        assertFalse(first.getBoolean("has_scan"));
        JSONObject second = post("/wxAuth/checkLogin", data("user_id", "wxuser0002")).getJSONObject("data");
        assertTrue(second.getBoolean("has_scan"));
        assertFalse(second.getBoolean("is_online"));
        JSONObject third = post("/wxAuth/checkLogin", data("user_id", "wxuser0002")).getJSONObject("data");
        assertTrue(third.getBoolean("is_online"));
        assertEquals("wxid_wxuser0002", third.getString("wx_id"));

        // A successful poll writes the WeChat profile onto the user document. is_online is stored
        // as the string "true", not as a boolean.
        User user = mongoTemplate.findOne(new Query(Criteria.where("user_id").is("wxuser0002")), User.class);
        assertEquals("wxid_wxuser0002", user.getWx_id());
        assertEquals("王芳", user.getNick_name());
        assertEquals("http://wx.qlogo.cn/mmhead/wxid_wxuser0002/0", user.getHead_img());
        assertEquals("true", user.getIs_online());
        // Exactly one login record must exist for the pair, so a repeated poll may not insert a
        // duplicate.
        assertEquals(1, mongoTemplate.count(new Query(Criteria.where("user_id").is("wxuser0002")
                .and("wx_id").is("wxid_wxuser0002")), "def_wx_login"));

        JSONObject state = post("/wxAuth/getState", data("user_id", "wxuser0002"));
        assertEquals("online", state.getJSONObject("data").getString("message"));
        assertEquals("王芳", state.getJSONObject("data").getString("nick_name"));
        // After logout the user no longer counts as bound, so getState fails with the unbound
        // message instead of reporting offline.
        assertEquals("SUCCESS", post("/wxAuth/logout", data("user_id", "wxuser0002")).getString("status"));
        JSONObject after = post("/wxAuth/getState", data("user_id", "wxuser0002"));
        assertEquals("FAILED", after.getString("status"));
        assertEquals("当前微信暂未绑定", after.getString("msg"));
    }

    @Test
    public void contactListIsPagedAndSyncedToBaioUi() {
        // nanoTime makes the id unique to this run, so the sync picked out below is the one this
        // call produced and not one left by an earlier run.
        String syncId = "sync-" + System.nanoTime();
        JSONObject answer = post("/wxAuth/getContactList", data("user_id", ONLINE_USER, "sync_id", syncId));
        assertEquals("SUCCESS", answer.getString("status"));
        JSONArray contacts = answer.getJSONObject("data").getJSONArray("message");
        List<String> ids = contacts.stream().map(c -> ((JSONObject) c).getString("wx_id")).collect(Collectors.toList());
        // 25 seeded over 3 pages and 2 detail batches, less 2 public accounts and 2 chat rooms
        assertEquals(21, ids.size());
        assertTrue(ids.contains("wxid_c21"));
        assertTrue(ids.stream().noneMatch(id -> id.startsWith("gh_") || id.contains("@chatroom")));
        JSONObject zhang = contacts.getJSONObject(ids.indexOf("wxid_c01"));
        assertEquals("老张", zhang.getString("remark_name"));
        assertEquals("wxid_wxuser0001", zhang.getString("user_wx_id"));

        // The receiver returns every sync body it has been sent as an array. Each body's "data" is
        // matched on sync_id, and `get()` throws if this run's sync never arrived.
        JSONArray received = JSON.parseArray(rest.getForObject("http://127.0.0.1:8082/vip/syncContacts", String.class));
        JSONObject synced = received.stream().map(o -> ((JSONObject) o).getJSONObject("data"))
                .filter(d -> syncId.equals(d.getString("sync_id"))).findFirst().get();
        assertEquals(ONLINE_USER, synced.getString("user_id"));
        assertEquals(21, synced.getJSONArray("message").size());
    }

    @Test
    public void momentImageIsFetchedFromTheCdnAndUploaded() throws Exception {
        JSONObject answer = post("/wxAuth/snsUploadImg", data("user_id", ONLINE_USER, "img_key", "sns/demo.png"));
        assertEquals("SUCCESS", answer.getString("status"));
        assertTrue(answer.getJSONObject("data").getString("url").startsWith("http://mmsns.qpic.cn/mmsns/"));
        // The upload is expected to carry the whole seeded file, so the reported Size has to equal
        // its byte count on disk.
        assertEquals(Files.size(Paths.get("stubs/seed/oss/sns/demo.png")), answer.getJSONObject("data").getLongValue("Size"));
    }

    @Test
    public void momentIsPublishedThenRemoved() {
        // The angle brackets in the content must come back unescaped in contentDesc. The single
        // picture key becomes one media URL on the moments CDN.
        JSONObject published = post("/wxAuth/snsPublish", data("user_id", ONLINE_USER, "type", "picture",
                "content", "周末<快乐>", "pictures", Arrays.asList("sns/demo.png")));
        assertEquals("SUCCESS", published.getString("status"));
        JSONObject moment = published.getJSONObject("data").getJSONObject("data");
        assertEquals("周末<快乐>", moment.getString("contentDesc"));
        String url = moment.getJSONObject("ContentObject").getJSONObject("mediaList").getJSONObject("media").getString("url");
        assertTrue(url.startsWith("http://mmsns.qpic.cn/"));

        String id = moment.getString("id");
        JSONObject removed = post("/wxAuth/snsRemove", data("user_id", ONLINE_USER, "content_id", id));
        assertEquals("SUCCESS", removed.getString("status"));
        assertEquals(id, removed.getJSONObject("data").getJSONObject("message").getString("Id"));
        // A second removal of the same id has nothing to remove, so it must answer FAILED.
        JSONObject again = post("/wxAuth/snsRemove", data("user_id", ONLINE_USER, "content_id", id));
        assertEquals("FAILED", again.getString("status"));
    }

    @Test
    public void onlineUsersAreThoseWhoseWechatIsLoggedIn() {
        // getOnlineUsers takes no user id; the seeded user must be in its list because that user
        // is logged in from the start.
        JSONObject answer = post("/wxAuth/getOnlineUsers", data());
        assertTrue(answer.getJSONObject("data").getJSONArray("message").contains(ONLINE_USER));
    }

    @Test
    public void userQrcodeIsAPng() {
        JSONObject answer = post("/wxAuth/getUserQrcode", data("user_id", ONLINE_USER));
        assertEquals("SUCCESS", answer.getString("status"));
        assertPng(answer.getJSONObject("data").getString("qr_code"));
    }

    @Test
    public void textAndPictureMessagesAreSent() throws Exception {
        JSONObject text = post("/wxAuth/sendMsg", data("user_id", ONLINE_USER, "wx_id", "wxid_c02",
                "msg_type", "Text", "msg_content", "你好"));
        JSONObject sent = text.getJSONObject("data").getJSONObject("message").getJSONArray("Data").getJSONObject(0);
        assertEquals("wxid_c02", sent.getJSONObject("ToUserName").getString("String"));
        // TotalLen counts UTF-8 bytes, not characters: the two CJK characters take three bytes
        // each, so 6 is expected where the character count would be 2.
        assertEquals("你好".getBytes("UTF-8").length, sent.getIntValue("TotalLen"));

        JSONObject picture = post("/wxAuth/sendMsg", data("user_id", ONLINE_USER, "wx_id", "wxid_c02",
                "msg_type", "Picture", "msg_content", "sns/demo.png"));
        sent = picture.getJSONObject("data").getJSONObject("message").getJSONArray("Data").getJSONObject(0);
        // For a picture, msg_content is an OSS key, and TotalLen must equal the size of the seeded
        // file behind that key.
        assertEquals(Files.size(Paths.get("stubs/seed/oss/sns/demo.png")), sent.getLongValue("TotalLen"));
    }

    private static void assertPng(String base64) {
        byte[] image = Base64.getDecoder().decode(base64);
        // copyOf pads a shorter array with zero bytes, so a payload under four bytes fails the
        // comparison instead of throwing.
        assertArrayEquals(PNG, Arrays.copyOf(image, 4));
    }
}
