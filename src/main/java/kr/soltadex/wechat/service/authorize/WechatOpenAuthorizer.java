package kr.soltadex.wechat.service.authorize;

import weixin.popular.bean.component.ComponentReceiveXML;

/**
 * 微信公众号授权
 */
public interface WechatOpenAuthorizer {
  /**
   * 具体处理方法<br>
   * @param eventInfo 接口请求参数
   */
  void dispose(ComponentReceiveXML eventInfo);
}
