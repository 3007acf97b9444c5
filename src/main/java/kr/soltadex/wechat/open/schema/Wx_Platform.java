/*
 * MongoDB-mapped record, stored in the def_wechat_open collection, of an open-platform account. It
 * holds the account's credentials, its verify ticket, and its component access token and
 * pre-authorization code, each with an expiry time. Lombok generates the accessors and both
 * constructors.
 */
package kr.soltadex.wechat.open.schema;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_wechat_open")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Wx_Platform implements Serializable{

	private static final long serialVersionUID = 3614523783846245675L;

	private Object _id;
	
	String modified_date;
	
	/**
	 * The no-arg constructor leaves this as Y; the all-args constructor overwrites it.
	 */
	private String is_active = "Y";//是否有效
	
	private String appid;//开发平台appid
	
	private String appsecret;//开发平台appsecret
	
	private String component_verify_ticket;//开发平台ticket
	
	private String component_access_token;//开发平台凭证
	
	private String token;
	
	private long cattime;//开发平台凭证过期时间
	
	private String pre_authorized_token;//预授权码
	
	private long pattime;//预授权码过期时间
	
	private String old_encoding_aeskey;
	
	private String new_encoding_aeskey;
	
	private String domain;//开发平台域名
}
