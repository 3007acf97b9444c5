/*
 * Answers Enterprise WeChat cgi-bin calls from the seeded corps. Every call except gettoken first
 * resolves its access_token through owner() to "corpid agentid", issued or seeded.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Enterprise WeChat (host qyapi.weixin.qq.com, /cgi-bin/...): gettoken by corp id and
 * an app's secret, the mini program's jscode2session, message/send, user/getuserinfo (H5 codes),
 * the organisation (department/list, user/simplelist, user/list, user/get) and live streams
 * (living/get_living_info, get_living_share_info, get_watch_stat). Corps, their apps, departments,
 * users, tags, one-time codes and live data come from seed/qy.json; tokens it issues are owned by
 * "corpid agentid", and qy.json's "tokens" are known from the start.
 */
public class QyWechatStub {
    private static final String HOST = "qyapi.weixin.qq.com";
    private static final int WATCH_PAGE = 2;
    private static JSONObject corps;
    private static JSONObject seedTokens;

    public static void register() {
        JSONObject seed = (JSONObject) Stubs.seed("qy.json");
        corps = seed.getJSONObject("corps");
        seedTokens = seed.getJSONObject("tokens");

        route("/gettoken", r -> {
            JSONObject corp = corps.getJSONObject(r.query.get("corpid"));
            if (corp == null) {
                r.error(40013, "invalid corpid");
                return;
            }
            for (Object app : corp.getJSONArray("apps")) {
                JSONObject a = (JSONObject) app;
                if (a.getString("secret").equals(r.query.get("corpsecret"))) {
                    r.ok(Map.of("access_token", Tokens.issue(r.query.get("corpid") + " " + a.getString("agentid")), "expires_in", 7200));
                    return;
                }
            }
            r.error(40001, "invalid credential, corpsecret is wrong");
        });
        route("/miniprogram/jscode2session", r -> {
            String[] owner = owner(r);
            if (owner == null) {
                return;
            }
            String userid = "authorization_code".equals(r.query.get("grant_type")) ? (String) corp(owner).getJSONObject("js_codes").remove(r.query.get("js_code")) : null;
            if (userid == null) {
                r.error(40029, "invalid code");
                return;
            }
            r.ok(Map.of("corpid", owner[0], "userid", userid, "session_key", UUID.randomUUID().toString().replace("-", "").substring(0, 24)));
        });
        route("/user/getuserinfo", r -> {
            String[] owner = owner(r);
            if (owner == null) {
                return;
            }
            String userid = (String) corp(owner).getJSONObject("codes").remove(r.query.get("code"));
            if (userid == null) {
                r.error(40029, "invalid code");
                return;
            }
            r.ok(Map.of("UserId", userid, "DeviceId", ""));
        });
        route("/message/send", QyWechatStub::send);
        route("/department/list", r -> {
            String[] owner = owner(r);
            if (owner != null && (r.query.get("id") == null || department(r, owner, r.query.get("id")) != null)) {
                JSONArray list = new JSONArray();
                for (Object d : corp(owner).getJSONArray("departments")) {
                    int id = ((JSONObject) d).getIntValue("id");
                    if (r.query.get("id") == null || under(owner, id, Integer.parseInt(r.query.get("id")))) {
                        list.add(d);
                    }
                }
                r.ok(Map.of("department", list));
            }
        });
        route("/user/simplelist", r -> members(r, true));
        route("/user/list", r -> members(r, false));
        route("/user/get", r -> {
            String[] owner = owner(r);
            if (owner == null) {
                return;
            }
            JSONObject user = user(owner, r.query.get("userid"));
            if (user == null) {
                r.error(60111, "userid not found");
                return;
            }
            r.ok(user);
        });
        route("/living/get_living_info", r -> {
            JSONObject living = living(r, r.query.get("livingid"));
            if (living != null) {
                JSONObject info = (JSONObject) living.getJSONObject("living_info").clone();
                info.put("viewer_num", living.getJSONArray("users").size() + living.getJSONArray("external_users").size());
                r.ok(Map.of("living_info", info));
            }
        });
        route("/living/get_living_share_info", r -> {
            String[] owner = owner(r);
            if (owner == null || !living(r, owner)) {
                return;
            }
            JSONObject share = corp(owner).getJSONObject("share_codes").getJSONObject(r.json().getString("ww_share_code"));
            if (share == null) {
                r.error(40058, "invalid ww_share_code");
                return;
            }
            r.ok(share);
        });
        route("/living/get_watch_stat", r -> {
            JSONObject body = r.json();
            JSONObject living = living(r, body.getString("livingid"));
            if (living == null) {
                return;
            }
            String nextKey = body.getString("next_key");
            int from = nextKey == null || nextKey.isEmpty() ? 0 : nextKey.matches("\\d+") ? Integer.parseInt(nextKey) : -1;
            JSONArray users = living.getJSONArray("users");
            if (from < 0 || from > users.size()) {
                r.error(40058, "invalid next_key");
                return;
            }
            int to = Math.min(from + WATCH_PAGE, users.size());
            JSONObject stat = new JSONObject(true);
            stat.put("users", users.subList(from, to));
            stat.put("external_users", from == 0 ? living.getJSONArray("external_users") : new JSONArray());
            r.ok(Map.of("ending", to == users.size() ? 1 : 0, "next_key", String.valueOf(to), "stat_info", stat));
        });
    }

    private static void route(String path, Route.Handler handler) {
        Stubs.route(HOST, "/cgi-bin" + path, handler);
    }

    /** The token's corp id and agent id, or null after answering 40014. */
    private static String[] owner(Route r) throws Exception {
        String token = r.query.get("access_token");
        String owner = token == null ? null : Tokens.owner(token) != null ? Tokens.owner(token) : seedTokens.getString(token);
        String[] parts = owner == null ? null : owner.split(" ");
        if (parts == null || parts.length != 2 || !corps.containsKey(parts[0])) {
            r.error(40014, "invalid access_token");
            return null;
        }
        return parts;
    }

    private static JSONObject corp(String[] owner) {
        return corps.getJSONObject(owner[0]);
    }

    private static JSONObject user(String[] owner, String userid) {
        for (Object u : corp(owner).getJSONArray("users")) {
            if (((JSONObject) u).getString("userid").equals(userid)) {
                return (JSONObject) u;
            }
        }
        return null;
    }

    /** The department, or null after answering 60123 (unknown, or not a number). */
    private static JSONObject department(Route r, String[] owner, String id) throws Exception {
        for (Object d : corp(owner).getJSONArray("departments")) {
            if (((JSONObject) d).getString("id").equals(id)) {
                return (JSONObject) d;
            }
        }
        r.error(60123, "invalid party id");
        return null;
    }

    /** Whether department id is party or below it. */
    private static boolean under(String[] owner, int id, int party) {
        for (int d = id; d != 0; ) {
            if (d == party) {
                return true;
            }
            int parent = 0;
            for (Object o : corp(owner).getJSONArray("departments")) {
                if (((JSONObject) o).getIntValue("id") == d) {
                    parent = ((JSONObject) o).getIntValue("parentid");
                }
            }
            d = parent;
        }
        return false;
    }

    private static boolean inParty(String[] owner, JSONObject user, int party, boolean children) {
        for (Object d : user.getJSONArray("department")) {
            if ((Integer) d == party || children && under(owner, (Integer) d, party)) {
                return true;
            }
        }
        return false;
    }

    /** user/simplelist and user/list: the members of department_id (and below with fetch_child=1). */
    private static void members(Route r, boolean simple) throws Exception {
        String[] owner = owner(r);
        if (owner == null || department(r, owner, r.query.get("department_id")) == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (Object u : corp(owner).getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            if (inParty(owner, user, Integer.parseInt(r.query.get("department_id")), "1".equals(r.query.get("fetch_child")))) {
                list.add(simple ? new JSONObject(Map.of("userid", user.get("userid"), "name", user.get("name"), "department", user.get("department"))) : user);
            }
        }
        r.ok(Map.of("userlist", list));
    }

    /** Whether the token's app may call the living API; else answers 48002. */
    private static boolean living(Route r, String[] owner) throws Exception {
        for (Object app : corp(owner).getJSONArray("apps")) {
            if (((JSONObject) app).getString("agentid").equals(owner[1]) && ((JSONObject) app).getBooleanValue("living")) {
                return true;
            }
        }
        r.error(48002, "api forbidden");
        return false;
    }

    /** The corp's live stream, or null after answering (bad token, no living right, unknown id). */
    private static JSONObject living(Route r, String livingid) throws Exception {
        String[] owner = owner(r);
        if (owner == null || !living(r, owner)) {
            return null;
        }
        JSONObject living = livingid == null ? null : corp(owner).getJSONObject("livings").getJSONObject(livingid);
        if (living == null) {
            r.error(40058, "invalid livingid");
        }
        return living;
    }

    /**
     * message/send: agentid must be the token's app; touser, toparty and totag ("|"-separated,
     * touser "@all" for everyone) name the receivers, unknown ones come back in
     * invaliduser/invalidparty/invalidtag; none at all is 81013.
     */
    private static void send(Route r) throws Exception {
        String[] owner = owner(r);
        if (owner == null) {
            return;
        }
        JSONObject msg = r.json();
        if (!owner[1].equals(msg.getString("agentid"))) {
            r.error(40056, "invalid agentid");
            return;
        }
        JSONObject text = msg.getJSONObject("text");
        // Only msgtype text is accepted here. Every other type is answered 44004, whereas the real
        // message/send also takes types such as image, markdown and textcard.
        if (!"text".equals(msg.getString("msgtype")) || text == null || text.getString("content") == null || text.getString("content").isEmpty()) {
            r.error(44004, "empty content");
            return;
        }
        JSONArray users = corp(owner).getJSONArray("users");
        Set<String> to = new LinkedHashSet<>();
        List<String> badUsers = new ArrayList<>();
        List<String> badParties = new ArrayList<>();
        List<String> badTags = new ArrayList<>();
        boolean all = "@all".equals(msg.getString("touser"));
        for (String id : all ? new String[0] : split(msg.getString("touser"))) {
            if (user(owner, id) != null) {
                to.add(id);
            } else {
                badUsers.add(id);
            }
        }
        for (String party : all ? new String[0] : split(msg.getString("toparty"))) {
            if (!party.matches("\\d+") || corp(owner).getJSONArray("departments").stream().noneMatch(d -> ((JSONObject) d).getString("id").equals(party))) {
                badParties.add(party);
                continue;
            }
            for (Object u : users) {
                if (inParty(owner, (JSONObject) u, Integer.parseInt(party), true)) {
                    to.add(((JSONObject) u).getString("userid"));
                }
            }
        }
        for (String tag : all ? new String[0] : split(msg.getString("totag"))) {
            JSONObject found = null;
            for (Object t : corp(owner).getJSONArray("tags")) {
                if (((JSONObject) t).getString("tagid").equals(tag)) {
                    found = (JSONObject) t;
                }
            }
            if (found == null) {
                badTags.add(tag);
            } else {
                found.getJSONArray("userlist").forEach(u -> to.add((String) u));
            }
        }
        if (all) {
            users.forEach(u -> to.add(((JSONObject) u).getString("userid")));
        }
        JSONObject answer = new JSONObject(true);
        answer.put("invaliduser", String.join("|", badUsers));
        answer.put("invalidparty", String.join("|", badParties));
        answer.put("invalidtag", String.join("|", badTags));
        if (to.isEmpty()) {
            answer.put("errcode", 81013);
            answer.put("errmsg", "user & party & tag all invalid");
            r.json(answer);
            return;
        }
        answer.put("msgid", Integer.toHexString(to.hashCode()) + Long.toHexString(System.nanoTime()));
        // The message is only printed to standard output and never reaches anyone.
        System.out.println("qy message/send " + owner[0] + " agent " + owner[1] + " to " + to + ": " + text.getString("content"));
        r.ok(answer);
    }

    private static String[] split(String ids) {
        return ids == null || ids.isEmpty() ? new String[0] : ids.split("\\|");
    }
}
