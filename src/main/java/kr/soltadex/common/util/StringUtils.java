/*
 * Blank checks go through toString().trim(), so any object is accepted. For example, "  " and an
 * empty StringBuilder both count as null.
 */
package kr.soltadex.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null、空串或只有空白时为真
     */
    public static boolean isNull(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /**
     * value为空时返回默认值
     */
    public static String valueOf(Object value, String defaultValue) {
        // Returns the original toString() untrimmed, e.g. " a " stays " a ".
        return isNull(value) ? defaultValue : value.toString();
    }
}
