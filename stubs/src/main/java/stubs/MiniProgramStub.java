package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for WeChat's mini-program API on api.weixin.qq.com: the access token (client_credential),
 * login (sns/jscode2session), mini-program codes (wxa/getwxacode and wxa/getwxacodeunlimit answer a
 * QR code PNG drawn with zxing from the path, or from the page and scene), subscribe messages and
 * live rooms. The mini programs, with their secrets, login codes, subscribe templates (id to keyword
 * names) and live rooms, are in seed/mini.json. A code's openid and session key are derived from the
 * appid and the code, so the same code always gives the same user.
 */
public class MiniProgramStub {
    private static final String HOST = "api.weixin.qq.com";
    private static JSONObject apps;

    public static void register() {
        apps = ((JSONObject) Stubs.seed("mini.json")).getJSONObject("apps");

        Stubs.route(HOST, "/cgi-bin/token", r -> {
            if (!"client_credential".equals(r.query.get("grant_type"))) {
                r.error(40002, "invalid grant_type");
            } else if (credentials(r) != null) {
                r.json(Map.of("access_token", Tokens.issue(r.query.get("appid")), "expires_in", 7200));
            }
        });

        Stubs.route(HOST, "/sns/jscode2session", r -> {
            JSONObject app = credentials(r);
            if (app == null) {
                return;
            }
            String code = r.query.get("js_code");
            if (code == null || !app.getJSONArray("codes").contains(code)) {
                r.error(40029, "invalid code");
                return;
            }
            String appid = r.query.get("appid");
            r.json(Map.of("openid", openid(appid, code), "session_key", sessionKey(appid, code)));
        });

        Stubs.route(HOST, "/wxa/getwxacode", r -> {
            JSONObject body = r.json();
            String path = body.getString("path");
            if (app(r) == null) {
                return;
            }
            if (path == null || path.isEmpty() || path.length() > 128) {
                r.error(40159, "invalid length for path, or the data is not json string");
                return;
            }
            r.send(200, "image/png", png(path, body));
        });

        Stubs.route(HOST, "/wxa/getwxacodeunlimit", r -> {
            JSONObject body = r.json();
            String scene = body.getString("scene");
            if (app(r) == null) {
                return;
            }
            if (scene == null || scene.isEmpty() || scene.length() > 32) {
                r.error(40169, "invalid length for scene, or the data is not json string");
                return;
            }
            String page = body.getString("page");
            r.send(200, "image/png", png((page == null ? "" : page) + "?scene=" + scene, body));
        });

        Stubs.route(HOST, "/cgi-bin/message/subscribe/send", r -> {
            JSONObject app = app(r);
            if (app == null) {
                return;
            }
            String appid = Tokens.owner(r.query.get("access_token"));
            JSONObject body = r.json();
            JSONArray keywords = app.getJSONObject("templates").getJSONArray(body.getString("template_id"));
            if (keywords == null) {
                r.error(40037, "invalid template_id");
                return;
            }
            if (!openids(appid, app).contains(body.getString("touser"))) {
                r.error(40003, "invalid openid");
                return;
            }
            JSONObject data = body.getJSONObject("data");
            for (Object keyword : keywords) {
                JSONObject item = data == null ? null : data.getJSONObject((String) keyword);
                if (item == null || item.getString("value") == null || item.getString("value").isEmpty()) {
                    r.error(47003, "argument invalid! data." + keyword + ".value is empty");
                    return;
                }
            }
            System.out.println("mini subscribe message to " + body.getString("touser") + ": " + body);
            r.ok(Map.of());
        });

        Stubs.route(HOST, "/wxa/business/getliveinfo", r -> {
            JSONObject app = app(r);
            if (app == null) {
                return;
            }
            JSONObject body = r.json();
            int start = body.getIntValue("start");
            int limit = body.containsKey("limit") ? body.getIntValue("limit") : 10;
            if (start < 0 || limit <= 0 || limit > 100) {
                r.error(47003, "argument invalid! start or limit");
                return;
            }
            JSONArray rooms = app.getJSONArray("rooms");
            if (start >= rooms.size()) {
                r.error(9410000, "直播间列表为空");
                return;
            }
            r.ok(Map.of("room_info", rooms.subList(start, Math.min(rooms.size(), start + limit)), "total", rooms.size()));
        });
    }

    /** The mini program of the query's appid if its secret matches, else null after WeChat's error. */
    private static JSONObject credentials(Route r) throws Exception {
        JSONObject app = apps.getJSONObject(String.valueOf(r.query.get("appid")));
        if (app == null) {
            r.error(40013, "invalid appid");
        } else if (!app.getString("secret").equals(r.query.get("secret"))) {
            r.error(40125, "invalid appsecret");
            return null;
        }
        return app;
    }

    /** The mini program that owns the request's access token, else null after WeChat's error. */
    private static JSONObject app(Route r) throws Exception {
        String owner = Tokens.check(r);
        if (owner == null) {
            return null;
        }
        JSONObject app = apps.getJSONObject(owner);
        if (app == null) {
            r.error(48001, "api unauthorized");
        }
        return app;
    }

    private static List<String> openids(String appid, JSONObject app) throws Exception {
        String[] ids = new String[app.getJSONArray("codes").size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = openid(appid, app.getJSONArray("codes").getString(i));
        }
        return Arrays.asList(ids);
    }

    /** 28 characters starting with "o", like WeChat's openids. */
    static String openid(String appid, String code) throws Exception {
        return "o" + Base64.getUrlEncoder().encodeToString(sha256("openid:" + appid + ":" + code)).substring(0, 27);
    }

    /** 16 bytes, base64, like WeChat's session keys (an AES-128 key). */
    static String sessionKey(String appid, String code) throws Exception {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(sha256("session:" + appid + ":" + code), 16));
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A QR code of the text as PNG, width pixels wide (default 430), transparent if is_hyaline. */
    private static byte[] png(String text, JSONObject body) throws Exception {
        return qrPng(text, body.containsKey("width") ? body.getIntValue("width") : 430, body.getBooleanValue("is_hyaline"));
    }

    /** A QR code of the text as PNG, drawn with zxing; also the other stand-ins' QR images. */
    static byte[] qrPng(String text, int width, boolean transparent) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width,
                Map.of(EncodeHintType.MARGIN, 1, EncodeHintType.CHARACTER_SET, "UTF-8"));
        MatrixToImageConfig colors = transparent
                ? new MatrixToImageConfig(0xFF000000, 0x00FFFFFF) : new MatrixToImageConfig();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "PNG", out, colors);
        return out.toByteArray();
    }
}
