/*
 * Holds one WeChat official account record as it is stored in the MongoDB collection
 * def_wechat_public. The record covers the account's identity and profile, its authorization
 * state, three access tokens each paired with a long update time, and audit fields for who created
 * or changed it and when. Values go in and out only through plain accessors or the all-argument
 * constructor, with no checks or conversion, so callers own the format of every date and flag, and
 * all of those are held as strings. equals and hashCode compare and mix every field, including _id
 * and the audit fields, so any change to a record makes it unequal to a copy taken earlier.
 */
package kr.soltadex.wechat.open.schema;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 微信公众号
 */
@Document(collection = "def_wechat_public")
public class Wx_Public implements Serializable{
    /**
     * Fixed serialization version for this Serializable record, so instances serialized earlier
     * keep loading after edits that leave the field layout compatible.
     */
    private static final long serialVersionUID = 8199662595783136351L;

    /**
     * The annotation makes fastjson read and write this field under the key _id, and Spring Data
     * MongoDB treats a property named _id as the document identifier. It is typed Object so it can
     * hold whatever identifier value it is given, such as an ObjectId or a string. equals,
     * hashCode and toString then depend on that value's own equals, hashCode and toString.
     */
    @JSONField(name="_id")
    Object _id;
    /**
     * Only the no-argument constructor applies this Y default. The all-argument constructor copies
     * whatever it is passed, so a null argument leaves the flag null.
     */
    String is_active="Y";   //是否激活，默认Y
    /**
     * These audit fields, like is_active and _id, have package-private access, so code in the same
     * package can read or write them without going through the accessors.
     */
    String creator_id;  //创建id
    /**
     * Both dates are plain strings that nothing here parses or validates, so sorting or comparing
     * them works only as well as the format callers choose to store.
     */
    String created_date;    //创建日期
    String modifier_id; //修改者id
    String modified_date;   //修改日期


    /**
     * Returns the raw identifier object, which stays null until set_id or the all-argument
     * constructor supplies one.
     */
    public Object get_id() {
        return _id;
    }

    /**
     * Returns Y on an instance built with the no-argument constructor; any other string, or null,
     * is passed back unchanged because the setter never normalizes it.
     */
    public String getIs_active() {
        return is_active;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public String getCreated_date() {
        return created_date;
    }

    public String getModifier_id() {
        return modifier_id;
    }

    public String getModified_date() {
        return modified_date;
    }

    /**
     * @return 授权方appid
     */
    public String getAppid() {
        return appid;
    }

    /**
     * @return 授权方昵称
     */
    public String getNick_name() {
        return nick_name;
    }

    /**
     * @return 微信号
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return 头像
     */
    public String getHead_img() {
        return head_img;
    }

    /**
     * @return 是否已授权
     */
    public String getIs_authorize() {
        // The flag is a string, so an authorization check is a text comparison, and a null value
        // matches no flag at all.
        return is_authorize;
    }

    /**
     * @return 授权日期
     */
    public String getAuthorize_date() {
        return authorize_date;
    }

    /**
     * @return 公众号取消授权的时间
     */
    public String getUnauthorize_date() {
        return unauthorize_date;
    }

    /**
     * @return 二维码地址
     */
    public String getQrcode_url() {
        return qrcode_url;
    }

    /**
     * @return 二维码在oss服务器上的路径
     */
    public String getQrcode_url_oss() {
        return qrcode_url_oss;
    }

    /**
     * @return 原始ID
     */
    public String getOriginid() {
        return originid;
    }

    /**
     * @return 主体名称
     */
    public String getPrincipal_name() {
        return principal_name;
    }

    /**
     * @return 公众号类型：0代表订阅号，1代表由历史老帐号升级后的订阅号，2代表服务号
     */
    public String getService_type_info() {
        // The code comes back as text, so callers must compare it against strings such as "2"
        // rather than ints, and nothing here restricts it to the listed codes.
        return service_type_info;
    }

    /**
     * @return 公众号认证类型：-1代表未认证，0代表微信认证，1代表新浪微博认证，2代表腾 讯微博认证，3代表已资质认证通过但还未通过名称认证，4代表已资质认证通过、还未通过名称认证，但通过了新浪微博认证， 5代表已资质认证通过、还未通过名称认证，但通过了腾讯微博认证
     */
    public String getVerify_type_info() {
        // This is also text, so the unverified code is the two-character string "-1", not a
        // number, and any other value passes through unchecked.
        return verify_type_info;
    }

    /**
     * @return 用以了解以下功能的开通状况（0代表未开通，1代表已开通）： open_store:是否开通微信门店功能 open_scan:是否开通微信扫商品功能 open_pay:是否开通微信支付功能 open_card:是否开通微信卡劵功能 open_shake:是否开通微信摇一摇功能
     */
    public String getBusiness_info() {
        // The feature states come back as one undivided string, and splitting out open_store and
        // the other entries is left to the caller.
        return business_info;
    }

    /**
     * @return 权限列表，用以说明公众号授权给开发者的权限集
     */
    public String getFunction_info() {
        // Returned exactly as stored; nothing here parses the permission set it holds.
        return function_info;
    }

    /**
     * @return 授权应用域名
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return 用于刷新authorizer_access_token的凭据
     */
    public String getAuthorizer_refresh_token() {
        return authorizer_refresh_token;
    }

    /**
     * @return 授权方接口调用凭据
     */
    public String getAuthorizer_access_token() {
        return authorizer_access_token;
    }

    /**
     * @return authorizer_access_token更新时间
     */
    public long getAattime() {
        // A primitive long, so it is 0 on a new instance until setAattime runs and is never null.
        // The time unit is whatever callers store.
        return aattime;
    }

    /**
     * @return jssdk接口调用凭据
     */
    public String getJssdk_access_token() {
        return jssdk_access_token;
    }

    /**
     * @return jssdk_access_token 更新时间
     */
    public long getJattime() {
        // Like aattime, this is 0 until set and is never null.
        return jattime;
    }

    /**
     * @return card接口调用凭据
     */
    public String getCard_access_token() {
        return card_access_token;
    }

    /**
     * @return card_access_token 更新时间
     */
    public long getCattime() {
        // Like the other two update times, this starts at 0 and changes only through setCattime or
        // the all-argument constructor.
        return cattime;
    }

    /**
     * @return 所属开放平台账号ID
     */
    public String getPlatform_appid() {
        return platform_appid;
    }

    /**
     * 授权方appid
     */
    private String appid;
    /**
     * 授权方昵称
     */
    private String nick_name;
    /**
     * 微信号
     */
    private String alias;
    /**
     * 头像
     */
    private String head_img;
    /**
     * 是否已授权
     */
    private String is_authorize;
    /**
     * 授权日期
     */
    private String authorize_date;
    /**
     * 公众号取消授权的时间
     */
    private String unauthorize_date;
    /**
     * 二维码地址
     */
    private String qrcode_url;
    /**
     * Held apart from qrcode_url so the address and the oss path described by its getter can both
     * be kept on one record. Neither string is checked.
     */
    private String qrcode_url_oss;
    /**
     * 原始ID
     */
    private String originid;
    /**
     * 主体名称
     */
    private String principal_name;
    /**
     * 公众号类型：0代表订阅号，1代表由历史老帐号升级后的订阅号，2代表服务号
     */
    private String service_type_info;
    /**
     * 公众号认证类型：-1代表未认证，0代表微信认证，1代表新浪微博认证，2代表腾 讯微博认证，3代表已资质认证通过但还未通过名称认证，4代表已资质认证通过、还未通过名称认证，但通过了新浪微博认证， 5代表已资质认证通过、还未通过名称认证，但通过了腾讯微博认证
     */
    private String verify_type_info;
    /**
     * 用以了解以下功能的开通状况（0代表未开通，1代表已开通）： open_store:是否开通微信门店功能 open_scan:是否开通微信扫商品功能 open_pay:是否开通微信支付功能 open_card:是否开通微信卡劵功能 open_shake:是否开通微信摇一摇功能
     */
    private String business_info;
    /**
     * 权限列表，用以说明公众号授权给开发者的权限集
     */
    private String function_info;
    /**
     * 授权应用域名
     */
    private String domain;
    /**
     * 用于刷新authorizer_access_token的凭据
     */
    private String authorizer_refresh_token;
    /**
     * 授权方接口调用凭据
     */
    private String authorizer_access_token;
    /**
     * authorizer_access_token更新时间
     */
    private long aattime;
    /**
     * jssdk接口调用凭据
     */
    private String jssdk_access_token;
    /**
     * jssdk_access_token 更新时间
     */
    private long jattime;
    /**
     * card接口调用凭据
     */
    private String card_access_token;
    /**
     * card_access_token 更新时间
     */
    private long cattime;
    /**
     * 平台appid
     */
    private String platform_appid;

    /**
     * Replaces the identifier outright. Because equals and hashCode include _id, changing it on an
     * instance already stored in a hash-based set or map leaves that entry unreachable. The same
     * holds for every other setter below.
     */
    public void set_id(Object _id) {
        this._id = _id;
    }

    /**
     * Accepts any string, including null, and once this runs the Y default no longer applies.
     */
    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public void setModifier_id(String modifier_id) {
        this.modifier_id = modifier_id;
    }

    public void setModified_date(String modified_date) {
        this.modified_date = modified_date;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setHead_img(String head_img) {
        this.head_img = head_img;
    }

    public void setIs_authorize(String is_authorize) {
        this.is_authorize = is_authorize;
    }

    public void setAuthorize_date(String authorize_date) {
        this.authorize_date = authorize_date;
    }

    public void setUnauthorize_date(String unauthorize_date) {
        this.unauthorize_date = unauthorize_date;
    }

    public void setQrcode_url(String qrcode_url) {
        this.qrcode_url = qrcode_url;
    }

    public void setQrcode_url_oss(String qrcode_url_oss) {
        this.qrcode_url_oss = qrcode_url_oss;
    }

    public void setOriginid(String originid) {
        this.originid = originid;
    }

    public void setPrincipal_name(String principal_name) {
        this.principal_name = principal_name;
    }

    public void setService_type_info(String service_type_info) {
        this.service_type_info = service_type_info;
    }

    public void setVerify_type_info(String verify_type_info) {
        this.verify_type_info = verify_type_info;
    }

    public void setBusiness_info(String business_info) {
        this.business_info = business_info;
    }

    public void setFunction_info(String function_info) {
        this.function_info = function_info;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setAuthorizer_refresh_token(String authorizer_refresh_token) {
        this.authorizer_refresh_token = authorizer_refresh_token;
    }

    /**
     * Sets only the token and leaves aattime as it was, so a caller that refreshes the token must
     * also call setAattime to keep the pair in step.
     */
    public void setAuthorizer_access_token(String authorizer_access_token) {
        this.authorizer_access_token = authorizer_access_token;
    }

    /**
     * Takes a primitive long, so there is no null state, and "never set" can only be shown by a
     * value such as 0, the field's initial value.
     */
    public void setAattime(long aattime) {
        this.aattime = aattime;
    }

    /**
     * Like the authorizer token setter, this leaves jattime alone, so the paired update time needs
     * its own setJattime call.
     */
    public void setJssdk_access_token(String jssdk_access_token) {
        this.jssdk_access_token = jssdk_access_token;
    }

    public void setJattime(long jattime) {
        this.jattime = jattime;
    }

    /**
     * Updates the card token without touching cattime; setCattime must follow if the time should
     * match.
     */
    public void setCard_access_token(String card_access_token) {
        this.card_access_token = card_access_token;
    }

    public void setCattime(long cattime) {
        this.cattime = cattime;
    }

    public void setPlatform_appid(String platform_appid) {
        this.platform_appid = platform_appid;
    }

    /**
     * Two records are equal only when all thirty fields match. That includes _id and the audit
     * fields, so two rows for the same appid with different modified_date values are unequal.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference returns true at once, before any field is read.
        if (o == this) return true;
        // Null and objects of any other type are rejected here, because instanceof is false for
        // null.
        if (!(o instanceof Wx_Public)) return false;
        final Wx_Public other = (Wx_Public) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
        // canEqual to refuse plain Wx_Public instances.
        if (!other.canEqual(this)) return false;
        final Object this$_id = this.get_id();
        final Object other$_id = other.get_id();
        // This is a null-safe three-way test: two nulls match, a null against a non-null does not,
        // and otherwise the value's own equals decides. The same test repeats for each reference
        // field below, and the method returns false at the first mismatch.
        if (this$_id == null ? other$_id != null : !this$_id.equals(other$_id)) return false;
        final Object this$is_active = this.getIs_active();
        final Object other$is_active = other.getIs_active();
        // is_active takes part, so an active and an inactive copy of the same account are unequal.
        if (this$is_active == null ? other$is_active != null : !this$is_active.equals(other$is_active)) return false;
        final Object this$creator_id = this.getCreator_id();
        final Object other$creator_id = other.getCreator_id();
        if (this$creator_id == null ? other$creator_id != null : !this$creator_id.equals(other$creator_id))
            return false;
        final Object this$created_date = this.getCreated_date();
        final Object other$created_date = other.getCreated_date();
        if (this$created_date == null ? other$created_date != null : !this$created_date.equals(other$created_date))
            return false;
        final Object this$modifier_id = this.getModifier_id();
        final Object other$modifier_id = other.getModifier_id();
        if (this$modifier_id == null ? other$modifier_id != null : !this$modifier_id.equals(other$modifier_id))
            return false;
        final Object this$modified_date = this.getModified_date();
        final Object other$modified_date = other.getModified_date();
        // The audit dates take part too, so merely touching a record changes its equality.
        if (this$modified_date == null ? other$modified_date != null : !this$modified_date.equals(other$modified_date))
            return false;
        final Object this$appid = this.getAppid();
        final Object other$appid = other.getAppid();
        if (this$appid == null ? other$appid != null : !this$appid.equals(other$appid)) return false;
        final Object this$nick_name = this.getNick_name();
        final Object other$nick_name = other.getNick_name();
        if (this$nick_name == null ? other$nick_name != null : !this$nick_name.equals(other$nick_name)) return false;
        final Object this$alias = this.getAlias();
        final Object other$alias = other.getAlias();
        if (this$alias == null ? other$alias != null : !this$alias.equals(other$alias)) return false;
        final Object this$head_img = this.getHead_img();
        final Object other$head_img = other.getHead_img();
        if (this$head_img == null ? other$head_img != null : !this$head_img.equals(other$head_img)) return false;
        final Object this$is_authorize = this.getIs_authorize();
        final Object other$is_authorize = other.getIs_authorize();
        if (this$is_authorize == null ? other$is_authorize != null : !this$is_authorize.equals(other$is_authorize))
            return false;
        final Object this$authorize_date = this.getAuthorize_date();
        final Object other$authorize_date = other.getAuthorize_date();
        if (this$authorize_date == null ? other$authorize_date != null : !this$authorize_date.equals(other$authorize_date))
            return false;
        final Object this$unauthorize_date = this.getUnauthorize_date();
        final Object other$unauthorize_date = other.getUnauthorize_date();
        if (this$unauthorize_date == null ? other$unauthorize_date != null : !this$unauthorize_date.equals(other$unauthorize_date))
            return false;
        final Object this$qrcode_url = this.getQrcode_url();
        final Object other$qrcode_url = other.getQrcode_url();
        if (this$qrcode_url == null ? other$qrcode_url != null : !this$qrcode_url.equals(other$qrcode_url))
            return false;
        final Object this$qrcode_url_oss = this.getQrcode_url_oss();
        final Object other$qrcode_url_oss = other.getQrcode_url_oss();
        if (this$qrcode_url_oss == null ? other$qrcode_url_oss != null : !this$qrcode_url_oss.equals(other$qrcode_url_oss))
            return false;
        final Object this$originid = this.getOriginid();
        final Object other$originid = other.getOriginid();
        if (this$originid == null ? other$originid != null : !this$originid.equals(other$originid)) return false;
        final Object this$principal_name = this.getPrincipal_name();
        final Object other$principal_name = other.getPrincipal_name();
        if (this$principal_name == null ? other$principal_name != null : !this$principal_name.equals(other$principal_name))
            return false;
        final Object this$service_type_info = this.getService_type_info();
        final Object other$service_type_info = other.getService_type_info();
        if (this$service_type_info == null ? other$service_type_info != null : !this$service_type_info.equals(other$service_type_info))
            return false;
        final Object this$verify_type_info = this.getVerify_type_info();
        final Object other$verify_type_info = other.getVerify_type_info();
        if (this$verify_type_info == null ? other$verify_type_info != null : !this$verify_type_info.equals(other$verify_type_info))
            return false;
        final Object this$business_info = this.getBusiness_info();
        final Object other$business_info = other.getBusiness_info();
        if (this$business_info == null ? other$business_info != null : !this$business_info.equals(other$business_info))
            return false;
        final Object this$function_info = this.getFunction_info();
        final Object other$function_info = other.getFunction_info();
        if (this$function_info == null ? other$function_info != null : !this$function_info.equals(other$function_info))
            return false;
        final Object this$domain = this.getDomain();
        final Object other$domain = other.getDomain();
        if (this$domain == null ? other$domain != null : !this$domain.equals(other$domain)) return false;
        final Object this$authorizer_refresh_token = this.getAuthorizer_refresh_token();
        final Object other$authorizer_refresh_token = other.getAuthorizer_refresh_token();
        if (this$authorizer_refresh_token == null ? other$authorizer_refresh_token != null : !this$authorizer_refresh_token.equals(other$authorizer_refresh_token))
            return false;
        final Object this$authorizer_access_token = this.getAuthorizer_access_token();
        final Object other$authorizer_access_token = other.getAuthorizer_access_token();
        // Token strings are compared exactly, so two records that differ only by a refreshed token
        // are unequal.
        if (this$authorizer_access_token == null ? other$authorizer_access_token != null : !this$authorizer_access_token.equals(other$authorizer_access_token))
            return false;
        // The primitive update times are compared by value with !=, with no null case to handle.
        if (this.getAattime() != other.getAattime()) return false;
        final Object this$jssdk_access_token = this.getJssdk_access_token();
        final Object other$jssdk_access_token = other.getJssdk_access_token();
        if (this$jssdk_access_token == null ? other$jssdk_access_token != null : !this$jssdk_access_token.equals(other$jssdk_access_token))
            return false;
        if (this.getJattime() != other.getJattime()) return false;
        final Object this$card_access_token = this.getCard_access_token();
        final Object other$card_access_token = other.getCard_access_token();
        if (this$card_access_token == null ? other$card_access_token != null : !this$card_access_token.equals(other$card_access_token))
            return false;
        if (this.getCattime() != other.getCattime()) return false;
        final Object this$platform_appid = this.getPlatform_appid();
        final Object other$platform_appid = other.getPlatform_appid();
        if (this$platform_appid == null ? other$platform_appid != null : !this$platform_appid.equals(other$platform_appid))
            return false;
        // Reached only when every one of the thirty fields has matched.
        return true;
    }

    /**
     * Returns true for any Wx_Public, including subclasses. A subclass that adds fields would
     * override this so that equals gives the same answer whichever side calls it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Wx_Public;
    }

    /**
     * Folds in the same thirty fields that equals compares, in the same order, so equal objects
     * always hash alike. A field added to equals must be added here too, or that guarantee breaks.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds the field's hash, and a null
        // field adds 43. With _id null and is_active "Y", the result goes 1*59+43 = 102, then
        // 102*59+89 = 6107, since "Y".hashCode() is 89. int overflow in later steps wraps
        // silently, which is harmless for hashing.
        final int PRIME = 59;
        int result = 1;
        final Object $_id = this.get_id();
        result = result * PRIME + ($_id == null ? 43 : $_id.hashCode());
        final Object $is_active = this.getIs_active();
        result = result * PRIME + ($is_active == null ? 43 : $is_active.hashCode());
        final Object $creator_id = this.getCreator_id();
        result = result * PRIME + ($creator_id == null ? 43 : $creator_id.hashCode());
        final Object $created_date = this.getCreated_date();
        result = result * PRIME + ($created_date == null ? 43 : $created_date.hashCode());
        final Object $modifier_id = this.getModifier_id();
        result = result * PRIME + ($modifier_id == null ? 43 : $modifier_id.hashCode());
        final Object $modified_date = this.getModified_date();
        result = result * PRIME + ($modified_date == null ? 43 : $modified_date.hashCode());
        final Object $appid = this.getAppid();
        result = result * PRIME + ($appid == null ? 43 : $appid.hashCode());
        final Object $nick_name = this.getNick_name();
        result = result * PRIME + ($nick_name == null ? 43 : $nick_name.hashCode());
        final Object $alias = this.getAlias();
        result = result * PRIME + ($alias == null ? 43 : $alias.hashCode());
        final Object $head_img = this.getHead_img();
        result = result * PRIME + ($head_img == null ? 43 : $head_img.hashCode());
        final Object $is_authorize = this.getIs_authorize();
        result = result * PRIME + ($is_authorize == null ? 43 : $is_authorize.hashCode());
        final Object $authorize_date = this.getAuthorize_date();
        result = result * PRIME + ($authorize_date == null ? 43 : $authorize_date.hashCode());
        final Object $unauthorize_date = this.getUnauthorize_date();
        result = result * PRIME + ($unauthorize_date == null ? 43 : $unauthorize_date.hashCode());
        final Object $qrcode_url = this.getQrcode_url();
        result = result * PRIME + ($qrcode_url == null ? 43 : $qrcode_url.hashCode());
        final Object $qrcode_url_oss = this.getQrcode_url_oss();
        result = result * PRIME + ($qrcode_url_oss == null ? 43 : $qrcode_url_oss.hashCode());
        final Object $originid = this.getOriginid();
        result = result * PRIME + ($originid == null ? 43 : $originid.hashCode());
        final Object $principal_name = this.getPrincipal_name();
        result = result * PRIME + ($principal_name == null ? 43 : $principal_name.hashCode());
        final Object $service_type_info = this.getService_type_info();
        result = result * PRIME + ($service_type_info == null ? 43 : $service_type_info.hashCode());
        final Object $verify_type_info = this.getVerify_type_info();
        result = result * PRIME + ($verify_type_info == null ? 43 : $verify_type_info.hashCode());
        final Object $business_info = this.getBusiness_info();
        result = result * PRIME + ($business_info == null ? 43 : $business_info.hashCode());
        final Object $function_info = this.getFunction_info();
        result = result * PRIME + ($function_info == null ? 43 : $function_info.hashCode());
        final Object $domain = this.getDomain();
        result = result * PRIME + ($domain == null ? 43 : $domain.hashCode());
        final Object $authorizer_refresh_token = this.getAuthorizer_refresh_token();
        result = result * PRIME + ($authorizer_refresh_token == null ? 43 : $authorizer_refresh_token.hashCode());
        final Object $authorizer_access_token = this.getAuthorizer_access_token();
        result = result * PRIME + ($authorizer_access_token == null ? 43 : $authorizer_access_token.hashCode());
        final long $aattime = this.getAattime();
        // The long is reduced to an int by XORing its high half into its low half and keeping the
        // low 32 bits. For example, 0x0000000100000005 shifted right by 32 gives 1, XOR with the
        // original leaves a low half of 4, so 4 is added after the multiply.
        result = result * PRIME + (int) ($aattime >>> 32 ^ $aattime);
        final Object $jssdk_access_token = this.getJssdk_access_token();
        result = result * PRIME + ($jssdk_access_token == null ? 43 : $jssdk_access_token.hashCode());
        final long $jattime = this.getJattime();
        result = result * PRIME + (int) ($jattime >>> 32 ^ $jattime);
        final Object $card_access_token = this.getCard_access_token();
        result = result * PRIME + ($card_access_token == null ? 43 : $card_access_token.hashCode());
        final long $cattime = this.getCattime();
        result = result * PRIME + (int) ($cattime >>> 32 ^ $cattime);
        final Object $platform_appid = this.getPlatform_appid();
        result = result * PRIME + ($platform_appid == null ? 43 : $platform_appid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order using each value's own string form. Null
        // fields print as null and the three times print as decimal numbers, and the token fields
        // are included like any other field.
        return "Wx_Public(_id=" + this.get_id() + ", is_active=" + this.getIs_active() + ", creator_id=" + this.getCreator_id() + ", created_date=" + this.getCreated_date() + ", modifier_id=" + this.getModifier_id() + ", modified_date=" + this.getModified_date() + ", appid=" + this.getAppid() + ", nick_name=" + this.getNick_name() + ", alias=" + this.getAlias() + ", head_img=" + this.getHead_img() + ", is_authorize=" + this.getIs_authorize() + ", authorize_date=" + this.getAuthorize_date() + ", unauthorize_date=" + this.getUnauthorize_date() + ", qrcode_url=" + this.getQrcode_url() + ", qrcode_url_oss=" + this.getQrcode_url_oss() + ", originid=" + this.getOriginid() + ", principal_name=" + this.getPrincipal_name() + ", service_type_info=" + this.getService_type_info() + ", verify_type_info=" + this.getVerify_type_info() + ", business_info=" + this.getBusiness_info() + ", function_info=" + this.getFunction_info() + ", domain=" + this.getDomain() + ", authorizer_refresh_token=" + this.getAuthorizer_refresh_token() + ", authorizer_access_token=" + this.getAuthorizer_access_token() + ", aattime=" + this.getAattime() + ", jssdk_access_token=" + this.getJssdk_access_token() + ", jattime=" + this.getJattime() + ", card_access_token=" + this.getCard_access_token() + ", cattime=" + this.getCattime() + ", platform_appid=" + this.getPlatform_appid() + ")";
    }

    /**
     * The name list tells java.beans-aware tools which property each constructor argument sets. It
     * must stay in exactly the same order as the parameters, or such tools would write values into
     * the wrong fields. Adding a field means updating this list, the parameters, the assignments,
     * equals, hashCode and toString together.
     */
    @ConstructorProperties({"_id", "is_active", "creator_id", "created_date", "modifier_id", "modified_date", "appid", "nick_name", "alias", "head_img", "is_authorize", "authorize_date", "unauthorize_date", "qrcode_url", "qrcode_url_oss", "originid", "principal_name", "service_type_info", "verify_type_info", "business_info", "function_info", "domain", "authorizer_refresh_token", "authorizer_access_token", "aattime", "jssdk_access_token", "jattime", "card_access_token", "cattime", "platform_appid"})
    public Wx_Public(final Object _id, final String is_active, final String creator_id, final String created_date, final String modifier_id, final String modified_date, final String appid, final String nick_name, final String alias, final String head_img, final String is_authorize, final String authorize_date, final String unauthorize_date, final String qrcode_url, final String qrcode_url_oss, final String originid, final String principal_name, final String service_type_info, final String verify_type_info, final String business_info, final String function_info, final String domain, final String authorizer_refresh_token, final String authorizer_access_token, final long aattime, final String jssdk_access_token, final long jattime, final String card_access_token, final long cattime, final String platform_appid) {
        // Assigns every field directly, including is_active, so the Y default does not apply here,
        // and no argument is checked for null.
        this._id = _id;
        this.is_active = is_active;
        this.creator_id = creator_id;
        this.created_date = created_date;
        this.modifier_id = modifier_id;
        this.modified_date = modified_date;
        this.appid = appid;
        this.nick_name = nick_name;
        this.alias = alias;
        this.head_img = head_img;
        this.is_authorize = is_authorize;
        this.authorize_date = authorize_date;
        this.unauthorize_date = unauthorize_date;
        this.qrcode_url = qrcode_url;
        this.qrcode_url_oss = qrcode_url_oss;
        this.originid = originid;
        this.principal_name = principal_name;
        this.service_type_info = service_type_info;
        this.verify_type_info = verify_type_info;
        this.business_info = business_info;
        this.function_info = function_info;
        this.domain = domain;
        this.authorizer_refresh_token = authorizer_refresh_token;
        this.authorizer_access_token = authorizer_access_token;
        // The three long parameters sit at positions 25, 27 and 29 among thirty. Swapping two
        // neighbouring string arguments in a positional call still compiles and silently mixes up
        // the fields.
        this.aattime = aattime;
        this.jssdk_access_token = jssdk_access_token;
        this.jattime = jattime;
        this.card_access_token = card_access_token;
        this.cattime = cattime;
        this.platform_appid = platform_appid;
    }

    /**
     * Leaves every field at its initializer or Java default: is_active is Y, _id and the other
     * strings are null, and the three times are 0. Callers and reflective tools can then fill the
     * record through setters.
     */
    public Wx_Public() {
    }
}
