/*
 * Forwards a JSON payload to the baio-ui service. getData wraps the payload in a DataRequest
 * stamped with the current epoch milliseconds, strips a leading slash from the path, calls the
 * Feign client and logs the response. Any exception from the call becomes a null return, so
 * callers must check for null.
 */
package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.serviceclient.ServiceBaioUiClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 调用 baio-ui 服务：把数据包成 DataRequest 经 Feign 客户端 POST 到指定路径。
 */
@Component
public class UserAgent {
    private static final Logger log = LogManager.getLogger(UserAgent.class);

    @Autowired
    ServiceBaioUiClient serviceBaioUiClient;

    /**
     * 以 data 为请求数据调用 baio-ui 的 path（如 /vip/syncContacts），失败时记录日志并返回null
     */
    public DataResponse getData(JSONObject data, String path) {
        DataRequest dataRequest = new DataRequest();
        dataRequest.setData(data);
        dataRequest.setTimestamp(String.valueOf(System.currentTimeMillis()));
        // Strips one leading slash, e.g. "/vip/syncContacts" becomes "vip/syncContacts". A null
        // path throws NullPointerException here, before the try, so it is not turned into null.
        String relativePath = path.startsWith("/") ? path.substring(1) : path;
        try {
            DataResponse response = serviceBaioUiClient.getData(relativePath, dataRequest);
            log.info("---| baio-ui path:" + path + " response:" + response);
            return response;
        } catch (Exception e) {
            log.error("调用baio-ui失败 path:" + path, e);
            return null;
        }
    }
}
