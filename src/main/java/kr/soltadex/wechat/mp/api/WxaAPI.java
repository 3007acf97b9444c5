/*
 * Fetches mini program codes from two endpoints. Each public method serializes its request bean to
 * JSON, and fetchImage posts it with the token and returns the raw image bytes. toBase64 or
 * toImage then converts the bytes for the caller. A null from fetchImage passes straight through
 * either converter, so every public method returns null on any failure.
 */
package kr.soltadex.wechat.mp.api;

import com.alibaba.fastjson.JSON;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import kr.soltadex.wechat.mp.bean.wxa.Getwxacode;
import kr.soltadex.wechat.mp.bean.wxa.Getwxacodeunlimit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weixin.popular.api.API;
import weixin.popular.api.BaseAPI;
import weixin.popular.client.LocalHttpClient;

/**
 * 小程序码接口：获取小程序码（wxa/getwxacode）和不限数量小程序码（wxa/getwxacodeunlimit），
 * 以 base64 字符串或图片返回；微信返回错误或请求失败时返回 null。
 */
public class WxaAPI extends BaseAPI {

    private static final Logger log = LogManager.getLogger(WxaAPI.class);

    /**
     * 获取小程序码，返回图片的 base64 字符串。
     */
    public static String getwxacode(String access_token, Getwxacode getwxacode) {
        return toBase64(fetchImage(BASE_URI + "/wxa/getwxacode", access_token, JSON.toJSONString(getwxacode)));
    }

    /**
     * 获取小程序码图片。
     */
    public static BufferedImage getwxacodeImg(String access_token, Getwxacode getwxacode) {
        return toImage(fetchImage(BASE_URI + "/wxa/getwxacode", access_token, JSON.toJSONString(getwxacode)));
    }

    /**
     * 获取不限数量的小程序码，返回图片的 base64 字符串。
     */
    public static String getwxacodeunlimit(String access_token, Getwxacodeunlimit getwxacodeunlimit) {
        return toBase64(fetchImage(BASE_URI + "/wxa/getwxacodeunlimit", access_token, JSON.toJSONString(getwxacodeunlimit)));
    }

    /**
     * 获取不限数量的小程序码图片。
     */
    public static BufferedImage getwxacodeunlimitToImage(String access_token, Getwxacodeunlimit getwxacodeunlimit) {
        return toImage(fetchImage(BASE_URI + "/wxa/getwxacodeunlimit", access_token, JSON.toJSONString(getwxacodeunlimit)));
    }

    private static String toBase64(byte[] image) {
        // Uses the basic encoder, which adds no line breaks and no data URI prefix; 3 image bytes
        // become 4 characters.
        return image == null ? null : Base64.getEncoder().encodeToString(image);
    }

    private static BufferedImage toImage(byte[] image) {
        if (image == null) {
            return null;
        }
        try {
            // The bytes are decoded a second time here, because fetchImage already read them once
            // only to test that they form an image.
            return ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            log.error("小程序码图片读取失败", e);
            return null;
        }
    }

    /**
     * POST 请求小程序码，返回图片字节；HTTP 状态非 200、返回内容不是图片（微信的错误 JSON）或请求失败时返回 null。
     */
    private static byte[] fetchImage(String uri, String access_token, String json) {
        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri(uri)
                .addParameter(PARAM_ACCESS_TOKEN, API.accessToken(access_token))
                .setEntity(new StringEntity(json, Charset.forName("utf-8")))
                .build();
        // A null response means the request could not be made. Returning before the try keeps the
        // finally block from closing a null.
        CloseableHttpResponse httpResponse = LocalHttpClient.execute(httpUriRequest);
        if (httpResponse == null) {
            return null;
        }
        try {
            int status = httpResponse.getStatusLine().getStatusCode();
            // The body is read fully into memory, since it is needed both for the image check and
            // as the returned bytes.
            byte[] bytes = httpResponse.getEntity() == null ? null : EntityUtils.toByteArray(httpResponse.getEntity());
            if (status != 200 || bytes == null) {
                log.error("获取小程序码失败, status:" + status);
                return null;
            }
            // An error reply that passes the status check is caught here. ImageIO.read returns
            // null when no registered reader recognizes the bytes, and the body is then logged as
            // UTF-8 text.
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                log.error("获取小程序码失败:" + new String(bytes, StandardCharsets.UTF_8));
                return null;
            }
            return bytes;
        } catch (IOException e) {
            log.error("获取小程序码失败", e);
            return null;
        } finally {
            try {
                // Closing in finally releases the response on every path, including the early null
                // returns inside the try.
                httpResponse.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }
}
