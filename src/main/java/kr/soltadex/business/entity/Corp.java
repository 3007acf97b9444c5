/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString. The field names keep the
 * snake_case of the stored document.
 */
package kr.soltadex.business.entity;

import java.io.Serializable;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 企业（品牌）信息，corp_code 为企业编码，mini_appid 为其小程序
 */
@Document(collection = "def_corp")
@Data
public class Corp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String corp_code;
    private String mini_appid;
}
