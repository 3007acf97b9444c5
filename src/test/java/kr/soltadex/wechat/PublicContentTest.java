/*
 * Exercises the public-account and mini-program routes for messages, mass sends, permanent
 * materials, message templates and mall products and orders. Each test makes a change through
 * `post` and then reads it back, either through the service's own read routes, counts and lists,
 * or, for the mall, straight from the mall API via `mallStore` using the account's stored
 * authorizer token. `putOss` writes arbitrary bytes under the OSS path so that rejections can be
 * driven by content and size rather than by URL. Counts are taken before each change and compared
 * afterwards, so the tests tolerate data already present in the store.
 */
package kr.soltadex.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Messages, materials, templates and the mall of a public account, read back
 * through the service's routes from the WeChat stand-in's store.
 */
public class PublicContentTest extends ApiTest {
    private static final String PUBLIC = "wxpublic00000001";
    private static final String MINI = "wxminimessage001";
    private static final String PNG = "http://127.0.0.1:8083/wechat/sns/demo.png";
    /** Not on the OSS domain: the service must not fetch it. */
    private static final String INTERNAL = "http://127.0.0.1:8082/vip/syncContacts";

    @Test
    public void messagesAreSentAndAMassReadsBackUntilDeleted() throws Exception {
        JSONObject media = post("/wechat/mp/message/uploadTempMedia", data("public_appid", MINI, "url", PNG));
        assertEquals("SUCCESS", media.getString("status"));
        assertNotNull(media.getJSONObject("data").getString("media_id"));
        assertEquals("图片地址须为OSS地址", post("/wechat/mp/message/uploadTempMedia", data("public_appid", MINI, "url", INTERNAL)).getString("msg"));
        // The file name ends in .png but holds 100 zero bytes, so a type check based on content
        // has to turn it down even though the URL passes the OSS check.
        JSONObject refused = post("/wechat/mp/message/uploadTempMedia", data("public_appid", MINI, "url", putOss("not-image.png", new byte[100])));
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("unsupported file type", refused.getString("msg"));
        // The three supported kinds are text, image and miniprogrampage; both of the last two
        // point at the same OSS PNG. Each message is passed as the assertion label so a failure
        // shows which one broke.
        for (String message : Arrays.asList(
                "{\"touser\":\"o6msg01\",\"msgtype\":\"text\",\"text\":{\"content\":\"您好\"}}",
                "{\"touser\":\"o6msg01\",\"msgtype\":\"image\",\"image\":{\"image_url\":\"" + PNG + "\"}}",
                "{\"touser\":\"o6msg01\",\"msgtype\":\"miniprogrampage\",\"miniprogrampage\":{\"title\":\"新品\","
                        + "\"pagepath\":\"pages/index\",\"image_url\":\"" + PNG + "\"}}")) {
            assertEquals(message, "SUCCESS", post("/wechat/mp/message/sendMessage",
                    data("public_appid", MINI, "message_data", message)).getString("status"));
        }
        assertEquals("invalid message type", post("/wechat/mp/message/sendMessage", data("public_appid", MINI,
                "message_data", "{\"touser\":\"o6msg01\",\"msgtype\":\"voice\",\"voice\":{}}")).getString("msg"));

        // Two openids is the smallest list that is accepted. The msg_id returned here is what ties
        // the get and delete calls below to this mass.
        JSONObject mass = post("/wechat/mp/message/mass", data("public_appid", PUBLIC, "msg_type", "text",
                "content", "春季上新", "openids", Arrays.asList("o6msg01", "o6msg02")));
        String msgId = mass.getJSONObject("data").getString("msg_id");
        JSONObject get = post("/wechat/mp/message/getMass", data("public_appid", PUBLIC, "msg_id", msgId));
        assertEquals("SEND_SUCCESS", get.getJSONObject("data").getString("msg_status"));
        assertEquals("SUCCESS", post("/wechat/mp/message/delMass", data("public_appid", PUBLIC, "msg_id", msgId)).getString("status"));
        // Once a mass is deleted it cannot be read back, so getMass must fail.
        assertEquals("FAILED", post("/wechat/mp/message/getMass", data("public_appid", PUBLIC, "msg_id", msgId)).getString("status"));
        // With is_to_all set, no openids are needed and the fan-count bound is not applied.
        assertEquals("SUCCESS", post("/wechat/mp/message/mass", data("public_appid", PUBLIC, "msg_type", "text",
                "content", "全员通知", "is_to_all", true)).getString("status"));

        assertEquals("消息类型不存在", post("/wechat/mp/message/mass", data("public_appid", PUBLIC, "msg_type", "video",
                "openids", Arrays.asList("o6msg01", "o6msg02"))).getString("msg"));
        // A single openid is under the lower bound given in the message, so the mass is refused
        // before it is sent.
        assertEquals("微信粉丝最少2个，最多10000个", post("/wechat/mp/message/mass", data("public_appid", PUBLIC,
                "msg_type", "text", "content", "hi", "openids", Arrays.asList("o6msg01"))).getString("msg"));
    }

    @Test
    public void materialsAddedAreCountedListedThenGoneAfterDelete() throws Exception {
        // Counts are taken first so that the later checks are relative deltas and do not depend on
        // what the account already holds.
        int images = materialCount("image");
        int news = materialCount("news");
        JSONObject image = post("/wechat/mp/material/addImage", data("public_appid", PUBLIC, "content", data("url", PNG, "title", "封面")));
        String thumb = image.getJSONObject("data").getString("media_id");
        JSONObject stored = post("/wechat/mp/material/getMaterialInfo", data("public_appid", PUBLIC, "media_id", thumb)).getJSONObject("data");
        // The stored bytes must equal the source image byte for byte. The expected name is the
        // fixed temp.jpg even though the content type is image/png.
        assertArrayEquals(rest.getForObject(PNG, byte[].class), stored.getBytes("bytes"));
        assertEquals("temp.jpg image/png", stored.getString("filename") + " " + stored.getString("contentType"));
        // addNewsImage gives back a URL for images inside article bodies; it is placed in the
        // article's HTML below and is not a counted material.
        String inline = post("/wechat/mp/material/addNewsImage", data("public_appid", PUBLIC, "url", PNG)).getJSONObject("data").getString("url");
        assertTrue(inline, inline.startsWith("http://mmbiz.qpic.cn/"));
        assertEquals("图片地址须为OSS地址", post("/wechat/mp/material/addImage", data("public_appid", PUBLIC, "content", data("url", INTERNAL))).getString("msg"));
        assertEquals("图片地址须为OSS地址", post("/wechat/mp/material/addNewsImage", data("public_appid", PUBLIC, "url", INTERNAL)).getString("msg"));
        String notImage = putOss("not-image.png", new byte[100]);
        JSONObject refused = post("/wechat/mp/material/addNewsImage", data("public_appid", PUBLIC, "url", notImage));
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("unsupported file type", refused.getString("msg"));
        JSONObject article = data("title", "春季上新", "thumb_media_id", thumb, "author", "编辑部",
                "digest", "新品", "content", "<p>正文<img src=\"" + inline + "\"></p>", "show_cover_pic", "1");
        // The thumbnail must be a permanent image's media_id, so the article needs the addImage
        // result from above.
        String newsId = post("/wechat/mp/material/addNews", data("public_appid", PUBLIC, "content", Arrays.asList(article)))
                .getJSONObject("data").getString("media_id");
        // The images that addNewsImage added are not counted, so image goes up by one (addImage)
        // and news goes up by one (addNews).
        assertEquals(images + 1, materialCount("image"));
        assertEquals(news + 1, materialCount("news"));

        // The same article object is reused for the edit, so only the title changes between the
        // add and the modify.
        article.put("title", "夏季上新");
        assertEquals("SUCCESS", post("/wechat/mp/material/modNews", data("public_appid", PUBLIC, "media_id", newsId,
                "content", Arrays.asList(article))).getString("status"));
        JSONObject info = post("/wechat/mp/material/getMaterialInfo", data("public_appid", PUBLIC, "media_id", newsId));
        assertEquals("夏季上新", info.getJSONObject("data").getJSONArray("news_item").getJSONObject(0).getString("title"));
        // Offset 0 with a count of 20 reads the first page only, so this assumes the new article
        // appears within the first twenty news items.
        JSONObject list = post("/wechat/mp/material/getBatchMaterial", data("public_appid", PUBLIC,
                "material_type", "news", "offset", 0, "count", 20)).getJSONObject("data");
        assertTrue(list.toJSONString(), list.getJSONArray("item").toJSONString().contains(newsId));

        assertEquals("SUCCESS", post("/wechat/mp/material/delMaterial", data("public_appid", PUBLIC, "media_id", newsId)).getString("status"));
        assertEquals(news, materialCount("news"));
        assertEquals("invalid media_id", post("/wechat/mp/material/getMaterialInfo", data("public_appid", PUBLIC, "media_id", newsId)).getString("msg"));

        // 3 * 1024 * 1024 is 3,145,728 bytes, which is over the 2M limit named in the error, so
        // the upload is refused.
        String big = putOss("content-big.png", new byte[3 * 1024 * 1024]);
        assertEquals("文件大小超出2M,请检查图片大小", post("/wechat/mp/material/addImage",
                data("public_appid", PUBLIC, "content", data("url", big, "title", "大图"))).getString("msg"));
        // The refused upload adds nothing, so the image count stays where addImage left it.
        assertEquals(images + 1, materialCount("image"));
    }

    /** What the WeChat stand-in's mall holds for the account (a GET on importproduct or importorder), by key. */
    private JSONObject mallStore(String call, String key, String value) {
        // The mall is read with the access token the service keeps for the account in
        // def_wechat_public, so the read sees the same store the service wrote to.
        String token = (String) mongoTemplate.getCollection("def_wechat_public").findOne(new BasicDBObject("appid", PUBLIC)).get("authorizer_access_token");
        JSONObject held = JSON.parseObject(rest.getForObject("https://api.weixin.qq.com/mall/" + call + "?access_token=" + token, String.class));
        // importproduct answers with product_list and every other call is read as order_list. The
        // return is null when no entry has a matching string at the key.
        JSONArray list = held.getJSONArray(call.equals("importproduct") ? "product_list" : "order_list");
        return list.stream().map(o -> (JSONObject) o).filter(o -> value.equals(o.getString(key))).findFirst().orElse(null);
    }

    /** Stores a file on the OSS stand-in under the OSS domain and returns its URL. */
    private static String putOss(String name, byte[] bytes) throws Exception {
        String url = "http://127.0.0.1:8083/wechat/test/" + name;
        // A plain HttpURLConnection PUT is used to upload the raw bytes, with doOutput set so a
        // body can be written.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(bytes);
        }
        // The status is read after the stream is closed, which also completes the request. Any
        // answer other than 200 fails the calling test.
        assertEquals(200, put.getResponseCode());
        return url;
    }

    private int materialCount(String type) {
        JSONObject answer = post("/wechat/mp/material/getMaterialCount", data("public_appid", PUBLIC, "material_type", type));
        // A failed lookup reads as 0, the same as an empty count, so the before/after deltas still
        // hold when no material of that type exists yet.
        return "SUCCESS".equals(answer.getString("status")) ? answer.getJSONObject("data").getIntValue("count") : 0;
    }

    @Test
    public void templateAddedCanBeSentThenDeleted() {
        int before = templateCount();
        // Adding by short template id makes the account gain one template, which the count check
        // after this confirms.
        String templateId = post("/wechat/mp/template/getBatchMsgTemplate", data("public_appid", PUBLIC, "template_id_short", "TM00015"))
                .getJSONObject("data").getString("template_id");
        assertEquals(before + 1, templateCount());
        JSONArray templates = post("/wechat/mp/template/getMsgTemplateInfo", data("public_appid", PUBLIC)).getJSONObject("data").getJSONArray("template_list");
        // The newly added template is expected last in the list, with the title given to this
        // short id.
        assertEquals("订单支付成功", templates.getJSONObject(templates.size() - 1).getString("title"));

        // The same request body is reused after the delete to show that the deleted template_id is
        // refused.
        JSONObject send = data("public_appid", PUBLIC, "template_id", templateId, "open_id", "o6tpl01", "url", "http://example.com/order/1",
                "data", data("first", data("value", "支付成功", "color", "#173177"), "orderMoneySum", data("value", "30.00元", "color", "#173177")));
        JSONObject sent = post("/wechat/mp/template/sendMsgTemplate", send);
        assertEquals("SUCCESS", sent.getString("status"));
        assertNotNull(sent.getJSONObject("data").getLong("msgid"));
        assertEquals("SUCCESS", post("/wechat/mp/template/delMsgTemplate", data("public_appid", PUBLIC, "template_id", templateId)).getString("status"));
        assertEquals("invalid template_id", post("/wechat/mp/template/sendMsgTemplate", send).getString("msg"));
        assertEquals(before, templateCount());
    }

    private int templateCount() {
        return post("/wechat/mp/template/getMsgTemplateCount", data("public_appid", PUBLIC)).getJSONObject("data").getIntValue("count");
    }

    @Test
    public void ordersImportedUpdatedAndDeletedChangeTheStore() {
        List<JSONObject> images = Arrays.asList(data("image_url", PNG));
        // Two SKUs differ only in stock (0 and 5), so that the status derived from stock can be
        // compared in the store.
        JSONObject product = data("product_id", "P6001", "product_name", "帆布鞋", "product_description", "经典款", "class_name", "鞋",
                "status", "1", "product_image_url", images, "skus", Arrays.asList(
                        data("code", "P6001-40", "price", "199.00", "stock", 0, "spec_array", Arrays.asList(data("spec_name", "尺码", "spec_item_name", "40"))),
                        data("code", "P6001-41", "price", "199.00", "stock", 5, "spec_array", Arrays.asList(data("spec_name", "尺码", "spec_item_name", "41")))));
        JSONObject imported = post("/wechat/mp/mall/importProduct", data("mini_appid", PUBLIC, "products", Arrays.asList(product)));
        assertEquals("0", imported.getString("code"));
        JSONArray skus = mallStore("importproduct", "item_code", "P6001").getJSONArray("sku_list");
        // The SKU with zero stock is expected to be stored with status 3, and the SKU in stock
        // with status 1, in the order given.
        assertEquals("3", skus.getJSONObject(0).getString("status"));
        assertEquals("1", skus.getJSONObject(1).getString("status"));

        // amounts in cents: 19.99 x 100 is 1998.9999999999998 as a double
        JSONObject order = data("order_no", "M6001", "order_id", "6001", "created_date", "2024-03-01 10:00:00",
                "pay_date", "2024-03-01 10:01:00", "order_amount_pay", 19.99, "transaction_id", "4200000001", "pay_status", "1",
                "order_status", "0", "discount_amount", 0.29, "order_freight", 0.57, "order_vip", data("open_id", "o6mall01"),
                "logisticsList", Arrays.asList(), "productList", Arrays.asList(data("product_id", "P6001", "sku_id", "P6001-40",
                        "product_amount", 19.99, "product_price", 19.99, "product_num", 1, "product_name", "帆布鞋",
                        "class_name", "鞋", "product_image_url", images)));
        // Amounts go in as yuan and are stored in cents. For 19.99 the product is
        // 1998.9999999999998, so the expected 1999 is reached only by rounding; truncation would
        // give 1998. Likewise 0.29 and 0.57 give 28.999999999999996 and 56.99999999999999, which
        // must become 29 and 57.
        assertEquals("SUCCESS", post("/wechat/mp/mall/importOrder", data("mini_appid", PUBLIC, "is_history", "0", "orders", Arrays.asList(order))).getString("status"));
        JSONObject sent = mallStore("importorder", "order_id", "M6001");
        JSONObject ext = sent.getJSONObject("ext_info");
        JSONObject item = ext.getJSONObject("product_info").getJSONArray("item_list").getJSONObject(0);
        assertEquals(Arrays.asList(1999, 1999, 1999, 29, 57), Arrays.asList(sent.getInteger("fee"), item.getInteger("total_fee"),
                item.getInteger("original_price"), ext.getJSONObject("promotion_info").getInteger("discount_fee"), ext.getJSONObject("express_info").getInteger("price")));

        JSONObject unpaid = data("order_no", "M6002", "order_id", "6002", "created_date", "2024-03-01 11:00:00", "order_amount_pay", 5.0,
                "pay_status", "0", "order_status", "0", "discount_amount", 0, "order_freight", 0, "order_vip", data("open_id", "o6mall01"),
                "logisticsList", Arrays.asList(), "productList", Arrays.asList());
        // An unpaid order with no products and no logistics is still accepted.
        assertEquals("SUCCESS", post("/wechat/mp/mall/importOrder", data("mini_appid", PUBLIC, "is_history", "0", "orders", Arrays.asList(unpaid))).getString("status"));
        // The date uses slashes instead of the dash format of the other orders, which makes this
        // order invalid.
        JSONObject badDate = data("order_no", "M6003", "created_date", "2024/03/01");
        badDate.putAll(data("order_id", "6003", "order_amount_pay", 5.0, "pay_status", "0", "order_status", "0", "discount_amount", 0, "order_freight", 0,
                "order_vip", data("open_id", "o6mall01"), "logisticsList", Arrays.asList(), "productList", Arrays.asList()));
        unpaid.put("order_no", "M6004");
        // The batch fails as a whole: M6004 is valid on its own, yet the bad date in the second
        // order keeps it out of the store.
        assertEquals("FAILED", post("/wechat/mp/mall/importOrder", data("mini_appid", PUBLIC, "is_history", "0", "orders", Arrays.asList(unpaid, badDate))).getString("status"));
        assertNull(mallStore("importorder", "order_id", "M6004"));
        // The paid order is moved to shipped with one logistics entry; `update` holds a reference
        // to this object, so the edits show up in it.
        order.put("order_status", "1");
        order.put("logisticsList", Arrays.asList(data("logistics_time", "2024-03-02 09:00:00", "wx_company_id", 2,
                "wx_company_name", "顺丰速运", "logistics_code", "SF6001", "product_list", Arrays.asList(data("product_id", "P6001")))));
        JSONObject update = data("mini_appid", PUBLIC, "is_history", "0", "orders", Arrays.asList(order));
        unpaid.put("order_no", "M6002");
        // Putting "tomorrow" in logistics_time makes the second order invalid for the mixed update
        // below.
        unpaid.put("logisticsList", Arrays.asList(data("logistics_time", "tomorrow", "product_list", Arrays.asList())));
        assertEquals("FAILED", post("/wechat/mp/mall/updateOrder", data("mini_appid", PUBLIC, "is_history", "0", "orders", Arrays.asList(order, unpaid))).getString("status"));
        // The failed mixed update leaves M6001 as it was, with the store status 3 it got when
        // imported paid.
        assertEquals(3, mallStore("importorder", "order_id", "M6001").getIntValue("status"));
        assertEquals("SUCCESS", post("/wechat/mp/mall/updateOrder", update).getString("status"));
        // Once the valid update goes through, the stored status moves from 3 to 4.
        assertEquals(4, mallStore("importorder", "order_id", "M6001").getIntValue("status"));
        assertEquals("SUCCESS", post("/wechat/mp/mall/deleteOrder", data("mini_appid", PUBLIC, "order_no", "M6001", "open_id", "o6mall01")).getString("status"));
        // After deleteOrder, updating the same order fails with the store's error code prefixed to
        // the message.
        JSONObject gone = post("/wechat/mp/mall/updateOrder", update);
        assertEquals("FAILED", gone.getString("status"));
        assertTrue(gone.getString("msg"), gone.getString("msg").startsWith("40097:"));

        // The same order with an empty open_id is rejected on import, with code "-1" and the same
        // prefixed store error.
        order.put("order_vip", data("open_id", ""));
        JSONObject bad = post("/wechat/mp/mall/importOrder", data("mini_appid", PUBLIC, "is_history", "0", "orders", Arrays.asList(order)));
        assertEquals("-1", bad.getString("code"));
        assertTrue(bad.getString("msg"), bad.getString("msg").startsWith("40097:"));
    }
}
