/*
 * Holds example request bodies as string constants for Swagger documentation text. Every example
 * uses the same envelope of access_key, data, id, method, sign, source and timestamp, and only the
 * data object changes from one operation to the next. Each line ends in \n<br>, so the sample
 * keeps its line breaks both as plain text and when shown as HTML.
 */
package kr.soltadex.wechat.swagger;

/**
 * @Description Swagger文档注释
 **/

public class SwaggerNote {
    /**
     * The data object carries public_appid and scene_str, which packs several key:value pairs,
     * separated by semicolons, into a single string.
     */
    public static final String PRODUCE_QRCODE = "{\n<br>  \"access_key\": \"string\",\n<br>  \"data\": {\"public_appid\":\"YOUR_PUBLIC_APPID\",\n"
            + "\"scene_str\":\"(C):exampleco;prd:ishop;src:s;store:kkk456hhh\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n<br>  \"sign\": \"string\",\n"
            + "<br>  \"source\": \"EXAMPLECO\",\n<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * The data object pairs a single openid with public_appid.
     */
    public static final String FANS_INFO = "{\n<br>  \"access_key\": \"string\",\n<br>  \"data\": {\"openid\":\"SAMPLE_OPENID\",\n"
            + "\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n<br>  \"sign\": \"string\",\n<br>  \"source\": \"EXAMPLECO\",\n<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * Differs from FANS_INFO only in using next_openid instead of openid inside data.
     */
    public static final String FANS_LIST = "{\n<br>  \"access_key\": \"string\",\n"
            + "<br>  \"data\": {\"next_openid\":\"SAMPLE_OPENID\",\n"
            + "\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n"
            + "<br>  \"id\": \"string\",\n<br>  \"method\": \"string\",\n<br>  \"sign\": \"string\",\n<br>  \"source\": \"EXAMPLECO\",\n"
            + "<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * The data object is keyed by template_id_short. MsgTemplate_Del uses the key template_id with
     * the same value, 121.
     */
    public static final String MsgTemplate_List = "{\n<br>  \"access_key\": \"string\",\n"
            + "<br>  \"data\": {\"template_id_short\":\"121\",\n\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n"
            + "<br>  \"sign\": \"string\",\n<br>"
            + "  \"source\": \"EXAMPLECO\",\n<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * The data object carries template_id and public_appid, matching the list example except for
     * the key name.
     */
    public static final String MsgTemplate_Del = "{\n<br>  \"access_key\": \"string\",\n"
            + "<br>  \"data\": {\"template_id\":\"121\",\n\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n"
            + "<br>  \"sign\": \"string\",\n"
            + "<br>  \"source\": \"EXAMPLECO\",\n"
            + "<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * The data object nests a second "data" field whose value is the string "{}" rather than a
     * JSON object. The recipient key is spelled open_id here.
     */
    public static final String MsgTemplate_Pub = "{\n<br>  \"access_key\": \"string\",\n"
            + "<br>  \"data\": {\"template_id\":\"121\",\n\"open_id\":\"fadfadfadsfsdfa\",\n"
            + "\"url\":\"http://www.baidu.com\",\n\"data\":\"{}\",\n"
            + "\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n"
            + "<br>  \"sign\": \"string\",\n"
            + "<br>  \"source\": \"EXAMPLECO\",\n"
            + "<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * The data object has code, public_appid and openid_appid, with the last two on one line
     * because no \n<br> separates them.
     */
    public static final String SCOPE_BASE = "{\n<br>  \"access_key\": \"string\",\n"
            + "<br>  \"data\": {\"code\":\"abc\",\n\"public_appid\":\"YOUR_PUBLIC_APPID\",\"openid_appid\":\"YOUR_OPENID_APPID\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n<br>  \"sign\": \"string\",\n<br>"
            + "  \"source\": \"EXAMPLECO\",\n<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * Unlike SCOPE_BASE, the data object has access_token and openid_appid and no public_appid.
     */
    public static final String SCOPE_INFO = "{\n<br>  \"access_key\": \"string\",\n"
            + "<br>  \"data\": {\"access_token\":\"token123456\",\n\"openid_appid\":\"YOUR_OPENID_APPID\"},\n<br>  \"id\": \"string\",\n"
            + "<br>  \"method\": \"string\",\n"
            + "<br>  \"sign\": \"string\",\n"
            + "<br>  \"source\": \"EXAMPLECO\",\n"
            + "<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * Starts with a label and <br> ahead of the JSON. Inside data, the appid key is open_appid,
     * not the openid_appid used in the SCOPE examples.
     */
    public static final String JSSDK_INFO = "测试参数<br>{ \n<br>"
            + "\"access_key\": \"string\", \n<br>"
            + "\"data\": {\"state\":\"1111\",\"open_appid\":\"YOUR_OPENID_APPID\", \"public_appid\":\"YOUR_PUBLIC_APPID\","
            + "\"url\":\"http://wxapp.baio.dev.example/view/vip/tpl1/vip/search_store.html\"}, \n<br>"
            + "\"id\": \"string\", \n<br>"
            + "\"method\": \"string\", \n<br>"
            + "\"sign\": \"string\", \n<br>"
            + "\"source\": \"EXAMPLECO\", \n<br>"
            + "\"timestamp\": \"string\" \n<br>}";

    /**
     * Uses the same leading label as JSSDK_INFO, and its data object holds only public_appid and
     * url.
     */
    public static final String LONGURL_TO_SHORTURL = "测试参数<br>{ \n<br>"
            + "\"access_key\": \"string\", \n<br>"
            + "\"data\": {\"public_appid\":\"YOUR_PUBLIC_APPID\",\"url\":\"http://wxapp.baio.dev.example/view/vip/tpl1/vip/search_store.html\"}, \n<br>"
            + "\"id\": \"string\", \n<br>"
            + "\"method\": \"string\", \n<br>"
            + "\"sign\": \"string\", \n<br>"
            + "\"source\": \"EXAMPLECO\", \n<br>"
            + "\"timestamp\": \"string\" \n<br>}";

    /**
     * The smallest data object of these examples, holding only public_appid.
     */
    public static final String GET_WECHAT_INFO = "{\n<br>  \"access_key\": \"string\",\n<br>  \"data\": {\"public_appid\":\"YOUR_PUBLIC_APPID\"},\n"
            + "<br>  \"id\": \"string\",\n<br>  \"method\": \"string\",\n<br>  \"sign\": \"string\",\n<br>"
            + "  \"source\": \"EXAMPLECO\",\n<br>  \"timestamp\": \"string\"\n<br>}";

    /**
     * The largest data object. It carries both main and sub appid and merchant fields, and gives
     * every value, including total_fee 0.01, as a JSON string.
     */
    public static final String GET_WECHAT_PAYINFO = "{\n<br>  \"access_key\": \"string\",\n<br>"
            + "  \"data\": {\"pay_appid\":\"YOUR_PAY_APPID\",\"openid\":\"SAMPLE_OPENID\","
            + "\"mch_id\":\"YOUR_MCH_ID\",\"key\":\"YOUR_API_KEY\","
            + "\"body\":\"微信充值\",\"isaccep\":\"Y\",\"out_trade_no\":\"C88888888\","
            + "\"sub_appid\":\"YOUR_PUBLIC_APPID\",\"sub_mch_id\":\"YOUR_SUB_MCH_ID\",\"total_fee\":\"0.01\","
            + "\"spbill_create_ip\":\"203.0.113.10\",\"notify_url\":\"http://baidu.com\","
            + "\"trade_type\":\"JSAPI\"},\n<br>  \"id\": \"string\",\n<br>  \"method\": \"string\",\n<br>  \"sign\": \"string\",\n<br>"
            + "  \"source\": \"EXAMPLECO\",\n<br>  \"timestamp\": \"string\"\n<br>}";

}
