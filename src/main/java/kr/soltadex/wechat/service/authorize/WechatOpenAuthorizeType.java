/*
 * Maps the info type of a pushed open-platform event to the name of the bean that handles it:
 * getByCode finds the constant for a code and getBeanName gives its bean name.
 */
package kr.soltadex.wechat.service.authorize;

import java.util.HashMap;
import java.util.Map;

/**
 * 开放平台授权事件枚举
 */
public enum WechatOpenAuthorizeType {
  component_verify_ticket("ticketEvent"),authorized("authorizeEvent"),updateauthorized("updateauthorizeEvent")
  ,unauthorized("unauthorizeEvent");
  
  /**
   * The keys equal the constant names, so getByCode acts like valueOf but returns null for an
   * unknown code instead of throwing.
   */
  private static Map<String, WechatOpenAuthorizeType> allAuthorizeType = new HashMap<String, WechatOpenAuthorizeType>();
  static {
    allAuthorizeType.put("component_verify_ticket",component_verify_ticket);
    allAuthorizeType.put("authorized", authorized);
    allAuthorizeType.put("updateauthorized", updateauthorized);
    allAuthorizeType.put("unauthorized", unauthorized);
 }
  
  private WechatOpenAuthorizeType(String beanName) {
    this.disposeBeanName = beanName;
  }
  
  private String disposeBeanName;
  
  public static WechatOpenAuthorizeType getByCode(String eventCode) {
    return allAuthorizeType.get(eventCode);
  }
  
  public String getBeanName() {
    return this.disposeBeanName;
  }
  
}
