/*
 * Declares an empty service type with no methods for implementations to supply.
 */
package kr.soltadex.wechat.service.mp;

public interface TemplateService {

}
