/*
 * Mongo document in which every field is a String, send_time included. Recipients are kept as
 * three separate strings (user_ids, party and tag), and Lombok @Data supplies the accessors.
 */
package kr.soltadex.business.entity;

import java.io.Serializable;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 企业微信消息推送日志：推送对象、内容与企业微信的返回
 */
@Document(collection = "log_order_send_qy_msg")
@Data
public class LogOrderSendQYMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private String corp_code;
    private String user_ids;
    private String party;
    private String tag;
    private String content;
    /**
     * 企业微信返回的原文
     */
    private String result;
    private String send_time;
}
