/*
 * Adds an Article-based overload for updating one article of a permanent news material. It turns
 * the bean into JSON and hands off to the inherited string-based update_news.
 */
package kr.soltadex.wechat.mp.api;

import weixin.popular.bean.BaseResult;
import weixin.popular.bean.message.Article;
import weixin.popular.util.JsonUtil;

/**
 * 永久素材接口：weixin-popular 的 MaterialAPI 加上按单篇图文修改永久图文素材。
 */
public class MaterialAPI extends weixin.popular.api.MaterialAPI {

    /**
     * 修改永久图文素材中第 index 篇图文（cgi-bin/material/update_news，articles 为单篇图文对象）。
     */
    public static BaseResult update_news(String access_token, String media_id, int index, Article article) {
        return update_news(access_token, media_id, index, JsonUtil.toJSONString(article));
    }
}
