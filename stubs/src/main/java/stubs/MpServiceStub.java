/*
 * Each route in register resolves the caller before answering: most run Tokens.check and stop on
 * null, while the web authorization token route checks the component token's owner itself. Web
 * authorization codes are claimed once through USED_CODES, and the token they yield maps to its
 * grant in GRANTS, which /sns/userinfo reads back. Menus are kept per appid in MENUS. Pay orders
 * are parsed from XML into a sorted map and answered as CDATA XML.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for WeChat's public-account services (api.weixin.qq.com) and WeChat Pay's unified order
 * (api.mch.weixin.qq.com): user info and follower list of the fans seeded per account, web
 * authorization on behalf of the platform (code to openid and user token, then sns/userinfo),
 * jsapi ticket, menu create/get, QR code tickets, short URLs, and /pay/unifiedorder (XML, MD5
 * sign checked with the merchant's key). Seed: seed/mp.json (accounts with their fans, web
 * authorization codes, merchants).
 */
public class MpServiceStub {
    private static final String API = "api.weixin.qq.com";
    private static final JSONObject SEED = (JSONObject) Stubs.seed("mp.json");
    /** user access token of web authorization: its grant (appid, openid, scope) */
    private static final Map<String, JSONObject> GRANTS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> USED_CODES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> MENUS = new ConcurrentHashMap<>();

    public static void register() {
        route("/cgi-bin/user/info", r -> {
            String appid = Tokens.check(r);
            if (appid != null) {
                JSONObject fan = fan(appid, r.query.get("openid"));
                if (fan == null) {
                    r.error(40003, "invalid openid");
                    return;
                }
                JSONObject user = new JSONObject(true);
                user.put("subscribe", 1);
                user.putAll(fan);
                r.json(user);
            }
        });
        route("/cgi-bin/user/get", r -> {
            String appid = Tokens.check(r);
            if (appid == null) {
                return;
            }
            JSONArray fans = fans(appid);
            String next = r.query.getOrDefault("next_openid", "");
            int from = 0;
            if (!next.isEmpty()) {
                JSONObject fan = fan(appid, next);
                if (fan == null) {
                    r.error(40003, "invalid openid");
                    return;
                }
                from = fans.indexOf(fan) + 1;
            }
            JSONArray openids = new JSONArray();
            for (int i = from; i < fans.size() && openids.size() < 10000; i++) {
                openids.add(fans.getJSONObject(i).getString("openid"));
            }
            JSONObject answer = new JSONObject(true);
            answer.put("total", fans.size());
            answer.put("count", openids.size());
            answer.put("data", new JSONObject(Map.of("openid", openids)));
            answer.put("next_openid", openids.isEmpty() ? "" : openids.get(openids.size() - 1));
            r.json(answer);
        });
        route("/sns/oauth2/component/access_token", r -> {
            String componentAppid = r.query.get("component_appid");
            String owner = Tokens.owner(r.query.get("component_access_token"));
            if (owner == null || !owner.equals(componentAppid)) {
                r.error(40001, "invalid credential, access_token is invalid or not latest");
                return;
            }
            JSONObject account = SEED.getJSONObject("accounts").getJSONObject(r.query.get("appid"));
            if (account == null || !componentAppid.equals(account.getString("component_appid"))) {
                r.error(61003, "component is not authorized by this account");
                return;
            }
            String code = r.query.get("code");
            JSONObject grant = SEED.getJSONObject("codes").getJSONObject(code);
            if (grant == null || !grant.getString("appid").equals(r.query.get("appid"))) {
                r.error(40029, "invalid code");
                return;
            }
            if (USED_CODES.putIfAbsent(code, true) != null) {
                r.error(40163, "code been used");
                return;
            }
            String token = Tokens.issue(grant.getString("openid"));
            GRANTS.put(token, grant);
            JSONObject answer = new JSONObject(true);
            answer.put("access_token", token);
            answer.put("expires_in", 7200);
            answer.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
            answer.put("openid", grant.getString("openid"));
            answer.put("scope", grant.getString("scope"));
            if ("snsapi_userinfo".equals(grant.getString("scope"))) {
                answer.put("unionid", fan(grant.getString("appid"), grant.getString("openid")).getString("unionid"));
            }
            r.json(answer);
        });
        route("/sns/userinfo", r -> {
            String openid = Tokens.check(r);
            JSONObject grant = GRANTS.get(r.query.get("access_token"));
            if (openid == null) {
                return;
            }
            if (grant == null) {
                r.error(40001, "invalid credential, access_token is invalid or not latest");
            } else if (!openid.equals(r.query.get("openid"))) {
                r.error(40003, "invalid openid");
            } else if (!"snsapi_userinfo".equals(grant.getString("scope"))) {
                r.error(48001, "api unauthorized");
            } else {
                JSONObject fan = fan(grant.getString("appid"), openid);
                JSONObject user = new JSONObject(true);
                for (String k : new String[] {"openid", "nickname", "sex", "province", "city", "country", "headimgurl", "unionid"}) {
                    user.put(k, fan.get(k));
                }
                user.put("privilege", new JSONArray());
                r.json(user);
            }
        });
        route("/cgi-bin/ticket/getticket", r -> {
            String appid = Tokens.check(r);
            if (appid != null) {
                String type = r.query.get("type");
                r.ok(Map.of("ticket", hex("SHA-1", appid + type + UUID.randomUUID()), "expires_in", 7200));
            }
        });
        route("/cgi-bin/menu/create", r -> {
            String appid = Tokens.check(r);
            if (appid == null) {
                return;
            }
            JSONObject menu = r.json();
            JSONArray buttons = menu.getJSONArray("button");
            // Only the top-level button count and the names are checked here; WeChat also limits
            // each button's sub_button list to five entries and checks button types, which this
            // route accepts as sent.
            if (buttons == null || buttons.isEmpty() || buttons.size() > 3) {
                r.error(40016, "invalid button size");
                return;
            }
            for (Object b : buttons) {
                String name = ((JSONObject) b).getString("name");
                if (name == null || name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 16) {
                    r.error(40018, "invalid button name size");
                    return;
                }
            }
            menu.put("menuid", Math.abs(menu.toJSONString().hashCode()));
            MENUS.put(appid, menu);
            r.ok(Map.of());
        });
        route("/cgi-bin/menu/get", r -> {
            String appid = Tokens.check(r);
            if (appid != null && !MENUS.containsKey(appid)) {
                r.error(46003, "menu no exist");
            } else if (appid != null) {
                r.json(Map.of("menu", MENUS.get(appid)));
            }
        });
        route("/cgi-bin/qrcode/create", r -> {
            String appid = Tokens.check(r);
            if (appid == null) {
                return;
            }
            JSONObject body = r.json();
            String action = body.getString("action_name");
            JSONObject scene = body.getJSONObject("action_info") == null ? null : body.getJSONObject("action_info").getJSONObject("scene");
            String value = scene == null ? null : scene.getString(action != null && action.contains("STR") ? "scene_str" : "scene_id");
            if (value == null || value.isEmpty() || value.length() > 64) {
                r.error(40097, "invalid args");
                return;
            }
            String key = appid + "|" + action + "|" + value;
            JSONObject answer = new JSONObject(true);
            answer.put("ticket", Base64.getEncoder().encodeToString(hex("SHA-1", key).getBytes(StandardCharsets.UTF_8)));
            if (!action.startsWith("QR_LIMIT")) {
                answer.put("expire_seconds", body.getIntValue("expire_seconds"));
            }
            answer.put("url", "http://weixin.qq.com/q/" + hex("MD5", key).substring(0, 22));
            r.json(answer);
        });
        route("/cgi-bin/shorturl", r -> {
            String appid = Tokens.check(r);
            if (appid == null) {
                return;
            }
            JSONObject body = r.json();
            String url = body.getString("long_url");
            if (!"long2short".equals(body.getString("action"))) {
                r.error(40097, "invalid args");
            } else if (url == null || !url.matches("(https?|weixin)://.+")) {
                r.error(40066, "invalid url");
            } else {
                r.ok(Map.of("short_url", "https://w.url.cn/s/" + new BigInteger(hex("MD5", url).substring(0, 10), 16).toString(36)));
            }
        });
        Stubs.route("api.mch.weixin.qq.com", "/pay/unifiedorder", MpServiceStub::unifiedorder);
    }

    private static void route(String path, Route.Handler handler) {
        Stubs.route(API, path, handler);
    }

    /** Unified order: the sign is checked with the merchant's key; the answer is signed with it too. */
    private static void unifiedorder(Route r) throws Exception {
        Map<String, String> order = new TreeMap<>();
        Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(r.text());
        while (m.find()) {
            order.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        Map<String, String> answer = new TreeMap<>();
        // Only mch_id, appid and the sign are checked. WeChat Pay also rejects orders missing
        // required fields such as body, total_fee or notify_url, and it accepts sign_type
        // HMAC-SHA256, which this stub ignores by always signing with MD5.
        JSONObject merchant = SEED.getJSONObject("merchants").getJSONObject(order.get("mch_id"));
        if (merchant == null) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "mch_id参数格式错误");
        } else if (!merchant.getString("appid").equals(order.get("appid"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "appid和mch_id不匹配");
        } else if (!sign(order, merchant.getString("key")).equals(order.get("sign"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "签名错误");
        } else {
            answer.put("return_code", "SUCCESS");
            answer.put("return_msg", "OK");
            for (String k : new String[] {"appid", "mch_id", "sub_appid", "sub_mch_id", "trade_type"}) {
                if (order.get(k) != null) {
                    answer.put(k, order.get(k));
                }
            }
            answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            if ("JSAPI".equals(order.get("trade_type")) && order.get("openid") == null && order.get("sub_openid") == null) {
                answer.put("result_code", "FAIL");
                answer.put("err_code", "PARAM_ERROR");
                answer.put("err_code_des", "JSAPI支付必须传openid");
            } else {
                answer.put("result_code", "SUCCESS");
                answer.put("prepay_id", "wx" + hex("MD5", order.get("mch_id") + order.get("out_trade_no") + System.nanoTime()).substring(0, 30));
            }
            answer.put("sign", sign(answer, merchant.getString("key")));
        }
        StringBuilder xml = new StringBuilder("<xml>");
        answer.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        r.xml(xml.append("</xml>").toString());
    }

    /** WeChat Pay's MD5 sign: the non-empty fields but sign, sorted, k=v joined by &, then &key=KEY. */
    private static String sign(Map<String, String> fields, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(fields).forEach((k, v) -> {
            if (!"sign".equals(k) && v != null && !v.isEmpty()) {
                text.append(k).append('=').append(v).append('&');
            }
        });
        return hex("MD5", text.append("key=").append(key).toString()).toUpperCase();
    }

    private static JSONArray fans(String appid) {
        JSONObject account = SEED.getJSONObject("accounts").getJSONObject(appid);
        return account == null ? new JSONArray() : account.getJSONArray("fans");
    }

    private static JSONObject fan(String appid, String openid) {
        for (Object fan : fans(appid)) {
            if (((JSONObject) fan).getString("openid").equals(openid)) {
                return (JSONObject) fan;
            }
        }
        return null;
    }

    private static String hex(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }
}
