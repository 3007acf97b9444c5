/*
 * Response envelope returned by the controllers. It echoes the request id and carries a Status, a
 * string code, a message and an optional JSONObject payload. Each setter returns this, so a
 * response is built in one chained expression, as MenuController.answer does.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 通用返回：id, status, code, msg, data
 */
public class DataResponse {
    private String id;
    private Status status;
    private String code;
    private String msg;
    private JSONObject data;

    public String getId() {
        return id;
    }

    public DataResponse setId(String id) {
        this.id = id;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public DataResponse setStatus(Status status) {
        this.status = status;
        return this;
    }

    public String getCode() {
        return code;
    }

    public DataResponse setCode(String code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public DataResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public JSONObject getData() {
        return data;
    }

    public DataResponse setData(JSONObject data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        // Renders the non-null fields as a fastjson JSON string.
        return JSON.toJSONString(this);
    }
}
