/*
 * Handles authorization-update events with an empty dispose, so stored account data stays as it is
 * when permissions change.
 */
package kr.soltadex.wechat.service.authorize.impl;

import weixin.popular.bean.component.ComponentReceiveXML;
import kr.soltadex.wechat.service.authorize.WechatOpenAuthorizer;

import org.springframework.stereotype.Component;

/**
 * 授权更新
 */
@Component
public class UpdateauthorizeEvent implements WechatOpenAuthorizer {

  @Override
  public void dispose(ComponentReceiveXML eventInfo) {
    // 授权更新事件不做处理
  }


}
