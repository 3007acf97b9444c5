/*
 * Starts the service through ApiTest, calls its health check over plain GET and looks for four of
 * its controller routes in the generated Swagger document.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** The service starts, answers its health check and lists its routes. */
public class ServiceTest extends ApiTest {

    @Test
    public void healthCheckAnswersOk() {
        JSONObject answer = JSON.parseObject(rest.getForObject("/health/check", String.class));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals("0", answer.getString("code"));
        assertEquals("health check ok!", answer.getString("msg"));
    }

    @Test
    public void apiDocsListTheControllersRoutes() {
        // The Swagger 2 document keys its paths object by route, so each containsKey checks that
        // one controller mapping was registered.
        JSONObject docs = JSON.parseObject(rest.getForObject("/v2/api-docs", String.class));
        JSONObject paths = docs.getJSONObject("paths");
        assertTrue(paths.containsKey("/wechat/open/authorize"));
        assertTrue(paths.containsKey("/wechat/mini/code2Session"));
        assertTrue(paths.containsKey("/wxAuth/genQrcode"));
        assertTrue(paths.containsKey("/live/getToken"));
    }
}
