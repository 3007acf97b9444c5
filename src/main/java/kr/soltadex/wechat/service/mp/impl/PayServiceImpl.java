/*
 * Prepares a WeChat Pay payment in two signed steps. getPayInfo builds a unified order from the
 * request fields, then submits it with the merchant key through PayMchAPI. On success it turns the
 * returned prepay_id into the parameter set a client-side payment call expects, signed with the
 * same key. When isaccep is "Y", the order is placed in sub-merchant form, with the payer's openid
 * moved to sub_openid.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.wechat.mp.api.PayMchAPI;
import weixin.popular.bean.paymch.Unifiedorder;
import kr.soltadex.wechat.mp.bean.paymch.UnifiedorderResult;
import weixin.popular.util.SignatureUtil;
import kr.soltadex.wechat.service.mp.PayService;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 支付
 */
@Service
public class PayServiceImpl implements PayService {

	private static final Logger log = LogManager.getLogger(PayServiceImpl.class);

	@Override
	public DataResponse getPayInfo(DataRequest dataRequest) {

		JSONObject web_data = dataRequest.getData();
		log.debug("getPayInfo web_data:" + web_data);

		String pay_appid = web_data.getString("pay_appid");
		String mch_id = web_data.getString("mch_id");
		String key = web_data.getString("key"); //支付密钥
		String body = web_data.getString("body"); //商品描述

		String isaccep = web_data.getString("isaccep");

		String openid = web_data.getString("openid");
		String out_trade_no = web_data.getString("out_trade_no");
		String total_fee = web_data.getString("total_fee");
		String spbill_create_ip = web_data.getString("spbill_create_ip");
		String notify_url = web_data.getString("notify_url");
		String trade_type = web_data.getString("trade_type");
		// A fresh 32-character alphanumeric nonce is used for the order, and a second one is drawn
		// for the client signature below.
		String randomstr = RandomStringUtils.randomAlphanumeric(32);
		Unifiedorder unifiedorder = new Unifiedorder();
		unifiedorder.setAppid(pay_appid);
		unifiedorder.setNonce_str(randomstr);
		unifiedorder.setBody(body);

		unifiedorder.setMch_id(mch_id);

		unifiedorder.setOut_trade_no(out_trade_no);
		unifiedorder.setTotal_fee(total_fee);
		unifiedorder.setSpbill_create_ip(spbill_create_ip);
		unifiedorder.setNotify_url(notify_url);
		unifiedorder.setTrade_type(trade_type);

		// In sub-merchant mode the sub ids are set and the openid belongs to the sub appid, so it
		// goes to sub_openid instead of openid.
		if ("Y".equals(isaccep)) {

			String sub_mch_id = web_data.getString("sub_mch_id");
			String sub_appid = web_data.getString("sub_appid");
			unifiedorder.setSub_appid(sub_appid);
			unifiedorder.setSub_mch_id(sub_mch_id);
			unifiedorder.setSub_openid(openid);

		} else {

			unifiedorder.setOpenid(openid);


		}

		DataResponse dataResponse = new DataResponse();
		dataResponse.setId(dataRequest.getId());

		UnifiedorderResult result = PayMchAPI.payUnifiedorder(unifiedorder, key);

		// Failure is checked at two levels: return_* reports whether the call itself went through,
		// and result_* reports whether the order was accepted. Each maps to code -1 with its
		// matching message.
		if (!result.isReturnSuccess()) {
			dataResponse.setCode("-1").setMsg(result.getReturn_msg()).setStatus(Status.FAILED);
			return dataResponse;
		}
		if (!result.isResultSuccess()) {
			dataResponse.setCode("-1").setMsg(result.getErr_code_des()).setStatus(Status.FAILED);
			return dataResponse;
		}

		// The package value has the form prepay_id=<id>, for example prepay_id=wx123 for id wx123.
		String prepay_id = "prepay_id=" + result.getPrepay_id();

		// The timestamp is in whole seconds: for example, 12345678901 ms gives "12345678".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		randomstr = RandomStringUtils.randomAlphanumeric(32);

		// The key names are the camel-case ones the client call expects. The map is signed with
		// MD5 before paySign is added, so paySign is not part of its own signature.
		Map mp = new HashMap();
		mp.put("appId", pay_appid);
		mp.put("timeStamp", timestamp);
		mp.put("nonceStr", randomstr);
		mp.put("package", prepay_id);
		mp.put("signType", "MD5");

		log.debug("appId:" + pay_appid + ",timeStamp:" + timestamp + ",nonceStr:" + randomstr + ",prepay_id:" + prepay_id);

		String paySign = SignatureUtil.generateSign(mp, "MD5", key);

		mp.put("paySign", paySign);

		log.debug("paySign:" + paySign);
		JSONObject response_data = new JSONObject(mp);
		dataResponse.setCode("0").setMsg("success").setStatus(Status.SUCCESS).setData(response_data);
		return dataResponse;
	}

}
