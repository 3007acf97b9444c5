/*
 * Lists WeChat Work server endpoints. Each constant bundles three plain strings that its getters
 * return unchanged, with no validation or joining done here.
 */
package kr.soltadex.business;

/**
 * 企业微信后台接口：相对 work.weixin.baseUrl（https://qyapi.weixin.qq.com/cgi-bin）的路径、
 * 请求方式（get/post）与取 token 所用的应用场景（def_enterprise_wechat.scene）。
 */
public enum EnterpriseWechatUrlEnum {

    /**
     * 获取部门列表
     */
    DEPARTMENT_LIST("/department/list", "get", "common"),

    /**
     * 获取部门成员（userid、姓名）
     */
    USER_SIMPLE_LIST("/user/simplelist", "get", "common"),

    /**
     * 获取部门成员详情
     */
    USER_LIST("/user/list", "get", "common"),

    /**
     * 读取成员
     */
    USER_GET("/user/get", "get", "common");

    private final String url;

    /**
     * Stored in lower case, and all four constants use "get", so a caller comparing it must match
     * that case.
     */
    private final String requestMethod;

    /**
     * All four constants share the "common" scene.
     */
    private final String scene;

    EnterpriseWechatUrlEnum(String url, String requestMethod, String scene) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.scene = scene;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getScene() {
        return scene;
    }
}
