package kr.soltadex.wechat.mp.api;

import weixin.popular.api.BaseAPI;

/***
 * 微信扫一扫接口。
 */
public class ScanAPI extends BaseAPI {
}
