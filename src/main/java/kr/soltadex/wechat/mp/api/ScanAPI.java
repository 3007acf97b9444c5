package kr.soltadex.wechat.mp.api;

/***
 * 微信扫一扫接口。
 */
public class ScanAPI extends BaseAPI {
}
