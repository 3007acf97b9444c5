package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the service baio-ui (host "baio-ui", port 8082) that the Feign client
 * ServiceBaioUiClient posts to through UserAgent: a POST to /vip/syncContacts (the contacts of a
 * personal WeChat, synced) is kept and answered with a DataResponse; a GET on the same path lists
 * the DataRequests received so far.
 */
public class BaioUiStub {
    private static final JSONArray SYNCED = new JSONArray();

    public static void register() {
        Stubs.route("baio-ui", "/vip/syncContacts", r -> {
            if ("GET".equals(r.method())) {
                synchronized (SYNCED) {
                    r.json(SYNCED);
                }
                return;
            }
            JSONObject request = r.json();
            JSONObject data = request.getJSONObject("data");
            JSONObject answer = new JSONObject(true);
            answer.put("id", request.getString("id"));
            if (data == null || data.getString("user_id") == null || data.getJSONArray("message") == null) {
                answer.put("status", "FAILED");
                answer.put("code", "-1");
                answer.put("msg", "user_id或message为空");
            } else {
                synchronized (SYNCED) {
                    SYNCED.add(request);
                }
                answer.put("status", "SUCCESS");
                answer.put("code", "0");
                answer.put("msg", "同步成功");
                answer.put("data", new JSONObject(java.util.Map.of("user_id", data.getString("user_id"), "count", data.getJSONArray("message").size())));
            }
            r.json(answer);
        });
    }
}
