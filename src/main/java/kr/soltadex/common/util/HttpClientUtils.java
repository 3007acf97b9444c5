/*
 * Thin synchronous wrapper over one shared OkHttpClient. executeGet and executePost parse the URL,
 * add non-null headers and hand the request to execute, which returns the body text only for 2xx
 * responses. An invalid URL, a non-2xx code and any exception are all logged and turned into null,
 * so a null result does not tell the caller which of these happened.
 */
package kr.soltadex.common.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 简单的 HTTP 调用：返回响应体字符串；请求异常或状态码非 2xx 时返回 null
 */
public class HttpClientUtils {
    private static final Logger log = LogManager.getLogger(HttpClientUtils.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by all calls so OkHttp reuses one connection pool. Its 10 s connect and 30 s read
     * timeouts apply to every request made here.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * GET 请求
     *
     * @param url     完整地址（含查询参数）
     * @param headers 请求头，可为 null
     */
    public static String executeGet(String url, Map<String, String> headers) {
        HttpUrl httpUrl = parseUrl(url);
        if (httpUrl == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl).get();
        addHeaders(builder, headers);
        return execute(builder.build());
    }

    /**
     * POST 请求，请求体为 JSON 字符串
     *
     * @param url     完整地址
     * @param body    JSON 请求体
     * @param headers 请求头，可为 null
     */
    public static String executePost(String url, String body, Map<String, String> headers) {
        HttpUrl httpUrl = parseUrl(url);
        if (httpUrl == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl)
                .post(RequestBody.create(JSON, body == null ? "" : body));
        addHeaders(builder, headers);
        return execute(builder.build());
    }

    private static HttpUrl parseUrl(String url) {
        // HttpUrl.parse returns null, rather than throwing, for malformed input or a scheme other
        // than http and https.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            log.error("请求地址不合法:" + url);
        }
        return httpUrl;
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Entries with a null key or value are skipped, and header() replaces an earlier value
            // of the same name.
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
    }

    private static String execute(Request request) {
        try (Response response = CLIENT.newCall(request).execute()) {
            // The body is read before the status check so that failed responses can be logged with
            // their content. Try-with-resources closes the response in both cases.
            String body = response.body() == null ? null : response.body().string();
            if (!response.isSuccessful()) {
                log.error("请求失败, code:" + response.code() + ", url:" + request.url().encodedPath() + ", body:" + body);
                return null;
            }
            return body;
        } catch (Exception e) {
            // Only the encoded path is logged, which leaves the query parameters out of the log.
            log.error("请求失败, url:" + request.url().encodedPath() + ", error:" + e.getLocalizedMessage(), e);
            return null;
        }
    }
}
