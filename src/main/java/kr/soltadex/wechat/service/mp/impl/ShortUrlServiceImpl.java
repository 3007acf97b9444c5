/*
 * Converts a long URL to a WeChat short URL for the account named by public_appid. The account's
 * details are loaded into the shared publicManager, whose access token authorizes the ShorturlAPI
 * call. Failures return code -1 with the API's errmsg, and success returns code 0 with only the
 * short_url field.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import weixin.popular.api.ShorturlAPI;
import weixin.popular.bean.shorturl.Shorturl;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.ShortUrlService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 长链接转短链接
 */
@Service
public class ShortUrlServiceImpl implements ShortUrlService {

	@Autowired
	PublicManager publicManager;

	@Autowired
	GetWechatInfo getWechatInfo;

	@Override
	public DataResponse get(DataRequest dataRequest) {

		JSONObject web_data = dataRequest.getData();

		String public_appid = web_data.getString("public_appid");
		String url = web_data.getString("url");

		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);

		// This has to come before getAccessToken, which draws on the account loaded here.
		publicManager.setPublic(publicInfo);

		Shorturl shorturl = ShorturlAPI.shorturl(publicManager.getAccessToken(), url);

		DataResponse dataResponse = new DataResponse();
		dataResponse.setId(dataRequest.getId());

		// A failed conversion returns before any data is built, so the caller gets only the
		// message and code -1.
		if (!shorturl.isSuccess()) {
			dataResponse.setMsg(shorturl.getErrmsg()).setCode("-1").setStatus(Status.FAILED);
			return dataResponse;
		}

		JSONObject response_data = new JSONObject();
		// Only short_url is copied out of the result, and the result's other fields are dropped.
		response_data.put("short_url", shorturl.getShort_url());

		dataResponse.setStatus(Status.SUCCESS).setMsg(shorturl.getErrmsg()).setCode("0").setData(response_data);
		return dataResponse;

	}
}
