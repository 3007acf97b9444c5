/*
 * Handles the component_verify_ticket push by passing the whole event to
 * PlatformManager.updateTicket, which caches the ticket; nothing else is done here.
 */
package kr.soltadex.wechat.service.authorize.impl;

import weixin.popular.bean.component.ComponentReceiveXML;
import kr.soltadex.wechat.open.PlatformManager;
import kr.soltadex.wechat.service.authorize.WechatOpenAuthorizer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * component_verify_ticket 推送事件处理类
 */
@Component
public class TicketEvent implements WechatOpenAuthorizer {
  @Autowired
  PlatformManager platformManager;

  @Override
  public void dispose(ComponentReceiveXML eventInfo) {
    // 缓存ticket
    platformManager.updateTicket(eventInfo);
  }

}
