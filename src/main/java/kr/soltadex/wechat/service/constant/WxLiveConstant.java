package kr.soltadex.wechat.service.constant;

/**
 * Wx直播常量类
 */
public interface WxLiveConstant {

    /**
     * 根域名
     */
    String QYWX_DOMAIN = "https://qyapi.weixin.qq.com";

    /**
     * 根据 corpid 和 corpsecret 获取企业微信应用的 access_token
     */
    String QYWX_GET_LIVE_TOKEN = "/cgi-bin/gettoken?corpid=%s&corpsecret=%s";

    /**
     * 获取直播分享信息
     */
    String GET_LIVING_SHARE_INFO = "/cgi-bin/living/get_living_share_info?access_token=%s";

    /**
     * 获取直播间信息
     */
    String GET_LIVING_INFO = "/cgi-bin/living/get_living_info?access_token=%s&livingid=%s";

    /**
     * 获取直播间观看统计信息
     */
    String GET_WATCH_STAT = "/cgi-bin/living/get_watch_stat?access_token=%s";

    /**
     * 直播场景类型
     */
    String LIVE_SCENE_TYPE = "1";

}
