package kr.soltadex.wechat.mp.api;

import weixin.popular.api.BaseAPI;

/****
 * 语义理解接口。
 */
public class SemanticAPI extends BaseAPI{

}
