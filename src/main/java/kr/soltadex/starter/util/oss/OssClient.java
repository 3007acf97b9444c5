/*
 * Copies a remote file into an Aliyun OSS bucket and builds its public address. passURL downloads
 * the URL fully into memory and stores it under a key formed from dir and key, with the response's
 * content type and exact length. getImgUrl and isOssUrl build and test addresses under the
 * configured domain using the same key rule, so an object written by passURL is reachable at
 * getImgUrl's address. The OSS client is created in the constructor and released by shutdown.
 */
package kr.soltadex.starter.util.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StreamUtils;

/**
 * 阿里云OSS客户端：把网络图片转存到桶内 目录/文件名 下，并给出其对外访问地址。
 */
public class OssClient {
    private static final Logger log = LogManager.getLogger(OssClient.class);

    private final OSS oss;

    private final String bucketName;

    private final String ossDomain;

    public OssClient(String endpoint, String accessKeyId, String accessKeySecret, String bucketName, String ossDomain) {
        this.oss = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        this.bucketName = bucketName;
        this.ossDomain = ossDomain;
    }

    /**
     * 下载 url 的内容并上传到OSS的 dir/key，成功返回true，任何失败记录日志并返回false
     */
    public boolean passURL(String url, String dir, String key) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // These limits bound a single transfer: at most 10 seconds to connect and 30 seconds
            // between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            byte[] content;
            try (InputStream in = connection.getInputStream()) {
                // Holding the whole body in memory lets its exact length go into the metadata
                // before the upload starts.
                content = StreamUtils.copyToByteArray(in);
            }
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(content.length);
            if (connection.getContentType() != null) {
                metadata.setContentType(connection.getContentType());
            }
            oss.putObject(bucketName, objectKey(dir, key), new ByteArrayInputStream(content), metadata);
            return true;
        } catch (Exception e) {
            log.error("转存OSS失败 url:" + url + " key:" + objectKey(dir, key), e);
            return false;
        } finally {
            // connection is null only if parsing or opening the URL failed. Otherwise the
            // connection is disconnected on both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * dir/key 的对外访问地址
     */
    public String getImgUrl(String key, String dir) {
        // The parameters come in the order key, dir, which is the reverse of passURL. For example,
        // domain "d/", key "a.jpg" and dir "/img/" give "d/img/a.jpg".
        return trimSlash(ossDomain) + "/" + objectKey(dir, key);
    }

    /**
     * url 是否为本OSS对外域名下的文件地址
     */
    public boolean isOssUrl(String url) {
        // The check includes the trailing slash, so with domain "d" an address such as "dx/a.jpg"
        // does not match.
        return url != null && url.startsWith(trimSlash(ossDomain) + "/");
    }

    public void shutdown() {
        oss.shutdown();
    }

    private static String objectKey(String dir, String key) {
        String d = trimSlash(dir);
        // An empty, null or slash-only dir places the object at the bucket root, e.g. dir "/"
        // gives just "a.jpg". The key itself is never trimmed.
        return d.isEmpty() ? key : d + "/" + key;
    }

    private static String trimSlash(String value) {
        // A null value becomes "", so a missing dir or domain yields a bare key or a leading "/"
        // rather than an exception.
        String s = value == null ? "" : value.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
