/*
 * Holds the pages that WeChat Work web authorization redirects to. Each constant carries a
 * production and a test address, and getUrl picks one by profile name and returns it URL-encoded.
 */
package kr.soltadex.business;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 企业微信网页授权后的重定向页面（按品牌区分KPI与配送页面），分生产与测试两个地址。
 */
public enum EnterPriseWechatDirectUrlEnum {

    KPI_REDIRECT_CK_URL("https://qywx.soltadex.example/ck/kpi", "https://qywx-test.soltadex.example/ck/kpi"),

    DELIVERY_CK_URL("https://qywx.soltadex.example/ck/delivery", "https://qywx-test.soltadex.example/ck/delivery"),

    KPI_REDIRECT_TH_URL("https://qywx.soltadex.example/th/kpi", "https://qywx-test.soltadex.example/th/kpi"),

    DELIVERY_TH_URL("https://qywx.soltadex.example/th/delivery", "https://qywx-test.soltadex.example/th/delivery");

    private final String prdUrl;

    private final String testUrl;

    EnterPriseWechatDirectUrlEnum(String prdUrl, String testUrl) {
        this.prdUrl = prdUrl;
        this.testUrl = testUrl;
    }

    /**
     * 按环境（spring.profiles.active，prd/prod 为生产）取地址，已URL编码，可直接作为 redirect_uri 的值
     */
    public String getUrl(String active) {
        // Any profile other than exactly "prd" or "prod" falls to the test address, including
        // null, "PRD" or "production".
        String url = "prd".equals(active) || "prod".equals(active) ? prdUrl : testUrl;
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
