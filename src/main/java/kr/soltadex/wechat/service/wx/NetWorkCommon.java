package kr.soltadex.wechat.service.wx;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 个人微信协议服务端的调用：把JSON POST 到 http://{wx.protocol.host}:{port}{path}，返回响应体原文。
 */
@Component
public class NetWorkCommon {
    private static final Logger log = LogManager.getLogger(NetWorkCommon.class);

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves every call, so connections are pooled and reused. A connect that takes
     * longer than 10 s, or a read that stays silent for 60 s, fails the call with an IOException.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * 协议服务端主机，Spring 启动后取 wx.protocol.host
     */
    private static volatile String host = "127.0.0.1";

    @Value("${wx.protocol.host:127.0.0.1}")
    public void setHost(String protocolHost) {
        host = protocolHost;
    }

    /**
     * POST param 到协议服务端的 path（端口 port），返回响应体；无响应体时返回空串
     */
    public static String commonwx(JSONObject param, String path, String port) throws IOException {
        String url = "http://" + host + ":" + port + path;
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON, param.toJSONString())).build();
        // The status code is only logged, so a non-2xx answer still returns its body.
        // Try-with-resources closes the response after the body has been read.
        try (Response response = CLIENT.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            log.debug("---| wx url:" + url + " code:" + response.code() + " response:" + body);
            return body;
        }
    }
}
