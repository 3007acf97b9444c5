/*
 * Contract for recording string keys with an expiry and checking whether they exist.
 */
package kr.soltadex.wechat.mp.support;

/**
 * @description 过期写KEY
 * @className ExpireKey
 */
public interface ExpireKey {
    int DEFAULT_EXPIRE = 12;

    boolean add(String key, int expire);

    boolean add(String key);

    boolean exists(String key);
}
