/*
 * Declares authorizing from a URL and getting a pre-authorization code for a given type.
 */
package kr.soltadex.wechat.service.authorize;

public interface WxAuthorize {
  String authorize(String authorize_url);
  
  public String getPreAuthorizeCode(String type);
}
