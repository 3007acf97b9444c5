package kr.soltadex.starter.util.mongodb;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用 {@link MongodbClient}：注册 MongodbClient bean（基于 spring.data.mongodb 的 MongoTemplate）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(MongodbClientConfig.class)
public @interface EnableMongodbClient {
}
