/*
 * Wraps the WeChat official account messaging APIs behind DataRequest/DataResponse. It can send
 * one customer-service message, mass-send to listed followers or to all followers, query or delete
 * a mass send by msg_id, and upload an image from an OSS URL as temporary media. sendMessage calls
 * uploadTempMedia first for image and mini-program messages, so the message carries a media id
 * before it is sent. The three mass methods load account info into the shared publicManager and
 * then take its access token, while sendMessage and uploadTempMedia get tokens from
 * miniProgramService by appid. API failures come back as a FAILED status with the API's error
 * message.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.OssClient;
import weixin.popular.api.MediaAPI;
import weixin.popular.api.MessageAPI;
import weixin.popular.bean.BaseResult;
import weixin.popular.bean.media.Media;
import weixin.popular.bean.media.MediaType;
import weixin.popular.bean.message.MessageSendResult;
import kr.soltadex.wechat.mp.bean.message.massmessage.Filter;
import weixin.popular.bean.message.massmessage.MassImageMessage;
import weixin.popular.bean.message.massmessage.MassMPnewsMessage;
import weixin.popular.bean.message.massmessage.MassMessage;
import weixin.popular.bean.message.massmessage.MassTextMessage;
import weixin.popular.util.JsonUtil;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.MessageService;
import kr.soltadex.wechat.service.mp.MiniProgramService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageServiceImpl implements MessageService {

    private static final Logger log = LogManager.getLogger(MessageServiceImpl.class);
    /**
     * Shared holder of the current account; mass, getMass and delMass each call setPublic before
     * getAccessToken, so the token belongs to the appid of that request.
     */
    @Autowired
    PublicManager publicManager;
    @Autowired
    GetWechatInfo getWechatInfo;
    @Autowired
    MiniProgramService miniProgramService;
    @Autowired
    OssClient ossClient;

    @Override
    public DataResponse sendMessage(DataRequest dataRequest) {
        // Expects public_appid and message_data, where message_data is the full customer-message
        // JSON as a string, with msgtype naming the nested object.
        JSONObject data_jo = dataRequest.getData();
        log.info("--发送消息vip--" + data_jo);
        // 获取相关数据
        String public_appid = data_jo.getString("public_appid");
        String message_data = data_jo.getString("message_data");

        // Sub-request for uploadTempMedia with the same appid, so the uploaded media belongs to
        // the account whose token later sends the message; its id is left unset.
        DataRequest dataRequest1 = new DataRequest();
        JSONObject data = new JSONObject();
        data.put("public_appid", public_appid);
        JSONObject message = JSONObject.parseObject(message_data);
        // api调用处理格式
        if ("image".equals(message.getString("msgtype"))) {
            // 获取对应字段
            JSONObject image = message.getJSONObject("image");
            // 获取图片地址
            String imageUrl = image.getString("image_url");
            data.put("url", imageUrl);
            dataRequest1.setData(data);
            // If the upload does not succeed, no media_id is added and the message is still sent
            // as given.
            DataResponse dataResponse = uploadTempMedia(dataRequest1);
            // 判断是否上传成功
            if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                // 获取返回的数据
                image.put("media_id", dataResponse.getData().getString("media_id"));
            }
            message.put("image", image);
            // The edited message is serialized back into message_data, since the string, not the
            // JSONObject, is what gets sent.
            message_data = message.toJSONString();
        } else if ("miniprogrampage".equals(message.getString("msgtype"))) {
            JSONObject miniprogrampage = message.getJSONObject("miniprogrampage");
            String imageUrl = miniprogrampage.getString("image_url");
            data.put("url", imageUrl);
            dataRequest1.setData(data);
            DataResponse dataResponse = uploadTempMedia(dataRequest1);
            // 判断是否上传成功
            if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                // Mini-program cards take the uploaded image as thumb_media_id rather than
                // media_id.
                miniprogrampage.put("thumb_media_id", dataResponse.getData().getString("media_id"));
            }
            message.put("miniprogrampage", miniprogrampage);
            message_data = message.toJSONString();
        }
        // 获取AccessToken
        String accessToken = miniProgramService.getAccessToken(public_appid);
        // Types other than image and miniprogrampage reach this call with message_data unchanged.
        BaseResult baseResult = MessageAPI.messageCustomSend(accessToken, message_data);
        // 封装返回数据
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        // 判断返回状态
        if (!baseResult.isSuccess()) {
            // Only the message is set on failure; the code stays unset here, unlike the mass
            // methods.
            dataResponse.setMsg(baseResult.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }
        // 返回
        dataResponse.setStatus(Status.SUCCESS).setMsg("success");
        return dataResponse;
    }

    @Override
    public DataResponse mass(DataRequest dataRequest) {
        // Reads msg_type (text, image or news), its content or media_id, and either openids or
        // is_to_all.
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String msg_type = data_jo.getString("msg_type");
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        // 设置全局
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);

        MassMessage massMessage = null;
        // 根据消息类型调用构造函数
        if ("text".equals(msg_type)) {
            String content = data_jo.getString("content");
            massMessage = new MassTextMessage(content);
        } else if ("image".equals(msg_type)) {
            String media_id = data_jo.getString("media_id");
            massMessage = new MassImageMessage(media_id);
        } else if ("news".equals(msg_type)) {
            String media_id = data_jo.getString("media_id");
            massMessage = new MassMPnewsMessage(media_id);
        }
        // 判断是否存在类型
        if (massMessage == null) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("消息类型不存在");
            return dataResponse;
        }

        MessageSendResult sendResult = null;
        // 判断是否指定openid
        if (StringUtils.isNotNull(data_jo.get("openids"))) {
            // Converts openids to a set through a JSON round trip, so duplicates collapse before
            // the size check; for example ["a","a","b"] becomes size 2 and passes, but ["a","a"]
            // becomes size 1 and is rejected.
            HashSet<String> openid_set = JsonUtil.parseObject(JsonUtil.toJSONString(data_jo.get("openids")), HashSet.class);
            // 判断openid合法性
            if (openid_set.size() < 2 || openid_set.size() > 10000) {
                dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("微信粉丝最少2个，最多10000个");
                return dataResponse;
            }
            massMessage.setTouser(openid_set);
            sendResult = MessageAPI.messageMassSend(publicManager.getAccessToken(), massMessage);
            // 判断是否全部发送
        } else if (StringUtils.isNotNull(data_jo.get("is_to_all")) && data_jo.getBoolean("is_to_all")) {
            // 筛选器，是否全部发送
            Filter filter = new Filter(true, null);
            massMessage.setFilter(filter);
            // The all-followers path uses the sendall endpoint with a filter, whereas the listed
            // path sets touser and uses the plain mass-send endpoint.
            sendResult = MessageAPI.messageMassSendall(publicManager.getAccessToken(), massMessage);
        } else {
            // Reached when openids is absent and is_to_all is either absent or false.
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("微信粉丝不可为空");
            return dataResponse;
        }
        // 判断返回结果
        if (!sendResult.isSuccess()) {
            // The API errcode is passed through as the response code.
            dataResponse.setCode(sendResult.getErrcode()).setStatus(Status.FAILED).setMsg(sendResult.getErrmsg());
            return dataResponse;
        }
        JSONObject response_data = new JSONObject();
        // msg_id is the value getMass and delMass take to find this send later.
        response_data.put("msg_id", sendResult.getMsg_id());
        response_data.put("msg_data_id", sendResult.getMsg_data_id());
        dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("success").setData(response_data);
        return dataResponse;
    }

    @Override
    public DataResponse getMass(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        // msg_id comes from a successful mass call.
        String msg_id = data_jo.getString("msg_id");
        // 设置全局
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);
        // Account setup must come before this line, because getAccessToken reads the account just
        // set.
        MessageSendResult sendResult = MessageAPI.messageMassGet(publicManager.getAccessToken(), msg_id);
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        // 判断返回结果
        if (!sendResult.isSuccess()) {
            dataResponse.setCode(sendResult.getErrcode()).setStatus(Status.FAILED).setMsg(sendResult.getErrmsg());
            return dataResponse;
        }
        JSONObject response_data = new JSONObject();
        // Only msg_status is returned; other fields of the query result are dropped.
        response_data.put("msg_status", sendResult.getMsg_status());
        dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("success").setData(response_data);
        return dataResponse;
    }

    @Override
    public DataResponse delMass(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        // Deletes the mass send identified by msg_id under the given account.
        String msg_id = data_jo.getString("msg_id");
        // 设置全局
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);
        // As in getMass, publicManager must be set first so the token matches public_appid.
        BaseResult baseResult = MessageAPI.messageMassDelete(publicManager.getAccessToken(), msg_id);
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        // 判断返回结果
        if (!baseResult.isSuccess()) {
            dataResponse.setCode(baseResult.getErrcode()).setStatus(Status.FAILED).setMsg(baseResult.getErrmsg());
            return dataResponse;
        }
        dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("success");
        return dataResponse;
    }

    @Override
    public DataResponse uploadTempMedia(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        // url must point at OSS storage; no other source is fetched.
        String oss_url = data_jo.getString("url");
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        // The OSS check runs before any connection is opened, so a non-OSS address fails without
        // network access.
        if (!ossClient.isOssUrl(oss_url)) {
            dataResponse.setStatus(Status.FAILED).setMsg("图片地址须为OSS地址");
            return dataResponse;
        }
        // 获取流数据
        URL url = null;
        InputStream inputStream = null;
        try {
            url = new URL(oss_url);
            String protocol = url.getProtocol();
            // Only http and https are opened; any other scheme, such as file or ftp, is turned
            // into a MalformedURLException and handled by the catch below.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new MalformedURLException("unsupported protocol: " + protocol);
            }
            inputStream = url.openStream();
        } catch (Exception e) {
            log.error("uploadTempMedia error:" + e.getMessage());
            // Bad URLs and stream-open failures both return the exception message as msg.
            dataResponse.setStatus(Status.FAILED).setMsg(e.getMessage());
            return dataResponse;
        }
        // 获取AccessToken
        String accessToken = miniProgramService.getAccessToken(public_appid);
        // The stream is always uploaded as an image, whatever the fetched content is.
        Media uploadResult = MediaAPI.mediaUpload(accessToken, MediaType.image, inputStream);
        if (!uploadResult.isSuccess()) {
            dataResponse.setStatus(Status.FAILED).setMsg(uploadResult.getErrmsg());
            return dataResponse;
        }
        // 返回值封装
        JSONObject return_jo = new JSONObject();
        // sendMessage reads this media_id key to fill image.media_id or
        // miniprogrampage.thumb_media_id.
        return_jo.put("media_id", uploadResult.getMedia_id());
        dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(return_jo);
        return dataResponse;
    }
}
