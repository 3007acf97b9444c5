package kr.soltadex.wechat.mp.api;

/***
 * 微信硬件平台。
 */
public class DeviceAPI extends BaseAPI {
}
