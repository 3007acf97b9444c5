package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 事件处理结果的统一返回体：{"code": .., "message": ..}
 */
public class DisposeRetrunUtil {

    /**
     * @param code    处理结果码，"0" 为成功
     * @param message 返回内容（如需回复给微信的加密 xml）
     */
    public static JSONObject getReturnJo(String code, String message) {
        JSONObject jo = new JSONObject();
        jo.put("code", code);
        jo.put("message", message);
        return jo;
    }
}
