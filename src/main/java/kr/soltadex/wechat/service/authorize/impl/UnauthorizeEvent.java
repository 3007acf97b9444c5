/*
 * Handles an unauthorization event by asking GetWechatInfo to mark the public account named by the
 * event's authorizer appid as no longer authorized; nothing else changes here.
 */
package kr.soltadex.wechat.service.authorize.impl;

import weixin.popular.bean.component.ComponentReceiveXML;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.service.authorize.WechatOpenAuthorizer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 取消授权处理类
 */
@Component
public class UnauthorizeEvent implements WechatOpenAuthorizer {
  @Autowired
  GetWechatInfo getWechatInfo;

  @Override
  public void dispose(ComponentReceiveXML eventInfo) {
    // 修改公众号授权状态
    getWechatInfo.unAuthorizePublic(eventInfo.getAuthorizerAppid());
  }
}
