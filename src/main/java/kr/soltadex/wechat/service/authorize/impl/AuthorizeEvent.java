/*
 * Handles an authorization event in the following steps. It loads the platform record for the
 * event's appid into PlatformManager and exchanges the authorization code for the authorizer's
 * tokens. It then creates or updates the public account record through GetWechatInfo and
 * PublicManager. Finally it fetches the account's details and stores them too. PlatformManager
 * must be set before the exchange, and PublicManager must hold the account before either update,
 * so the call order matters. A failed exchange or a failed insert ends in CommonException.
 */
package kr.soltadex.wechat.service.authorize.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import weixin.popular.bean.component.ApiGetAuthorizerInfoResult;
import weixin.popular.bean.component.ApiQueryAuthResult;
import weixin.popular.bean.component.ComponentReceiveXML;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PlatformManager;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.authorize.WechatOpenAuthorizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 授权事件处理类
 */
@Component
public class AuthorizeEvent implements WechatOpenAuthorizer {

  private static final Logger log = LogManager.getLogger(AuthorizeEvent.class);
  @Autowired
  GetWechatInfo getWechatInfo;
  @Autowired
  PlatformManager platformManager;
  @Autowired
  PublicManager publicManager;

  /**
   * def_corp_id is used only when a new record is inserted, and userId only on insert or on
   * updating an existing record; the one-argument dispose passes null for both.
   */
  public void dispose(ComponentReceiveXML eventInfo, String def_corp_id, String userId) {
    if (eventInfo == null || StringUtils.isNull(eventInfo.getAppId())) {
      log.error("ComponentReceiveXML or appid is null");
      throw new CommonException("-20", "授权信息不能为空");
    }

    // 根据appid查询平台数据
    JSONObject openjo = getWechatInfo.getOpenInfo(eventInfo.getAppId());
    platformManager.setDef_wx_platform(openjo);
    // 通过授权码获取公众号相关信息
    ApiQueryAuthResult publicAuthorizeInfo =
        platformManager.getPublicAuthorize(eventInfo.getAuthorizationCode());

    if (!publicAuthorizeInfo.isSuccess()) {
      log.error("get PublicAuthorize error:" + publicAuthorizeInfo.getErrmsg());
      throw new CommonException(publicAuthorizeInfo.getErrcode(), publicAuthorizeInfo.getErrmsg());
    }
    log.debug("publicinfo:" + JSON.toJSONString(publicAuthorizeInfo));
    // 计算授权token的过期时间（提前300秒）
    long currentTime = System.currentTimeMillis();
    // Gives an absolute expiry in epoch milliseconds, 300 seconds early: with expires_in 7200, the
    // stored time is now plus 6,900,000 ms.
    currentTime += (publicAuthorizeInfo.getAuthorization_info().getExpires_in() - 300)
        * 1000;
    // 查询公众号信息
    JSONObject publicJo = null;
    // A failed lookup is only logged and leaves publicJo null, so the code goes on to create a new
    // record.
    try {
      publicJo =
          getWechatInfo.getPublicInfo(publicAuthorizeInfo.getAuthorization_info().getAuthorizer_appid());
    } catch (Exception e) {
      log.error("find public info error:" + e.getLocalizedMessage(), e);
    }
    if (publicJo == null || publicJo.isEmpty()) {
      // 创建公众号信息
      try {
        getWechatInfo.insertPublic(publicAuthorizeInfo, platformManager.getAppid(), userId,
            def_corp_id, currentTime);
      } catch (Exception e) {
        log.error("create public error:" + e.getLocalizedMessage(), e);
        throw new CommonException("-20", "创建公众号信息错误");
      }
      // 查询公众号信息
      publicJo =
          getWechatInfo.getPublicInfo(publicAuthorizeInfo.getAuthorization_info().getAuthorizer_appid());
      // The record is read back after the insert so that PublicManager holds the stored version;
      // if nothing is found, CommonException is thrown.
      if (publicJo == null || publicJo.isEmpty()) {
        log.error("not find public");
        throw new CommonException("-20", "创建公众号信息错误");
      } else {
        publicManager.setPublic(publicJo);
      }
    } else {
      publicManager.setPublic(publicJo);
      // 更新公众号信息
      publicManager.updatePublicInfo(publicAuthorizeInfo, userId, currentTime);
    }
    // 查询公众号详细信息
    ApiGetAuthorizerInfoResult publicInfo =
        platformManager.getPublicInfo(publicAuthorizeInfo.getAuthorization_info().getAuthorizer_appid());
    publicManager.updatePublicInfo(publicInfo);
  }

  @Override
  public void dispose(ComponentReceiveXML eventInfo) {
    this.dispose(eventInfo, null, null);

  }
}
