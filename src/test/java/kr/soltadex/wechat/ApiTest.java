package kr.soltadex.wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Base of the tests: the whole service on a random port, against the stand-ins that stubs/run
 * starts, called over HTTP as a client would.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTest {
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected MongoTemplate mongoTemplate;

    /** POSTs a DataRequest whose data is the given JSON and returns the DataResponse as JSON. */
    protected JSONObject post(String path, Object data) {
        JSONObject request = new JSONObject();
        request.put("id", "test");
        request.put("source", "TEST");
        request.put("data", data);
        return postRaw(path, request.toJSONString());
    }

    protected JSONObject postRaw(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        String answer = rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
        return JSON.parseObject(answer);
    }

    protected static JSONObject data(Object... keyValues) {
        JSONObject jo = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            jo.put((String) keyValues[i], keyValues[i + 1]);
        }
        return jo;
    }
}
