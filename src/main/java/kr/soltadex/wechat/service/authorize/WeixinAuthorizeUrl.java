/*
 * Builds an authorization URL from request parameters and returns it inside a JSON object.
 */
package kr.soltadex.wechat.service.authorize;

import com.alibaba.fastjson.JSONObject;

public interface WeixinAuthorizeUrl {
  JSONObject getUrl(JSONObject json);
}
