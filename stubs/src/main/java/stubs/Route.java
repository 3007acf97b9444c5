/*
 * Wraps one HTTP exchange for the hosts served here: the constructor reads the whole body, strips
 * any port from the host, and merges the URL query and a form-encoded body into one parameter map,
 * where body values overwrite query values of the same name. dispatch looks up the handler by host
 * and path, answers 404 JSON when none matches or 500 without body when one throws, and always
 * closes the exchange.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to a stand-in, with helpers to read it and answer it. */
public class Route {
    public interface Handler {
        void handle(Route r) throws Exception;
    }

    public final HttpExchange ex;
    public final String host;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final byte[] body;

    Route(HttpExchange ex, String host) throws IOException {
        this.ex = ex;
        String h = host != null ? host : ex.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "" : h.replaceAll(":\\d+$", "");
        this.path = ex.getRequestURI().getPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        this.body = out.toByteArray();
        parameters(ex.getRequestURI().getRawQuery());
        // weixin-popular sends the parameters of a POST without JSON body as a form
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parameters(text());
        }
    }

    private void parameters(String raw) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static void dispatch(HttpExchange ex, String host) {
        try {
            Route r = new Route(ex, host);
            Handler handler = Stubs.find(r.host, r.path);
            if (handler == null) {
                r.send(404, "application/json", JSON.toJSONString(Map.of("errcode", 404, "errmsg", "no such path " + r.host + r.path)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            handler.handle(r);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the answer was already begun
            }
        } finally {
            ex.close();
        }
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject json() {
        JSONObject jo = JSON.parseObject(text());
        return jo == null ? new JSONObject() : jo;
    }

    public String method() {
        return ex.getRequestMethod();
    }

    public void send(int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public void json(Object value) throws IOException {
        send(200, "application/json; charset=utf-8", JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    public void xml(String xml) throws IOException {
        send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** WeChat's error answer. */
    public void error(int errcode, String errmsg) throws IOException {
        JSONObject jo = new JSONObject();
        jo.put("errcode", errcode);
        jo.put("errmsg", errmsg);
        json(jo);
    }

    /** WeChat's success answer, with the given fields beside errcode 0. */
    public void ok(Map<String, ?> fields) throws IOException {
        JSONObject jo = new JSONObject(true);
        jo.put("errcode", 0);
        jo.put("errmsg", "ok");
        jo.putAll(fields);
        json(jo);
    }
}
