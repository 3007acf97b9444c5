package kr.soltadex.wechat.mp.api;

import weixin.popular.api.BaseAPI;

/***
 * 微信硬件平台。
 */
public class DeviceAPI extends BaseAPI {
}
