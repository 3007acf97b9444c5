/*
 * Builds the WeChat OAuth2 authorize URL that a buyer opens before paying an order. It reads
 * order_id, url, state and scope from the request's post_param. It then loads the order from
 * def_order and takes the first product's corp_code, or its creator_id, to find a row in
 * def_payment_account that supplies the appid. The redirect target is server_domain plus url, with
 * order_id and an optional activity_type added; it is URL-encoded into redirect_uri. Every failure
 * before the URL is built is logged and thrown as a CommonException.
 */
package kr.soltadex.wechat.service.authorize.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.MongodbClient;
import kr.soltadex.wechat.service.authorize.WeixinAuthorizeUrl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class WeixinPayAuthorizeUrl implements WeixinAuthorizeUrl {

	private static final Logger log = LogManager.getLogger(WeixinPayAuthorizeUrl.class);

	/**
	 * Sent as the component_appid parameter of the authorize URL.
	 */
	@Value("${component.appid}")
	String component_appid;
	
	/**
	 * Prefix of the redirect target; the caller's url is appended to it directly, with no
	 * separator added.
	 */
	@Value("${weixin.server.pay.domain}")
	String server_domain;
	
	/**
	 * Used only for the order lookup; the payment account and activity lookups go through the
	 * MongodbClient bean.
	 */
	@Autowired
	MongoTemplate mongo_template;
	
	@Override
	public JSONObject getUrl(JSONObject param) {
		if (param == null || param.isEmpty()) {
            log.error("order info can not be null");
            throw new CommonException("订单数据不能为空");
        }
		
		// post_param carries order_id, the redirect path url, and the optional state and scope.
		JSONObject post_param = param.getJSONObject("post_param");
		String order_id = post_param.getString("order_id");
		if (StringUtils.isNull(order_id)) {
			log.error("order_id can not be null");
			throw new CommonException("订单不能为空");
		}
		
		//重定向地址
		String url = post_param.getString("url");
		
		// "wechat" and "snsapi_base" are the values used when the request gives none.
		String state = StringUtils.valueOf(post_param.getString("state"), "wechat");
		String scope = StringUtils.valueOf(post_param.getString("scope"), "snsapi_base");
		
		//获取订单信息
		BasicDBObject order_query = new BasicDBObject("order_id", order_id);
		DBObject order_db = null;
		// The projection asks for only productList and activity_id, the two order fields read
		// below.
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("productList", "1");
		show_key.put("activity_id", "1");
		try {		
			// A lookup exception is only logged; order_db stays null, so the null check below
			// reports it as a bad order.
			order_db = mongo_template.getCollection("def_order").findOne(order_query, show_key);
		} catch (Exception e) {
			log.error("get order by:" + order_query + " error:" + e.getLocalizedMessage(), e);
		}
		
		JSONObject order_jo = null;
		if (order_db == null) {
			log.error("not find order by:" + order_query);
			throw new CommonException("订单信息有误");
		} 
		try {
			// A serialize-then-parse round trip turns the Mongo map into a fastjson object; a
			// failure leaves order_jo null and is caught by the next check.
			order_jo = JSONObject.parseObject(JSON.toJSONString(order_db.toMap()));
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}

		//订单信息
		if (order_jo == null || order_jo.isEmpty()) {
			log.error("order info is null");
			throw new CommonException("订单信息有误"); 
		}
		JSONArray product_list = order_jo.getJSONArray("productList");
		String activity_id = order_jo.getString("activity_id");
		if (product_list == null || product_list.isEmpty()) {
			log.error("order product can not be null");
			throw new CommonException("订单商品数据不能为空"); 
		}
		// Only the first product is read; its owner decides whose payment account pays for the
		// whole order.
		JSONObject product_item = product_list.getJSONObject(0);
		//获取支付信息
		String corp_id = product_item.getString("corp_code");
		String user_id = product_item.getString("creator_id");
		// At least one of the two ids is needed; when both are present, corp_code wins.
		if (StringUtils.isNull(corp_id) && StringUtils.isNull(user_id)) {
			log.error("corp and user_id can not be null");
			throw new CommonException("订单信息有误"); 
		}
		BasicDBObject payment_account_query = new BasicDBObject();
		if (StringUtils.isNotNull(corp_id)) {
			payment_account_query.put("corp_id", corp_id);
		} else {
			payment_account_query.put("creator_id", user_id);
		}
		JSONObject payment_account = null;
		try {
			// Unlike the order lookup, a failure here is rethrown at once.
			payment_account = getMongodbClient().findOne("def_payment_account", payment_account_query);
		} catch (Exception e) {
			log.error("get payment account by query:" + payment_account_query + " error:" + e.getLocalizedMessage(), e);
			throw new CommonException("支付信息维护有误");
		}
		if (payment_account == null || payment_account.isEmpty()) {
			log.error("not find payment account");
			throw new CommonException("请维护支付信息"); 
		}
		
		// sub_appid is preferred and appid is the fallback; the chosen value becomes the appid of
		// the authorize URL.
		String public_appid = payment_account.getString("sub_appid");
		if (StringUtils.isNull(public_appid)) {
			public_appid = payment_account.getString("appid");
		}
		StringBuffer auth_url = new StringBuffer();
		
		//重定向地址
		StringBuffer redirect_url = new StringBuffer(this.server_domain);
		redirect_url.append(url);
		// For example, url "/pay/index" and order 123 give server_domain +
		// "/pay/index?order_id=123", while "/pay?x=1" gives "/pay?x=1&order_id=123".
		if (url.indexOf("?") > -1) {
			redirect_url.append("&order_id=").append(order_id);
		} else {
			redirect_url.append("?order_id=").append(order_id);
		}
		
		//活动信息
		if (StringUtils.isNotNull(activity_id)) {
			// activity_id must be a 24-hex-digit string, or the ObjectId constructor throws
			// IllegalArgumentException, which nothing here catches.
			JSONObject activity = getMongodbClient().findOne("def_activity", new BasicDBObject("_id", new ObjectId(activity_id)));
			if (StringUtils.isNotNull(activity)) {
				// A plain "&" is enough because order_id has already put a "?" in the redirect.
				redirect_url.append("&activity_type=").append(activity.getString("activity_type"));
			}
		}

		
		String encoder_url = null;
		try {
            // The whole redirect is encoded, so its "?" and "&" stay inside the redirect_uri value
            // and do not split the outer query.
            encoder_url = URLEncoder.encode(redirect_url.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("encode error:" + e.getLocalizedMessage(), e);
            throw new CommonException("下单失败"); 
        }
		
		auth_url.append("https://open.weixin.qq.com/connect/oauth2/authorize")
				.append("?appid=")
				.append(public_appid)
				.append("&redirect_uri=")
				.append(encoder_url)
				.append("&response_type=code&scope=")
				.append(scope)
				.append("&state=")
				.append(state)
				.append("&component_appid=")
				.append(component_appid)
	            .append("#wechat_redirect");
		// The caller receives {"message": {"authorize_url": ...}}.
		JSONObject result_jo = new JSONObject();
		result_jo.put("authorize_url", auth_url.toString());
		
		JSONObject result_data = new JSONObject();
		result_data.put("message", result_jo);
		return result_data;
	}
	
	/**
	 * The bean is fetched from the Spring context on every call rather than being injected.
	 */
	private MongodbClient getMongodbClient() {
		return SpringUtils.getBean(MongodbClient.class);
	}

}
