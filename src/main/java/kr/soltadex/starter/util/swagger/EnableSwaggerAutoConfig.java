package kr.soltadex.starter.util.swagger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用 Swagger2 接口文档（kr.soltadex 下全部控制器，页面 /swagger-ui.html）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(SwaggerAutoConfig.class)
public @interface EnableSwaggerAutoConfig {
}
