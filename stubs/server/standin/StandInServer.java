/*
 * Loads stubs/feed.tsv into items once, with its first row (a leading "# " removed) naming each
 * column, then serves four routes that each record the request in requests before answering. The
 * feed keeps items that pass the type, color, category and tag filters, where an empty value or
 * one starting with "all" matches everything. It orders them newest first, most liked first, or
 * shuffled by the seed parameter, and returns page number page of PAGE_SIZE items. A post code
 * matches an item whose numeric id prefix, written in base 64 with CODE_DIGITS, equals it; unknown
 * codes and missing media files give 404.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which can't be had here. It answers, from stubs/feed.tsv and the
 * files in stubs/media, for the feed (http://api.example/nfeed.php), the media files
 * (http://api.example/media/NAME), the favourites lookup (https://hairstyles.example/favourites.php)
 * and the post lookup (https://www.instagram.com/p/CODE/?__a=1), on 127.0.0.1 ports 80 and 443.
 * stubs/hosts points those names here (-Djdk.net.hosts.file); the TLS certificate is made with
 * keytool at the first start, in target/stand-in.p12, which is also the JVM's trust store.
 */
public final class StandInServer {

    public static final int PAGE_SIZE = 20;
    private static final String MEDIA = "http://api.example/media/";
    private static final String CODE_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /** Each request answered, as "METHOD /path?query", in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static HttpServer http;
    private static HttpsServer https;
    private static final List<Map<String, String>> items = new ArrayList<>();

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (http != null) return;
        if (items.isEmpty()) readItems(new File("stubs/feed.tsv"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/nfeed.php", exchange -> answer(exchange, feed(query(exchange))));
        http.createContext("/media/", StandInServer::media);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/favourites.php", exchange -> answer(exchange, favourites(exchange)));
        https.createContext("/p/", exchange -> answer(exchange, post(exchange.getRequestURI().getPath().split("/")[2])));
        http.start();
        https.start();
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
    }

    private static void readItems(File file) throws IOException {
        String[] names = null;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] fields = line.replaceFirst("^# ", "").split("\t");
            if (names == null) {
                names = fields;
                continue;
            }
            Map<String, String> item = new HashMap<>();
            for (int i = 0; i < names.length; i++) item.put(names[i], fields[i]);
            items.add(item);
        }
    }

    /** One page of the items that pass the filters, in the asked order. */
    static Map<String, Object> feed(Map<String, String> query) {
        List<Map<String, String>> found = new ArrayList<>();
        String type = query.getOrDefault("type", "");
        String tag = query.getOrDefault("tag", "");
        for (Map<String, String> item : items) {
            if (!isAll(type) && !item.get("type").equals(type.equals("video") ? "2" : "1")) continue;
            if (!isAll(query.getOrDefault("color", "")) && !item.get("color").equals(query.get("color"))) continue;
            if (!isAll(query.getOrDefault("category", "")) && !item.get("category").equals(query.get("category"))) continue;
            if (!tag.isEmpty() && !List.of(item.get("tags").split(",")).contains(tag)) continue;
            found.add(item);
        }
        String sortby = query.getOrDefault("sortby", "");
        if (sortby.equals("newest")) {
            found.sort(Comparator.comparingLong((Map<String, String> item) -> number(item)).reversed());
        } else if (sortby.equals("popular")) {
            found.sort(Comparator.comparingInt((Map<String, String> item) -> Integer.parseInt(item.get("likes"))).reversed());
        } else {
            Collections.shuffle(found, new Random(Long.parseLong(query.getOrDefault("seed", "0"))));
        }
        int from = Integer.parseInt(query.getOrDefault("page", "0")) * PAGE_SIZE;
        return listOf(found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size())));
    }

    private static Map<String, Object> favourites(HttpExchange exchange) throws IOException {
        String[] uids = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), String[].class);
        List<Map<String, String>> found = new ArrayList<>();
        for (String uid : uids) {
            for (Map<String, String> item : items) {
                if (item.get("id").equals(uid)) found.add(item);
            }
        }
        return listOf(found);
    }

    /** The post whose id encodes to this code, or null for an unknown code. */
    private static Map<String, Object> post(String code) {
        for (Map<String, String> item : items) {
            StringBuilder itemCode = new StringBuilder();
            for (long id = number(item); id > 0; id /= CODE_DIGITS.length()) {
                itemCode.insert(0, CODE_DIGITS.charAt((int) (id % CODE_DIGITS.length())));
            }
            if (itemCode.toString().equals(code)) {
                Map<String, Object> media = new LinkedHashMap<>();
                boolean video = item.get("type").equals("2");
                media.put("display_url", MEDIA + item.get(video ? "thumbnail" : "media"));
                if (video) media.put("video_url", MEDIA + item.get("media"));
                return Map.of("graphql", Map.of("shortcode_media", media));
            }
        }
        return null;
    }

    private static void media(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        File file = new File("stubs/media", exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp4") ? "video/mp4" : "image/png");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody(); FileInputStream in = new FileInputStream(file)) {
            in.transferTo(out);
        }
    }

    private static void answer(HttpExchange exchange, Map<String, Object> body) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] bytes = body == null ? new byte[0] : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> listOf(List<Map<String, String>> found) {
        List<List<String>> list = new ArrayList<>();
        for (Map<String, String> item : found) {
            list.add(List.of(item.get("id"), item.get("type"), MEDIA + item.get("thumbnail"), MEDIA + item.get("content")));
        }
        return Map.of("items", list);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static boolean isAll(String value) {
        return value.isEmpty() || value.startsWith("all");
    }

    private static long number(Map<String, String> item) {
        return Long.parseLong(item.get("id").split("_")[0]);
    }

    private static SSLContext sslContext() throws Exception {
        File store = new File("target/stand-in.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "stand-in",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in",
                    "-ext", "SAN=dns:hairstyles.example,dns:www.instagram.com").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
