/*
 * Connects app users to a WeChat protocol service and to the enterprise WeChat HTTP API. For
 * personal accounts, genQrcode fetches a login QR code and caches its Data in Redis for 600
 * seconds under "wxBind_" plus the user_id. checkLogin then polls with that cached Uuid, and once
 * the scan is confirmed it writes the wx id and profile onto the def_user record and appends a row
 * to def_wx_login. The other personal-account calls read the stored wx_id from def_user and call
 * the protocol service, reading its Success, Data, Message and Code fields. For enterprise WeChat,
 * getEnterpriseWechatToken keeps an access token on the def_enterprise_wechat record for two
 * hours, and getQYCode2Session and sendQYMsg obtain that token before their own request.
 */
package kr.soltadex.wechat.service.wx.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogOrderSendQYMsg;
import kr.soltadex.business.entity.User;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.Base64Util;
import kr.soltadex.common.util.HttpClientUtils;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.XMLUtil;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.wechat.service.utils.ThreadPoolUtil;
import kr.soltadex.wechat.service.wx.NetWorkCommon;
import kr.soltadex.wechat.service.wx.WxService;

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

@Service
public class WxServiceImpl implements WxService {

    private static final Logger log = LogManager.getLogger(WxServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Autowired
    UserAgent userAgent;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Autowired
    private ThreadPoolUtil threadPool;

    @Value("${spring.profiles.active}")
    private String active;



    /**
     * The three interface paths below are appended to baseUrl to build the enterprise WeChat
     * request URLs.
     */
    private static final String GET_TOKEN_INTERFACE = "/gettoken";

    private static final String GET_JSCODE2SESSION_INTERFACE = "/miniprogram/jscode2session";

    private static final String SEND_QY_MSG = "/message/send";

    @Value("${work.weixin.baseUrl}")
    private String baseUrl;


    @Value("${weixin.server.domain}")
    private String domain;

    /**
     * Compared with the Code field of a failed protocol reply; a match means the account is not
     * logged in, and most callers then replace the message with the not-bound text.
     */
    public static final String NotOnline = "401";

    /**
     * Prefixed onto every image sent as Base64, and stripped from the QR code returned by
     * getUserQrcode, so both sides use the same data-URI form.
     */
    public static final String BASE64_HEAD = "data:img/jpg;base64,";

    @Override
    public DataResponse genQrcode(DataRequest dataRequest) {
        //每次生成新的二维码，则清空上次登陆的状态与缓存
        userLogout(dataRequest);

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String rebind = data.getString("rebind");
        data.getString("auto_login");


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", userId);
        jsonObject.put("noticeUrl", domain);

        jsonObject.put("proxyIp", "");
        jsonObject.put("proxyUserName", "");
        jsonObject.put("proxyPassword", "");
        // auto_login is sent only when rebind is absent or empty; a rebind request leaves the
        // field out of the body.
        if(StringUtils.isNull(rebind)) {
            jsonObject.put("auto_login", "Y");
        }


        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        // getUserPort ignores its argument, so the empty string here still yields the fixed port.
        String port = getUserPort("");
        log.info("------port-----"+port);
        // Becomes the reply message only if the remote call itself throws. Once a reply has been
        // received, any later exception returns the raw reply text instead.
        String result = "微信绑定功能正在维护,暂停使用";
        try {
            /**
             * 二维码缓存固定10分钟过期。
             * 如果有缓存则返回缓存
             * */
            if(redisClient.exists("wxBind_"+userId)) {
                JSONObject object = JSONObject.parseObject(redisClient.getValueOps().getValueString("wxBind_"+userId));
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(object);
            }

            result = NetWorkCommon.commonwx(jsonObject, "/api/Login/GetQrCode",port);
            log.info("--WX_GET_GENQRCODE_PATH---"+result);
            JSONObject object = JSONObject.parseObject(result);
            // getBoolean returns a boxed value, so a reply without Success throws on unboxing and
            // ends in the catch below.
            if (object.getBoolean("Success")) {
                JSONObject resultData = object.getJSONObject("Data");
                //缓存二维码10分钟
                redisClient.getValueOps().setValueStringWithExpire("wxBind_"+userId,resultData.toJSONString(),600);

                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            } else {
                String msg = object.getString("Message");
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }
    }


    @Override
    public DataResponse userLogout(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        jsonObject.put("update", true);

        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        // findOne returns null when no record matches, and the next line dereferences it outside
        // any try.
        User user_ = mongoTemplate.findOne(query_, User.class);

        //如果当前微信为空，则直接返回
        if(StringUtils.isNull(user_.getWx_id())) {
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
        }

        log.info("----user----"+user_);
        String port = getUserPort(user_.getPort());
        String path = "/api/Login/LogOut/{wxId}";
        //替换path中的wxId
        path = path.replace("{wxId}",user_.getWx_id());
        try {
            result = NetWorkCommon.commonwx(new JSONObject(), path,port);
            log.info("---------"+result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                jsonObject.put("message", object);
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                String msg = object.getString("Message");
                // Code 401 means the account was not logged in, so the message says the account is
                // not bound instead of passing on the service text.
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }

    }



    /**
     * 检查是否登录
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse checkLogin(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        jsonObject.put("active", active);

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        User user_ = mongoTemplate.findOne(query_, User.class);

        // The port lookup needs the user record, so an unknown user_id fails here before the cache
        // check.
        String port = getUserPort(user_.getPort());

        if(!redisClient.exists("wxBind_"+userId)) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前用户已离线");
        }

        // The cached Data supplies the Uuid for polling, and the QR image and expiry time that are
        // echoed back so the client can keep showing the code.
        JSONObject qrcodeObject = JSONObject.parseObject(redisClient.getValueOps().getValueString("wxBind_"+userId));
        String qrcode = qrcodeObject.getString("QrBase64");

        String expiredTime = qrcodeObject.getString("ExpiredTime");

        String uuid = qrcodeObject.getString("Uuid");

        String result = "";
        String path = "/api/Login/CheckLogin/{uuid}";
        //替换path中的uuid
        path = path.replace("{uuid}",uuid);
        try {
            result = NetWorkCommon.commonwx(new JSONObject(), path,port);
            log.debug(" ===checkLogin= :" + result);
            JSONObject object = JSON.parseObject(result);
            if (object.getBoolean("Success")) {
                JSONObject resultData = object.getJSONObject("Data");
                // The reply starts as offline and not online; only state "2" below switches it to
                // online.
                jsonObject.put("message", "offline");
                jsonObject.put("is_online", false);
                jsonObject.put("expiredTime", expiredTime);
                jsonObject.put("qr_code", qrcode);
                try {
                    /**
                     * 更新def_user中wxid
                     * */
                    String wx_id = resultData.getString("WxId");
                    String state = resultData.getString("State");
                    /**
                     * state：未登录，未扫码为0
                     * state：1是已扫未确认
                     * state：2是已扫已确认也是成功状态
                     * */
                    if("0".equals(state)) {
                        jsonObject.put("has_scan", false);
                    }else if("1".equals(state)) {
                        jsonObject.put("has_scan", true);
                    }else if("2".equals(state)) {
                        jsonObject.put("has_scan", true);
                        jsonObject.put("message", "online");
                        jsonObject.put("is_online", true);
                    }

                    // The profile is saved whenever WxId is present, whatever the state. This can
                    // happen again on each poll after confirmation, adding another login row each
                    // time.
                    if(StringUtils.isNotNull(wx_id)) {
                        Update update = new Update();
                        update.set("wx_id",wx_id);
                        // uin is overwritten with the wx id. is_online is stored as the string
                        // "true" and not a boolean, matching the "false" written on the 401 path.
                        update.set("uin",wx_id);
                        update.set("head_img",resultData.getString("HeadUrl"));
                        update.set("nick_name",resultData.getString("NickName"));
                        update.set("is_online","true");
                        String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                        update.set("wx_login_time",time);
                        // An upsert creates the def_user record if it vanished between the read
                        // above and this write.
                        mongoTemplate.upsert(query_, update, User.class);


                        //登录日志
                        JSONObject wx_object = new JSONObject();
                        wx_object.put("login_time",time);
                        wx_object.put("user_id",userId);
                        wx_object.put("way","扫码登入");
                        wx_object.put("phone",user_.getPhone());
                        wx_object.put("wx_id",wx_id);
                        // user_ was read before the upsert, so the logged uin is the value from
                        // before this login, not the wx id just stored.
                        wx_object.put("uin",user_.getUin());

                        mongoTemplate.save(wx_object,"def_wx_login");

                        jsonObject.put("wx_id", wx_id);
                        jsonObject.put("head_img", resultData.getString("HeadUrl"));
                        jsonObject.put("nick_name", resultData.getString("NickName"));
                    }
                }catch (Exception e){
                    // A failure while saving the profile or login row turns the whole reply into a
                    // failure carrying the exception message, even though the remote check
                    // succeeded.
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
                }
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                String msg = object.getString("Message");
                if(NotOnline.equals(object.getString("Code"))){
                    //如果未登录，更新def_user中is_online
                    try {
                        // On 401 the record is marked offline. Errors from this write are
                        // swallowed, so the service message is still returned.
                        Update update = new Update();
                        update.set("is_online","false");
                        mongoTemplate.upsert(query_, update, User.class);
                    }catch (Exception e){

                    }
                }

                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("请求失败");
        }
    }

    /**
     * 获取机器人登录状态
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getState(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        jsonObject.put("active", active);

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        User user_ = mongoTemplate.findOne(query_, User.class);

        //如果当前微信为空，则直接返回无需请求
        if(StringUtils.isNull(user_.getWx_id())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前微信暂未绑定");
        }


        String port = getUserPort(user_.getPort());

        String result = "";
        String path = "/api/Login/HeartBeat/{wxId}";
        //替换path中的wxId
        path = path.replace("{wxId}",user_.getWx_id());
        try {
            // The request body is the same object that becomes the reply data, so user_id and
            // active are both sent and returned.
            result = NetWorkCommon.commonwx(jsonObject, path,port);
            JSONObject object = JSON.parseObject(result);
            if (object.getBoolean("Success")) {
                jsonObject.put("message", "online");
                jsonObject.put("is_online", true);
                jsonObject.put("wx_id", user_.getWx_id());
                jsonObject.put("head_img", user_.getHead_img());
                jsonObject.put("nick_name", user_.getNick_name());
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                String msg = object.getString("Message");
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("天气太热，服务器避暑去啦，请稍后重试。");
        }
    }

    /**
     * 获取联系人列表
     * @param dataRequest
     * @return
     */
    public DataResponse getContactListV1(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String result = "";

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        User user_ = mongoTemplate.findOne(query_, User.class);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("syncKey", 0);
        jsonObject.put("buffer ", "");
        jsonObject.put("wxId", user_.getWx_id());

        String port = getUserPort(user_.getPort());

        try {
            result = NetWorkCommon.commonwx(jsonObject, "/api/Login/InitUser",port);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                // If Data has no InitResponse, no return is reached inside the try, and control
                // falls through to the generic contact failure at the end of the method.
                if(object.getJSONObject("Data").containsKey("InitResponse")) {
                    JSONArray array = new JSONArray();
                    JSONArray contacts = object.getJSONObject("Data").getJSONObject("InitResponse").getJSONArray("ModContacts");
                    for(int i = 0; i < contacts.size(); i ++) {
                        JSONObject contactObj = contacts.getJSONObject(i);
                        JSONObject contact = new JSONObject();

                        // Name fields arrive wrapped as objects with a String member, so each is
                        // unwrapped through getJSONObject(...).getString("String").
                        contact.put("nick_name", contactObj.getJSONObject("NickName").getString("String"));
                        contact.put("wx_id", contactObj.getJSONObject("UserName").getString("String"));
                        contact.put("sex", contactObj.getString("Sex"));
                        contact.put("remark_name", contactObj.getJSONObject("Remark").getString("String"));
                        contact.put("is_group", "false");
                        // This source has no avatar URL, so head_img is always empty here, unlike
                        // getContactList.
                        contact.put("head_img","");
                        contact.put("province", contactObj.getString("Province"));
                        contact.put("city", contactObj.getString("City"));
                        contact.put("py_initial", contactObj.getJSONObject("PYInitial").getString("String"));
                        contact.put("remark_py_initial", contactObj.getJSONObject("RemarkPYInitial").getString("String"));
                        contact.put("u_uin", user_.getUin());



                        array.add(contact);
                    }
                    jsonObject.put("message", array);
                    return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
                }
            } else {
                String msg = object.getString("Message");
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("-获取联系人失败--user_id---" + userId, e);
        }
        log.info("-获取联系人失败--user_id---" + userId);
        return new DataResponse().setStatus(Status.FAILED).setMsg("-获取联系人失败--user_id---" + userId);
    }


    /**
     * 获取联系人列表
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getContactList(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String syncId = data.getString("sync_id");
        String result = "";
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String port = getUserPort(user_.getPort());


        try {
            JSONArray array = new JSONArray();
            // currentWxcontactSeq is the sequence already requested. Paging continues while the
            // service returns a different sequence.
            int currentWxcontactSeq = 0;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("currentWxcontactSeq", 0);
            jsonObject.put("currentChatRoomContactSeq ", 0);
            jsonObject.put("wxId", user_.getWx_id());

            result = NetWorkCommon.commonwx(jsonObject, "/api/Friend/GetContractList",port);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                if(object.getJSONObject("Data").containsKey("Contracts")) {
                    List<String> allContacts = new ArrayList<>();
                    // getInteger returns a boxed value, so a missing CurrentWxcontactSeq throws
                    // here on unboxing and the method ends with the generic failure.
                    int newCurrentWxcontactSeq = object.getJSONObject("Data").getInteger("CurrentWxcontactSeq");
                    JSONArray contacts = object.getJSONObject("Data").getJSONArray("Contracts");
                    for(int i = 0; i < contacts.size(); i ++) {
                        //过滤公众号
                        if(!contacts.getString(i).startsWith("gh_") && !contacts.getString(i).contains("@chatroom") && !allContacts.contains(contacts.getString(i))) {
                            allContacts.add(contacts.getString(i));
                        }
                    }

                    // The current sequence is set to the new one before each request, so the loop
                    // ends as soon as a page fails or lacks Contracts. For example, 0 then 350
                    // means one more request; if it also returns 350, the loop stops.
                    while (newCurrentWxcontactSeq != currentWxcontactSeq) {
                        currentWxcontactSeq = newCurrentWxcontactSeq;
                        jsonObject.put("currentWxcontactSeq", currentWxcontactSeq);
                        result = NetWorkCommon.commonwx(jsonObject, "/api/Friend/GetContractList",port);
                        object = JSONObject.parseObject(result);
                        if (object.getBoolean("Success")) {
                            if(object.getJSONObject("Data").containsKey("Contracts")) {
                                newCurrentWxcontactSeq = object.getJSONObject("Data").getInteger("CurrentWxcontactSeq");
                                // A page whose Contracts is null stops paging at once, after its
                                // sequence has been recorded.
                                if(!StringUtils.isNotNull(object.getJSONObject("Data").get("Contracts"))) {
                                    break;
                                }
                                contacts = object.getJSONObject("Data").getJSONArray("Contracts");
                                for(int i = 0; i < contacts.size(); i ++) {
                                    if(!contacts.getString(i).startsWith("gh_") && !contacts.getString(i).contains("@chatroom") && !allContacts.contains(contacts.getString(i))) {
                                        allContacts.add(contacts.getString(i));
                                    }
                                }
                            }
                        } else {
                            // Because newCurrentWxcontactSeq was not updated, continue re-tests a
                            // condition that is now false, so a failed page ends paging instead of
                            // retrying.
                            continue;
                        }
                    }

                    int size = allContacts.size();
                    // Pages are fixed at 20 ids. With 45 ids, pages = 3, and the slices are 0-20,
                    // 20-40 and 40-45; end is clamped to size for the last slice.
                    int pages = (size / 20) + 1;

                    JSONObject batchProfileParam = new JSONObject();

                    for(int i = 0; i < pages; i ++) {
                        int end;
                        if((i + 1) * 20 <= size) {
                            end = (i + 1) * 20 ;
                        } else {
                             end = size;
                        }
                        // subList is a view of allContacts, which is not changed during this loop,
                        // so passing the view to the request is sound.
                        List<String> searchWxIds = allContacts.subList(i * 20, end);
                        batchProfileParam.put("searchWxIds", searchWxIds);
                        batchProfileParam.put("wxId", user_.getWx_id());
                        JSONObject batchProfileResult = JSONObject.parseObject(NetWorkCommon.commonwx(batchProfileParam, "/api/Friend/GetContractDetail",port));
                        // A batch whose detail call fails is skipped silently, so the returned
                        // list can be shorter than allContacts.
                        if(batchProfileResult.getBoolean("Success")) {
                            JSONArray contactProfiles = batchProfileResult.getJSONArray("Data");

                            for(int j = 0; j < contactProfiles.size(); j ++) {
                                JSONObject contactObj = contactProfiles.getJSONObject(j);
                                JSONObject contact = new JSONObject();
                                contact.put("nick_name", contactObj.getJSONObject("NickName").getString("String"));
                                contact.put("wx_id", contactObj.getJSONObject("UserName").getString("String"));
                                contact.put("sex", contactObj.getString("Sex"));
                                contact.put("remark_name", contactObj.getJSONObject("Remark").getString("String"));
                                contact.put("is_group", "false");
                                contact.put("head_img",contactObj.getString("SmallHeadImgUrl"));
                                contact.put("province", contactObj.getString("Province"));
                                contact.put("city", contactObj.getString("City"));
                                contact.put("py_initial", contactObj.getJSONObject("PYInitial").getString("String"));
                                contact.put("remark_py_initial", contactObj.getJSONObject("RemarkPYInitial").getString("String"));
                                contact.put("u_uin", user_.getUin());
                                contact.put("user_wx_id", user_.getWx_id());

                                array.add(contact);
                            }
                        }

                    }
                    jsonObject.put("message", array);
                    jsonObject.put("message", array);

                    //同步完毕通知服务端
                    jsonObject.put("sync_id", syncId);
                    jsonObject.put("user_id", userId);
                    //返回同步情况
                    userAgent.getData(jsonObject,"/vip/syncContacts");
                    return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
                }
            } else {
                String msg = object.getString("Message");
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("-获取联系人失败--user_id---" + userId, e);
        }
        log.info("-获取联系人失败--user_id---" + userId);
        return new DataResponse().setStatus(Status.FAILED).setMsg("-获取联系人失败--user_id---" + userId);
    }



    /**
     * 朋友圈图片上传CDN并且自动生成图片问URL
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse snsUploadImg(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String imgKey = data.getString("img_key");

        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(userId));
        User user_ = mongoTemplate.findOne(query, User.class);

        String port = getUserPort(user_.getPort());
        String result = "";
        try {

            //加签获取可访问的图片地址
            imgKey = aliCDNUrlAuth.getAuthUrl(imgKey);

            JSONArray base64s = new JSONArray();

            // One image per call, sent as a one-element array with the data-URI prefix.
            base64s.add(BASE64_HEAD + Base64Util.ImageToBase64ByOnline(imgKey));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wxId", user_.getWx_id());
            jsonObject.put("base64s", base64s);
            result = NetWorkCommon.commonwx(jsonObject, "/api/FriendCircle/SendFriendCircleImage",port);
            log.info("-snsUploadImg--"+result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                JSONObject dataObj = object.getJSONArray("Data").getJSONObject(0);
                //补充URL字段
                dataObj.put("url",dataObj.getJSONObject("BufferUrl").getString("Url"));
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(dataObj);
            } else {
                String msg = object.getString("Message");
                if(StringUtils.isNull(msg)) {
                    msg = "上传图片失败";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }
    }

    /**
     * 朋友圈消息发布
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse snsPublish(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String type = data.getString("type");
        String content = data.getString("content");
        JSONArray pictures = data.getJSONArray("pictures");
        String title = data.getString("title");
        String contentUrl = data.getString("url");
        String description = data.getString("content_desc");
        int snsType = 0;

        // The type is matched case-sensitively, and an unrecognised or missing type keeps snsType
        // 0, the text type.
        if("text".equals(type)) {
            snsType = 0;
        }else if("picture".equals(type)) {
            snsType = 1;
        }else if("video".equals(type)) {
            snsType = 2;
        }else if("link".equals(type)) {
            snsType = 3;
        }

        //同步图片到微信服务器，获取认证好的图片地址
        //已在微信服务器上的图片直接使用

        JSONArray medias = new JSONArray();
        // One request object and one data object are reused for every upload. Each iteration
        // overwrites user_id and img_key before calling snsUploadImg.
        DataRequest dataRequest1 = new DataRequest();
        JSONObject data1 = new JSONObject();
        if(StringUtils.isNotNull(pictures)) {
            for (int i = 0; i < pictures.size(); i++) {
                String img = pictures.getString(i);
                JSONObject object = new JSONObject();
                object.put("url", "");
                object.put("width", 0);
                object.put("height", 0);
                object.put("totalSize", 0);

                // URLs containing "mmsns.qpic.cn" are already on WeChat's image host and are used
                // as they are; anything else is treated as a key to upload.
                if (!img.contains("mmsns.qpic.cn")) {
                    data1.put("user_id", userId);
                    data1.put("img_key", img);
                    dataRequest1.setData(data1);

                    DataResponse dataResponse1 = snsUploadImg(dataRequest1);
                    if (dataResponse1.getStatus().equals(Status.SUCCESS)) {
                        object.put("imageUrl", dataResponse1.getData().getString("url"));
                        // A failed upload leaves that picture out of mediaInfos without failing
                        // the post, so a post can go out with fewer images than requested.
                        medias.add(object);
                    }
                } else {
                    object.put("imageUrl", img);
                    medias.add(object);
                }
            }
        }


        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        // The user lookup comes after the uploads, and each upload does its own lookup, so n
        // pictures to upload cost n + 1 def_user reads.
        User user_ = mongoTemplate.findOne(query_, User.class);

        String port = getUserPort(user_.getPort());
        JSONObject jsonObject = new JSONObject();
        // Empty blackList and withUserList arrays are always sent; this method offers no
        // visibility or mention lists.
        jsonObject.put("blackList", new JSONArray());
        jsonObject.put("withUserList", new JSONArray());
        jsonObject.put("type", snsType);
        jsonObject.put("mediaInfos", medias);
        jsonObject.put("title", title);
        jsonObject.put("contentUrl", contentUrl);
        jsonObject.put("description", description);
        jsonObject.put("content", content);
        jsonObject.put("wxId", user_.getWx_id());

        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/api/FriendCircle/SendFriendCircle",port);
            log.info("-snsPublish--"+result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                String buffer = object.getJSONObject("Data").getJSONObject("objectDesc").getString("buffer");

                // The Data.objectDesc.buffer string is XML; doXMLParse turns it into the map
                // returned as "data".
                Map map = XMLUtil.doXMLParse(buffer);
                jsonObject.put("message", "");
                jsonObject.put("status", 0);
                jsonObject.put("data", map);

                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                String msg = object.getString("Message");
                if(StringUtils.isNull(msg)) {
                    msg = "发布朋友圈失败";
                }
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }
    }

    /**
     * 朋友圈消息删除
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse snsRemove(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String content_id = data.getString("content_id");

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);

        String port = getUserPort(user_.getPort());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("wxId", user_.getWx_id());
        jsonObject.put("id", content_id);
        jsonObject.put("type", 1);

        String result = "";
        try {
            result = NetWorkCommon.commonwx(jsonObject, "/api/FriendCircle/SetFriendCircle",port);
            log.info("-snsRemove--"+result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                jsonObject.put("message", JSONObject.parseObject(result).getJSONObject("Data"));
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                String msg = object.getString("Message");
                if(StringUtils.isNull(msg)) {
                    msg = "删除失败";
                }
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }
    }


    /**
     * 获取在线用户列表
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getOnlineUsers(DataRequest dataRequest) {
        try {
            List<String> wx_ids = new ArrayList<>();

            // Uses a fixed port "8080" and not getUserPort, so this listing goes to a different
            // port from the per-user calls.
            String result = NetWorkCommon.commonwx(new JSONObject(), "/api/Common/GetOnlineWechat", "8080");
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                JSONArray total_user_list = object.getJSONArray("Data");
                for(int i = 0; i < total_user_list.size(); i ++) {
                    // Only state 2 counts as online. getInteger is boxed, so an entry without
                    // state throws and the whole call fails.
                    if(2 == total_user_list.getJSONObject(i).getInteger("state")) {
                        wx_ids.add(total_user_list.getJSONObject(i).getString("wx_id"));
                    }
                }
                BasicDBObject userQuery = new BasicDBObject();
                // With no online accounts, $in gets an empty list, matches no records, and the
                // reply "message" is an empty list.
                userQuery.put("wx_id", new BasicDBObject("$in", wx_ids));
                BasicDBObject userShow = new BasicDBObject();
                userShow.put("user_id", 1);

                //查询对应微信关联的userId
                DBCursor users = mongoTemplate.getCollection("def_user").find(userQuery);
                List<String> user_ids = new ArrayList<>();
                while(users.hasNext()) {
                    user_ids.add(users.next().get("user_id").toString());
                }
                users.close();

                JSONObject data = new JSONObject();
                data.put("message", user_ids);
                log.info("---------"+data);
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(data);
            } else {
                return new DataResponse().setStatus(Status.FAILED).setMsg(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

    }

    /**
     * 获取用户微信二维码
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getUserQrcode(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(userId));
        User user_ = mongoTemplate.findOne(query_, User.class);

        String port = getUserPort(user_.getPort());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);

        String result = "";
        String path = "/api/Common/GetMyQrCode/{wxId}/{toWxId}";
        //替换path中的wxId
        path = path.replace("{wxId}",user_.getWx_id()).replace("{toWxId}",user_.getWx_id());
        try {
            result = NetWorkCommon.commonwx(new JSONObject(), path,port);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {

                String qrCode = object.getString("Data");
                // Only the exact "data:img/jpg;base64," prefix is removed; a different prefix
                // stays in qr_code.
                qrCode = qrCode.replace(BASE64_HEAD, "");
                object.put("qr_code", qrCode);
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(object);
            } else {
                String msg = object.getString("Message");
                if(StringUtils.isNull(msg)) {
                    msg = "获取失败";
                }
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }
    }


    /**
     * 发送消息，仅支持文本与图片
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse sendMsg(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String userId = data.getString("user_id");
        String wxId = data.getString("wx_id");
        String type = data.getString("msg_type");
        String content = data.getString("msg_content");



        Query queryUser = new Query();
        queryUser.addCriteria(Criteria.where("user_id").is(userId));
        User user = mongoTemplate.findOne(queryUser, User.class);

        String port = getUserPort(user.getPort());

        String result = "";
        try {

            JSONArray toWxIds = new JSONArray();
            // The service takes a list of recipients, so the single target is wrapped in a
            // one-element array.
            toWxIds.add(wxId);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wxId", user.getWx_id());
            jsonObject.put("toWxIds", toWxIds);

            String path = "";

            if("Text".equals(type)) {
                jsonObject.put("content", content);
                path = "/api/Message/SendTxtMessage";

            }else if("Picture".equals(type)) {
                // The content is replaced by its signed URL before download, in the same way as
                // snsUploadImg.
                content = aliCDNUrlAuth.getAuthUrl(content);
                jsonObject.put("base64", BASE64_HEAD+Base64Util.ImageToBase64ByOnline(content));
                path = "/api/Message/SendImageMessage";
            }

            result = NetWorkCommon.commonwx(jsonObject, path,port);
            log.info("-sendMsg--"+result);
            JSONObject object = JSONObject.parseObject(result);
            if (object.getBoolean("Success")) {
                jsonObject.put("message", object);
                return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                String msg = object.getString("Message");
                if(StringUtils.isNull(msg)) {
                    msg = "发布朋友圈失败";
                }
                if(NotOnline.equals(object.getString("Code"))){
                    msg = "当前微信暂未绑定";
                }
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e,e);
            return new DataResponse().setStatus(Status.FAILED).setMsg(result);
        }
    }


    /**
     * Always returns "10001", whatever the argument, so every per-user protocol call goes to the
     * same port, and the port stored on the user has no effect.
     */
    private String getUserPort(String port) {

        return "10001";
    }

    public static void main(String[] args) throws Exception {
        JSONArray array = new JSONArray();
        String port = "10000";
        int currentWxcontactSeq = 0;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("currentWxcontactSeq", 0);
        jsonObject.put("currentChatRoomContactSeq ", 0);
        jsonObject.put("wxId", "demo_wx_id");

        String result = NetWorkCommon.commonwx(jsonObject, "/api/Friend/GetContractList",port);
        JSONObject object = JSONObject.parseObject(result);
        if (object.getBoolean("Success")) {
            if(object.getJSONObject("Data").containsKey("Contracts")) {
                List<String> allContacts = new ArrayList<>();
                int newCurrentWxcontactSeq = object.getJSONObject("Data").getInteger("CurrentWxcontactSeq");
                JSONArray contacts = object.getJSONObject("Data").getJSONArray("Contracts");
                for(int i = 0; i < contacts.size(); i ++) {
                    if(!contacts.getString(i).startsWith("gh_") && !allContacts.contains(contacts.getString(i))) {
                        allContacts.add(contacts.getString(i));
                    }
                }

                while (newCurrentWxcontactSeq != currentWxcontactSeq) {
                    currentWxcontactSeq = newCurrentWxcontactSeq;
                    jsonObject.put("currentWxcontactSeq", currentWxcontactSeq);
                    result = NetWorkCommon.commonwx(jsonObject, "/api/Friend/GetContractList",port);
                    object = JSONObject.parseObject(result);
                    if (object.getBoolean("Success")) {
                        if (object.getJSONObject("Data").containsKey("Contracts")) {
                            newCurrentWxcontactSeq = object.getJSONObject("Data").getInteger("CurrentWxcontactSeq");
                            contacts = object.getJSONObject("Data").getJSONArray("Contracts");
                            for (int i = 0; i < contacts.size(); i++) {
                                if(!contacts.getString(i).startsWith("gh_") && !allContacts.contains(contacts.getString(i))) {
                                    allContacts.add(contacts.getString(i));
                                }
                            }
                        }
                    }
                }
                int size = allContacts.size();
                int pages = (size / 20) + 1;

                JSONObject batchProfileParam = new JSONObject();

                for(int i = 0; i < pages; i ++) {
                    int end;
                    if((i + 1) * 20 <= size - 1) {
                        end = (i + 1) * 20 ;
                    } else {
                        end = size - 1;
                    }
                    List<String> searchWxIds = allContacts.subList(i * 20, end);
                    batchProfileParam.put("searchWxIds", searchWxIds);
                    batchProfileParam.put("wxId", "demo_wx_id");

                    JSONObject batchProfileResult = JSONObject.parseObject(NetWorkCommon.commonwx(batchProfileParam, "/api/Friend/GetContractDetail",port));
                    if(batchProfileResult.getBoolean("Success")) {
                        JSONArray contactProfiles = batchProfileResult.getJSONArray("Data");

                        for(int j = 0; j < contactProfiles.size(); j ++) {
                            JSONObject contactObj = contactProfiles.getJSONObject(j);
                            JSONObject contact = new JSONObject();
                            contact.put("nick_name", contactObj.getJSONObject("NickName").getString("String"));
                            contact.put("wx_id", contactObj.getJSONObject("UserName").getString("String"));
                            contact.put("sex", contactObj.getString("Sex"));
                            contact.put("remark_name", contactObj.getJSONObject("Remark").getString("String"));
                            contact.put("is_group", "false");
                            contact.put("head_img",contactObj.getString("SmallHeadImgUrl"));
                            contact.put("province", contactObj.getString("Province"));
                            contact.put("city", contactObj.getString("City"));
                            contact.put("py_initial", contactObj.getJSONObject("PYInitial").getString("String"));
                            contact.put("remark_py_initial", contactObj.getJSONObject("RemarkPYInitial").getString("String"));
                            array.add(contact);
                        }
                    }

                }


                // The collected contacts end up only in this local object; the method has no
                // output.
                jsonObject.put("message", array);
            }

        } else {
            String msg = object.getString("Message");
            if(NotOnline.equals(object.getString("Code"))){
                msg = "当前微信暂未绑定";
            }
        }
    }

    @Override
    public DataResponse getEnterpriseWechatToken(DataRequest dataRequest) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataResponse response = new DataResponse();
        JSONObject resultDate = new JSONObject();
        // The reply starts as failed with code "-1"; only the success paths overwrite it. Callers
        // test Integer.parseInt(code) < 0 to detect failure.
        response.setCode("-1");
        response.setStatus(Status.FAILED);

        JSONObject data = dataRequest.getData();
        String scene = data.getString("scene");
        String corp_code = data.getString("corp_code");
        DBObject queryEw = new BasicDBObject("corp_code", corp_code);
        queryEw.put("is_active","Y");
        queryEw.put("scene",scene);
        // A missing scene becomes "common"; sendQYMsg applies the same default, so both read the
        // same record.
        if(StringUtils.isNull(scene)) {
            queryEw.put("scene", "common");
        }
        DBObject ew = mongoTemplate.getCollection("def_enterprise_wechat").findOne(queryEw);
        if(StringUtils.isNull(ew)){
            response.setMsg("未查询到企业微信的相关信息");
            return response;
        }

        // The record's _id is kept so the later update targets exactly this record, not another
        // one with the same corp_code and scene.
        String id = ew.get("_id").toString();

        String corpId = ew.get("corpId") != null ? ew.get("corpId").toString() : "";
        String corpSecret = ew.get("corpSecret") != null ? ew.get("corpSecret").toString() : "";
        if(StringUtils.isNull(corpId) || StringUtils.isNull(corpSecret)){
            response.setMsg("关键数据缺失");
            return response;
        }
        Date now = new Date();
        // The cache is used only when both expire_date and token are present and the expiry is
        // strictly later than now; a token expiring this second is refreshed.
        if(StringUtils.isNotNull(ew.get("expire_date")) && StringUtils.isNotNull(ew.get("token"))){
            Date expireDate = new Date();
            try {
                expireDate = format.parse(ew.get("expire_date").toString());
                if(expireDate.compareTo(now) > 0){
                    resultDate.put("token", ew.get("token").toString());
                    response.setMsg("获取token成功");
                    response.setData(resultDate);
                    response.setCode("0");
                    response.setStatus(Status.SUCCESS);
                    return response;
                }
            }catch (Exception e){
                // An unparseable expire_date is only logged, and execution falls through to a
                // refresh, which rewrites the date in the expected format.
                log.error("日期转换错误");
            }
        }
        //过期了，需要重新获取
        StringBuilder url = new StringBuilder(baseUrl).append(GET_TOKEN_INTERFACE);
        // corpid and corpsecret are appended without URL encoding, so the values are sent as
        // stored.
        url.append("?corpid=").append(corpId).append("&")
                .append("corpsecret=").append(corpSecret);
        //设置修改时间。
        String nowString = format.format(now);
        try {
            String wxResponse = HttpClientUtils.executeGet(url.toString(),null);
            if(StringUtils.isNull(wxResponse)){
                response.setMsg("请求返回为空");
                return response;
            }
            JSONObject wxObj = JSONObject.parseObject(wxResponse);
            // getInteger is boxed, so a reply without errcode throws here and the catch returns
            // the token-fetch failure.
            if(wxObj.getInteger("errcode") != 0){
                response.setMsg(wxObj.getString("errmsg"));
                return response;
            }

            String token = wxObj.getString("access_token");
            // Matching on corp_code, scene and _id together means the update applies only if the
            // record still has the scene it was read with.
            Query query = new Query(Criteria.where("corp_code").is(corp_code));
            query.addCriteria(Criteria.where("scene").is(queryEw.get("scene")));
            query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));

            Update update = new Update();
            update.set("modified_date",nowString);
            //设置过期时间为2小时后
            Calendar calendar = Calendar.getInstance();
            // Expiry is now plus 2 hours in the same text format; a refresh at 23:30:00 stores
            // 01:30:00 of the following day.
            calendar.setTime(now);
            calendar.add(Calendar.HOUR,2);
            String expireDateString = format.format(calendar.getTime());
            update.set("expire_date",expireDateString);
            update.set("token",token);
            mongoTemplate.updateFirst(query, update, "def_enterprise_wechat");

            resultDate.put("token",token);


        }catch (Exception e){
            log.error("错误信息", e);
            response.setMsg("获取token失败");
            return response;
        }

        response.setData(resultDate);
        response.setMsg("获取成功");
        response.setCode("0");
        response.setStatus(Status.SUCCESS);

        return response;
    }

    @Override
    public DataResponse getQYCode2Session(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        response.setCode("-1");
        response.setStatus(Status.FAILED);

        JSONObject data = dataRequest.getData();
        //获取前端传递的小程序code
        String js_code = data.getString("js_code");
        if(StringUtils.isNull(js_code)){
            response.setMsg("请求参数js_code为空");
            return response;
        }
        String mini_appid = data.getString("mini_appid");
        // When a Corp matches mini_appid, its corp_code replaces any corp_code sent by the caller.
        // The data object is the request's own, so the token lookup below sees the replacement.
        if(StringUtils.isNotNull(mini_appid) ){
            Corp corp = mongoTemplate.findOne(new Query(Criteria.where("mini_appid").is(mini_appid)),Corp.class);
            if(StringUtils.isNotNull(corp)){
                data.put("corp_code",corp.getCorp_code());
                dataRequest.setData(data);
            }
        }
        //获取token
        DataResponse enterpriseWechatTokenResponse = getEnterpriseWechatToken(dataRequest);
        // A failed token reply is returned unchanged, so the caller sees the token error message
        // and not a generic one.
        if(Integer.parseInt(enterpriseWechatTokenResponse.getCode()) < 0){
            return enterpriseWechatTokenResponse;
        }
        JSONObject getTokenData = enterpriseWechatTokenResponse.getData();
        String token = getTokenData.getString("token");
        if(StringUtils.isNull(token)){
            response.setMsg("获取token为空");
            return response;
        }


        // js_code and the token are appended without URL encoding.
        StringBuilder url = new StringBuilder(baseUrl).append(GET_JSCODE2SESSION_INTERFACE);
        url.append("?access_token=").append(token).append("&")
                .append("js_code=").append(js_code).append("&")
                .append("grant_type=authorization_code");

        String s = HttpClientUtils.executeGet(url.toString(),null);
        // An empty reply returns the failure prepared at the start, which carries no message.
        if(StringUtils.isNull(s)){
            return response;
        }
        JSONObject resultObject = JSONObject.parseObject(s);
        if(resultObject.getInteger("errcode") != 0){
            response.setMsg(resultObject.getString("errmsg"));
            return response;
        }
        //设置为0
        response.setCode("0");
        response.setStatus(Status.SUCCESS);
        // The whole parsed reply becomes the data, including errcode 0 and whatever session fields
        // the service returned.
        response.setData(resultObject);

        return response;
    }

    @Override
    public DataResponse sendQYMsg(DataRequest dataRequest) {
        DataResponse enterpriseWechatTokenResponse = getEnterpriseWechatToken(dataRequest);
        DataResponse response = new DataResponse();
        response.setCode("-1");
        response.setStatus(Status.FAILED);
        // The token step failing, for example because no active record matches, returns its own
        // failure reply unchanged.
        if(Integer.parseInt(enterpriseWechatTokenResponse.getCode()) < 0){
            return enterpriseWechatTokenResponse;
        }
        JSONObject data = dataRequest.getData();
        String corp_code = data.getString("corp_code");
        String userIds = data.getString("userIds");
        String party = data.getString("party");
        String tag = data.getString("tag");
        //获取控制模版消息的corpCode和agentID
        //与令牌同一条记录：启用的、同一场景（默认common）
        DBObject enterPriseWechat = mongoTemplate.getCollection("def_enterprise_wechat").findOne(new BasicDBObject("corp_code",corp_code)
                .append("is_active","Y").append("scene",StringUtils.isNull(data.getString("scene")) ? "common" : data.getString("scene")));
        // The record is fetched a second time to read agentId. A missing record or missing agentId
        // throws here, outside any try.
        String agentId = enterPriseWechat.get("agentId").toString();
        String token = enterpriseWechatTokenResponse.getData().getString("token");
        StringBuilder url = new StringBuilder(baseUrl).append(SEND_QY_MSG);
        url.append("?access_token=").append(token);
        Map<String, Object> map = new HashMap<String,Object>();
        // userIds is passed through as one string. An empty party or tag defaults to "@all", so
        // leaving them out widens the audience to all departments or all tags.
        map.put("touser", userIds);
        if(StringUtils.isNull(party)){
            map.put("toparty", "@all");
        }else{
            map.put("toparty", party);
        }
        if(StringUtils.isNull(tag)){
            map.put("totag", "@all");
        }else{
            map.put("totag", tag);
        }
        map.put("agentid", agentId);
        JSONObject text = new JSONObject();
        text.put("content", data.getString("content"));
        map.put("text", text);
        // safe "0" and msgtype "text" are fixed, so only plain text content can be sent.
        map.put("safe", "0");
        map.put("msgtype","text");
        ObjectMapper objectMapper = new ObjectMapper();
        String params = "";
        try {
            params = objectMapper.writeValueAsString(map);
        }catch (Exception e){
            response.setMsg(e.getMessage());
            return response;
        }


        // The log task is queued before the reply is parsed, so every send is logged, including
        // failed ones. It captures the raw reply string and the original fields.
        String s = HttpClientUtils.executePost(url.toString(),params,new HashMap<>());
        //执行模版消息发放结果日志的记录
        threadPool.getPool().execute(() -> sendLog(corp_code,userIds,party,tag,data.getString("content"),s));
        // Success and code "0" are set first, then reverted below when errcode is non-zero; a
        // reply without errcode throws on unboxing.
        JSONObject resultData = JSONObject.parseObject(s);

        response.setData(resultData);
        response.setCode("0");
        response.setStatus(Status.SUCCESS);

        if(resultData.getInteger("errcode") != 0){
            response.setCode("-1");
            response.setStatus(Status.FAILED);
            response.setMsg(resultData.getString("errmsg"));
            return response;
        }

        return response;
    }

    /**
     * Builds one LogOrderSendQYMsg entry from the send parameters, the raw reply and the current
     * time, and inserts it.
     */
    private void sendLog(String corp_code,String user_ids,String party,String tag,String content,String result){
        // This local variable named log hides the class logger inside this method, so log here is
        // the entity and not the logger.
        LogOrderSendQYMsg log = new LogOrderSendQYMsg();
        log.setCorp_code(corp_code);
        log.setUser_ids(user_ids);
        log.setParty(party);
        log.setTag(tag);
        log.setContent(content);
        log.setResult(result);
        log.setSend_time(TimeUtils.getTime(System.currentTimeMillis()));
        mongoTemplate.insert(log);

    }
}
