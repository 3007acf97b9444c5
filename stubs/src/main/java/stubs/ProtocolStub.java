/*
 * Keeps accounts, QR logins, online sessions, moment images and moments in static maps, so every
 * call that checks a wxId is answered 401 until that account is online. An account is online
 * either because it is seeded online or because GetQrCode was followed by CheckLogin polls that
 * reached state 2.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the personal-WeChat protocol server (host "protocol", ports 10001 and 8080) that
 * NetWorkCommon posts to. Every answer is {Success, Code, Message, Data}; Code 401 means the
 * account is not online. Accounts come from seed/protocol.json by device id (the service sends
 * its user_id as deviceId); an account marked Online is logged in from the start. GetQrCode makes
 * a login (its QR code expires after QR_SECONDS) that successive CheckLogin calls answer as 0 (not
 * scanned), 1 (scanned), then 2 (confirmed: the account goes online); LogOut ends the session and
 * its login. Every account has the seeded contacts; a contact's sequence number is its place in
 * the list, from 1. Moment images, moments and sessions live in memory.
 */
public class ProtocolStub {
    private static final Map<String, JSONObject> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> CONTACTS = new LinkedHashMap<>();
    /** uuid to login: device, expires, state (the last one CheckLogin answered) */
    private static final Map<String, JSONObject> LOGINS = new ConcurrentHashMap<>();
    /** wxId to the online account */
    private static final Map<String, JSONObject> ONLINE = new ConcurrentHashMap<>();
    /** BufferUrl to the image uploaded for moments */
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    /** wxId to its moments (id to the moment's XML) */
    private static final Map<String, Map<String, String>> MOMENTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(13000000000000000L);
    private static final long QR_SECONDS = 300;
    private static int pageSize;

    public static void register() {
        JSONObject seed = (JSONObject) Stubs.seed("protocol.json");
        pageSize = seed.getIntValue("page_size");
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) o;
            ACCOUNTS.put(account.getString("DeviceId"), account);
            if (account.getBooleanValue("Online")) {
                ONLINE.put(account.getString("WxId"), account);
            }
        }
        for (Object o : seed.getJSONArray("contacts")) {
            JSONObject c = (JSONObject) o;
            JSONObject profile = new JSONObject(true);
            for (String k : new String[] {"UserName", "NickName", "Remark", "PYInitial", "RemarkPYInitial"}) {
                profile.put(k, new JSONObject(Map.of("String", c.getString(k))));
            }
            profile.put("Sex", c.getIntValue("Sex"));
            profile.put("SmallHeadImgUrl", "http://wx.qlogo.cn/mmhead/" + c.getString("UserName") + "/132");
            profile.put("Province", c.getString("Province"));
            profile.put("City", c.getString("City"));
            CONTACTS.put(c.getString("UserName"), profile);
        }

        Stubs.route("protocol", "/api/Login/GetQrCode", r -> {
            String device = r.json().getString("deviceId");
            if (!ACCOUNTS.containsKey(device)) {
                fail(r, 404, "设备不存在: " + device);
                return;
            }
            String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 22) + "==";
            long expires = System.currentTimeMillis() + QR_SECONDS * 1000;
            JSONObject login = new JSONObject();
            login.put("device", device);
            login.put("expires", expires);
            LOGINS.put(uuid, login);
            JSONObject data = new JSONObject(true);
            data.put("Uuid", uuid);
            data.put("QrBase64", Base64.getEncoder().encodeToString(png("http://weixin.qq.com/x/" + uuid)));
            data.put("ExpiredTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expires)));
            ok(r, data);
        });
        Stubs.route("protocol", "/api/Login/CheckLogin/*", r -> {
            JSONObject login = LOGINS.get(last(r));
            if (login == null) {
                fail(r, 401, "二维码已失效，请重新获取");
                return;
            }
            // The state moves one step per CheckLogin call (0, then 1, then 2 from the third call
            // on), with no phone scan needed, unlike a real WeChat QR login.
            int state = login.containsKey("state") ? Math.min(login.getIntValue("state") + 1, 2) : 0;
            if (login.getIntValue("state") < 2 && System.currentTimeMillis() > login.getLongValue("expires")) {
                fail(r, 401, "二维码已过期");
                return;
            }
            login.put("state", state);
            JSONObject data = new JSONObject(true);
            data.put("Uuid", last(r));
            data.put("State", state);
            if (state == 2) {
                JSONObject account = ACCOUNTS.get(login.getString("device"));
                Object before = account.put("Uuid", last(r));
                if (before != null && !before.equals(last(r))) {
                    LOGINS.remove(before);
                }
                ONLINE.put(account.getString("WxId"), account);
                data.put("WxId", account.getString("WxId"));
                data.put("NickName", account.getString("NickName"));
                data.put("HeadUrl", account.getString("HeadUrl"));
            }
            ok(r, data);
        });
        Stubs.route("protocol", "/api/Login/HeartBeat/*", r -> {
            if (online(r, last(r)) != null) {
                ok(r, new JSONObject(Map.of("WxId", last(r))));
            }
        });
        Stubs.route("protocol", "/api/Login/LogOut/*", r -> {
            JSONObject account = online(r, last(r));
            if (account != null) {
                ONLINE.remove(last(r));
                Object uuid = account.remove("Uuid");
                if (uuid != null) {
                    LOGINS.remove(uuid);
                }
                ok(r, new JSONObject(Map.of("WxId", last(r))));
            }
        });
        Stubs.route("protocol", "/api/Common/GetOnlineWechat", r -> {
            JSONArray list = new JSONArray();
            LOGINS.forEach((uuid, login) -> {
                int state = login.getIntValue("state");
                if (state < 2) {
                    list.add(Map.of("device_id", login.getString("device"), "uuid", uuid, "state", state));
                }
            });
            ONLINE.values().forEach(a -> list.add(Map.of("device_id", a.getString("DeviceId"), "wx_id", a.getString("WxId"), "state", 2)));
            ok(r, list);
        });
        Stubs.route("protocol", "/api/Friend/GetContractList", r -> {
            JSONObject in = r.json();
            if (online(r, in.getString("wxId")) == null) {
                return;
            }
            int seq = in.getIntValue("currentWxcontactSeq");
            JSONArray names = new JSONArray();
            for (String name : CONTACTS.keySet().stream().skip(seq).limit(pageSize).toArray(String[]::new)) {
                names.add(name);
            }
            JSONObject data = new JSONObject(true);
            data.put("CurrentWxcontactSeq", seq + names.size());
            data.put("CurrentChatRoomContactSeq", 0);
            data.put("Contracts", names);
            ok(r, data);
        });
        Stubs.route("protocol", "/api/Friend/GetContractDetail", r -> {
            JSONObject in = r.json();
            if (online(r, in.getString("wxId")) == null) {
                return;
            }
            JSONArray profiles = new JSONArray();
            for (Object id : in.getJSONArray("searchWxIds")) {
                if (CONTACTS.containsKey(id)) {
                    profiles.add(CONTACTS.get(id));
                }
            }
            ok(r, profiles);
        });
        Stubs.route("protocol", "/api/FriendCircle/SendFriendCircleImage", r -> {
            JSONObject in = r.json();
            if (online(r, in.getString("wxId")) == null) {
                return;
            }
            JSONArray uploaded = new JSONArray();
            for (Object b64 : in.getJSONArray("base64s")) {
                byte[] bytes = decode((String) b64);
                BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                if (image == null) {
                    fail(r, 500, "图片格式错误");
                    return;
                }
                String url = "http://mmsns.qpic.cn/mmsns/" + OssStub.hex(MessageDigest.getInstance("MD5").digest(bytes)) + "/0";
                IMAGES.put(url, bytes);
                JSONObject item = new JSONObject(true);
                item.put("BufferUrl", Map.of("Url", url, "Type", 1));
                item.put("Size", bytes.length);
                item.put("Width", image.getWidth());
                item.put("Height", image.getHeight());
                uploaded.add(item);
            }
            ok(r, uploaded);
        });
        Stubs.route("protocol", "/api/FriendCircle/SendFriendCircle", r -> {
            JSONObject in = r.json();
            String wxId = in.getString("wxId");
            if (online(r, wxId) == null) {
                return;
            }
            String id = String.valueOf(IDS.incrementAndGet());
            long now = System.currentTimeMillis() / 1000;
            StringBuilder media = new StringBuilder();
            for (Object o : in.getJSONArray("mediaInfos")) {
                String url = ((JSONObject) o).getString("imageUrl");
                if (!IMAGES.containsKey(url)) {
                    fail(r, 500, "图片未上传: " + url);
                    return;
                }
                media.append("<media><type>2</type><url>").append(esc(url)).append("</url></media>");
            }
            String xml = "<TimelineObject><id>" + id + "</id><username>" + esc(wxId) + "</username><createTime>" + now
                    + "</createTime><contentDesc>" + esc(in.getString("content")) + "</contentDesc><ContentObject><contentStyle>"
                    + in.getIntValue("type") + "</contentStyle><title>" + esc(in.getString("title")) + "</title><description>"
                    + esc(in.getString("description")) + "</description><contentUrl>" + esc(in.getString("contentUrl"))
                    + "</contentUrl><mediaList>" + media + "</mediaList></ContentObject></TimelineObject>";
            MOMENTS.computeIfAbsent(wxId, k -> new ConcurrentHashMap<>()).put(id, xml);
            JSONObject data = new JSONObject(true);
            data.put("id", id);
            data.put("userName", wxId);
            data.put("createTime", now);
            data.put("objectDesc", Map.of("len", xml.getBytes("UTF-8").length, "buffer", xml));
            ok(r, data);
        });
        Stubs.route("protocol", "/api/FriendCircle/SetFriendCircle", r -> {
            JSONObject in = r.json();
            String wxId = in.getString("wxId");
            if (online(r, wxId) == null) {
                return;
            }
            Map<String, String> moments = MOMENTS.get(wxId);
            String id = in.getString("id");
            if (in.getIntValue("type") != 1 || moments == null || id == null || moments.remove(id) == null) {
                fail(r, 500, "朋友圈不存在: " + id);
                return;
            }
            ok(r, new JSONObject(Map.of("Id", id, "Type", 1)));
        });
        Stubs.route("protocol", "/api/Common/GetMyQrCode/*", r -> {
            String[] ids = r.path.substring("/api/Common/GetMyQrCode/".length()).split("/");
            if (online(r, ids[0]) != null) {
                ok(r, "data:img/jpg;base64," + Base64.getEncoder().encodeToString(png("https://u.wechat.com/" + ids[0])));
            }
        });
        Stubs.route("protocol", "/api/Message/SendTxtMessage", r -> {
            String content = r.json().getString("content");
            if (content == null || content.isEmpty()) {
                fail(r, 500, "消息内容不能为空");
                return;
            }
            send(r, content.getBytes("UTF-8"));
        });
        Stubs.route("protocol", "/api/Message/SendImageMessage", r -> {
            byte[] bytes = decode(r.json().getString("base64"));
            if (bytes == null || ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                fail(r, 500, "图片格式错误");
                return;
            }
            send(r, bytes);
        });
    }

    /** A message (its bytes) from wxId to each of toWxIds, which must be contacts. */
    private static void send(Route r, byte[] content) throws Exception {
        JSONObject in = r.json();
        if (online(r, in.getString("wxId")) == null) {
            return;
        }
        JSONArray results = new JSONArray();
        for (Object to : in.getJSONArray("toWxIds")) {
            if (!CONTACTS.containsKey(to)) {
                fail(r, 500, "不是好友: " + to);
                return;
            }
            JSONObject item = new JSONObject(true);
            item.put("ToUserName", Map.of("String", to));
            item.put("MsgId", IDS.incrementAndGet());
            item.put("TotalLen", content.length);
            item.put("CreateTime", System.currentTimeMillis() / 1000);
            results.add(item);
        }
        ok(r, results);
    }

    /** The online account of wxId, or null after answering 401. */
    private static JSONObject online(Route r, String wxId) throws Exception {
        JSONObject account = wxId == null ? null : ONLINE.get(wxId);
        if (account == null) {
            fail(r, 401, "用户不存在或已离线: " + wxId);
        }
        return account;
    }

    private static String last(Route r) {
        return r.path.substring(r.path.lastIndexOf('/') + 1);
    }

    private static byte[] decode(String dataUrl) {
        try {
            return Base64.getMimeDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void ok(Route r, Object data) throws Exception {
        JSONObject jo = new JSONObject(true);
        jo.put("Success", true);
        jo.put("Code", 0);
        jo.put("Message", "成功");
        jo.put("Data", data);
        r.json(jo);
    }

    private static void fail(Route r, int code, String message) throws Exception {
        JSONObject jo = new JSONObject(true);
        jo.put("Success", false);
        jo.put("Code", code);
        jo.put("Message", message);
        jo.put("Data", null);
        r.json(jo);
    }

    /** The text as a QR code PNG. */
    static byte[] png(String text) throws Exception {
        return MiniProgramStub.qrPng(text, 250, false);
    }
}
