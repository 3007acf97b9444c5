package kr.soltadex.wechat.mp.api;

/****
 * 语义理解接口。
 */
public class SemanticAPI extends BaseAPI{

}
