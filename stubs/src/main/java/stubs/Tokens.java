package stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The access tokens the WeChat stand-in knows: those in seed/tokens.json (token to the appid or
 * corp id it belongs to) and those it issued since it started.
 */
public class Tokens {
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();

    static {
        ((JSONObject) Stubs.seed("tokens.json")).forEach((token, owner) -> OWNERS.put(token, (String) owner));
    }

    /** A new token for the owner (an appid, corp id or openid), 64 characters like WeChat's. */
    public static String issue(String owner) {
        String token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        OWNERS.put(token, owner);
        return token;
    }

    public static String owner(String token) {
        return token == null ? null : OWNERS.get(token);
    }

    /**
     * The owner of the request's access_token (query parameter), or null after answering WeChat's
     * error 40001 when the token is not one the stand-in knows.
     */
    public static String check(Route r) throws IOException {
        String owner = owner(r.query.get("access_token"));
        if (owner == null) {
            r.error(40001, "invalid credential, access_token is invalid or not latest");
        }
        return owner;
    }
}
