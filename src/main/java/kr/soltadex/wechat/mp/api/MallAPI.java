/*
 * Wraps the WeChat mall HTTP endpoints for importing products, managing a user's shopping list,
 * and importing or deleting orders, as stateless static methods. Each method builds a fastjson
 * JSONObject body and POSTs it as UTF-8, using the JSON header inherited from BaseAPI and passing
 * the access token as a query parameter. LocalHttpClient then executes the request and maps the
 * JSON reply to a BaseResult. Nothing is cached here, so callers supply the token on every call.
 * Adding and updating orders share one URL and differ only in the action query parameter.
 */
package kr.soltadex.wechat.mp.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.List;

import weixin.popular.api.API;
import weixin.popular.api.BaseAPI;
import weixin.popular.bean.BaseResult;
import kr.soltadex.wechat.mp.bean.mall.Order;
import kr.soltadex.wechat.mp.bean.mall.Product;
import weixin.popular.client.LocalHttpClient;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;

/***
 * 微信商城商品、购物车和订单相关接口。
 */
public class MallAPI extends BaseAPI {

    /***
     * 导入商品
     */
    public static BaseResult importProduct(String access_token, List<Product> product_list){
        // The list is stored as is and becomes JSON only when entity.toString() runs below, so the
        // properties fastjson sees on Product decide the field names sent.
        JSONObject entity = new JSONObject();
        entity.put("product_list",product_list);

        // The token goes in the query string, not the body; the body is encoded explicitly as
        // UTF-8 so non-ASCII product text does not depend on the platform default charset.
        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/importproduct")
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        // The reply is read into BaseResult, so only the fields that class declares reach the
        // caller.
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }


    /****
     * 添加购物车。
     */
    public static BaseResult addShoppingList(String access_token,String user_open_id, JSONArray sku_product_list){
        // The body looks like {"user_open_id":"o1","sku_product_list":[...]}. The JSONArray is
        // embedded directly, so its entries must already be in the endpoint's format, because
        // nothing here converts them.
        JSONObject entity = new JSONObject();
        entity.put("user_open_id",user_open_id);
        entity.put("sku_product_list",sku_product_list);

        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/addshoppinglist")
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }


    /****
     * 删除购物车。
     */
    public static BaseResult deleteShoppingList(String access_token,String user_open_id, JSONArray sku_product_list){
        // Same body as addShoppingList; only the URL differs.
        JSONObject entity = new JSONObject();
        entity.put("user_open_id",user_open_id);
        entity.put("sku_product_list",sku_product_list);

        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/deleteshoppinglist")
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }


    /****
     * 删除全部购物车。
     */
    public static BaseResult deleteBizAllShoppingList(String access_token,String user_open_id){
        // Only the user id is sent; unlike the other shopping-list calls, the request carries no
        // item list.
        JSONObject entity = new JSONObject();
        entity.put("user_open_id",user_open_id);

        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/deletebizallshoppinglist")
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }

    /****
     * 添加订单。
     */
    public static BaseResult addOrder(String access_token,String is_history, List<Order> order_list){
        // is_history is not part of the body; it travels as a query parameter next to
        // action=add-order.
        JSONObject entity = new JSONObject();
        entity.put("order_list",order_list);

        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/importorder")
                .addParameter("action", "add-order")
                .addParameter("is_history", is_history)
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }

    /****
     * 修改订单。
     */
    public static BaseResult updateOrder(String access_token,String is_history, List<Order> order_list){
        JSONObject entity = new JSONObject();
        entity.put("order_list",order_list);

        // Same URL and body as addOrder; action=update-order is the only difference, so swapping
        // the two literals would turn updates into additions.
        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/importorder")
                .addParameter("action", "update-order")
                .addParameter("is_history", is_history)
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }


    /****
     * 删除订单。
     */
    public static BaseResult deleteOrder(String access_token,String user_open_id, String order_id){
        // Unlike the order import calls, deletion names one order by user and id, for example
        // {"user_open_id":"o1","order_id":"1001"}.
        JSONObject entity = new JSONObject();
        entity.put("user_open_id",user_open_id);
        entity.put("order_id",order_id);

        HttpUriRequest httpUriRequest = RequestBuilder.post()
                .setHeader(jsonHeader)
                .setUri("https://api.weixin.qq.com/mall/deleteorder")
                .addParameter("access_token", API.accessToken(access_token))
                .setEntity(new StringEntity(entity.toString(), Charset.forName("utf-8")))
                .build();
        return LocalHttpClient.executeJsonResult(httpUriRequest,BaseResult.class);
    }
}
