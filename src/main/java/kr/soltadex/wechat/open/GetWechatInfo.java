/*
 * Reads and writes WeChat open-platform and official-account records, keeping a Redis copy beside
 * the MongoDB collections def_wechat_open and def_wechat_public. The two lookups read Redis first,
 * fall back to MongoDB when the cache is empty or unreachable, and write what they find back to
 * Redis. Update methods write named fields into MongoDB; only updateOpenTicket and
 * updateOpenAccessToken also rewrite the Redis entry, by loading the record through getOpenInfo
 * and putting the new values on it. The refresh methods copy a MongoDB record into Redis
 * unconditionally, and insertPublic saves a new Wx_Public document.
 */
package kr.soltadex.wechat.open;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.MongodbClient;
import kr.soltadex.starter.util.oss.OssClient;
import kr.soltadex.starter.util.redis.RedisClient;
import weixin.popular.bean.component.ApiGetAuthorizerInfoResult;
import weixin.popular.bean.component.ApiQueryAuthResult;
import weixin.popular.bean.component.AuthorizerAccessToken;
import weixin.popular.bean.component.ComponentAccessToken;
import weixin.popular.bean.component.ComponentReceiveXML;
import weixin.popular.bean.ticket.Ticket;
import kr.soltadex.wechat.open.schema.Wx_Public;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GetWechatInfo{
	private static final Logger log=LogManager.getLogger(GetWechatInfo.class);



	@Autowired
	RedisClient redisClient;
	@Autowired
	OssClient ossClient;

	/**
	 * OSS directory for official-account QR codes, used only when updatePublic copies a QR code
	 * image.
	 */
	@Value("${image.dir.baio.public.qrcode}")
	String ossPublicQrcodeDir;

	/**
	 * The MongoDB client is looked up from the Spring context on each call rather than held in an
	 * injected field.
	 */
	public MongodbClient getMongodbClient(){
		return SpringUtils.getBean(MongodbClient.class);
	}

	/**
	 * 获取开放平台的信息
	 * @param openAppid
	 * @return
	 */
	public JSONObject getOpenInfo(String openAppid){
		/**
		 * 1.为空，抛出异常
		 * 2.查询redis
		 * 3.查询Mongodb（若没有数据，返回空）
		 * 4.更新redis数据（因为已经获取到了最新的数据）
		 */
		JSONObject openInfo =  null;
		if(StringUtils.isNull(openAppid)){
			log.error("open appid can not be null");
			throw new CommonException("-1","开放平台APPID不能为空");
		}
		/**
		 * 查询redis是否可用
		 * 作用：当获取不到数据的时候，尝试从MONGO中获取
		 */
		try {
			// The cache key is the prefix plus the appid, e.g. wechat-open-appid-wx123; a Redis
			// error is only logged so the MongoDB fallback below still runs.
			openInfo=JSONObject.parseObject(redisClient.getValueOps().getValueString("wechat-open-appid-"+openAppid));
		}catch (Exception e){
			log.error("get redis error:"+e.getLocalizedMessage(),e);
		}
		if(openInfo==null || openInfo.isEmpty()){
			BasicDBObject query =new BasicDBObject("appid",openAppid);
			openInfo = this.getMongodbClient().findOne("def_wechat_open",query);
			// After a MongoDB hit the cache is rewritten so later calls are served from Redis; a
			// failed write is logged and the database result is still returned.
			if(openInfo!=null&&!openInfo.isEmpty()){
				/**
				 * 刷新redis
				 */
				try {
					redisClient.getValueOps().setValueString("wechat-open-appid-"+openAppid,openInfo.toJSONString());
				}catch (Exception e){
					log.error("set error:"+e.getLocalizedMessage(),e);
				}
			}else{
				log.error("not find openinfo by openAppid:"+openAppid);
				// When neither store has the record, the null or empty value is returned instead
				// of an exception, so callers must check it themselves.
				return openInfo;
			}
		}
		if(openInfo==null||openInfo.isEmpty()){
			log.error("not find platform");
			throw new CommonException("-20","请缓存好平台信息后再试");
		}
		return openInfo;
	}

	/**
	 * 根据公众号APPID通过redis或mongodb获取公众号信息
	 * @param publicAppid
	 * @return
	 */
	public JSONObject getPublicInfo(String publicAppid){
		/**
		 * 1.为空，抛出异常
		 * 2.查询redis
		 * 3.查询Mongodb（若没有数据，返回空）
		 * 4.更新redis数据（因为已经获取到了最新的数据）
		 */
		JSONObject publicInfo = null;
		if(StringUtils.isNull(publicAppid)){
			log.error("public appid can not be null");
			throw new CommonException("-1","公众号APPID不能为空");
		}
		/**
		 * 查询redis是否可用
		 * 作用：当获取不到数据的时候，尝试从MONGO中获取
		 */
		try {
			// Same cache-first path as getOpenInfo, with keys like wechat-public-appid-wx123 and
			// the def_wechat_public collection.
			publicInfo=JSONObject.parseObject(redisClient.getValueOps().getValueString("wechat-public-appid-"+publicAppid));
		}catch (Exception e){
			log.error("get redis error:"+e.getLocalizedMessage(),e);
		}
		if(publicInfo==null || publicInfo.isEmpty()){
			BasicDBObject query =new BasicDBObject("appid",publicAppid);
			publicInfo = this.getMongodbClient().findOne("def_wechat_public",query);
			if(publicInfo!=null&&!publicInfo.isEmpty()){
				//查询到数据后刷新一下redis数据
				try {
					redisClient.getValueOps().setValueString("wechat-public-appid-"+publicAppid,publicInfo.toJSONString());
				}catch (Exception e){
					log.error("set error:"+e.getLocalizedMessage(),e);
				}
			}else{
				log.error("not find openinfo by openAppid:"+publicAppid);
				// A record missing from both stores returns null or empty rather than throwing.
				return publicInfo;
			}
		}
		if(publicInfo==null||publicInfo.isEmpty()){
			log.error("not find by appid:"+publicAppid);
			throw new CommonException("-10","请先公众号授权");
		}
		return publicInfo;
	}

	/**
	 * 当微信post推送ticket时，更新平台数据
	 */
	public void updateOpenTicket(ComponentReceiveXML openInfo){
		if(openInfo==null){
			log.error("ComponentReceiveXML is null");
			throw new CommonException("-1","更新信息不能为空");
		}
		BasicDBObject update_query = new BasicDBObject("appid",openInfo.getAppId());
		// modified_date is written only to MongoDB, not to the cached copy below.
		BasicDBObject update_item = new BasicDBObject("component_verify_ticket",openInfo.getComponentVerifyTicket());
		update_item.put("modified_date",TimeUtils.getTime(System.currentTimeMillis()));
		this.getMongodbClient().updates("def_wechat_open",update_query,update_item);
		//更新缓存中的令牌数据
		JSONObject openInfojo = this.getOpenInfo(openInfo.getAppId());
		if(openInfojo==null||openInfojo.isEmpty()){
			log.error("not find openInfojo by openappid:"+openInfo.getAppId());
			throw new CommonException("-1","平台信息未维护");
		}
		// The ticket is put again because getOpenInfo may return an older Redis copy instead of
		// the fresh MongoDB row.
		openInfojo.put("component_verify_ticket",openInfo.getComponentVerifyTicket());
		// This Redis write is outside any try block, so a Redis error propagates after MongoDB has
		// already been changed.
		redisClient.getValueOps().setValueString("wechat-open-appid-"+openInfo.getAppId(),openInfojo.toJSONString());
	}

	/**
	 * 更新开放平台的令牌，时间不用在这里去获取
	 * @param cat
	 * @param openAppid
	 * @param catTime
	 */
	public void updateOpenAccessToken(ComponentAccessToken cat,String openAppid,long catTime){
		if(StringUtils.isNull(openAppid)){
			log.error("open appid can not be null");
			throw new CommonException("-1","开放平台APPID不能为空");
		}
		if(cat==null){
			log.error("componentaccesstoken can not be null");
			throw new CommonException("-1","更新数据不能为空");
		}
		BasicDBObject update_query = new BasicDBObject("appid",openAppid);
		BasicDBObject update_item = new BasicDBObject("component_access_token",cat.getComponent_access_token());
		// catTime is stored as given; PlatformManager passes an absolute expiry in epoch
		// milliseconds.
		update_item.put("cattime",catTime);
		this.getMongodbClient().updates("def_wechat_open",update_query,update_item);
		//更新缓存中的令牌
		JSONObject openInfo = this.getOpenInfo(openAppid);
		if(openInfo==null||openInfo.isEmpty()){
			log.error("not find openInfojo by openappid:"+openAppid);
			throw new CommonException("-1","平台信息未维护");
		}else{
			// Setting both fields on the loaded record keeps the cache in step even when
			// getOpenInfo returned a stale Redis copy.
			openInfo.put("component_access_token",cat.getComponent_access_token());
			openInfo.put("cattime",catTime);
			redisClient.getValueOps().setValueString("wechat-open-appid-"+openAppid,openInfo.toJSONString());
		}
	}

	/**
	 * 当用户在微信公众平台对平台授权后，将公众号信息写入MONGodb
	 * @param authorize
	 * @param openAppid
	 * @param userId
	 * @param def_corp_id
	 * @param aatTime
	 */
	public void insertPublic(ApiQueryAuthResult authorize,String openAppid,String userId,String def_corp_id,long aatTime){
		String current_date=TimeUtils.getTime(System.currentTimeMillis());
		Wx_Public wechat_public = new Wx_Public();
		// A fresh ObjectId makes save insert a new document rather than replace an existing record
		// for the same appid.
		wechat_public.set_id(new ObjectId());
		wechat_public.setCreator_id(userId);
		wechat_public.setCreated_date(current_date);
		wechat_public.setModifier_id(userId);
		wechat_public.setModified_date(current_date);
		wechat_public.setAppid(authorize.getAuthorization_info().getAuthorizer_appid());
		// The permission list is stored as JSON text, not as a nested document.
		wechat_public.setFunction_info(JSON.toJSONString(authorize.getAuthorization_info().getFunc_info()));
		wechat_public.setAuthorizer_refresh_token(authorize.getAuthorization_info().getAuthorizer_refresh_token());
		wechat_public.setAuthorizer_access_token(authorize.getAuthorization_info().getAuthorizer_access_token());
		wechat_public.setAattime(aatTime);
		wechat_public.setPlatform_appid(openAppid);
		this.getMongodbClient().getMongoTemplate().save(wechat_public);
	}

	/**
	 * 当公众号重新授权后，更新MONGodb中的公众号令牌
	 * @param authorize
	 * @param userId
	 * @param aatTime
	 */
	public void updatePublic(ApiQueryAuthResult authorize ,String userId,long aatTime){

		// Matches on the authorizer appid and replaces only the two tokens and aattime; Redis is
		// left unchanged.
		BasicDBObject update_query = new BasicDBObject("appid",authorize.getAuthorization_info().getAuthorizer_appid());
		BasicDBObject update_item = new BasicDBObject();
		update_item.put("authorizer_access_token",authorize.getAuthorization_info().getAuthorizer_access_token());
		update_item.put("authorizer_refresh_token",authorize.getAuthorization_info().getAuthorizer_refresh_token());
		update_item.put("aattime",aatTime);
		this.getMongodbClient().updates("def_wechat_public",update_query,update_item);

	}

	/**
	 * 更新公众号信息
	 * @param publicInfo
	 */
	public void updatePublic(ApiGetAuthorizerInfoResult publicInfo){
		//二维码转存OSS，失败时使用原地址
		String qrcode_url = publicInfo.getAuthorizer_info().getQrcode_url();
		// The OSS key is fixed per account, e.g. PUB-wx123, so each later call reuses the same
		// key.
		String ossKey = "PUB-"+publicInfo.getAuthorization_info().getAuthorizer_appid();
		boolean isOssSuccess = ossClient.passURL(qrcode_url,ossPublicQrcodeDir,ossKey);
		String oss_url = null;
		if(isOssSuccess){
			oss_url = ossClient.getImgUrl(ossKey,ossPublicQrcodeDir);
		}else{
			oss_url = qrcode_url;
		}

		BasicDBObject update_item = new BasicDBObject();
		update_item.put("nick_name",publicInfo.getAuthorizer_info().getNick_name());
		update_item.put("alias",publicInfo.getAuthorizer_info().getAlias());
		update_item.put("head_img",publicInfo.getAuthorizer_info().getHead_img());
		update_item.put("qrcode_url",oss_url);
		update_item.put("user_name",publicInfo.getAuthorizer_info().getUser_name());
		update_item.put("principal_name",publicInfo.getAuthorizer_info().getPrincipal_name());
		// Only the id of the service type and verify type objects is kept, while business and
		// function info are stored as JSON text.
		update_item.put("service_type_info",publicInfo.getAuthorizer_info().getService_type_info().getId());
		update_item.put("verify_type_info",publicInfo.getAuthorizer_info().getVerify_type_info().getId());
		update_item.put("business_info",JSON.toJSONString(publicInfo.getAuthorizer_info().getBusiness_info()));
		update_item.put("func_info",JSON.toJSONString(publicInfo.getAuthorization_info().getFunc_info()));
		BasicDBObject update_query = new BasicDBObject("appid",publicInfo.getAuthorization_info().getAuthorizer_appid());
		this.getMongodbClient().updates("def_wechat_public",update_query,update_item);
	}

	/**
	 * 刷新开放平台预授权码
	 * @param preAuthorizeCode
	 * @param openAppid
	 * @param patTime
	 */
	public void updatePreAuthorizeCode(String preAuthorizeCode,String openAppid,long patTime){
		BasicDBObject update_query = new BasicDBObject("appid",openAppid);
		BasicDBObject update_item = new BasicDBObject();
		// patTime is the absolute expiry computed by PlatformManager.getPreAuthorizeCode; the
		// cache is not touched here, so that caller follows with refreshOpenInfo.
		update_item.put("pre_authorized_token",preAuthorizeCode);
		update_item.put("pattime",patTime);
		this.getMongodbClient().updates("def_wechat_open",update_query,update_item);
	}

	/**
	 * 微信公众号取消授权
	 * @param publicAppid
	 */
	public void unAuthorizePublic(String publicAppid){
		BasicDBObject update_query = new BasicDBObject("appid",publicAppid);
		BasicDBObject update_item = new BasicDBObject();
		// The document is flagged with N and a timestamp instead of being deleted, so
		// getPublicInfo still finds and returns it.
		update_item.put("is_authorize","N");
		update_item.put("unauthorize_date",TimeUtils.getTime(System.currentTimeMillis()));
		this.getMongodbClient().updates("def_wechat_public",update_query,update_item);
	}

	/**
	 * 刷新公众号凭证
	 * @param aat
	 * @param publicAppid
	 * @param aatTime
	 */
	public void updatePublicAccessToken(AuthorizerAccessToken aat,String publicAppid,long aatTime){
		BasicDBObject update_query = new BasicDBObject("appid",publicAppid);
		// Both the refresh token and the access token are replaced together with aattime; the
		// Redis copy is not updated.
		BasicDBObject update_item = new BasicDBObject("authorizer_refresh_token",aat.getAuthorizer_refresh_token());
		update_item.put("authorizer_access_token",aat.getAuthorizer_access_token());
		update_item.put("aattime",aatTime);
		this.getMongodbClient().updates("def_wechat_public",update_query,update_item);
	}

	/**
	 * 强制刷新平台信息
	 * @param openAppid
	 */
	public void refreshOpenInfo(String openAppid){
		BasicDBObject query =new BasicDBObject("appid",openAppid);
		JSONObject openInfo = this.getMongodbClient().findOne("def_wechat_open",query);
		// Overwrites the cache with whatever MongoDB holds, so it carries new values only when it
		// runs after the MongoDB write.
		redisClient.getValueOps().setValueString("wechat-open-appid-"+openAppid,openInfo.toJSONString());
	}

	/**
	 * 强制刷新公众号信息到Redis
	 * @param publicAppid
	 */
	public void refreshPublicInfo(String publicAppid){
		BasicDBObject query =new BasicDBObject("appid",publicAppid);
		JSONObject publicInfo = this.getMongodbClient().findOne("def_wechat_public",query);
		// Like refreshOpenInfo, this throws NullPointerException when no record matches.
		log.debug("------>redis set:"+publicInfo.toString());
		redisClient.getValueOps().setValueString("wechat-public-appid-"+publicAppid,publicInfo.toJSONString());
	}

	/**
	 * 刷新公众号jssdk凭证
	 * @param ticket
	 * @param publicAppid
	 * @param catTime
	 */
	public void updatePublicJssdkAccessToken(Ticket ticket,String publicAppid,long catTime){
		BasicDBObject update_query = new BasicDBObject("appid",publicAppid);
		// The JS-SDK ticket goes into jssdk_access_token, and catTime is written to jattime, not
		// cattime.
		BasicDBObject update_item = new BasicDBObject("jssdk_access_token",ticket.getTicket());
		update_item.put("jattime",catTime);
		this.getMongodbClient().updates("def_wechat_public",update_query,update_item);
	}
}
