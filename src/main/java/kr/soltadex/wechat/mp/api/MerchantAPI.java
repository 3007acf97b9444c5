package kr.soltadex.wechat.mp.api;

import weixin.popular.api.BaseAPI;

/***
 * 微信门店相关接口。
 */
public class MerchantAPI extends BaseAPI{

}
