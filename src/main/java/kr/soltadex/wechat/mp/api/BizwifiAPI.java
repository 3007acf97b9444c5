package kr.soltadex.wechat.mp.api;

import weixin.popular.api.BaseAPI;

/****
 * 微信连Wi-Fi。
 */
public class BizwifiAPI extends BaseAPI {
}
