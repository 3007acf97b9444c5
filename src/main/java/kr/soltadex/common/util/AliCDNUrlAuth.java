/*
 * Builds signed CDN access URLs. getAuthUrl splits the input into a base (scheme and host) and a
 * path, then signs the path without its query using a seconds timestamp, a random string, the
 * fixed uid "0" and the injected key. It then appends auth_key to the URL. A relative key uses the
 * configured domain, while an absolute http(s) address keeps its own host.
 */
package kr.soltadex.common.util;

import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云 CDN URL 鉴权（A 方式）：
 * {@code http(s)://域名/path?auth_key=timestamp-rand-uid-md5hash}，md5hash = md5("/path-timestamp-rand-uid-key")
 */
@Component
public class AliCDNUrlAuth {

    /**
     * CDN 域名，可带协议（如 https://cdn.example.com），不带时按 https
     */
    @Value("${aliyun.cdn.domain}")
    private String domain;

    /**
     * CDN 控制台配置的鉴权主 key
     */
    @Value("${aliyun.cdn.key}")
    private String key;

    /**
     * 生成带鉴权参数的访问地址
     *
     * @param objectKey 文件在 CDN 上的路径（如 sns/a.jpg）；已是完整 http(s) 地址时对其路径签名
     */
    public String getAuthUrl(String objectKey) {
        if (StringUtils.isNull(objectKey)) {
            throw new IllegalArgumentException("文件路径不能为空");
        }
        String base;
        String path;
        int schemeEnd = objectKey.indexOf("://");
        if (objectKey.startsWith("http://") || objectKey.startsWith("https://")) {
            // The search starts after "://" so the scheme's slashes are skipped. For scheme plus
            // host h plus "/a.jpg" this gives base up to h and path "/a.jpg"; with no slash after
            // the host, the path becomes "/".
            int pathStart = objectKey.indexOf('/', schemeEnd + 3);
            base = pathStart < 0 ? objectKey : objectKey.substring(0, pathStart);
            path = pathStart < 0 ? "/" : objectKey.substring(pathStart);
        } else {
            // A domain without a scheme gets https, and one trailing slash is removed so that
            // joining the base with the leading-slash path does not produce "//".
            base = domain.contains("://") ? domain : "https://" + domain;
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            path = objectKey.startsWith("/") ? objectKey : "/" + objectKey;
        }
        // 签名只用路径，不含查询串
        int queryStart = path.indexOf('?');
        String uri = queryStart < 0 ? path : path.substring(0, queryStart);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A fresh UUID without dashes makes each generated URL different even within the same
        // second.
        String rand = UUID.randomUUID().toString().replace("-", "");
        String uid = "0";
        String hash = DigestUtils.md5Hex(uri + "-" + timestamp + "-" + rand + "-" + uid + "-" + key);
        String authKey = timestamp + "-" + rand + "-" + uid + "-" + hash;
        // An existing query string is kept, so auth_key is joined with "&" instead of "?".
        return base + path + (queryStart < 0 ? "?" : "&") + "auth_key=" + authKey;
    }
}
