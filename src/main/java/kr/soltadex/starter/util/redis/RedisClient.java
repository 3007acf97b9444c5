/*
 * Wraps a StringRedisTemplate. exists checks a single key. The nested ValueOps, created once per
 * client and bound to the same template, reads and writes plain string values, with or without a
 * time-to-live in seconds.
 */
package kr.soltadex.starter.util.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * StringRedisTemplate 之上的字符串缓存：判断键是否存在，经 {@link #getValueOps()} 读写字符串值。
 */
public class RedisClient {

    private final StringRedisTemplate stringRedisTemplate;

    private final ValueOps valueOps;

    public RedisClient(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.valueOps = new ValueOps();
    }

    public boolean exists(String key) {
        // hasKey may return null, for example inside a pipeline or transaction;
        // Boolean.TRUE.equals turns that into false instead of an unboxing NullPointerException.
        return Boolean.TRUE.equals(stringRedisTemplate.hasKey(key));
    }

    public ValueOps getValueOps() {
        return valueOps;
    }

    /**
     * 字符串值的读写
     */
    public class ValueOps {

        /**
         * 键不存在时返回null
         */
        public String getValueString(String key) {
            return stringRedisTemplate.opsForValue().get(key);
        }

        /**
         * A plain SET also removes any expiry the key already had.
         */
        public void setValueString(String key, String value) {
            stringRedisTemplate.opsForValue().set(key, value);
        }

        /**
         * 写入并设置过期时间（秒）
         */
        public void setValueStringWithExpire(String key, String value, long seconds) {
            // For example, seconds 60 makes the key expire one minute after this write.
            stringRedisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }
    }
}
