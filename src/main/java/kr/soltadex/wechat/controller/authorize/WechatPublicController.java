/*
 * Handles WeChat official-account authorization and the encrypted message callbacks pushed to a
 * third-party platform, answering each request with a DataResponse. The authorize callback
 * reshapes an auth code into component XML for AuthorizeEvent. The URL endpoint picks a
 * WeixinAuthorizeUrl bean by name, and getInfo reads stored account data through GetWechatInfo.
 * Event callbacks go through doPublicEvent: parse the payload, verify and decrypt it in
 * decryptMsg, possibly build a test reply in networkReleaseCheck, then record follower and
 * mass-send events in MongoDB. decryptMsg and networkReleaseCheck both reload the open-platform
 * record into the shared PlatformManager before reading its token and keys, so they depend on that
 * call coming first.
 */
package kr.soltadex.wechat.controller.authorize;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.DisposeRetrunUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.XML;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.common.util.wxencrypt.WXBizMsgCrypt;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import weixin.popular.api.MessageAPI;
import weixin.popular.bean.BaseResult;
import weixin.popular.bean.component.ApiQueryAuthResult;
import weixin.popular.bean.component.ComponentReceiveXML;
import weixin.popular.util.XMLConverUtil;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PlatformManager;
import kr.soltadex.wechat.service.authorize.WeixinAuthorizeUrl;
import kr.soltadex.wechat.service.authorize.impl.AuthorizeEvent;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(description = "公众号", tags = { "Wechat" }) // description：描述 tags:组标签
@RestController
@RequestMapping(value = "/wechat")
public class WechatPublicController {
	private static final Logger log = LogManager.getLogger(WechatPublicController.class);
	
	@Autowired
	AuthorizeEvent authorizeEvent;
	
	// Configured platform appid, used three ways: as AppId in the synthesized authorize XML, as
	// the key for loading platform settings, and as the appid for WXBizMsgCrypt in decryptMsg.
	@Value("${component.appid}")
	String component_appid;
	
	@Autowired
	GetWechatInfo getWechatInfo;
	
	@Autowired
	PlatformManager platformManager;
	
	@Autowired
	MongoTemplate	mongo_template;
	
	
	// Takes a DataRequest whose data holds get_param and post_param; only get_param's auth_code
	// and expires_in are read.
	@RequestMapping(value = "/public/authorize/callback", method = {   RequestMethod.GET,RequestMethod.POST })
	public DataResponse publicAuthorizeCallback(@RequestBody DataRequest request) {		
		DataResponse response = new DataResponse();
		// Spring 解析之后的request 
		JSONObject    data		= request.getData();
		JSONObject    get_param = data.getJSONObject("get_param");
		JSONObject    post_param =data.getJSONObject("post_param");		
	
		String auth_code =		get_param.getString("auth_code");
		if(StringUtils.isNull(auth_code)){
			log.error("authCode is null");
			response.setStatus(Status.FAILED);
			response.setMsg("公众号授权码不能为空");
			return response;		
		}else{
			// fastjson's getIntValue yields 0 when expires_in is absent, so the XML then carries 0
			// as the expiry.
			int   expires_in = get_param.getIntValue("expires_in");
			// Values are appended without escaping; for example auth_code "abc" and expires_in 600
			// give
			// <xml><AppId>…</AppId><AuthorizationCode>abc</AuthorizationCode><AuthorizationCodeExpiredTime>600</AuthorizationCodeExpiredTime></xml>.
			StringBuffer authorizeXml = new StringBuffer();
			authorizeXml.append("<xml>").append("<AppId>").append(component_appid).append("</AppId>");
			authorizeXml.append("<AuthorizationCode>").append(auth_code).append("</AuthorizationCode>");
			authorizeXml.append("<AuthorizationCodeExpiredTime>").append(expires_in).append("</AuthorizationCodeExpiredTime>");
			authorizeXml.append("</xml>");
			// The query values are turned into a ComponentReceiveXML because that is the type
			// AuthorizeEvent.dispose accepts; its other two arguments are passed as null.
			ComponentReceiveXML arxml = XMLConverUtil.convertToObject(ComponentReceiveXML.class, authorizeXml.toString());
			try {
				authorizeEvent.dispose(arxml, null, null);
				response.setStatus(Status.SUCCESS);
				response.setMsg("success");
				return response;		
			} catch (CommonException e) {
				response.setStatus(Status.FAILED);
				response.setMsg(e.getMessage());
				log.error("open event error:" + e.getMessage(), e);
				return response;		
			}		
		}
	}
	
	
	/**
	 * 获取调用接口的url地址
	 * @param request
	 * @return
	 */
	@ApiOperation(value = "获取公众号授权信息(已测)", notes = "")
	@RequestMapping(value = "/public/authorize/getAuhtorizeUrl", method = { RequestMethod.POST })
	public DataResponse getAuthorizeUrl(@RequestBody DataRequest request) {		
		
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		String bean_name = null;
		// Empty or missing data throws instead of returning a FAILED response, unlike the other
		// failure paths below.
		if (data == null || data.isEmpty()) {
			log.error("order info can not be null");
			throw new CommonException("订单数据不能为空");
		} 
		JSONObject post_param = data.getJSONObject("post_param");
		
		// post_param.method names the Spring bean that builds the URL; a blank value falls back to
		// "weixinPayAuthorizeUrl".
		bean_name = post_param.getString("method");
		if(StringUtils.isNull(bean_name)){
			bean_name = "weixinPayAuthorizeUrl";
		}
		
		Object bean = SpringUtils.getBean(bean_name);
		// A bean that exists but does not implement WeixinAuthorizeUrl is treated the same as no
		// bean, giving code "-1".
		WeixinAuthorizeUrl get_authorize_url = bean instanceof WeixinAuthorizeUrl ? (WeixinAuthorizeUrl) bean : null;

		if(get_authorize_url == null){
			log.error("not find bean by name:"+bean_name);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("处理失败");
		}			
		JSONObject result_data = null;
		try {
			// The whole data object, not just post_param, is handed to the chosen implementation.
			result_data = get_authorize_url.getUrl(data);
		} catch (CommonException e) {
			log.error("get authorize url error:"+e.getLocalizedMessage(),e);
			return response.setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
		}catch(Exception e){
			log.error("get authorize url error:"+e.getLocalizedMessage(),e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("处理失败");
		}
		return response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
	}
	
	
	/**
	 * 根据公众号的AppID获取公众号信息
	 * @param datarequest
	 * @return
	 */
	@ApiOperation(value = "获取公众信息", notes = "{\n"
			+ "<br>  \"access_key\": \"string\",\n"
			+ "<br>  \"data\": {\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n"
			+ "<br>  \"id\": \"string\",\n"
			+ "<br>  \"method\": \"string\",\n"
			+ "<br>  \"sign\": \"string\",\n"
			+ "<br>  \"source\": \"DEMOSOURCE\",\n"
			+ "<br>  \"timestamp\": \"string\"\n"
			+ "<br>}")
	@RequestMapping(value = "/getInfo", method = { RequestMethod.POST })
	public DataResponse getInfo(@RequestBody DataRequest datarequest) {
		JSONObject web_data = datarequest.getData();
		DataResponse dataResponse = new DataResponse();
		// The request id is echoed so the caller can match the response.
		dataResponse.setId(datarequest.getId());
		// A missing key and a blank value are rejected alike.
		if (!web_data.containsKey("public_appid") || StringUtils.isNull(web_data.getString("public_appid"))) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("公众号参数不存在");
			return dataResponse;
		}
		String public_appid = web_data.getString("public_appid"); // 公众号APPID
		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
		if (publicInfo == null) {
			// 公众号信息不存在
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("公众号信息不存在");
			return dataResponse;
		}
		JSONObject response_data = new JSONObject();
		response_data.put("nick_name", publicInfo.getString("nick_name"));
		// The stored authorizer_access_token is returned to the caller under the name
		// access_token.
		response_data.put("access_token", publicInfo.getString("authorizer_access_token"));
		dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("success").setData(response_data);
		return dataResponse;
	}
	
	
	// Both URL forms route here; the appid in the path identifies the official account the event
	// belongs to.
	@RequestMapping(value = { "/public/event/{appid}", "/mp/event/{appid}" }, method = { RequestMethod.GET,
			RequestMethod.POST })
	public DataResponse doPublicEvent(@PathVariable("appid") String appid, HttpServletRequest request) {
		DataResponse response = new DataResponse();

		// The payload's data is expected to hold post_param (the parsed callback XML, including
		// Encrypt) and get_param (the signature query parameters), which decryptMsg reads.
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		JSONObject event_jo = dataRequest.getData();
		log.debug("-----6666666:" + event_jo);
		// Every exit of this method puts message "success" in data, except the networkReleaseCheck
		// branch, which puts the encrypted reply there instead.
		if (event_jo == null) {
			JSONObject result_jo = new JSONObject();
			result_jo.put("message", "success");
			response.setStatus(Status.FAILED).setData(result_jo);
			return response;
		}

		// decryptMsg returns null when the signature fails under both AES keys, when echostr
		// verification fails, or on any exception.
		event_jo = decryptMsg(event_jo);
		if (event_jo == null) {
			JSONObject result_jo = new JSONObject();
			result_jo.put("message", "success");
			response.setStatus(Status.FAILED).setData(result_jo);
			return response;
		}
		JSONObject reply_xml = networkReleaseCheck(appid, event_jo);
		// A non-blank message under code "0" means a reply was built; it is returned at once, so
		// such messages skip the event logging below.
		if (reply_xml != null && "0".equals(reply_xml.getString("code"))
				&& StringUtils.isNotNull(reply_xml.getString("message"))) {
			JSONObject result_jo = new JSONObject();
			result_jo.put("message", reply_xml.getString("message"));
			response.setStatus(Status.FAILED).setData(result_jo);
			return response;
		}
		// The path appid is added after decryption so the stores below can key on it, and the
		// mass-send copy includes it too.
		event_jo.put("public_appid", appid);
		log.debug("-------->doPublicEvent public event:" + event_jo);
		if ("event".equals(event_jo.getString("MsgType"))) {
			if ("MASSSENDJOBFINISH".equals(event_jo.getString("Event"))) {
				// 群发消息发送完成
				String msg_id = event_jo.getString("MsgID");
				// The mass-send log is matched by msg_id and upserted, so a document is created
				// when none matches; every decrypted field is copied into its result sub-document.
				Query query = new Query();
				query.addCriteria(Criteria.where("msg_id").is(msg_id));
				Update update = new Update();
				BasicDBObject update_obj = new BasicDBObject();
				for (String key : event_jo.keySet()) {
					update_obj.put(key, event_jo.get(key));
				}
				update.set("result", update_obj);
				mongo_template.upsert(query, update, "log_wx_mass");

			} else if ("subscribe".equals(event_jo.getString("Event"))) {
				String event_key = event_jo.getString("EventKey");
				String open_id = event_jo.getString("FromUserName");
				String app_user_name = event_jo.getString("ToUserName");
				// A follower record holds open_id, the account user name, the path appid and the
				// current time.
				BasicDBObject fansScan = new BasicDBObject();
				fansScan.put("open_id", open_id);
				fansScan.put("app_user_name", app_user_name);
				fansScan.put("app_id", appid);
				fansScan.put("scan_time", TimeUtils.getCurrentTimeInString());
				mongo_template.getCollection("log_fans").save(fansScan);
			} else if ("SCAN".equals(event_jo.getString("Event"))) {// 已经关注的用户扫描二维码事件
				String event_key = event_jo.getString("EventKey");
				String open_id = event_jo.getString("FromUserName");
				String app_user_name = event_jo.getString("ToUserName");
				// 先查询一下是否已经存在
				BasicDBObject query = new BasicDBObject();
				query.put("open_id", open_id);
				query.put("app_id", appid);
				DBObject fans = mongo_template.getCollection("log_fans").findOne(query);
				if (fans == null) {
					BasicDBObject fansScan = new BasicDBObject();
					fansScan.put("open_id", open_id);
					fansScan.put("app_user_name", app_user_name);
					fansScan.put("app_id", appid);
					fansScan.put("scan_time", TimeUtils.getCurrentTimeInString());
					mongo_template.getCollection("log_fans").save(fansScan);
				}
			} else if ("unsubscribe".equals(event_jo.getString("Event"))) {// 用户取消关注事件
				String open_id = event_jo.getString("FromUserName");
				// 从数据库中删撩用户
				BasicDBObject query = new BasicDBObject();
				query.put("open_id", open_id);
				query.put("app_id", appid);
				mongo_template.getCollection("log_fans").remove(query);
			}
		} else if ("text".equals(event_jo.getString("MsgType"))) {

		}
		// 直接通知调用成功

		JSONObject result_jo = new JSONObject();
		result_jo.put("message", "success");
		response.setStatus(Status.FAILED).setData(result_jo);
		return response;
	}

	// Reads the raw body in 1024-byte chunks and decodes it with the request charset, falling back
	// to iso8859-1. It bundles the body as "xmlmessage" with the signature query parameters; any
	// failure returns null.
	private JSONObject getMessageFromRequest(HttpServletRequest request) {
		JSONObject jo = null;
		InputStream inputStream = null;
		ByteArrayOutputStream baos;
		String charset = request.getCharacterEncoding();
		charset = StringUtils.isNull(charset) ? "iso8859-1" : charset;
		try {
			inputStream = request.getInputStream();
			baos = new ByteArrayOutputStream();
			BufferedInputStream bis = null;
			byte[] buf = new byte[1024];
			bis = new BufferedInputStream(inputStream);
			int len = 0;
			while ((len = bis.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			inputStream.close();
			String message = baos.toString(charset);
			String msg_signature = request.getParameter("msg_signature");
			String timestamp = request.getParameter("timestamp");
			String nonce = request.getParameter("nonce");
			String signature = request.getParameter("signature");
			String echostr = request.getParameter("echostr");
			// 处理一下，增加各种参数
			jo = new JSONObject();
			jo.put("msg_signature", msg_signature);
			jo.put("timestamp", timestamp);
			jo.put("nonce", nonce);
			jo.put("signature", signature);
			jo.put("echostr", echostr);
			jo.put("xmlmessage", message);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("ReceiveWxEventController getMessageFromRequest error:" + e.getMessage());
		}
		return jo;
	}

	/**
	 * 对微信加密过的消息进行解密
	 * 
	 * @param message_jo
	 *            含 get_param 与 post_param 的消息
	 * @return JSON
	 */
	private JSONObject decryptMsg(JSONObject message_jo) {
		// Expects post_param to carry the parsed callback fields, including Encrypt, and get_param
		// to carry msg_signature, timestamp, nonce, signature and echostr.
		JSONObject post_param = message_jo.getJSONObject("post_param");
		JSONObject get_param = message_jo.getJSONObject("get_param");
		String xmlmessage = message_jo.getString("xmlmessage");
		String encrypt = post_param.getString("Encrypt");
		String fromUserName = post_param.getString("ToUserName");
		String msg_signature = get_param.getString("msg_signature");
		String timestamp = get_param.getString("timestamp");
		String nonce = get_param.getString("nonce");
		String signature = get_param.getString("signature");
		String echostr = get_param.getString("echostr");
		JSONObject jo = null;
		try {
			
			// Installs the current open-platform record into platformManager, so the token and
			// keys read next come from it.
			JSONObject platJo = getWechatInfo.getOpenInfo(component_appid);
			platformManager.setDef_wx_platform(platJo);
			log.debug("------component_appid:" + component_appid+","+platformManager.getToken());
			WXBizMsgCrypt pc = new WXBizMsgCrypt(platformManager.getToken(), platformManager.getNewEncodingAeskey(),
					component_appid);
			// The new key is tried first and the old key only on failure. pc is left holding
			// whichever key verified, so the decryption below uses that same key.
			boolean issuccess = pc.verifyMsg(msg_signature, timestamp, nonce, encrypt);
			log.debug("-----issuccess1:" + issuccess);
			if (!issuccess) {
				pc = new WXBizMsgCrypt(platformManager.getToken(), platformManager.getOldEncodingAeskey(), component_appid);
				issuccess = pc.verifyMsg(msg_signature, timestamp, nonce, encrypt);
			}
			log.debug("-----issuccess2:" + issuccess);
			if (!issuccess) {
				return null;
			}
			// echostr is present only on URL-verification requests; a failed check there aborts
			// with null.
			if (StringUtils.isNotNull(echostr)) {
				try {
					pc.verifyUrl(signature, timestamp, nonce, echostr);
				} catch (Exception e) {
					log.error(" error:" + e.getLocalizedMessage(), e);
					return null;
				}
			}
			String result = pc.decryptMsg(encrypt);
			log.debug("-----result:" + result);
			// The decrypted XML becomes a JSONObject whose keys are the element names, such as
			// MsgType, Event and FromUserName, which doPublicEvent reads.
			jo = XML.toJSONObject(result);
			log.debug("------jo:" + jo.toString());

		} catch (Exception e) {
			log.debug("999999:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return jo;
	}

	// Runnable carrying the same event branches as doPublicEvent. Follower records here hold no
	// app_id, and SCAN matches on open_id plus app_user_name instead.
	class EventThread implements Runnable {
		private JSONObject event_jo;
		private DataRequest dataRequest = new DataRequest();

		public EventThread(JSONObject event_jo) {
			this.event_jo = event_jo;
		}

		@Override
		public void run() {
			if ("event".equals(event_jo.getString("MsgType"))) {
				if ("MASSSENDJOBFINISH".equals(event_jo.getString("Event"))) {
					// 群发消息发送完成
					String msg_id = event_jo.getString("MsgID");
					Query query = new Query();
					query.addCriteria(Criteria.where("msg_id").is(msg_id));
					Update update = new Update();
					BasicDBObject update_obj = new BasicDBObject();
					for (String key : event_jo.keySet()) {
						update_obj.put(key, event_jo.get(key));
					}
					update.set("result", update_obj);
					mongo_template.upsert(query, update, "log_wx_mass");

				} else if ("subscribe".equals(event_jo.getString("Event"))) {
					String event_key = event_jo.getString("EventKey");
					String open_id = event_jo.getString("FromUserName");
					String app_user_name = event_jo.getString("ToUserName");
					BasicDBObject fansScan = new BasicDBObject();
					fansScan.put("open_id", open_id);
					fansScan.put("app_user_name", app_user_name);
					fansScan.put("scan_time", TimeUtils.getCurrentTimeInString());
					mongo_template.getCollection("log_fans").save(fansScan);
				} else if ("SCAN".equals(event_jo.getString("Event"))) {// 已经关注的用户扫描二维码事件
					String event_key = event_jo.getString("EventKey");
					String open_id = event_jo.getString("FromUserName");
					String app_user_name = event_jo.getString("ToUserName");
					// 先查询一下是否已经存在
					BasicDBObject query = new BasicDBObject();
					query.put("open_id", open_id);
					query.put("app_user_name", app_user_name);
					DBObject fans = mongo_template.getCollection("log_fans").findOne(query);
					if (fans == null) {
						BasicDBObject fansScan = new BasicDBObject();
						fansScan.put("open_id", open_id);
						fansScan.put("app_user_name", app_user_name);
						fansScan.put("scan_time", TimeUtils.getCurrentTimeInString());
						mongo_template.getCollection("log_fans").save(fansScan);
					}
				}
			} else if ("text".equals(event_jo.getString("MsgType"))) {

			}
		}
	}
	
	// Builds an encrypted reply only for the one hard-coded appid. Every other appid gets code "0"
	// with an empty message, which doPublicEvent treats as no reply.
	public JSONObject networkReleaseCheck (String public_appid, JSONObject xml_jo) {
        String rxml = "";
        //只对个别公众号回复消息
        if("wx570bc396a51b8ff8".equalsIgnoreCase(public_appid)){
        	//首先判断消息类型
        	String msgType = xml_jo.getString("MsgType");
        	String touser = xml_jo.getString("ToUserName");
        	String fromuser = xml_jo.getString("FromUserName");
        	// CreateTime is in seconds, for example 1700000000123 ms becomes "1700000000"; the
        	// same value and a 43-character random nonce feed encryptMsg.
        	String tstr = String.valueOf(System.currentTimeMillis()/1000);
        	String nstr = RandomStringUtils.randomAlphanumeric(43);
        	JSONObject platJo = getWechatInfo.getOpenInfo(component_appid);
    		platformManager.setDef_wx_platform(platJo);
            try{
            // Unlike decryptMsg, encryption here uses platformManager.getAppid() and only the new
            // AES key.
            WXBizMsgCrypt pc = new WXBizMsgCrypt(platformManager.getToken(), platformManager.getNewEncodingAeskey(), platformManager.getAppid());
            // ToUserName and FromUserName are swapped so the reply goes back to the sender; the
            // content is the event name plus "from_callback", for example
            // "subscribefrom_callback".
            if("event".equalsIgnoreCase(msgType)){
                String resultxml =  "<xml><ToUserName><![CDATA["+fromuser+"]]></ToUserName><FromUserName><![CDATA["+touser+"]]></FromUserName><CreateTime>"+tstr+"</CreateTime><MsgType><![CDATA[text]]></MsgType><Content><![CDATA["+xml_jo.getString("Event")+"from_callback]]></Content></xml>";
                rxml = pc.encryptMsg(resultxml, tstr, nstr);
            }
            else if("TESTCOMPONENT_MSG_TYPE_TEXT".equalsIgnoreCase(xml_jo.getString("Content"))){
            	String resultxml =  "<xml><ToUserName><![CDATA["+fromuser+"]]></ToUserName><FromUserName><![CDATA["+touser+"]]></FromUserName><CreateTime>"+tstr+"</CreateTime><MsgType><![CDATA[text]]></MsgType><Content><![CDATA[TESTCOMPONENT_MSG_TYPE_TEXT_callback]]></Content></xml>";
            	rxml = pc.encryptMsg(resultxml, tstr, nstr);
            }
            else if(xml_jo.getString("Content").startsWith("QUERY_AUTH_CODE:")){//使用返回的authcode 换取公众号接口调用凭证和授权信息，不直接回复
            	//返回消息为空，新开线程调用公众号接口发送消息
            	rxml = "";
            	String content = xml_jo.getString("Content");
            	// For example "QUERY_AUTH_CODE:abc" yields "abc". The reply stays empty, and the
            	// code is exchanged and answered on a separate thread.
            	String authorizedcode = content.replace("QUERY_AUTH_CODE:", "");
            	new Thread(new PublishThread(authorizedcode,fromuser)).start();
            }
            } catch (Exception e) {
                // A non-event message with no Content throws at the startsWith check; this catch
                // leaves rxml empty, so no reply is sent.
                e.printStackTrace();
            }
        }
        return DisposeRetrunUtil.getReturnJo("0", rxml);
    }
	
	// Runnable that exchanges an authorization code for the account's access token and then pushes
	// a customer-service text back to the user.
	class PublishThread implements Runnable{
		private String authorizedcode;
		private String fromuser;
		public PublishThread(String authorizedcode,String fromuser){
			this.authorizedcode = authorizedcode;
			this.fromuser = fromuser;
		}
		public void run() {
			query_auth_code();
		}
		
		private void query_auth_code(){
	        // 使用授权码换取公众号的授权信息
            ApiQueryAuthResult publicAuthorizeInfo = platformManager.getPublicAuthorize(authorizedcode);
            // If the exchange fails, it is logged at debug level and nothing is sent.
            if(!publicAuthorizeInfo.isSuccess()){
            	log.debug("PublishThread 使用授权码换取公众号的接口调用凭据和授权信息失败");
            	return;
            }
            String  authorizer_access_token = publicAuthorizeInfo.getAuthorization_info().getAuthorizer_access_token();
            log.debug("PublishThread query_auth_code:"+authorizer_access_token);
            // 发送客服文本消息，内容为：授权码_from_api
	        String rxml = "{\"touser\":\""+fromuser+"\",\"msgtype\":\"text\",\"text\":{\"content\":\""+authorizedcode+"_from_api\"}}";        
	        log.info("PublishThread send_message to "+fromuser);
	        // The send result is only logged; a failed send is not retried or reported.
	        BaseResult baseResult = MessageAPI.messageCustomSend(authorizer_access_token, rxml);
	        log.info("PublishThread send_message result-->"+baseResult);
            
	        return;
		}
		
	}
	
	
	
}
