/*
 * Formats times as yyyy-MM-dd HH:mm:ss through one shared SimpleDateFormat subclass whose format
 * and parse are synchronized, so concurrent callers of getTime do not interfere with its internal
 * calendar. The time zone is the JVM default when the class loads.
 */
package kr.soltadex.common.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具：统一按 yyyy-MM-dd HH:mm:ss 写入和解析时间字符串
 */
public class TimeUtils {

    /**
     * yyyy-MM-dd HH:mm:ss，写入与解析共用；多线程共享，格式化和解析已加锁
     */
    public static final SimpleDateFormat DATETIME_FORMAT_DATE = new SynchronizedDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
     */
    public static String getTime(long timeInMillis) {
        return DATETIME_FORMAT_DATE.format(new Date(timeInMillis));
    }

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeInString() {
        return getTime(System.currentTimeMillis());
    }

    /**
     * 当前时间，按指定格式
     */
    public static String getCurrentTimeInString(DateFormat dateFormat) {
        // Uses the caller's format as given, so a plain SimpleDateFormat shared across threads
        // gets no locking here.
        return dateFormat.format(new Date());
    }

    /**
     * SimpleDateFormat 本身线程不安全，这里对格式化与解析加锁
     */
    private static class SynchronizedDateFormat extends SimpleDateFormat {
        private static final long serialVersionUID = 1L;

        SynchronizedDateFormat(String pattern) {
            super(pattern);
        }

        /**
         * DateFormat's convenience format(Date) and parse(String) route through these two
         * overrides, so those calls are locked as well.
         */
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }
}
