package kr.soltadex.wechat.mp.api;

/***
 * 微信门店相关接口。
 */
public class MerchantAPI extends BaseAPI{

}
