package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in process for every host the service talks to (see README.md, "Stand-ins"): an in-memory
 * MongoDB on mongo-java-server, an HTTPS server for WeChat's hosts and plain HTTP servers for the
 * other hosts (named "protocol", "baio-ui" and "oss" in routes). Each area registers its routes
 * by host and path; state lives in memory and seed data comes from stubs/seed.
 *
 * Usage: java -cp ... stubs.Stubs SEED_DIR KEYSTORE
 */
public class Stubs {
    public static final String MONGO_DB = "wechat";
    public static final String STORE_PASSWORD = "changeit";

    /** Routes: "host path" for an exact path, "host path*" for a prefix. */
    private static final Map<String, Route.Handler> ROUTES = new ConcurrentHashMap<>();
    private static Path seedDir;

    public static void main(String[] args) throws Exception {
        seedDir = Paths.get(args.length > 0 ? args[0] : "stubs/seed");
        String keystore = args.length > 1 ? args[1] : "stubs/target/stubs.p12";

        MemoryBackend backend = new MemoryBackend();
        loadMongoSeed(backend);
        new MongoServer(backend).bind("127.0.0.1", 27017);

        https(443, keystore);
        // protocol server (personal WeChat), its online list, baio-ui, OSS/CDN
        http(10001, "protocol");
        http(8080, "protocol");
        http(8082, "baio-ui");
        http(8083, "oss");
        OssStub.register();
        QyWechatStub.register();
        MiniProgramStub.register();
        ProtocolStub.register();
        BaioUiStub.register();
        MpServiceStub.register();
        OpenPlatformStub.register();
        MpContentStub.register();
        System.out.println("stubs ready");
    }

    /** Registers a handler for host and path; a path ending in * matches every path under it. */
    public static void route(String host, String path, Route.Handler handler) {
        ROUTES.put(host + " " + path, handler);
    }

    static Route.Handler find(String host, String path) {
        Route.Handler handler = ROUTES.get(host + " " + path);
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String key : ROUTES.keySet()) {
            if (key.endsWith("*") && (host + " " + path).startsWith(key.substring(0, key.length() - 1))
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : ROUTES.get(best);
    }

    public static Path seedDir() {
        return seedDir;
    }

    /** A seed file of stubs/seed as JSON (an object or an array). */
    public static Object seed(String name) {
        try {
            return JSON.parse(new String(Files.readAllBytes(seedDir.resolve(name)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("seed " + name, e);
        }
    }

    static void http(int port, String host) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> Route.dispatch(ex, host));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void https(int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> Route.dispatch(ex, null));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Each seed/mongo/NAME.json (an array of documents) becomes collection NAME; {"$oid": hex} is an ObjectId. */
    private static void loadMongoSeed(MemoryBackend backend) throws Exception {
        Path dir = seedDir.resolve("mongo");
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString().replace(".json", "");
                JSONArray docs = (JSONArray) seed("mongo/" + file.getFileName());
                List<Document> list = new ArrayList<>();
                for (Object doc : docs) {
                    list.add((Document) toBson(doc));
                }
                backend.resolveDatabase(MONGO_DB).createCollectionOrThrowIfExists(name).insertDocuments(list, true);
            }
        }
    }

    private static Object toBson(Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$oid")) {
            return new de.bwaldvogel.mongo.bson.ObjectId(((JSONObject) value).getString("$oid"));
        }
        if (value instanceof JSONObject) {
            Document doc = new Document();
            ((JSONObject) value).forEach((k, v) -> doc.put(k, toBson(v)));
            return doc;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(toBson(v)));
            return list;
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).doubleValue();
        }
        return value;
    }
}
