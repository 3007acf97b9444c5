/*
 * Wraps the WeChat official-account template-message calls: listing, counting, adding from a short
 * id, deleting and sending templates. Each request names an account by public_appid, whose stored
 * details are fetched through getWechatInfo and loaded into the shared publicManager. The access
 * token from publicManager then authorizes a single MessageAPI call. A result whose errcode is not
 * "0" becomes a FAILED response carrying the API's errmsg. Success responses carry either the
 * serialized API result or a small reshaped object, and getMsgTemplateCount reuses
 * getMsgTemplateInfo rather than calling the API itself.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import weixin.popular.api.MessageAPI;
import weixin.popular.bean.BaseResult;
import weixin.popular.bean.message.ApiAddTemplateResult;
import weixin.popular.bean.message.GetAllPrivateTemplateResult;
import weixin.popular.bean.message.templatemessage.TemplateMessage;
import weixin.popular.bean.message.templatemessage.TemplateMessageItem;
import weixin.popular.bean.message.templatemessage.TemplateMessageResult;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.MsgTemplateService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息模板
 */
@Service
public class MsgTemplateServiceImp implements MsgTemplateService {

	private static final Logger log = LogManager.getLogger(MsgTemplateServiceImp.class);

	/**
	 * Holds the account whose token is used, so each method calls setPublic before getAccessToken
	 * to make the token belong to the requested appid.
	 */
	@Autowired
	PublicManager publicManager;

	/**
	 * Looks up the stored details for a public_appid, and its result is what publicManager is
	 * loaded with.
	 */
	@Autowired
	GetWechatInfo getWechatInfo;

	/**
	 * Lists the account's private templates (get_all_private_template) under "template_list".
	 */
	@Override
	public DataResponse getMsgTemplateInfo(DataRequest dataRequest) {

		JSONObject data_jo = dataRequest.getData();

		String public_appid = data_jo.getString("public_appid");

		DataResponse dataResponse = new DataResponse();
		// The response echoes the request id on both the success and failure paths, so the caller
		// can match it to its request.
		dataResponse.setId(dataRequest.getId());

		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
		publicManager.setPublic(publicInfo);

		GetAllPrivateTemplateResult templateResult = MessageAPI.templateGet_all_private_template(publicManager.getAccessToken());
		// The error code is compared as a string, so only an exact "0" counts as success, and any
		// other code returns early with no data set.
		if (!"0".equals(templateResult.getErrcode())) {
			dataResponse.setMsg(templateResult.getErrmsg()).setStatus(Status.FAILED);
			return dataResponse;
		}
		dataResponse.setStatus(Status.SUCCESS)
				.setMsg("success")
				.setData(JSON.parseObject(JSON.toJSONString(templateResult)));
		return dataResponse;
	}

	@Override
	public DataResponse delMsgTemplate(DataRequest dataRequest) {

		JSONObject data_jo = dataRequest.getData();

		String public_appid = data_jo.getString("public_appid");
		String template_id = data_jo.getString("template_id");

		DataResponse dataResponse = new DataResponse();
		dataResponse.setId(dataRequest.getId());

		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
		log.debug("----->publicInfo:" + public_appid + "," + publicInfo.toString());
		publicManager.setPublic(publicInfo);

		// Removes the template identified by template_id from the account's private template list.
		BaseResult baseResult = MessageAPI.templateDel_private_template(publicManager.getAccessToken(), template_id);
		if (!"0".equals(baseResult.getErrcode())) {
			dataResponse.setMsg(baseResult.getErrmsg()).setStatus(Status.FAILED);
			return dataResponse;
		}
		dataResponse.setStatus(Status.SUCCESS)
				.setMsg("success")
				.setData(JSON.parseObject(JSON.toJSONString(baseResult)));
		return dataResponse;
	}

	/**
	 * Counts the account's private templates listed by getMsgTemplateInfo, answered under "count".
	 */
	@Override
	public DataResponse getMsgTemplateCount(DataRequest dataRequest) {
		DataResponse dataResponse = getMsgTemplateInfo(dataRequest);
		// Only a response that carries data is reshaped. The failure path of getMsgTemplateInfo
		// sets no data, so its status and message pass through unchanged.
		if (dataResponse.getData() != null) {
			JSONArray template_list = dataResponse.getData().getJSONArray("template_list");
			JSONObject jsonObject = new JSONObject();
			// A missing template_list counts as 0, and the listing is replaced entirely: for
			// example, three listed templates give {"count":3}.
			jsonObject.put("count", template_list == null ? 0 : template_list.size());
			dataResponse.setData(jsonObject);
		}
		return dataResponse;
	}

	@Override
	public DataResponse getBatchMsgTemplate(DataRequest dataRequest) {

		JSONObject data_jo = dataRequest.getData();

		String public_appid = data_jo.getString("public_appid");
		String template_id_short = data_jo.getString("template_id_short");

		DataResponse dataResponse = new DataResponse();
		dataResponse.setId(dataRequest.getId());

		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
		log.debug("----->publicInfo:" + public_appid + "," + publicInfo.toString());
		publicManager.setPublic(publicInfo);

		// Adds a library template by its short id, and the API answers with the account-specific
		// template_id that sendMsgTemplate needs.
		ApiAddTemplateResult apiAddTemplateResult = MessageAPI.templateApi_add_template(publicManager.getAccessToken(), template_id_short);

		if (!"0".equals(apiAddTemplateResult.getErrcode())) {
			dataResponse.setMsg(apiAddTemplateResult.getErrmsg()).setStatus(Status.FAILED);
			return dataResponse;
		}

		String template_id = apiAddTemplateResult.getTemplate_id();
		log.info("--template_id---" + template_id);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("template_id", template_id);
		dataResponse.setStatus(Status.SUCCESS)
				.setMsg("success")
				.setData(jsonObject);
		return dataResponse;
	}

	@Override
	public DataResponse sendMsgTemplate(DataRequest dataRequest) {

		JSONObject data_jo = dataRequest.getData();

		String public_appid = data_jo.getString("public_appid");
		String template_id = data_jo.getString("template_id");
		String open_id = data_jo.getString("open_id");
		String url = data_jo.getString("url");
		// The data object is serialized here and parsed again below, where a parse error is
		// caught.
		String data = data_jo.getJSONObject("data").toJSONString();

		log.info("--data---->>" + data);
		DataResponse dataResponse = new DataResponse();
		dataResponse.setId(dataRequest.getId());

		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
		publicManager.setPublic(publicInfo);

		TemplateMessage templateMessage = new TemplateMessage();

		templateMessage.setUrl(url);

		// The map is insertion-ordered, so the items keep the order in which the keys of data are
		// iterated.
		LinkedHashMap<String, TemplateMessageItem> templateMessageItems = new LinkedHashMap<>();
		JSONObject data_object = null;
		try {
			data_object = JSON.parseObject(data);
		} catch (Exception e){
			// On a parse failure data_object stays null, so the send below is skipped and this
			// FAILED status with the exception message is returned.
			dataResponse.setStatus(Status.FAILED).setMsg(e.getMessage());
		}
		if (null != data_object) {
			Set<String> set = data_object.keySet();
			for (int i = 0 ; i < set.size() ; i++) {

			}
			for (String key : set) {
				// Each key of data must map to an object with a value and an optional color. For
				// example, {"first":{"value":"Hi","color":"#173177"}} becomes item first with
				// value Hi and color #173177, and an absent color is passed as null.
				JSONObject jsonObject = data_object.getJSONObject(key);
				String value = jsonObject.getString("value");
				String color = jsonObject.getString("color");
				templateMessageItems.put(key, new TemplateMessageItem(value, color));
			}

			templateMessage.setData(templateMessageItems);

			templateMessage.setTemplate_id(template_id);

			templateMessage.setTouser(open_id);

			// Sends the assembled message to open_id, using the access token of the account loaded
			// above.
			TemplateMessageResult templateMessageResult = MessageAPI.messageTemplateSend(publicManager.getAccessToken(), templateMessage);

			log.info("-----templateMessageResult-----" + templateMessageResult.getErrcode());

			if (!"0".equals(templateMessageResult.getErrcode())) {
				dataResponse.setMsg(templateMessageResult.getErrmsg()).setStatus(Status.FAILED);
				return dataResponse;
			} else {
				log.info("-----------成功-----------------");
			}

			// On success the send result is returned serialized as JSON.
			dataResponse.setStatus(Status.SUCCESS)
					.setMsg("success")
					.setData(JSON.parseObject(JSON.toJSONString(templateMessageResult)));
		}
		return dataResponse;
	}
}
