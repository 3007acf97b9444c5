/*
 * Downloads an image with HttpURLConnection and returns all its bytes as one Base64 string. A
 * non-2xx status is logged and thrown as IOException, and once the request is under way the
 * connection is disconnected in finally.
 */
package kr.soltadex.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 图片 Base64 工具
 */
public class Base64Util {
    private static final Logger log = LogManager.getLogger(Base64Util.class);

    /**
     * 下载网络图片，返回其内容的 Base64 编码（不含 data: 前缀，不换行）
     *
     * @param imgURL 图片地址
     * @throws IOException 下载失败或返回非 2xx
     */
    public static String ImageToBase64ByOnline(String imgURL) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(imgURL).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(30 * 1000);
        try {
            // getResponseCode sends the request, and the 10 s connect and 30 s read timeouts bound
            // how long it can block.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                log.error("下载图片失败, code:" + code + ", url:" + imgURL);
                throw new IOException("下载图片失败, code:" + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                // Reads in 8 KB chunks until end of stream, so the whole image is held in memory
                // before encoding.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } finally {
            conn.disconnect();
        }
    }
}
