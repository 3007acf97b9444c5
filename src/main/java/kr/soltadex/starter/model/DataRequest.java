/*
 * Holds the common request envelope: access_key, a free-form JSONObject data, id, method, sign,
 * source and timestamp. Spring can bind it from the JSON body, or getRequestPayload can read the
 * raw servlet body as UTF-8 and parse it with fastjson. When the body is empty or cannot be read,
 * getRequestPayload returns an empty instance instead of null, so callers can go straight to the
 * getters.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StreamUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 通用请求：access_key, data, id, method, sign, source, timestamp
 */
public class DataRequest {
    private static final Logger log = LogManager.getLogger(DataRequest.class);

    private String access_key;
    /**
     * Operation-specific fields live here. For example, MenuController reads public_appid and menu
     * from this object.
     */
    private JSONObject data;
    private String id;
    private String method;
    private String sign;
    private String source;
    private String timestamp;

    /**
     * 读取请求体中的JSON为DataRequest，读取失败或为空时返回空的DataRequest
     */
    public static DataRequest getRequestPayload(HttpServletRequest request) {
        // try-with-resources closes the servlet input stream once its whole content has been
        // copied into a string.
        try (InputStream in = request.getInputStream()) {
            String body = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            DataRequest dataRequest = JSON.parseObject(body, DataRequest.class);
            // fastjson returns null for empty text, so an empty body becomes a fresh DataRequest
            // with all fields null.
            return dataRequest == null ? new DataRequest() : dataRequest;
        } catch (IOException e) {
            log.error("读取请求体失败", e);
            return new DataRequest();
        }
    }

    public String getAccess_key() {
        return access_key;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // fastjson derives keys from the getters, so access_key appears as "access_key", and null
        // fields are omitted by default.
        return JSON.toJSONString(this);
    }
}
