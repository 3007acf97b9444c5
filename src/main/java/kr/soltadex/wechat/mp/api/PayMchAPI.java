/*
 * Calls the weixin-popular unified order and wraps its result in the local UnifiedorderResult,
 * whose copy constructor adds the success checks.
 */
package kr.soltadex.wechat.mp.api;

import kr.soltadex.wechat.mp.bean.paymch.UnifiedorderResult;

import weixin.popular.api.BaseAPI;
import weixin.popular.bean.paymch.Unifiedorder;

/**
 * 微信支付商户接口：统一下单，返回带通信结果、业务结果判断的 UnifiedorderResult。
 */
public class PayMchAPI extends BaseAPI {

    /**
     * 统一下单（api.mch.weixin.qq.com/pay/unifiedorder），key 为商户支付密钥，用于签名及校验返回签名。
     * 请求失败时返回 null。
     */
    public static UnifiedorderResult payUnifiedorder(Unifiedorder unifiedorder, String key) {
        weixin.popular.bean.paymch.UnifiedorderResult result = weixin.popular.api.PayMchAPI.payUnifiedorder(unifiedorder, key);
        // This null check is needed because the copy constructor cannot take a null source.
        return result == null ? null : new UnifiedorderResult(result);
    }
}
