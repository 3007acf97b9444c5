/*
 * Holds one mini program's record in the def_wechat_mini MongoDB collection: audit fields, its
 * appid and secret, nickname and head image, and its access token with expiry, with accessors and
 * both constructors generated by Lombok.
 */
package kr.soltadex.wechat.open.schema;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 微信小程序的信息
 */
@Document(collection = "def_wechat_mini")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Wx_mini implements Serializable {
  private static final long serialVersionUID = 8199662595783136351L;
  @JSONField(name = "_id")
  Object _id;
  /**
   * New records start active, with the flag set to "Y".
   */
  String is_active = "Y";
  String creator_id;
  String created_date;
  String modifier_id;
  String modified_date;
  private String mini_appid;
  private String mini_secret;
  private String nick_name;
  private String head_img;
  private String access_token;
  private long expires_in;
  private String refresh_token_date;

}
