package kr.soltadex.wechat.mp.api;

/****
 * 微信连Wi-Fi。
 */
public class BizwifiAPI extends BaseAPI {
}
