/*
 * Holds seeded and uploaded objects in memory by path and serves them, checking a GET's auth_key
 * only when one is sent.
 */
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in for Aliyun OSS and its CDN (host "oss"): a PUT stores the object under its path, a GET
 * serves it. A GET that carries the CDN's type-A auth_key must be signed with the CDN key of
 * seed/oss.json, else 403. Files under seed/oss/ are stored at start under their relative path.
 */
public class OssStub {
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    public static void register() throws Exception {
        JSONObject seed = (JSONObject) Stubs.seed("oss.json");
        String cdnKey = seed.getString("cdn_key");
        Path dir = Stubs.seedDir().resolve("oss");
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                OBJECTS.put("/" + dir.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        Stubs.route("oss", "/*", r -> {
            if ("PUT".equals(r.method())) {
                OBJECTS.put(r.path, r.body);
                String type = r.ex.getRequestHeaders().getFirst("Content-Type");
                TYPES.put(r.path, type == null ? "application/octet-stream" : type);
                r.ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(r.body)) + "\"");
                r.send(200, "application/xml", new byte[0]);
                return;
            }
            String authKey = r.query.get("auth_key");
            // Only the MD5 is compared. The CDN's type-A check also rejects an expired timestamp,
            // but this timestamp is never compared with the clock.
            if (authKey != null && !signed(r.path, authKey, cdnKey)) {
                r.send(403, "text/plain", "auth_key is wrong".getBytes());
                return;
            }
            byte[] object = OBJECTS.get(r.path);
            if (object == null) {
                r.send(404, "text/plain", ("no object " + r.path).getBytes());
                return;
            }
            r.send(200, TYPES.getOrDefault(r.path, r.path.endsWith(".png") ? "image/png" : "image/jpeg"), object);
        });
    }

    /** auth_key = timestamp-rand-uid-md5("/path-timestamp-rand-uid-key") */
    private static boolean signed(String path, String authKey, String cdnKey) throws Exception {
        String[] parts = authKey.split("-");
        if (parts.length != 4) {
            return false;
        }
        String text = path + "-" + parts[0] + "-" + parts[1] + "-" + parts[2] + "-" + cdnKey;
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).equals(parts[3]);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
