package kr.soltadex.starter.util.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用 {@link RedisClient}：注册 RedisClient bean（基于 spring.redis 的 StringRedisTemplate）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(RedisClientConfig.class)
public @interface EnableRedisClient {
}
