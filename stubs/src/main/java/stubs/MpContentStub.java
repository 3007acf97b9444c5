/*
 * register() loads the template library and binds every route once; after that, each handler works
 * only on the Account that belongs to the caller's access_token, and that state lasts for the life
 * of the process.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for WeChat's public-account content calls on api.weixin.qq.com: custom messages
 * (cgi-bin/message/custom/send, also sent by the open platform's networkReleaseCheck), temporary
 * media (cgi-bin/media/upload, media/uploadimg; multipart), mass messages (send, sendall, get,
 * delete), permanent materials (cgi-bin/material/*), private templates (cgi-bin/template/*) and
 * template sends, and the mall (mall/importproduct, importorder, deleteorder; a GET on importproduct
 * or importorder lists what the account holds). All of it is kept in memory per account, the
 * owner of the access token; seed/content.json is the template library that api_add_template
 * picks from by short id.
 */
public class MpContentStub {
    private static final String WX = "api.weixin.qq.com";
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000L);
    private static JSONObject library;

    /** What one account holds. */
    static class Account {
        final Map<String, JSONObject> media = new ConcurrentHashMap<>();
        final Map<String, byte[]> newsImages = new ConcurrentHashMap<>();
        final Map<String, JSONObject> materials = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, JSONObject> masses = new ConcurrentHashMap<>();
        final Map<String, JSONObject> templates = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, JSONObject> products = new ConcurrentHashMap<>();
        final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
        final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<>());
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name, filename, type;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public static void register() {
        library = ((JSONObject) Stubs.seed("content.json")).getJSONObject("template_library");
        route("/cgi-bin/message/custom/send", MpContentStub::customSend);
        route("/cgi-bin/message/mass/send", (r, a) -> mass(r, a, false));
        route("/cgi-bin/message/mass/sendall", (r, a) -> mass(r, a, true));
        route("/cgi-bin/message/mass/get", (r, a) -> {
            JSONObject mass = a.masses.get(String.valueOf(r.json().getString("msg_id")));
            if (mass == null) {
                r.error(40097, "invalid args: msg_id");
                return;
            }
            r.ok(Map.of("msg_id", mass.getLongValue("msg_id"), "msg_status", mass.getString("msg_status")));
        });
        route("/cgi-bin/message/mass/delete", (r, a) -> remove(r, a.masses, "msg_id", 40097, "invalid args: msg_id"));
        Stubs.route(WX, "/cgi-bin/media/upload", r -> upload(r, false));
        Stubs.route(WX, "/cgi-bin/material/add_material", r -> upload(r, true));
        Stubs.route(WX, "/cgi-bin/media/uploadimg", MpContentStub::uploadNewsImage);
        route("/cgi-bin/material/add_news", MpContentStub::addNews);
        route("/cgi-bin/material/update_news", MpContentStub::updateNews);
        route("/cgi-bin/material/get_material", MpContentStub::getMaterial);
        route("/cgi-bin/material/del_material", (r, a) -> remove(r, a.materials, "media_id", 40007, "invalid media_id"));
        route("/cgi-bin/material/get_materialcount", (r, a) -> {
            Map<String, Object> counts = new LinkedHashMap<>();
            for (String type : List.of("voice", "video", "image", "news")) {
                counts.put(type + "_count", materials(a, type).size());
            }
            r.ok(counts);
        });
        route("/cgi-bin/material/batchget_material", MpContentStub::batchget);
        route("/cgi-bin/template/api_add_template", MpContentStub::addTemplate);
        route("/cgi-bin/template/get_all_private_template",
                (r, a) -> r.ok(Map.of("template_list", new ArrayList<>(a.templates.values()))));
        route("/cgi-bin/template/del_private_template", (r, a) -> remove(r, a.templates, "template_id", 40037, "invalid template_id"));
        route("/cgi-bin/message/template/send", MpContentStub::templateSend);
        route("/mall/importproduct", MpContentStub::importProduct);
        route("/mall/importorder", MpContentStub::importOrder);
        route("/mall/deleteorder", (r, a) -> {
            JSONObject body = r.json();
            JSONObject order = a.orders.get(String.valueOf(body.getString("order_id")));
            if (order == null || !order.getJSONObject("ext_info").getString("user_open_id").equals(body.getString("user_open_id"))) {
                r.error(40097, "invalid args: order not exist");
            } else {
                remove(r, a.orders, "order_id", 0, null);
            }
        });
    }

    /** Removes what the body's key names from the store; WeChat's error when it is not there. */
    private static void remove(Route r, Map<String, JSONObject> store, String key, int errcode, String errmsg) throws Exception {
        if (store.remove(String.valueOf(r.json().getString(key))) == null) {
            r.error(errcode, errmsg);
        } else {
            r.ok(Map.of());
        }
    }

    interface AccountHandler {
        void handle(Route r, Account a) throws Exception;
    }

    /** A call whose access_token must be one the stand-in knows. */
    private static void route(String path, AccountHandler handler) {
        Stubs.route(WX, path, r -> {
            Account a = account(r, null);
            if (a != null) {
                handler.handle(r, a);
            }
        });
    }

    /**
     * The account of the call's access_token: in the query (or form), or a multipart field of an
     * upload.
     */
    private static Account account(Route r, Map<String, Part> form) throws Exception {
        String token = r.query.get("access_token");
        if (token == null && form != null && form.containsKey("access_token")) {
            token = form.get("access_token").text();
        }
        String owner = Tokens.owner(token);
        if (owner == null) {
            r.error(40001, "invalid credential, access_token is invalid or not latest");
            return null;
        }
        return ACCOUNTS.computeIfAbsent(owner, k -> new Account());
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String newId() {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, 43);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void customSend(Route r, Account a) throws Exception {
        JSONObject m = r.json();
        String type = m.getString("msgtype");
        JSONObject body = type == null ? null : m.getJSONObject(type);
        if (empty(m.getString("touser"))) {
            r.error(40003, "invalid openid");
        } else if (!Set.of("text", "image", "miniprogrampage").contains(type) || body == null) {
            r.error(40008, "invalid message type");
        } else if ("text".equals(type) && empty(body.getString("content"))) {
            r.error(44004, "empty content");
        } else if (!"text".equals(type) && !a.media.containsKey(String.valueOf(body.getString("image".equals(type) ? "media_id" : "thumb_media_id")))) {
            r.error(40007, "invalid media_id");
        } else {
            a.sent.add(m);
            r.ok(Map.of());
        }
    }

    /** Mass send to a list of openids (at least two) or, for sendall, to everyone or a tag. */
    private static void mass(Route r, Account a, boolean all) throws Exception {
        JSONObject m = r.json();
        String type = m.getString("msgtype");
        JSONObject body = type == null ? null : m.getJSONObject(type);
        JSONArray touser = m.getJSONArray("touser");
        JSONObject filter = m.getJSONObject("filter");
        // Only text, image and mpnews are accepted; WeChat's mass send also takes voice, mpvideo
        // and wxcard, which get 40008 here.
        if (!Set.of("text", "image", "mpnews").contains(type) || body == null) {
            r.error(40008, "invalid message type");
        } else if (!all && (touser == null || touser.size() < 2 || touser.size() > 10000)) {
            r.error(40130, "invalid openid list size, at least two openid");
        } else if (all && (filter == null || !filter.getBooleanValue("is_to_all") && filter.get("tag_id") == null)) {
            r.error(40097, "invalid args: filter");
        } else if ("text".equals(type) ? empty(body.getString("content")) : !massMedia(a, type, body.getString("media_id"))) {
            r.error("text".equals(type) ? 44004 : 40007, "text".equals(type) ? "empty content" : "invalid media_id");
        } else {
            JSONObject mass = new JSONObject(m);
            long msgId = IDS.incrementAndGet();
            mass.put("msg_id", msgId);
            mass.put("msg_data_id", IDS.incrementAndGet());
            // Every mass message is recorded as SEND_SUCCESS at once; in WeChat the send runs
            // asynchronously, so mass/get can also report SENDING or SEND_FAIL.
            mass.put("msg_status", "SEND_SUCCESS");
            a.masses.put(String.valueOf(msgId), mass);
            r.ok(Map.of("msg_id", msgId, "msg_data_id", mass.getLongValue("msg_data_id")));
        }
    }

    /** mpnews needs a permanent news material, image a temporary medium or a permanent material. */
    private static boolean massMedia(Account a, String type, String mediaId) {
        JSONObject material = a.materials.get(String.valueOf(mediaId));
        return "mpnews".equals(type) ? material != null && "news".equals(material.getString("type"))
                : material != null || a.media.containsKey(String.valueOf(mediaId));
    }

    /** media/upload (temporary) and material/add_material (permanent): multipart with media, type and access_token. */
    private static void upload(Route r, boolean permanent) throws Exception {
        Map<String, Part> form = multipart(r);
        Account a = account(r, form);
        if (a == null) {
            return;
        }
        String type = form.containsKey("type") ? form.get("type").text() : r.query.get("type");
        Part media = form.get("media");
        // Only image and thumb uploads are accepted; WeChat's media/upload and add_material also
        // take voice and video, which this stub refuses with 40004.
        if (!"image".equals(type) && !"thumb".equals(type)) {
            r.error(40004, "invalid media type");
            return;
        }
        if (!checkMedia(r, media, "thumb".equals(type) ? 64 * 1024 : 2 * 1024 * 1024)) {
            return;
        }
        String mediaId = newId();
        JSONObject stored = new JSONObject(true);
        stored.put("media_id", mediaId);
        stored.put("type", type);
        stored.put("name", media.filename);
        stored.put("content_type", media.type);
        stored.put("bytes", media.bytes);
        stored.put("update_time", now());
        if (permanent) {
            stored.put("url", "http://mmbiz.qpic.cn/mmbiz_" + type + "/" + mediaId + "/0");
            a.materials.put(mediaId, stored);
            r.ok("image".equals(type) ? Map.of("media_id", mediaId, "url", stored.getString("url")) : Map.of("media_id", mediaId));
        } else {
            a.media.put(mediaId, stored);
            r.ok(Map.of("type", type, "media_id", mediaId, "created_at", now()));
        }
    }

    /** media/uploadimg: an image for use inside news, jpg or png under 1 MB; answers its URL. */
    private static void uploadNewsImage(Route r) throws Exception {
        Map<String, Part> form = multipart(r);
        Account a = account(r, form);
        if (a == null || !checkMedia(r, form.get("media"), 1024 * 1024)) {
            return;
        }
        String kind = imageKind(form.get("media").bytes);
        if (!"png".equals(kind) && !"jpg".equals(kind)) {
            r.error(40113, "unsupported file type");
            return;
        }
        String url = "http://mmbiz.qpic.cn/mmbiz_" + kind + "/" + newId() + "/0";
        a.newsImages.put(url, form.get("media").bytes);
        r.ok(Map.of("url", url));
    }

    /** A present image (image or thumb, the types the service uploads) under the size limit. */
    private static boolean checkMedia(Route r, Part media, int limit) throws Exception {
        if (media == null || media.bytes.length == 0) {
            r.error(41005, "media data missing");
        } else if (media.bytes.length > limit) {
            r.error(40009, "invalid image size");
        } else if (imageKind(media.bytes) == null) {
            r.error(40113, "unsupported file type");
        } else {
            return true;
        }
        return false;
    }

    /** The image format by its first bytes, or null when they are no image's. */
    private static String imageKind(byte[] b) {
        String head = new String(b, 0, Math.min(4, b.length), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u0089PNG") ? "png" : head.startsWith("\u00ff\u00d8\u00ff") ? "jpg"
                : head.startsWith("GIF8") ? "gif" : head.startsWith("BM") ? "bmp" : null;
    }

    /** multipart/form-data parsed into its parts by name. */
    static Map<String, Part> multipart(Route r) {
        Map<String, Part> parts = new HashMap<>();
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (bm == null || !bm.find()) {
            return parts;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= r.body.length || r.body[start] == '-' && r.body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(r.body, delim, headerEnd + 4);
            if (next < 0) {
                break;
            }
            Part p = new Part();
            for (String h : new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = headerParam(h, "name");
                    p.filename = headerParam(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.type = h.substring("content-type:".length()).trim();
                }
            }
            p.bytes = Arrays.copyOfRange(r.body, headerEnd + 4, next - 2);
            if (p.name != null) {
                parts.put(p.name, p);
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static List<JSONObject> materials(Account a, String type) {
        synchronized (a.materials) {
            return a.materials.values().stream().filter(m -> type.equals(m.getString("type"))).collect(Collectors.toList());
        }
    }

    /** An article of a news material: title, content and a permanent image as thumb_media_id. */
    private static boolean checkArticle(Route r, Account a, JSONObject article) throws Exception {
        JSONObject thumb = article == null ? null : a.materials.get(String.valueOf(article.getString("thumb_media_id")));
        if (article == null || empty(article.getString("title"))) {
            r.error(40097, "invalid args: title");
        } else if (empty(article.getString("content"))) {
            r.error(44004, "empty content");
        } else if (thumb == null || !Set.of("image", "thumb").contains(thumb.getString("type"))) {
            r.error(40007, "invalid media_id");
        } else {
            return true;
        }
        return false;
    }

    private static void addNews(Route r, Account a) throws Exception {
        JSONArray articles = r.json().getJSONArray("articles");
        if (articles == null || articles.isEmpty() || articles.size() > 8) {
            r.error(40097, "invalid args: articles");
            return;
        }
        for (int i = 0; i < articles.size(); i++) {
            if (!checkArticle(r, a, articles.getJSONObject(i))) {
                return;
            }
        }
        String mediaId = newId();
        JSONObject news = new JSONObject(true);
        news.put("media_id", mediaId);
        news.put("type", "news");
        news.put("news_item", articles);
        news.put("update_time", now());
        a.materials.put(mediaId, news);
        r.ok(Map.of("media_id", mediaId));
    }

    /** update_news: replaces article index of a news material by the one article sent. */
    private static void updateNews(Route r, Account a) throws Exception {
        JSONObject body = r.json();
        JSONObject news = a.materials.get(String.valueOf(body.getString("media_id")));
        if (news == null || !"news".equals(news.getString("type"))) {
            r.error(40007, "invalid media_id");
            return;
        }
        JSONArray items = news.getJSONArray("news_item");
        int index = body.getIntValue("index");
        if (index < 0 || index >= items.size()) {
            r.error(40114, "invalid index value");
            return;
        }
        JSONObject article = body.getJSONObject("articles");
        if (!checkArticle(r, a, article)) {
            return;
        }
        items.set(index, article);
        news.put("update_time", now());
        r.ok(Map.of());
    }

    /** get_material: news as JSON, any other material as its bytes, like WeChat. */
    private static void getMaterial(Route r, Account a) throws Exception {
        JSONObject m = a.materials.get(String.valueOf(r.json().getString("media_id")));
        if (m == null) {
            r.error(40007, "invalid media_id");
        } else if ("news".equals(m.getString("type"))) {
            r.json(Map.of("news_item", m.getJSONArray("news_item"), "update_time", m.getLongValue("update_time")));
        } else {
            r.ex.getResponseHeaders().set("Content-disposition", "attachment; filename=\"" + m.getString("name") + "\"");
            r.send(200, m.getString("content_type") == null ? "application/octet-stream" : m.getString("content_type"), (byte[]) m.get("bytes"));
        }
    }

    private static void batchget(Route r, Account a) throws Exception {
        JSONObject body = r.json();
        String type = body.getString("type");
        int offset = body.getIntValue("offset");
        int count = body.getIntValue("count");
        if (!Set.of("image", "video", "voice", "news").contains(type)) {
            r.error(40004, "invalid media type");
            return;
        }
        if (offset < 0 || count < 1 || count > 20) {
            r.error(40097, "invalid args: offset or count");
            return;
        }
        List<JSONObject> all = materials(a, type);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()))) {
            JSONObject item = new JSONObject(true);
            item.put("media_id", m.getString("media_id"));
            if ("news".equals(type)) {
                item.put("content", Map.of("news_item", m.getJSONArray("news_item")));
            } else {
                item.put("name", m.getString("name"));
                item.put("url", m.getString("url"));
            }
            item.put("update_time", m.getLongValue("update_time"));
            items.add(item);
        }
        r.ok(Map.of("total_count", all.size(), "item_count", items.size(), "item", items));
    }

    /** api_add_template: copies a template of the library, by its short id, to the account (25 at most). */
    private static void addTemplate(Route r, Account a) throws Exception {
        JSONObject template = library.getJSONObject(String.valueOf(r.json().getString("template_id_short")));
        if (template == null) {
            r.error(40037, "invalid template_id");
            return;
        }
        if (a.templates.size() >= 25) {
            r.error(45026, "template num exceeds limit");
            return;
        }
        JSONObject own = new JSONObject(true);
        own.put("template_id", newId());
        own.putAll(template);
        a.templates.put(own.getString("template_id"), own);
        r.ok(Map.of("template_id", own.getString("template_id")));
    }

    private static void templateSend(Route r, Account a) throws Exception {
        JSONObject m = r.json();
        if (!a.templates.containsKey(String.valueOf(m.getString("template_id")))) {
            r.error(40037, "invalid template_id");
        } else if (empty(m.getString("touser"))) {
            r.error(40003, "invalid openid");
        } else {
            long msgid = IDS.incrementAndGet();
            m.put("msgid", msgid);
            a.sent.add(m);
            r.ok(Map.of("msgid", msgid));
        }
    }

    /** importproduct: every product needs item_code, title and skus with sku_id; stored by item_code. */
    private static void importProduct(Route r, Account a) throws Exception {
        if ("GET".equals(r.method())) {
            r.ok(Map.of("product_list", new ArrayList<>(a.products.values())));
            return;
        }
        JSONArray products = r.json().getJSONArray("product_list");
        if (products == null || products.isEmpty()) {
            r.error(40097, "invalid args: product_list");
            return;
        }
        for (int i = 0; i < products.size(); i++) {
            JSONObject p = products.getJSONObject(i);
            JSONArray skus = p.getJSONArray("sku_list");
            if (empty(p.getString("item_code")) || empty(p.getString("title")) || skus == null || skus.isEmpty()
                    || skus.stream().anyMatch(s -> empty(((JSONObject) s).getString("sku_id")))) {
                r.error(40097, "invalid args: product " + i);
                return;
            }
        }
        products.forEach(p -> a.products.put(((JSONObject) p).getString("item_code"), (JSONObject) p));
        r.ok(Map.of());
    }

    /**
     * importorder: action add-order stores the orders (order_id, status and the buyer's
     * ext_info.user_open_id are needed); update-order changes the status and the ext_info fields
     * sent of orders the account holds for that buyer. Nothing is stored when one order is bad.
     */
    private static void importOrder(Route r, Account a) throws Exception {
        if ("GET".equals(r.method())) {
            r.ok(Map.of("order_list", new ArrayList<>(a.orders.values())));
            return;
        }
        String action = r.query.get("action");
        JSONArray orders = r.json().getJSONArray("order_list");
        if (!"add-order".equals(action) && !"update-order".equals(action)) {
            r.error(40097, "invalid args: action");
            return;
        }
        if (orders == null || orders.isEmpty()) {
            r.error(40097, "invalid args: order_list");
            return;
        }
        for (int i = 0; i < orders.size(); i++) {
            JSONObject o = orders.getJSONObject(i);
            JSONObject ext = o.getJSONObject("ext_info");
            String openid = ext == null ? null : ext.getString("user_open_id");
            JSONObject held = a.orders.get(String.valueOf(o.getString("order_id")));
            if (empty(o.getString("order_id")) || o.get("status") == null || empty(openid)) {
                r.error(40097, "invalid args: order " + i);
                return;
            }
            if ("update-order".equals(action) && (held == null || !openid.equals(held.getJSONObject("ext_info").getString("user_open_id")))) {
                r.error(40097, "invalid args: order not exist " + o.getString("order_id"));
                return;
            }
        }
        for (int i = 0; i < orders.size(); i++) {
            JSONObject o = orders.getJSONObject(i);
            JSONObject held = a.orders.get(o.getString("order_id"));
            if ("add-order".equals(action)) {
                a.orders.put(o.getString("order_id"), o);
            } else {
                held.put("status", o.get("status"));
                held.getJSONObject("ext_info").putAll(o.getJSONObject("ext_info"));
            }
        }
        r.ok(Map.of());
    }
}
