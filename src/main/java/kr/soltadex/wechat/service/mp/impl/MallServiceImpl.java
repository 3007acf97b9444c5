/*
 * Converts loosely typed JSON request data into mall beans (products, orders, express packages)
 * and sends them through MallAPI, one mini program per call. Every public method follows the same
 * path: read the payload, build the bean list, look up the mini program's info by mini_appid, hand
 * it to PublicManager, take an access token from it, call MallAPI, then map the BaseResult onto a
 * DataResponse. importOrder and updateOrder share one pay-status mapping and the
 * disposeExpressInfo helper, and both build their complete list before any remote call. Money
 * arrives as decimal doubles and leaves as rounded integer hundredths.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.wechat.mp.api.MallAPI;
import weixin.popular.bean.BaseResult;
import kr.soltadex.wechat.mp.bean.mall.Brand;
import kr.soltadex.wechat.mp.bean.mall.Express;
import kr.soltadex.wechat.mp.bean.mall.ExpressPackage;
import kr.soltadex.wechat.mp.bean.mall.Order;
import kr.soltadex.wechat.mp.bean.mall.OrderExtInfo;
import kr.soltadex.wechat.mp.bean.mall.OrderItem;
import kr.soltadex.wechat.mp.bean.mall.Page;
import kr.soltadex.wechat.mp.bean.mall.Product;
import kr.soltadex.wechat.mp.bean.mall.ProductAttr;
import kr.soltadex.wechat.mp.bean.mall.Sku;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.MallService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The only fields are the two injected collaborators, and PublicManager is given new info by each
 * call before its token is read.
 */
@Service
public class MallServiceImpl implements MallService {

    /**
     * Each method passes it the info for the request's mini_appid through setPublic and only then
     * calls getAccessToken.
     */
    @Autowired
    PublicManager publicManager;

    /**
     * Source of the info object handed to publicManager, looked up by the request's mini_appid.
     */
    @Autowired
    GetWechatInfo getWechatInfo;

    /**
     * Maps each entry of "products" to a Product with its images, a single category and one Sku
     * per entry of "skus", then imports the whole list in one MallAPI call. There is no catch
     * here: a missing array, or a sku without "stock" (a null Integer unboxed into int), throws
     * straight to the caller before anything is sent.
     */
    @Override
    public DataResponse importProduct(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        JSONArray products = data_obj.getJSONArray("products");
        List<Product> product_list = new ArrayList<>();
        for (int i=0; i<products.size(); i++){
            JSONObject product = products.getJSONObject(i);
            String product_id = product.getString("product_id");
            JSONArray image_url = product.getJSONArray("product_image_url");
            List<String> image_list = new ArrayList<>();
            // Each element of product_image_url is an object; only its image_url string is kept,
            // in the given order.
            for (int j=0; j<image_url.size(); j++){
                image_list.add(image_url.getJSONObject(j).getString("image_url"));
            }
            List<String> category_list = new ArrayList<>();
            // The category list always holds exactly one entry, the product's class_name, which is
            // null when that key is absent.
            category_list.add(product.getString("class_name"));
            String status = product.getString("status");
            JSONArray skus = product.getJSONArray("skus");
            List<Sku> sku_list = new ArrayList<>();
            // a sku without stock is sent with status "3", every other sku with the product's status
            for (int j=0; j<skus.size(); j++){
                JSONObject sku = skus.getJSONObject(j);
                int stock = sku.getInteger("stock");
                String sku_status = status;
                if (stock <= 0){
                    sku_status = "3";
                }
                List<ProductAttr> sku_attr_list = new ArrayList<>();
                JSONArray spec_array = sku.getJSONArray("spec_array");
                // Each spec entry becomes one attribute, spec_name as name and spec_item_name as
                // value; an empty spec_array gives a sku with no attributes.
                for (int k=0; k<spec_array.size(); k++){
                    ProductAttr attr = new ProductAttr();
                    attr.setName(spec_array.getJSONObject(k).getString("spec_name"));
                    attr.setValue(spec_array.getJSONObject(k).getString("spec_item_name"));
                    sku_attr_list.add(attr);
                }
                Sku s = new Sku();
                // The sku's code is sent as sku_id, and its price is passed on as the raw string,
                // with no conversion to hundredths as in the order methods.
                s.setSku_id(sku.getString("code"));
                s.setPrice(sku.getString("price"));
                s.setStatus(sku_status);
                s.setSku_attr_list(sku_attr_list);
                sku_list.add(s);
            }
            Product p = new Product();
            // The same product_id fills item_code and the detail path, e.g. product_id 42 gives
            // pages/product/detail?product_id=42.
            p.setItem_code(product_id);
            p.setTitle(product.getString("product_name"));
            p.setImage_list(image_list);
            p.setDesc(product.getString("product_description"));
            p.setSrc_wxapp_path("pages/product/detail?product_id="+product_id);
            p.setCategory_list(category_list);
            p.setSku_list(sku_list);
            product_list.add(p);
        }
        // The info must be set on publicManager before getAccessToken, so that the token is taken
        // after the manager has this mini program's info.
        JSONObject publicInfo = getWechatInfo.getPublicInfo(mini_appid);
        publicManager.setPublic(publicInfo);
        String access_token = publicManager.getAccessToken();
        BaseResult result = MallAPI.importProduct(access_token, product_list);
        // Only the BaseResult decides the outcome; on failure its errcode and errmsg are joined
        // with a colon into the message.
        if (result.isSuccess()){
            return dataResponse.setStatus(Status.SUCCESS).setCode("0");
        }else{
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(result.getErrcode()+":"+result.getErrmsg());
        }
    }

    /**
     * Builds one Order per entry of "orders"; all money fields are sent in cents, as double times
     * 100 rounded.
     */
    @Override
    public DataResponse importOrder(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        // is_history is not read here; it is forwarded unchanged as a string to MallAPI.addOrder.
        String is_history = data_obj.getString("is_history");
        JSONArray orders = data_obj.getJSONArray("orders");
        List<Order> order_list = new ArrayList<>();
        // An order that cannot be built fails the whole batch; nothing is sent.
        try {
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = orders.getJSONObject(i);
                String order_no = order.getString("order_no");
                String order_id = order.getString("order_id");
                String created_date = order.getString("created_date");
                String pay_date = order.getString("pay_date");
                double amount_pay = order.getDouble("order_amount_pay");
                String transaction_id = order.getString("transaction_id");
                String pay_status = order.getString("pay_status");
                String order_status = order.getString("order_status");
                // pay_status "1" gives 3, raised to 4 when order_status is also "1"; pay_status
                // "3" gives 5; anything else stays 0. For example pay_status "1" with order_status
                // "0" yields 3. A null pay_status throws and fails the batch.
                int status = 0;
                if (pay_status.equals("1")) {
                    status = 3;
                    if (order_status.equals("1")) {
                        status = 4;
                    }
                } else if (pay_status.equals("3")) {
                    status = 5;
                }
                double discount_amount = order.getDouble("discount_amount");
                // order_vip must be present; without it getString is called on null and the whole
                // batch fails.
                String open_id = order.getJSONObject("order_vip").getString("open_id");
                JSONArray productList = order.getJSONArray("productList");
                List<OrderItem> sku_list = new ArrayList<>();
                for (int j = 0; j < productList.size(); j++) {
                    JSONObject sku = productList.getJSONObject(j);
                    String product_id = sku.getString("product_id");
                    // Both amounts are scaled to hundredths but kept as doubles until rounded,
                    // because decimal doubles are inexact: 19.99 * 100 gives 1998.9999999999998,
                    // which rounds to 1999 instead of truncating to 1998.
                    double product_amount = sku.getDouble("product_amount") * 100;
                    double product_price = sku.getDouble("product_price") * 100;
                    int product_num = sku.getInteger("product_num");
                    // unit_price is the line amount divided by quantity and rounded, so it can
                    // differ from product_price: 10.00 over 3 pieces gives 1000 / 3 = 333.33, sent
                    // as 333, while total_fee stays 1000.
                    int unit_price = (int) Math.round(product_amount / product_num);
                    OrderItem s = new OrderItem();
                    s.setItem_code(product_id);
                    s.setSku_id(sku.getString("sku_id"));
                    s.setAmount(product_num);
                    // setAmount receives the quantity, not money; the money goes into total_fee.
                    s.setTotal_fee((int) Math.round(product_amount));
                    JSONArray image_url = sku.getJSONArray("product_image_url");
                    // only the first image is used as thumbnail
                    String thumb_url = "";
                    // An empty product_image_url leaves thumb_url as the empty string.
                    for (int k = 0; k < image_url.size(); k++) {
                        thumb_url = image_url.getJSONObject(k).getString("image_url");
                        break;
                    }
                    s.setThumb_url(thumb_url);
                    s.setTitle(sku.getString("product_name"));
                    s.setUnit_price(unit_price);
                    // original_price comes from product_price alone, independent of the
                    // amount-based unit_price.
                    s.setOriginal_price((int) Math.round(product_price));
                    List<String> category_list = new ArrayList<>();
                    category_list.add(sku.getString("class_name"));
                    s.setCategory_list(category_list);
                    Page item_detail_page = new Page();
                    item_detail_page.setPath("pages/product/detail?product_id=" + product_id);
                    s.setItem_detail_page(item_detail_page);
                    sku_list.add(s);
                }
                JSONObject product_info = new JSONObject();
                // The item list is wrapped in a plain JSONObject under the key item_list rather
                // than in a typed bean.
                product_info.put("item_list", sku_list);
                OrderExtInfo ext_info = new OrderExtInfo();
                ext_info.setProduct_info(product_info);
                double order_freight = order.getDouble("order_freight");
                JSONArray logistics_list = order.getJSONArray("logisticsList");
                // Shared with updateOrder; a null logisticsList or an unparsable logistics date
                // throws inside it and is caught below like any other build error.
                Express express = disposeExpressInfo(logistics_list, order_freight);
                ext_info.setExpress_info(express);
                JSONObject promotion_info = new JSONObject();
                // discount_amount is converted to cents the same way.
                promotion_info.put("discount_fee", (int) Math.round(discount_amount * 100));
                ext_info.setPromotion_info(promotion_info);
                Brand brand = new Brand();
                Page contact_detail_page = new Page();
                contact_detail_page.setKf_type(1);
                // The brand block carries only a contact page with kf_type set and no path.
                brand.setContact_detail_page(contact_detail_page);
                ext_info.setBrand_info(brand);
                ext_info.setPayment_method(1);
                ext_info.setUser_open_id(open_id);
                Page order_detail_page = new Page();
                // The detail page is keyed by order_id while the Order is identified by order_no,
                // so every entry needs both fields.
                order_detail_page.setPath("/pages/order_details?id=" + order_id);
                ext_info.setOrder_detail_page(order_detail_page);
                Order o = new Order();
                o.setOrder_id(order_no);
                // Both dates go through the same TimeUtils format; an unpaid order has no pay date,
                // any other missing or non-matching date throws and fails the batch.
                o.setCreate_time(TimeUtils.DATETIME_FORMAT_DATE.parse(created_date).getTime());
                if (StringUtils.isNotNull(pay_date)) {
                    o.setPay_finish_time(TimeUtils.DATETIME_FORMAT_DATE.parse(pay_date).getTime());
                }
                // The paid amount becomes fee in hundredths, e.g. 58.5 becomes 5850.
                o.setFee((int) Math.round(amount_pay * 100));
                o.setTrans_id(transaction_id);
                o.setStatus(status);
                o.setExt_info(ext_info);
                order_list.add(o);
            }
        }catch (Exception e){
            e.printStackTrace();
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据有误:" + e.getMessage());
        }
        JSONObject publicInfo = getWechatInfo.getPublicInfo(mini_appid);
        publicManager.setPublic(publicInfo);
        String access_token = publicManager.getAccessToken();
        // The whole list goes out in one call, so it succeeds or fails as a single result.
        BaseResult result = MallAPI.addOrder(access_token, is_history, order_list);
        if (result.isSuccess()){
            return dataResponse.setStatus(Status.SUCCESS).setCode("0");
        }else{
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(result.getErrcode()+":"+result.getErrmsg());
        }
    }

    /**
     * Sends a reduced Order per entry with only order_no, the mapped status, express info, open id
     * and detail page; fee, times, items, promotion and brand stay unset. As in importOrder, any
     * build error fails the batch before any remote call.
     */
    @Override
    public DataResponse updateOrder(DataRequest request){
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        String is_history = data_obj.getString("is_history");
        JSONArray orders = data_obj.getJSONArray("orders");
        List<Order> order_list = new ArrayList<>();
        try {
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = orders.getJSONObject(i);
                String order_no = order.getString("order_no");
                String order_id = order.getString("order_id");
                String pay_status = order.getString("pay_status");
                String order_status = order.getString("order_status");
                // Same mapping as importOrder: pay_status "1" with order_status "1" gives 4,
                // pay_status "1" alone 3, pay_status "3" gives 5, anything else 0.
                int status = 0;
                if (pay_status.equals("1")) {
                    status = 3;
                    if (order_status.equals("1")) {
                        status = 4;
                    }
                } else if (pay_status.equals("3")) {
                    status = 5;
                }
                OrderExtInfo ext_info = new OrderExtInfo();
                double order_freight = order.getDouble("order_freight");
                JSONArray logistics_list = order.getJSONArray("logisticsList");
                Express express = disposeExpressInfo(logistics_list, order_freight);
                ext_info.setExpress_info(express);
                // order_vip is still required here, though only its open_id is sent.
                String open_id = order.getJSONObject("order_vip").getString("open_id");
                ext_info.setUser_open_id(open_id);
                Page order_detail_page = new Page();
                order_detail_page.setPath("/pages/order_details?id=" + order_id);
                ext_info.setOrder_detail_page(order_detail_page);
                Order o = new Order();
                o.setOrder_id(order_no);
                o.setStatus(status);
                o.setExt_info(ext_info);
                order_list.add(o);
            }
        }catch (Exception e){
            e.printStackTrace();
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据有误:" + e.getMessage());
        }
        JSONObject publicInfo = getWechatInfo.getPublicInfo(mini_appid);
        publicManager.setPublic(publicInfo);
        String access_token = publicManager.getAccessToken();
        // Same token path and is_history forwarding as importOrder, but the list goes to
        // MallAPI.updateOrder.
        BaseResult result = MallAPI.updateOrder(access_token,is_history,order_list);
        if (result.isSuccess()){
            return dataResponse.setStatus(Status.SUCCESS).setCode("0");
        }else{
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(result.getErrcode()+":"+result.getErrmsg());
        }
    }

    @Override
    public DataResponse deleteOrder(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data_obj = request.getData();
        String mini_appid = data_obj.getString("mini_appid");
        String order_no = data_obj.getString("order_no");
        String open_id = data_obj.getString("open_id");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(mini_appid);
        publicManager.setPublic(publicInfo);
        String access_token = publicManager.getAccessToken();
        BaseResult result = MallAPI.deleteOrder(access_token, open_id, order_no);
        if (result.isSuccess()){
            return dataResponse.setStatus(Status.SUCCESS).setCode("0");
        }else{
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(result.getErrcode()+":"+result.getErrmsg());
        }
    }

    /**
     * Builds the shared express block for importOrder and updateOrder. A date that cannot be
     * parsed propagates to the caller's catch, which fails the batch.
     */
    private Express disposeExpressInfo(JSONArray logisticsList, double order_freight) throws Exception{
        // The freight is set even when logisticsList is empty, which yields a priced express block
        // with an empty package list.
        Express express = new Express();
        // Freight in cents, rounded.
        express.setPrice((int) Math.round(order_freight*100));
        List<ExpressPackage> express_package_info_list = new ArrayList<>();
        // One ExpressPackage per logistics entry, listing the goods it carries by item_code and
        // sku_id.
        for (int j = 0; j < logisticsList.size(); j++) {
            JSONObject logistic = logisticsList.getJSONObject(j);
            String logistics_time = logistic.getString("logistics_time");
            JSONArray express_goods_info_list = new JSONArray();
            JSONArray product_list = logistic.getJSONArray("product_list");
            for (int k = 0; k < product_list.size(); k++) {
                JSONObject express_goods_info = new JSONObject();
                express_goods_info.put("item_code",product_list.getJSONObject(k).getString("product_id"));
                // fall back to the product id when no sku id is given
                String sku_id = product_list.getJSONObject(k).getString("product_id");
                if (StringUtils.isNotNull(product_list.getJSONObject(k).getString("sku_id"))){
                    sku_id = product_list.getJSONObject(k).getString("sku_id");
                }
                express_goods_info.put("sku_id",sku_id);
                express_goods_info_list.add(express_goods_info);
            }
            ExpressPackage e_package = new ExpressPackage();
            e_package.setExpress_company_id(logistic.getInteger("wx_company_id"));
            e_package.setExpress_company_name(logistic.getString("wx_company_name"));
            e_package.setExpress_code(logistic.getString("logistics_code"));
            // ship_time is parsed with the same TimeUtils format as the order dates, so every
            // timestamp sent follows one convention.
            e_package.setShip_time(TimeUtils.DATETIME_FORMAT_DATE.parse(logistics_time).getTime());
            e_package.setExpress_goods_info_list(express_goods_info_list);
            express_package_info_list.add(e_package);
        }
        // The package list is always set, possibly empty, never left null.
        express.setExpress_package_info_list(express_package_info_list);
        return express;
    }

}
