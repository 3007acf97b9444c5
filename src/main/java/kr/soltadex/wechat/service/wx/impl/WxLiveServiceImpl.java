/*
 * Serves Enterprise WeChat live-stream calls. getToken first looks for a cached live-app token in
 * Redis under a key built from corp_code. On a miss it loads corpId and corpSecret from Mongo,
 * asks Enterprise WeChat for a token and caches it with a shortened expiry. The other three
 * methods each validate their own field, then call getToken with the same request, so corp_code
 * must be in that request's data too. Each then calls one API with the token and maps the JSON
 * through toResponse. Success carries code "0" and failure "-1"; callers test that string.
 */
package kr.soltadex.wechat.service.wx.impl;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.wechat.mp.util.OKHttpUtil;
import kr.soltadex.wechat.service.constant.WxLiveConstant;
import kr.soltadex.wechat.service.wx.WxLiveService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * 企业微信直播：直播应用的凭证取自 def_enterprise_wechat（corp_code、is_active=Y、
 * scene_type=WxLiveConstant.LIVE_SCENE_TYPE），token 缓存在 Redis，接口见 WxLiveConstant。
 */
@Service
public class WxLiveServiceImpl implements WxLiveService {
    private static final Logger log = LogManager.getLogger(WxLiveServiceImpl.class);

    /**
     * Corp "C1" is cached under "wechat-live-token-C1".
     */
    private static final String TOKEN_KEY_PREFIX = "wechat-live-token-";

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Autowired
    OKHttpUtil okHttpUtil;

    /**
     * 获取直播应用的token：data.corp_code，返回 data.token
     */
    @Override
    public DataResponse getToken(DataRequest req) {
        JSONObject data = req.getData();
        String corpCode = data == null ? null : data.getString("corp_code");
        if (StringUtils.isNull(corpCode)) {
            return failed("企业编码corp_code不能为空");
        }
        String key = TOKEN_KEY_PREFIX + corpCode;
        // A Redis read error is logged and treated as a miss, so the token is fetched again
        // instead of failing the request.
        try {
            String cached = redisClient.getValueOps().getValueString(key);
            if (StringUtils.isNotNull(cached)) {
                return success(tokenData(cached));
            }
        } catch (Exception e) {
            log.error("读取直播token缓存失败:" + e.getLocalizedMessage(), e);
        }

        DBObject query = new BasicDBObject("corp_code", corpCode);
        query.put("is_active", "Y");
        query.put("scene_type", WxLiveConstant.LIVE_SCENE_TYPE);
        // findOne returns the first record that matches all three fields, so an inactive record or
        // one with another scene_type is never used.
        DBObject app = mongoTemplate.getCollection("def_enterprise_wechat").findOne(query);
        if (app == null) {
            return failed("未查询到企业微信直播应用的相关信息");
        }
        String corpId = StringUtils.valueOf(app.get("corpId"), "");
        String corpSecret = StringUtils.valueOf(app.get("corpSecret"), "");
        // If either credential is empty, the method stops here before making any remote call.
        if (StringUtils.isNull(corpId) || StringUtils.isNull(corpSecret)) {
            return failed("关键数据缺失");
        }

        String url = WxLiveConstant.QYWX_DOMAIN + String.format(WxLiveConstant.QYWX_GET_LIVE_TOKEN, corpId, corpSecret);
        JSONObject result = okHttpUtil.get(url);
        if (result == null) {
            return failed("请求企业微信失败");
        }
        // fastjson's getIntValue yields 0 when errcode is absent, so a reply without errcode
        // counts as success.
        if (result.getIntValue("errcode") != 0) {
            return failed(result.getString("errmsg"));
        }
        String token = result.getString("access_token");
        if (StringUtils.isNull(token)) {
            return failed("获取token为空");
        }
        // 提前5分钟过期，避免使用将要失效的token
        long expire = Math.max(result.getLongValue("expires_in") - 300, 60);
        try {
            // A failed cache write is only logged; the fresh token is still returned, and the next
            // call simply fetches again.
            redisClient.getValueOps().setValueStringWithExpire(key, token, expire);
        } catch (Exception e) {
            log.error("写入直播token缓存失败:" + e.getLocalizedMessage(), e);
        }
        return success(tokenData(token));
    }

    /**
     * 获取直播分享信息：data.corp_code、data.ww_share_code
     */
    @Override
    public DataResponse getLivingShareInfo(DataRequest req) {
        JSONObject data = req.getData();
        String shareCode = data == null ? null : data.getString("ww_share_code");
        if (StringUtils.isNull(shareCode)) {
            return failed("ww_share_code不能为空");
        }
        // Any failure from getToken, such as a missing corp_code or an upstream error, is returned
        // unchanged.
        DataResponse tokenResponse = getToken(req);
        if (!"0".equals(tokenResponse.getCode())) {
            return tokenResponse;
        }
        // This relies on getToken's success data being exactly the tokenData object with its
        // "token" key.
        String token = tokenResponse.getData().getString("token");
        JSONObject param = new JSONObject();
        param.put("ww_share_code", shareCode);
        String url = WxLiveConstant.QYWX_DOMAIN + String.format(WxLiveConstant.GET_LIVING_SHARE_INFO, token);
        return toResponse(okHttpUtil.jsonPost(param, url));
    }

    /**
     * 获取直播详情：data.corp_code、data.livingid
     */
    @Override
    public DataResponse getLivingInfo(DataRequest req) {
        JSONObject data = req.getData();
        String livingId = data == null ? null : data.getString("livingid");
        if (StringUtils.isNull(livingId)) {
            return failed("直播id livingid不能为空");
        }
        DataResponse tokenResponse = getToken(req);
        if (!"0".equals(tokenResponse.getCode())) {
            return tokenResponse;
        }
        String token = tokenResponse.getData().getString("token");
        String url = WxLiveConstant.QYWX_DOMAIN + String.format(WxLiveConstant.GET_LIVING_INFO, token, livingId);
        return toResponse(okHttpUtil.get(url));
    }

    /**
     * 获取直播观看明细：data.corp_code、data.livingid，分页时带上次返回的 data.next_key
     */
    @Override
    public DataResponse getWatchStat(DataRequest req) {
        JSONObject data = req.getData();
        String livingId = data == null ? null : data.getString("livingid");
        if (StringUtils.isNull(livingId)) {
            return failed("直播id livingid不能为空");
        }
        DataResponse tokenResponse = getToken(req);
        if (!"0".equals(tokenResponse.getCode())) {
            return tokenResponse;
        }
        String token = tokenResponse.getData().getString("token");
        JSONObject param = new JSONObject();
        param.put("livingid", livingId);
        // next_key is always sent. For the next page, the caller passes the value returned by the
        // previous page.
        param.put("next_key", StringUtils.valueOf(data.getString("next_key"), ""));
        String url = WxLiveConstant.QYWX_DOMAIN + String.format(WxLiveConstant.GET_WATCH_STAT, token);
        return toResponse(okHttpUtil.jsonPost(param, url));
    }

    /**
     * 企业微信返回转为 DataResponse：errcode 为0时返回其全文
     */
    private DataResponse toResponse(JSONObject result) {
        if (result == null) {
            return failed("请求企业微信失败");
        }
        // A non-zero errcode is logged with the whole reply, and errmsg becomes the failure
        // message.
        if (result.getIntValue("errcode") != 0) {
            log.error("企业微信直播接口返回异常:" + result);
            return failed(result.getString("errmsg"));
        }
        // On success the whole upstream JSON, including errcode, becomes the response data.
        return success(result).setMsg("请求成功");
    }

    private static JSONObject tokenData(String token) {
        JSONObject data = new JSONObject();
        data.put("token", token);
        return data;
    }

    private static DataResponse success(JSONObject data) {
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(data);
    }

    private static DataResponse failed(String msg) {
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
    }
}
