/*
 * Mongo document whose fields are all Strings, including port and the online flag, so that flag is
 * stored as text rather than a boolean. Lombok @Data supplies the accessors, equals and hashCode.
 */
package kr.soltadex.business.entity;

import java.io.Serializable;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 用户，含其绑定的个人微信（wx_id、uin、昵称、头像、在线状态）与协议服务端口
 */
@Document(collection = "def_user")
@Data
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user_id;
    private String phone;
    private String wx_id;
    private String uin;
    private String nick_name;
    private String head_img;
    private String port;
    /**
     * "true"/"false"
     */
    private String is_online;
    private String wx_login_time;
}
