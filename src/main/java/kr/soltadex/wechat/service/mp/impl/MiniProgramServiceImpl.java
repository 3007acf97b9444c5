/*
 * Handles WeChat mini program requests. Each public request method reads its parameters from the
 * request's JSON data, calls the MiniProgramApi or WxaAPI helpers, and wraps the outcome in a
 * DataResponse: "-1" with a message on failure, and usually "0" on success. Per-app credentials
 * live in Wx_mini MongoDB documents keyed by mini_appid. getAccessToken reads them, refreshes the
 * token when it is near expiry and writes it back, and most other methods call it first.
 * Scene-based code generation caches results in the def_scene collection as base64 text or an
 * uploaded image URL, so repeat requests with the same app, page and parameters skip the WeChat
 * call. Subscribe message sends are recorded in log_send_template.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.qrcode.QRCodeUtil;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.BlobClient;
import kr.soltadex.wechat.mp.api.MiniProgramApi;
import kr.soltadex.wechat.mp.api.WxaAPI;
import kr.soltadex.wechat.mp.bean.wxa.Getwxacode;
import kr.soltadex.wechat.mp.bean.wxa.Getwxacodeunlimit;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.open.schema.Wx_mini;
import kr.soltadex.wechat.service.mp.MiniProgramService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

import java.util.Base64;

@Service
public class MiniProgramServiceImpl implements MiniProgramService {
    private static final Logger log = LogManager.getLogger(MiniProgramServiceImpl.class);

    /**
     * Serves both typed lookups of Wx_mini config and raw access to the def_scene and
     * log_send_template collections.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    PublicManager publicManager;

    @Autowired
    GetWechatInfo getWechatInfo;
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;
    /**
     * Uploads generated PNG codes; the URL returned by passFileStrem is what gets stored and
     * returned to callers.
     */
    @Autowired
    BlobClient blobClient;

    /**
     * 获取用户openid
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse code2Session(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        String jscode = data_obj.getString("jscode");

        // Wx_mini holds the app secret; without a document for this appid no WeChat call is made
        // and the response is "appid不存在".
        Query query = new Query().addCriteria(Criteria.where("mini_appid").is(mini_appid));
        Wx_mini mini = mongoTemplate.findOne(query, Wx_mini.class);
        if (mini != null) {
            JSONObject object = MiniProgramApi.code2Session(mini_appid, mini.getMini_secret(), jscode);
            // Success is judged only by a non-empty openid in the API reply; on failure the raw
            // reply is still returned so the caller can see WeChat's error fields.
            if (StringUtils.isNotNull(object.getString("openid"))) {
                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
            }
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取用户信息失败").setData(object);
        }
        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("appid不存在");
    }

    /**
     * 获取token
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getAccessToken(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");

        // Delegates to the String overload, which may return a cached token or fetch and store a
        // new one; null covers both an unknown appid and a failed refresh.
        String access_token = getAccessToken(mini_appid);
        if (StringUtils.isNull(access_token)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取token失败");
        }
        JSONObject data = new JSONObject();
        data.put("access_token", access_token);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
    }

    /**
     * 获取二维码
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getWXACodeUnlimit(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        // Here scene_param is a plain string passed through as the scene, unlike getWXACode where
        // it is an object of key/value pairs.
        String scene_param = data_obj.getString("scene_param");
        String page = data_obj.getString("page");
        String is_hyaline = data_obj.getString("is_hyaline");
        log.info("scene_id"+scene_param);
        String access_token = getAccessToken(mini_appid);
        if (StringUtils.isNull(access_token)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取token失败");
        }

        Getwxacodeunlimit getwxacodeunlimit = new Getwxacodeunlimit();
        getwxacodeunlimit.setPage(page);
        getwxacodeunlimit.setScene(scene_param);
        getwxacodeunlimit.setAuto_color(true);
        // Any non-null is_hyaline value, even "true", turns transparency off; only omitting the
        // field yields a transparent background.
        if (StringUtils.isNotNull(is_hyaline)) {
            getwxacodeunlimit.setIs_hyaline(false);
        } else {
            getwxacodeunlimit.setIs_hyaline(true);
        }
        log.info("--------"+getwxacodeunlimit);
        // There is no caching here: every call fetches a fresh code, returned as base64 text.
        String qr_base64 = WxaAPI.getwxacodeunlimit(access_token, getwxacodeunlimit);
        if (qr_base64 == null) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取小程序码失败");
        }
        JSONObject data = new JSONObject();
        data.put("qr_base64", qr_base64);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
    }

    /**
     * 获取二维码base64
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getWXACode(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        // scene_param must be a JSON object here; its entries both form the cache lookup and
        // become the query string of the code path.
        JSONObject scene_param = data_obj.getJSONObject("scene_param");
        String page = data_obj.getString("page");
        String is_hyaline = data_obj.getString("is_hyaline");
        String scene_id = "";
        BasicDBObject query = new BasicDBObject();
        query.put("mini_appid", mini_appid);
        query.put("page", page);
        // Each entry adds a dotted-path criterion, so for {"id":5} the query matches documents
        // whose scene_param.id equals 5, and scene_id grows to "id=5&".
        for (String key : scene_param.keySet()) {
            query.put("scene_param." + key, scene_param.get(key));
            scene_id += key + "=" + scene_param.get(key) + "&";
        }
        // Drops the trailing separator, so "id=5&t=a&" becomes "id=5&t=a". With an empty
        // scene_param, scene_id stays "" and the path ends up as page followed by "?".
        if (scene_id.endsWith("&")) {
            scene_id = scene_id.substring(0, scene_id.length() - 1);
        }
        // A cache hit with a stored scene_value returns it without fetching a token or calling
        // WeChat.
        DBObject object_scene = mongoTemplate.getCollection("def_scene").findOne(query);
        if (object_scene != null) {
            if (StringUtils.isNotNull(object_scene.get("scene_value"))) {
                JSONObject object = new JSONObject();
                object.put("qr_base64", object_scene.get("scene_value"));
                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
            }
        } else {
            // The document is inserted before generation, so if token or code retrieval fails it
            // stays without scene_value; a later call then finds it and, since scene_value is
            // empty, falls through to generate again.
            ObjectId _id = new ObjectId();
            object_scene = new BasicDBObject();
            object_scene.put("_id", _id);
            object_scene.put("mini_appid", mini_appid);
            object_scene.put("page", page);
            object_scene.put("scene_param", scene_param);
            object_scene.put("created_date", TimeUtils.getCurrentTimeInString());
            mongoTemplate.getCollection("def_scene").insert(object_scene);
        }

        String access_token = getAccessToken(mini_appid);
        if (StringUtils.isNull(access_token)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取token失败");
        }
        Getwxacode getwxacode = new Getwxacode();
        // This API takes a full path, so the parameters travel as a query string; for example,
        // page "pages/a" and scene_id "id=5" give "pages/a?id=5".
        getwxacode.setPath(page + "?" + scene_id);
        getwxacode.setAuto_color(true);
        if (StringUtils.isNotNull(is_hyaline)) {
            getwxacode.setIs_hyaline(false);
        } else {
            getwxacode.setIs_hyaline(true);
        }

        String qr_base64 = WxaAPI.getwxacode(access_token, getwxacode);
        if (qr_base64 == null) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取小程序码失败");
        }

        // $set only adds scene_value; updateMulti writes it to every def_scene document matching
        // the same query, including one just inserted above.
        BasicDBObject update = new BasicDBObject();
        update.put("scene_value", qr_base64);
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("$set", update);
        mongoTemplate.getCollection("def_scene").updateMulti(query, basicDBObject);
        JSONObject data = new JSONObject();
        data.put("qr_base64", qr_base64);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
    }

    /**
     * 获取二维码图片地址
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getWXACodeImage(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        JSONObject scene_param = data_obj.getJSONObject("scene_param");
        String page = data_obj.getString("page");
        String scene_id = "";
        BasicDBObject query = new BasicDBObject();
        query.put("mini_appid", mini_appid);
        query.put("page", page);
        for (String key : scene_param.keySet()) {
            query.put("scene_param." + key, scene_param.get(key));
            scene_id += key + "=" + scene_param.get(key) + "&";
        }
        if (scene_id.endsWith("&")) {
            scene_id = scene_id.substring(0, scene_id.length() - 1);
        }
        // Lookup order: a stored url is returned directly; otherwise a stored scene_value (as
        // written by getWXACode) is decoded and reused as the image; otherwise a new code is
        // fetched.
        DBObject object_scene = mongoTemplate.getCollection("def_scene").findOne(query);
        BufferedImage bufferedImage = null;
        if (object_scene != null) {
            if (StringUtils.isNotNull(object_scene.get("url"))) {
                JSONObject object = new JSONObject();
                object.put("url", object_scene.get("url"));
                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
            } else if (StringUtils.isNotNull(object_scene.get("scene_value"))) {
                String baseStr = object_scene.get("scene_value").toString();
                // The MIME decoder tolerates line breaks in the stored base64. Decode or ImageIO
                // failures are swallowed, leaving bufferedImage null so the code below fetches
                // from WeChat instead.
                Base64.Decoder decoder = Base64.getMimeDecoder();
                try {
                    byte[] b = decoder.decode(baseStr);
                    for (int i = 0; i < b.length; ++i) {
                        if (b[i] < 0) {
                            b[i] += 256;
                        }
                    }
                    bufferedImage = ImageIO.read(new ByteArrayInputStream(b));
                } catch (Exception e) {
                }
            }
        } else {
            ObjectId _id = new ObjectId();
            object_scene = new BasicDBObject();
            object_scene.put("_id", _id);
            object_scene.put("mini_appid", mini_appid);
            object_scene.put("page", page);
            object_scene.put("scene_param", scene_param);
            object_scene.put("created_date", TimeUtils.getCurrentTimeInString());
            mongoTemplate.getCollection("def_scene").insert(object_scene);
        }
        // Reached for a newly inserted document, for a document with neither url nor scene_value,
        // or when decoding gave no image.
        if (bufferedImage == null) {
            String access_token = getAccessToken(mini_appid);
            if (StringUtils.isNull(access_token)) {
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取token失败");
            }

            Getwxacode getwxacode = new Getwxacode();
            getwxacode.setPath(page + "?" + scene_id);
            getwxacode.setAuto_color(true);
            // Unlike the other code methods, this path ignores is_hyaline and always requests
            // transparency.
            getwxacode.setIs_hyaline(true);
            bufferedImage = WxaAPI.getwxacodeImg(access_token, getwxacode);
        }
        if (bufferedImage == null) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取小程序码失败");
        }


        // The image is re-encoded into a stream and uploaded with "qrcode" and a key of
        // mini_appid/millis.png.
        InputStream inputStream = QRCodeUtil.getImageStream(bufferedImage);
        String fileName = System.currentTimeMillis() + ".png";
        String url = blobClient.passFileStrem("qrcode", mini_appid + "/" + fileName, inputStream);
        BasicDBObject update = new BasicDBObject();
        update.put("url", url);
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("$set", update);
        // Persisting url lets the next identical request return at the url check without decoding,
        // fetching or uploading.
        mongoTemplate.getCollection("def_scene").updateMulti(query, basicDBObject);
        JSONObject data = new JSONObject();
        data.put("url", url);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
    }

    /**
     * 小程序信息解密
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse decrypt(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String encrypted_data = data_obj.getString("encrypted_data");
        String iv = data_obj.getString("iv");
        String session_key = data_obj.getString("session_key");

        // No appid lookup or token is needed: decryption uses only the three caller-supplied
        // values, and a null result is reported as failure.
        String decrypt = MiniProgramApi.decrypt(session_key, iv, encrypted_data);

        if (decrypt != null) {
            JSONObject data = new JSONObject();
            data.put("decrypt", decrypt);
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
        }
        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("信息解密失败");
    }

    /**
     * 获取小程序二维码图片链接
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getWXACodeUnlimitImage(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        // Same request building as getWXACodeUnlimit, but the image is uploaded and a URL is
        // returned; nothing is cached in def_scene, so each call uploads a new file.
        String scene_param = data_obj.getString("scene_param");
        String page = data_obj.getString("page");
        String is_hyaline = data_obj.getString("is_hyaline");
        log.info("data_obj---" + data_obj);
        String access_token = getAccessToken(mini_appid);
        if (StringUtils.isNull(access_token)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取token失败");
        }

        Getwxacodeunlimit getwxacodeunlimit = new Getwxacodeunlimit();
        getwxacodeunlimit.setPage(page);
        getwxacodeunlimit.setScene(scene_param);
        if (StringUtils.isNotNull(is_hyaline)) {
            getwxacodeunlimit.setIs_hyaline(false);
        } else {
            getwxacodeunlimit.setIs_hyaline(true);
        }
        getwxacodeunlimit.setAuto_color(true);
        log.info("--------" + JSON.toJSONString(getwxacodeunlimit));
        BufferedImage bufferedImage = WxaAPI.getwxacodeunlimitToImage(access_token, getwxacodeunlimit);
        if (bufferedImage == null) {
            //失败了
            log.info("---null---");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取小程序码失败");
        }

        log.info("---not null---");
        InputStream inputStream = QRCodeUtil.getImageStream(bufferedImage);
        String fileName = System.currentTimeMillis() + ".png";
        log.info(fileName);
        String url = blobClient.passFileStrem("qrcode", mini_appid + "/" + fileName, inputStream);

        JSONObject data = new JSONObject();
        data.put("url", url);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
    }

    /**
     * 获取直播房间信息
     * @param request
     * @return
     */
    @Override
    public DataResponse getliveinfo(DataRequest request){
        // The request's data object itself is reshaped and sent as the API body, so any other
        // caller fields, including page_size and page_num, go along too.
        JSONObject data = request.getData();
        String mini_appid = data.getString("mini_appid");
        // limit defaults to 10; page_size overrides it.
        if (!data.containsKey("page_size")){
            data.put("limit",10);
        }else {
            data.put("limit",data.getInteger("page_size"));
        }
        // page_num is 1-based: page_num 3 with limit 20 gives start (3-1)*20 = 40. Because limit
        // is read back after being set above, the default 10 applies when page_size is absent.
        if (!data.containsKey("page_num")){
            data.put("start",0);
        }else {
            data.put("start",(data.getInteger("page_num") - 1) * data.getInteger("limit"));
        }
        // mini_appid is needed only to pick the token, so it is removed before the body is sent.
        data.remove("mini_appid");
        // Unlike the other methods, the token is passed on without a null check; the result is
        // judged only by errcode, where 0 means success.
        JSONObject object = MiniProgramApi.getliveinfo(getAccessToken(mini_appid),data);
        if (object.getIntValue("errcode") != 0) {
            return new DataResponse().setData(object).setStatus(Status.FAILED).setCode("-1").setMsg(object.getString("errmsg"));
        }

        // On success no code is set, unlike the other methods, which set "0".
        return new DataResponse().setData(object).setStatus(Status.SUCCESS);
    }

    /**
     * 发送小程序订阅消息
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse sendTemplateMessage(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        // data is the template field object forwarded to sendSubscribeMessage and also echoed back
        // on success.
        JSONObject data = data_obj.getJSONObject("data");
        String template_id = data_obj.getString("template_id");
        String openid = data_obj.getString("openid");
        String page = data_obj.getString("page");
        log.info("---发送订阅消息-" + data_obj);
        String access_token = getAccessToken(mini_appid);
        if (StringUtils.isNull(access_token)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取token失败");
        }
        JSONObject object = MiniProgramApi.sendSubscribeMessage(access_token, template_id, openid, page, data);
        // Every attempt is logged to log_send_template with WeChat's errcode and errmsg before the
        // outcome is checked, so failed sends are recorded too.
        BasicDBObject logSendTemplate = new BasicDBObject();
        logSendTemplate.put("mini_appid", mini_appid);
        logSendTemplate.put("template_id", template_id);
        logSendTemplate.put("openid", openid);
        logSendTemplate.put("page", page);
        logSendTemplate.put("data", data);
        logSendTemplate.put("created_date", TimeUtils.getCurrentTimeInString());
        logSendTemplate.put("errcode", object.getString("errcode"));
        logSendTemplate.put("errmsg", object.getString("errmsg"));
        mongoTemplate.getCollection("log_send_template").insert(logSendTemplate);

        // errcode is compared as the text "0". A success response carries the data that was sent,
        // not the API reply, while a failure returns the reply.
        if (object.getString("errcode").equals("0")) {
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data);
        }

        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(object.getString("errmsg")).setData(object);
    }

    /**
     * 获取微信token
     *
     * @param mini_appid
     * @return
     */
    @Override
    public String getAccessToken(String mini_appid) {
        // Wx_mini stores the secret, access_token, expires_in in seconds and refresh_token_date;
        // the token is cached there across calls.
        Query query = new Query().addCriteria(Criteria.where("mini_appid").is(mini_appid));
        Wx_mini mini = mongoTemplate.findOne(query, Wx_mini.class);
        if (mini != null) {
            try {
                long between_times = 0L;
                // When expires_in is missing or not positive, between_times stays 0, which forces
                // a refresh below.
                if (StringUtils.isNotNull(mini.getExpires_in()) && mini.getExpires_in() > 0) {
                    long expires_in = mini.getExpires_in();
                    Date date = TimeUtils.DATETIME_FORMAT_DATE.parse(mini.getRefresh_token_date());
                    // between_times is now minus the last refresh minus the lifetime, in
                    // milliseconds; a negative value is the time remaining. For example,
                    // expires_in 7200 with a refresh 6960 s ago gives -240000.
                    between_times = System.currentTimeMillis() - date.getTime() - expires_in * 1000;
                }
                // Refreshes when no expiry is known or less than five minutes remain: -240000 is
                // above -300000, so it refreshes, while 600 s remaining gives -600000 and the
                // cached token is returned.
                if (between_times == 0 || between_times > -(5 * 60 * 1000)) {
                    JSONObject access_token_obj = MiniProgramApi.getAccessToken(mini_appid, mini.getMini_secret());
                    if (StringUtils.isNotNull(access_token_obj.getString("access_token"))) {
                        Update update = new Update();
                        update.set("access_token", access_token_obj.getString("access_token"));
                        update.set("expires_in", access_token_obj.getString("expires_in"));
                        update.set("refresh_token_date", TimeUtils.getCurrentTimeInString());
                        // The upsert on the same appid query stores the new token, its lifetime
                        // and the current time, which the next call's expiry check reads.
                        mongoTemplate.upsert(query, update, Wx_mini.class);
                        return access_token_obj.getString("access_token");
                    }
                    // A reply without access_token returns null and leaves the stored token
                    // unchanged.
                    return null;
                } else {
                    return mini.getAccess_token();
                }
            } catch (Exception e) {
                // A parse failure of refresh_token_date or any exception from the API call is
                // printed and ends in null, as does a missing appid.
                e.printStackTrace();
            }
        }
        return null;
    }

}
