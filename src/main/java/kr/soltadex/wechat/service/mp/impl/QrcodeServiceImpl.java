/*
 * Creates a string-scene QR code ticket for an official account. The account named by public_appid
 * is loaded into publicManager, whose access token QrcodeAPI then uses with the caller's
 * scene_str. A failed ticket returns FAILED with the API's errmsg, and a successful one is
 * serialized to JSON as the response data.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import weixin.popular.api.QrcodeAPI;
import weixin.popular.bean.qrcode.QrcodeTicket;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.QrcodeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 生成参数二维码
 */
@Service
public class QrcodeServiceImpl implements QrcodeService {

	@Autowired
	PublicManager publicManager;

	@Autowired
	GetWechatInfo getWechatInfo;

	@Override
	public DataResponse produce(DataRequest dataRequest) {

		JSONObject data_jo = dataRequest.getData();

		//公众号的appid
		String public_appid = data_jo.getString("public_appid");

		String scene_str = data_jo.getString("scene_str");

		// setPublic has to run before getAccessToken, so the ticket is issued for this account.
		JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);

		publicManager.setPublic(publicInfo);

		DataResponse dataResponse = new DataResponse();
		dataResponse.setId(dataRequest.getId());

		QrcodeTicket qrcodeTicket = QrcodeAPI.qrcodeCreateFinal(publicManager.getAccessToken(), scene_str);

		if (!qrcodeTicket.isSuccess()) {
			dataResponse.setStatus(Status.FAILED).setMsg(qrcodeTicket.getErrmsg());
			return dataResponse;
		}

		// The success message is also taken from the ticket's errmsg rather than from a fixed
		// text.
		dataResponse.setStatus(Status.SUCCESS)
				.setMsg(qrcodeTicket.getErrmsg())
				.setData(JSON.parseObject(JSON.toJSONString(qrcodeTicket)));
		return dataResponse;

	}
}
