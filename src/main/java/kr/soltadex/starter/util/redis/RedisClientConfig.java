/*
 * Spring passes the context's StringRedisTemplate bean into redisClient, so that template must
 * already be defined for this bean to be created.
 */
package kr.soltadex.starter.util.redis;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 由 {@link EnableRedisClient} 引入，把 {@link RedisClient} 注册为 bean。
 */
@Configuration
public class RedisClientConfig {

    @Bean
    public RedisClient redisClient(StringRedisTemplate stringRedisTemplate) {
        return new RedisClient(stringRedisTemplate);
    }
}
