/*
 * Builds the WeChat OAuth2 authorize link used when an order is placed. getUrl reads post_param
 * from the request and fills in defaults for appid, state and scope. It prefixes the redirect path
 * with the configured server domain and URL-encodes the result. It then assembles the link with
 * the configured component appid and returns it under authorize_url. A null or empty request
 * throws CommonException.
 */
package kr.soltadex.wechat.service.authorize.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.wechat.service.authorize.WeixinAuthorizeUrl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 下单时获取授权链接
 */
@Service
public class GetOrderVipOpenidAuthorizeUrl implements WeixinAuthorizeUrl {

  private static final Logger log = LogManager.getLogger(GetOrderVipOpenidAuthorizeUrl.class);

  @Value("${component.appid}")
  String component_appid;
  // 服务器域名
  @Value("${weixin.server.pay.domain}")
  String server_domain;
  @Value("${public.appid}")
  String public_appid;

  @Override
  public JSONObject getUrl(JSONObject param) {
    if (param != null && !param.isEmpty()) {
      JSONObject post_param = param.getJSONObject("post_param");
      String redirectUrl = post_param.getString("redirect_url");
      // The second argument of each StringUtils.valueOf call is the default used when the request
      // gives no value: the configured public appid, "wechat" and "snsapi_base".
      String app_id = StringUtils.valueOf(post_param.getString("app_id"), public_appid);
      String state = StringUtils.valueOf(post_param.getString("state"), "wechat");
      String scope = StringUtils.valueOf(post_param.getString("scope"), "snsapi_base");
      StringBuffer auth_url = new StringBuffer();
      // redirect_url is joined straight onto the domain, so it must be a path: a path of
      // /order/pay gives the domain followed by /order/pay.
      StringBuffer redirect_url = new StringBuffer(server_domain);
      redirect_url.append(redirectUrl);
      String encoder_url = null;
      try {
        // The whole redirect URL is percent-encoded because it travels as a single query
        // parameter; every Java platform supports UTF-8, so the catch is not expected to run.
        encoder_url = URLEncoder.encode(redirect_url.toString(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        log.error("encode error:" + e.getLocalizedMessage(), e);
        throw new CommonException("下单失败");
      }
      auth_url
          .append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=").append(app_id)
              .append("&redirect_uri=").append(encoder_url)
                  .append("&response_type=code&scope=").append(scope).append("&state=")
                      .append(state).append("&component_appid=").append(component_appid)
                          .append("#wechat_redirect");
      log.info("---auth_url---" + auth_url);
      JSONObject result_jo = new JSONObject();
      result_jo.put("authorize_url", auth_url.toString());

      return result_jo;
    }
    log.error("order info can not be null");
    throw new CommonException("订单数据不能为空");
  }
}
