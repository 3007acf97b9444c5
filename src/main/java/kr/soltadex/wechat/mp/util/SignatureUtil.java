package kr.soltadex.wechat.mp.util;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名工具：weixin-popular 的 SignatureUtil 加上可实例调用的按参数名排序。
 */
public class SignatureUtil extends weixin.popular.util.SignatureUtil {

    /**
     * 返回按参数名（ASCII）排序的新 Map；desc 为 false 时升序，为 true 时降序。
     */
    public <V> Map<String, V> doSort(Map<String, V> map, boolean desc) {
        Map<String, V> sorted = desc ? new TreeMap<String, V>(Collections.reverseOrder()) : new TreeMap<String, V>();
        sorted.putAll(map);
        return sorted;
    }
}
