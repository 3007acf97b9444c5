/*
 * Drives the Enterprise WeChat routes and the live routes over HTTP against seeded data. Each test
 * checks the DataResponse code and data, and several also check what the service left in Mongo:
 * the cached corp token and its expiry, or the message log record. The tests share the seeded
 * def_enterprise_wechat records. One test clears a token first so that a fresh fetch is forced.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * Enterprise WeChat (token, mini program session, messages, organisation, H5
 * OAuth) and live streams, against the Enterprise WeChat stand-in (seed: stubs/seed/qy.json and
 * stubs/seed/mongo/def_enterprise_wechat.json).
 */
public class EnterpriseWechatTest extends ApiTest {

    /**
     * A corp may have one record per scene, so both corp_code and scene select the record.
     */
    private DBObject corpRecord(String corpCode, String scene) {
        return mongoTemplate.getCollection("def_enterprise_wechat").findOne(new BasicDBObject("corp_code", corpCode).append("scene", scene));
    }

    /** A new token is fetched and cached with its expiry; an unknown corp is refused. */
    @Test
    public void tokenIsFetchedAndCachedInMongo() throws Exception {
        // Removing token and expire_date forces the next call to fetch a new token instead of
        // reusing one.
        mongoTemplate.getCollection("def_enterprise_wechat").update(new BasicDBObject("corp_code", "C10041").append("scene", "common"),
                new BasicDBObject("$unset", new BasicDBObject("token", "").append("expire_date", "")));
        // The time is taken before the request so that the stored expiry can be compared with it.
        long before = System.currentTimeMillis();
        JSONObject answer = post("/wxAuth/getEnterpriseWechat/token", data("corp_code", "C10041"));
        assertEquals("0", answer.getString("code"));
        String token = answer.getJSONObject("data").getString("token");
        assertEquals(64, token.length());

        DBObject record = corpRecord("C10041", "common");
        assertEquals(token, record.get("token"));
        // expire_date is stored as a "yyyy-MM-dd HH:mm:ss" string, so it is parsed back to
        // milliseconds here.
        long expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) record.get("expire_date")).getTime();
        // The expiry must be within 60 s of before + 7200 s. For example, a stored expiry 30 s
        // later than that still passes.
        assertTrue(Math.abs(expire - before - 7200_000L) < 60_000L);

        // The answer for an unknown corp must be "-1" with the not-found message.
        answer = post("/wxAuth/getEnterpriseWechat/token", data("corp_code", "C99999"));
        assertEquals("-1", answer.getString("code"));
        assertEquals("未查询到企业微信的相关信息", answer.getString("msg"));
    }

    /** A mini program code gives the member's session; a missing js_code is refused. */
    @Test
    public void qyCode2SessionGivesTheMembersSession() {
        // The seeded js_code maps to a known member, so userid and corpid can be asserted exactly.
        JSONObject answer = post("/wxAuth/getQYCode2Session", data("corp_code", "C10041", "js_code", "qyjscode0041a"));
        assertEquals("0", answer.getString("code"));
        JSONObject session = answer.getJSONObject("data");
        assertEquals("zhangsan", session.getString("userid"));
        assertEquals("wwcorp0000000041", session.getString("corpid"));
        assertNotNull(session.getString("session_key"));

        // Without js_code, the call must be refused with a message naming that parameter.
        answer = post("/wxAuth/getQYCode2Session", data("corp_code", "C10041"));
        assertEquals("-1", answer.getString("code"));
        assertEquals("请求参数js_code为空", answer.getString("msg"));
    }

    /** The message goes to the users, the party and the tag given, and is logged. */
    @Test
    public void qyMessageGoesToUsersPartyAndTagAndIsLogged() throws Exception {
        // nanoTime makes the content unique, so the log lookup below finds only this run's record.
        String content = "到货通知 " + System.nanoTime();
        // userIds are separated by "|". The unknown id comes back in invaliduser, while empty
        // invalidparty and invalidtag show that the party and tag were accepted.
        JSONObject answer = post("/wxAuth/sendQYMsg", data("corp_code", "C10041", "userIds", "zhangsan|nobody", "party", "3", "tag", "1", "content", content));
        assertEquals("0", answer.getString("code"));
        JSONObject result = answer.getJSONObject("data");
        assertEquals("nobody", result.getString("invaliduser"));
        assertEquals("", result.getString("invalidparty"));
        assertEquals("", result.getString("invalidtag"));

        DBObject log = null;
        // The test polls up to 50 times at 100 ms, about 5 s, because it does not assume the log
        // record exists as soon as the response returns.
        for (int i = 0; i < 50 && log == null; i++) {
            Thread.sleep(100);
            log = mongoTemplate.getCollection("log_order_send_qy_msg").findOne(new BasicDBObject("content", content));
        }
        assertNotNull(log);
        assertEquals("3", log.get("party"));
        assertEquals("1", log.get("tag"));
        // The log keeps the raw upstream reply as a JSON string; its msgid must match the one the
        // caller received.
        assertEquals(result.getString("msgid"), JSONObject.parseObject((String) log.get("result")).getString("msgid"));

        // the live app's token goes with the live app's agent id
        answer = post("/wxAuth/sendQYMsg", data("corp_code", "C10041", "scene", "live", "userIds", "zhangsan", "content", content));
        assertEquals("0", answer.getString("code"));
    }

    /** An organisation call with a token still valid in Mongo (no new gettoken). */
    @Test
    public void organisationCallUsesTheCachedToken() {
        // params is a nested object that the service forwards to the organisation API chosen by
        // enum.
        JSONObject answer = post("/enterPriseWechat/enterPriseBackgroundCommonMethod",
                data("corp_code", "C10042", "enum", "USER_SIMPLE_LIST", "params", data("department_id", "1", "fetch_child", "1")));
        assertEquals("0", answer.getString("code"));
        JSONObject user = answer.getJSONObject("data").getJSONArray("userlist").getJSONObject(0);
        assertEquals("zhaoliu", user.getString("userid"));
        assertEquals("赵六", user.getString("name"));

        DBObject record = corpRecord("C10042", "common");
        // The token must still be the seeded one, showing that the token still valid in Mongo was
        // reused.
        assertEquals("seedqytoken0042seedqytoken0042seedqytoken0042seedqytoken0042abcd", record.get("token"));
        // A missing modified_date is taken to mean the record was not rewritten by a token
        // refresh.
        assertNull(record.get("modified_date"));
    }

    /** The OAuth redirect URL for a brand's page, and the member behind an H5 code. */
    @Test
    public void redirectUrlAndH5UserId() throws Exception {
        JSONObject answer = post("/enterPriseWechat/getRedirectUrlCommon", data("corp_code", "C10041", "type", "KPI_REDIRECT_URL"));
        assertEquals("0", answer.getString("code"));
        // type picks a configured page URL. That URL appears URL-encoded as redirect_uri, with the
        // corp id as appid.
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wwcorp0000000041&redirect_uri="
                        + java.net.URLEncoder.encode("https://qywx-test.soltadex.example/ck/kpi", "UTF-8")
                        + "&response_type=code&scope=snsapi_base&state=PVH#wechat_redirect",
                answer.getJSONObject("data").getString("redirect_url"));

        // The H5 code is resolved through the common scene's app to the member's UserId.
        answer = post("/enterPriseWechat/getH5UserId", data("corp_code", "C10041", "scene", "common", "code", "qyh5code0041a"));
        assertEquals("0", answer.getString("code"));
        assertEquals("lisi", answer.getJSONObject("data").getString("UserId"));
    }

    /** The live app's token, a live stream, its share info and its watch statistics. */
    @Test
    public void liveTokenAndLiveData() {
        // This goes through WxLiveServiceImpl, so the token may come from Redis rather than a new
        // fetch.
        JSONObject answer = post("/live/getToken", data("corp_code", "C10041"));
        assertEquals("0", answer.getString("code"));
        assertEquals(64, answer.getJSONObject("data").getString("token").length());

        answer = post("/live/getLivingInfo", data("corp_code", "C10041", "livingid", "living0041000001"));
        assertEquals("0", answer.getString("code"));
        JSONObject info = answer.getJSONObject("data").getJSONObject("living_info");
        assertEquals("新品直播", info.getString("theme"));
        assertEquals(4, info.getIntValue("viewer_num"));

        // The share code resolves to the live stream it belongs to and to the member who shared
        // it.
        answer = post("/live/getLivingShareInfo", data("corp_code", "C10041", "ww_share_code", "wwshare0041000001"));
        assertEquals("living0041000001", answer.getJSONObject("data").getString("livingid"));
        assertEquals("lisi", answer.getJSONObject("data").getString("invitor_userid"));

        // Page key "2" returns the last page, and ending 1 marks that there are no more pages.
        answer = post("/live/getWatchStat", data("corp_code", "C10041", "livingid", "living0041000001", "next_key", "2"));
        assertEquals("0", answer.getString("code"));
        JSONObject page = answer.getJSONObject("data");
        assertEquals(1, page.getIntValue("ending"));
        assertEquals("zhangsan", page.getJSONObject("stat_info").getJSONArray("users").getJSONObject(0).getString("userid"));
    }
}
