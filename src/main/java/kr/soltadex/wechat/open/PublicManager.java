/*
 * Holds one WeChat public account record and hands out its authorizer access token and jsapi
 * ticket, renewing either once its stored deadline has passed. A caller first supplies the account
 * through a setPublic overload. The String and JSONObject forms also fetch a PlatformManager bean
 * and load it with the open-platform record matching the account's platform appid; getAccessToken
 * needs that manager to make the refresh call. Each renewal writes the new value and deadline
 * through GetWechatInfo, refreshes the account there, then copies the values into the held record
 * so later calls reuse them.
 */
package kr.soltadex.wechat.open;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import weixin.popular.api.ComponentAPI;
import weixin.popular.api.TicketAPI;
import weixin.popular.bean.component.ApiGetAuthorizerInfoResult;
import weixin.popular.bean.component.ApiQueryAuthResult;
import weixin.popular.bean.component.AuthorizerAccessToken;
import weixin.popular.bean.ticket.Ticket;
import kr.soltadex.wechat.open.schema.Wx_Public;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so the held account and platform manager
 * belong to one caller.
 */
@Component
@Scope("prototype")
public class PublicManager{
	private static final Logger log =LogManager.getLogger(PublicManager.class);
	private  Wx_Public def_wx_public; // 公众号
	private PlatformManager platformManager;

	@Autowired
	private GetWechatInfo getWechatInfo;

	/**
	 * getPublic.
	 * @return Wx_Public
	 */
	public Wx_Public getPublic() {
		// getAccessToken reads the account only through here, so calling it before any setPublic
		// fails with code -20.
		if(def_wx_public == null) {
			log.error("getpublc public info is null");
			throw new CommonException("-20","公众号信息为空");
		}
		return def_wx_public;
	}

	/**
	 * setPublic.
	 * @param publicInfo wx
	 */
	public void setPublic(Wx_Public publicInfo) {
		def_wx_public = publicInfo;
	}

	/**
	 * setPublic from a JSON string and load its platform info.
	 * @param publicInfo public account JSON
	 */
	public void setPublic(String publicInfo) {
		// Replaces the held account and the platform manager together; the JSONObject overload
		// serialises and lands here too.
		def_wx_public = JSONObject.parseObject(publicInfo,Wx_Public.class);

		String openAppid = def_wx_public.getPlatform_appid();
		platformManager = SpringUtils.getBean(PlatformManager.class);
		platformManager.setDef_wx_platform(getWechatInfo.getOpenInfo(openAppid));

	}

	/**
	 * setPublic from a JSON object.
	 * @param publicInfo public account JSON
	 */
	public void setPublic(JSONObject publicInfo) {
		setPublic(publicInfo.toJSONString());
	}

	/**
	 * setPlatformManager.
	 * @param platformManager p
	 */
	public void setPlatformManager(PlatformManager platformManager) {
		this.platformManager = platformManager;
	}

	/**
	 * updatePublicInfo.
	 * @param publicInfo authorizer info
	 */
	public void updatePublicInfo(ApiGetAuthorizerInfoResult publicInfo) {
		// Persists first, then refreshes by authorizer appid; the record held by this instance is
		// left unchanged.
		getWechatInfo.updatePublic(publicInfo);
		getWechatInfo.refreshPublicInfo(publicInfo.getAuthorization_info().getAuthorizer_appid());
	}
	/**
	 * updatePublicInfo.
	 * @param authorize w
	 * @param userId w
	 * @param aatTime w
	 */
	public void updatePublicInfo(ApiQueryAuthResult authorize,String userId,long aatTime) {
		getWechatInfo.updatePublic(authorize,userId,aatTime);
		getWechatInfo.refreshPublicInfo(authorize.getAuthorization_info().getAuthorizer_appid());
	}
	/**
	 * getAccessToken.
	 * @return String
	 */
	public String getAccessToken() {
		// Both tokens are required because the refresh token drives renewal below; if either is
		// empty, re-authorization is requested with code -10.
		if(StringUtils.isNull(getPublic().getAuthorizer_access_token()) || StringUtils.isNull(getPublic().getAuthorizer_refresh_token())) {
			log.error("public accesstoken or refaccesstoken is null");
			throw new CommonException("-10","公众号未授权，请重新授权");
		}
		//判断时间
		if(System.currentTimeMillis() > getPublic().getAattime()) {//过期
			AuthorizerAccessToken aat = ComponentAPI.api_authorizer_token(platformManager.getAccessToken(), platformManager.getAppid(), getPublic().getAppid(), getPublic().getAuthorizer_refresh_token());
			if(aat == null || !aat.isSuccess()) {
				log.error("refresh public accesstoken error:" + (aat == null ? "result is null" : aat.getErrmsg()));
				throw new CommonException("-10","公众号令牌刷新失败，请重试");
			}
			//存入数据库
			long currentTime = System.currentTimeMillis();
			// expire 300 seconds early
			currentTime += (aat.getExpires_in()-300)*1000;

			// The store is updated before the in-memory copy, and the refresh token returned by
			// the API replaces the old one.
			getWechatInfo.updatePublicAccessToken(aat,getPublic().getAppid(),currentTime);
			getWechatInfo.refreshPublicInfo(getPublic().getAppid());

			getPublic().setAuthorizer_refresh_token(aat.getAuthorizer_refresh_token());
			getPublic().setAuthorizer_access_token(aat.getAuthorizer_access_token());
			getPublic().setAattime(currentTime);
		}
		return getPublic().getAuthorizer_access_token();
	}

	/**
	 * getJssdkAccessToken.
	 * @return String
	 */
	public String getJssdkAccessToken() {
		String jssdk_access_token = null;
		// Renews when no ticket is held or jattime has passed; getAccessToken below may itself
		// renew the authorizer token first.
		if(StringUtils.isNull(def_wx_public.getJssdk_access_token()) || def_wx_public.getJattime() < System.currentTimeMillis()) {
			String authorizer_access_token = getAccessToken();
			// Ticket failures return null rather than throwing, while a failure inside
			// getAccessToken still throws CommonException.
			if(StringUtils.isNull(authorizer_access_token)) {
				log.error("WxPublicControl getJssdk_access_token 获取authorizer_access_token失败");
				return null;
			}
			
			Ticket ticket = TicketAPI.ticketGetticket(authorizer_access_token, "jsapi");

			if(!ticket.isSuccess()) {
				log.error("请求获得jsapi_ticket 有效期7200秒，开发者必须在自己的服务全局缓存jsapi_ticket");
				return null;
			}
			
			long currentTime = System.currentTimeMillis();
			// expire 300 seconds early
			currentTime += (ticket.getExpires_in()-300)*1000;
			
			getWechatInfo.updatePublicJssdkAccessToken(ticket, getPublic().getAppid(), currentTime);
			
			getWechatInfo.refreshPublicInfo(getPublic().getAppid());
			
			getPublic().setJssdk_access_token(ticket.getTicket());
			getPublic().setJattime(currentTime);
			jssdk_access_token = getPublic().getJssdk_access_token();
		} else {
			jssdk_access_token = getPublic().getJssdk_access_token();
		}
		log.debug("--------jssdk_ticket obtained");
		return jssdk_access_token;
	}
}
