/*
 * Extends the library result with two success checks; PayMchAPI builds it by copying a parsed
 * library result.
 */
package kr.soltadex.wechat.mp.bean.paymch;

import org.springframework.beans.BeanUtils;

/**
 * 统一下单结果：weixin-popular 的 UnifiedorderResult 加上通信结果、业务结果的判断。
 */
public class UnifiedorderResult extends weixin.popular.bean.paymch.UnifiedorderResult {

    private static final String SUCCESS = "SUCCESS";

    /**
     * 复制 weixin-popular 解析出的统一下单结果。
     */
    public UnifiedorderResult(weixin.popular.bean.paymch.UnifiedorderResult result) {
        // Spring copies each readable property of result into a matching writable one here. A null
        // source throws, which PayMchAPI avoids.
        BeanUtils.copyProperties(result, this);
    }

    /**
     * 通信是否成功（return_code 为 SUCCESS）。
     */
    public boolean isReturnSuccess() {
        // Calling equals on the constant makes a null code count as unsuccessful instead of
        // throwing.
        return SUCCESS.equals(return_code);
    }

    /**
     * 业务是否成功（result_code 为 SUCCESS）。
     */
    public boolean isResultSuccess() {
        return SUCCESS.equals(result_code);
    }
}
