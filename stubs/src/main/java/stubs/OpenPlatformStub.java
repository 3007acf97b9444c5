package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Stand-in for WeChat's open platform (third-party platform) on api.weixin.qq.com: the calls the
 * service makes through weixin-popular's ComponentAPI (component token, pre-auth code, query auth,
 * authorizer info, authorizer token refresh) and the authorizers' head images and QR codes (PNG
 * under /mmbiz/) that authorizer info names. Platforms and the accounts that can authorize them
 * come from seed/open.json; each account has the auth code WeChat would hand it after the user
 * confirms the authorization (the code can be used again).
 * The component_verify_ticket: WeChat only takes the ticket it pushed last; this stand-in cannot
 * see what the service stored, so it takes any non-empty ticket.
 */
public class OpenPlatformStub {
    private static final String HOST = "api.weixin.qq.com";
    private static final String IMG = "https://" + HOST + "/mmbiz/";
    /** platform appid to its secret */
    private static final Map<String, String> PLATFORMS = new ConcurrentHashMap<>();
    /** account appid, and "code:" + its auth code, to the account */
    private static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();

    public static void register() {
        JSONObject seed = (JSONObject) Stubs.seed("open.json");
        for (Object p : seed.getJSONArray("platforms")) {
            PLATFORMS.put(((JSONObject) p).getString("appid"), ((JSONObject) p).getString("secret"));
        }
        for (Object a : seed.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) a;
            ACCOUNTS.put(account.getString("appid"), account);
            ACCOUNTS.put("code:" + account.getString("auth_code"), account);
        }
        String cgi = "/cgi-bin/component/";
        Stubs.route(HOST, cgi + "api_component_token", OpenPlatformStub::componentToken);
        Stubs.route(HOST, cgi + "api_create_preauthcode", r -> {
            if (platform(r) != null) {
                r.ok(Map.of("pre_auth_code", "preauthcode@@@" + UUID.randomUUID().toString().replace("-", ""),
                        "expires_in", 1800));
            }
        });
        Stubs.route(HOST, cgi + "api_query_auth", OpenPlatformStub::queryAuth);
        Stubs.route(HOST, cgi + "api_get_authorizer_info", OpenPlatformStub::authorizerInfo);
        Stubs.route(HOST, cgi + "api_authorizer_token", OpenPlatformStub::authorizerToken);
        Stubs.route(HOST, "/mmbiz/*", OpenPlatformStub::image);
    }

    private static void componentToken(Route r) throws IOException {
        JSONObject body = r.json();
        String secret = PLATFORMS.get(String.valueOf(body.getString("component_appid")));
        String ticket = String.valueOf(body.getString("component_verify_ticket"));
        if (secret == null) {
            r.error(40013, "invalid appid");
        } else if (!secret.equals(body.getString("component_appsecret"))) {
            r.error(40125, "invalid appsecret");
        } else if (ticket.isBlank() || "null".equals(ticket)) {
            r.error(61006, "component ticket is invalid");
        } else {
            r.json(Map.of("component_access_token", Tokens.issue(body.getString("component_appid")), "expires_in", 7200));
        }
    }

    private static void queryAuth(Route r) throws IOException {
        if (platform(r) == null) {
            return;
        }
        JSONObject account = ACCOUNTS.get("code:" + r.json().getString("authorization_code"));
        if (account == null) {
            r.error(61009, "code is invalid");
            return;
        }
        String appid = account.getString("appid");
        JSONObject info = new JSONObject(true);
        info.put("authorizer_appid", appid);
        info.put("authorizer_access_token", Tokens.issue(appid));
        info.put("expires_in", 7200);
        info.put("authorizer_refresh_token", account.getString("refresh_token"));
        info.put("func_info", funcInfo(account));
        r.json(Map.of("authorization_info", info));
    }

    private static void authorizerInfo(Route r) throws IOException {
        JSONObject account = authorizer(r);
        if (account == null) {
            return;
        }
        String appid = account.getString("appid");
        JSONObject info = new JSONObject(true);
        for (String key : new String[]{"nick_name", "alias", "user_name", "principal_name", "business_info"}) {
            info.put(key, account.get(key));
        }
        info.put("head_img", IMG + "head/" + appid + ".png");
        info.put("qrcode_url", IMG + "qrcode/" + appid + ".png");
        info.put("service_type_info", Map.of("id", account.getIntValue("service_type")));
        info.put("verify_type_info", Map.of("id", account.getIntValue("verify_type")));
        r.json(Map.of("authorizer_info", info,
                "authorization_info", Map.of("authorizer_appid", appid, "func_info", funcInfo(account))));
    }

    private static void authorizerToken(Route r) throws IOException {
        JSONObject account = authorizer(r);
        if (account == null) {
            return;
        }
        if (!account.getString("refresh_token").equals(r.json().getString("authorizer_refresh_token"))) {
            r.error(61023, "refresh_token is invalid");
            return;
        }
        r.json(Map.of("authorizer_access_token", Tokens.issue(account.getString("appid")), "expires_in", 7200,
                "authorizer_refresh_token", account.getString("refresh_token")));
    }

    /** The platform of the component_access_token, which must be the body's component_appid. */
    private static String platform(Route r) throws IOException {
        String owner = Tokens.owner(r.query.get("component_access_token"));
        if (owner == null || !PLATFORMS.containsKey(owner)) {
            r.error(40001, "invalid credential, access_token is invalid or not latest");
            return null;
        }
        if (!owner.equals(r.json().getString("component_appid"))) {
            r.error(40013, "invalid appid");
            return null;
        }
        return owner;
    }

    /** The seed account named by authorizer_appid, for a valid platform token. */
    private static JSONObject authorizer(Route r) throws IOException {
        if (platform(r) == null) {
            return null;
        }
        JSONObject account = ACCOUNTS.get(String.valueOf(r.json().getString("authorizer_appid")));
        if (account == null) {
            r.error(61003, "component is not authorized by this account");
        }
        return account;
    }

    private static JSONArray funcInfo(JSONObject account) {
        JSONArray list = new JSONArray();
        for (Object id : account.getJSONArray("func_info")) {
            list.add(Map.of("funcscope_category", Map.of("id", id)));
        }
        return list;
    }

    /** /mmbiz/{head|qrcode}/{appid}.png: a QR code of the image's kind and the appid. */
    private static void image(Route r) throws Exception {
        String[] parts = r.path.split("/");
        String appid = parts.length == 4 ? parts[3].replace(".png", "") : "";
        if (parts.length != 4 || !ACCOUNTS.containsKey(appid)) {
            r.send(404, "text/plain", ("no image " + r.path).getBytes());
            return;
        }
        r.send(200, "image/png", MiniProgramStub.qrPng(parts[2] + ":" + appid, 168, false));
    }
}
