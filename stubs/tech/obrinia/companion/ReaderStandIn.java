// Stand-in of the Read Pico reader (a device): its HTTP server, for runs and tests.
package tech.obrinia.companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Read Pico reader, a device that is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that answers every request Device makes and keeps real state (shelf, notes, layout,
 * Wi-Fi, clock). It listens twice over the same state: once as the reader's hotspot (pairing code
 * sent as X-Obrinia-Key) and once on the LAN (HMAC challenge, signed requests and receipts).
 * Run it alone with `mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=tech.obrinia.companion.ReaderStandIn`; it prints both pairing QR texts.
 */
public final class ReaderStandIn implements AutoCloseable {
    public static final int PAGE = 5;

    public final String device = "Read Pico 演示机";
    public final String hotspotKey, lanKey;
    public final Map<String, JSONObject> books = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final TreeMap<Long, JSONObject> notes = new TreeMap<>();
    public final List<Long> acknowledged = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();
    public long revision = 1, time, zone;
    public JSONArray home = new JSONArray(Arrays.asList(2, 0, 1, 4));
    public JSONArray directory = new JSONArray(Arrays.asList(2, 3, 4, 5, 6, 7));
    public String wifi = "未连接";
    private final HttpServer hotspot, lan;
    private final SecureRandom random = new SecureRandom();
    private String challenge = "";

    public ReaderStandIn() throws IOException {
        hotspotKey = hex(bytes(6));
        lanKey = hex(bytes(16));
        book("t0000000000000001", "雨夜车站", "林舟", 42, "小说");
        book("t0000000000000002", "溪流观察手记", "苏禾", 7, "");
        book("t0000000000000003", "河岸植物志", "周野", 100, "自然");
        for (long id = 1; id <= 12; id++) {
            try {
                notes.put(id, new JSONObject().put("id", Long.toString(id))
                        .put("quote", "第 " + id + " 条摘录：灯下的雨声比书页更慢。")
                        .put("title", id % 2 == 0 ? "雨夜车站" : "河岸植物志")
                        .put("author", id % 2 == 0 ? "林舟" : "周野")
                        .put("chapter", "第 " + (id + 1) / 2 + " 章")
                        .put("book", id % 2 == 0 ? "t0000000000000001" : "t0000000000000003")
                        .put("created", 1780000000L + id * 60));
            } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
        // Both sides bind only the loopback address on ports the system picks, where a real reader
        // would be reached over its hotspot and over the LAN.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        hotspot = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        lan = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        hotspot.createContext("/", exchange -> handle(exchange, false));
        lan.createContext("/", exchange -> handle(exchange, true));
        hotspot.start();
        lan.start();
    }

    /** host:port of the hotspot side, the value of the setting obrinia.hotspot. */
    public String hotspotAddress() { return "127.0.0.1:" + hotspot.getAddress().getPort(); }

    public String lanAddress() { return "127.0.0.1:" + lan.getAddress().getPort(); }

    public String hotspotCode() {
        return "obrinia://pair?key=" + hotspotKey + "&ssid=" + URLEncoder.encode("Read-Pico-演示", StandardCharsets.UTF_8)
                + "&password=pico2026";
    }

    public String lanCode() {
        return "obrinia://pair?key=" + lanKey + "&host=" + URLEncoder.encode(lanAddress(), StandardCharsets.UTF_8);
    }

    public synchronized void book(String id, String title, String author, int progress, String category) {
        try {
            books.put(id, new JSONObject().put("id", id).put("title", title).put("author", author)
                    .put("progress", progress).put("category", category));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    @Override public void close() {
        hotspot.stop(0);
        lan.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ReaderStandIn reader = new ReaderStandIn();
        System.out.println("reader stand-in: hotspot " + reader.hotspotAddress() + ", LAN " + reader.lanAddress());
        System.out.println("hotspot QR: " + reader.hotspotCode() + "  (start the app with -Dobrinia.hotspot=" + reader.hotspotAddress() + ")");
        System.out.println("LAN QR:     " + reader.lanCode());
        Thread.currentThread().join();
    }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }

    private static String hmac(String key, String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private void handle(HttpExchange exchange, boolean signed) throws IOException {
        int status = 200;
        JSONObject reply;
        String usedChallenge;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(method + " " + path + (signed ? " lan" : " hotspot"));
                usedChallenge = challenge;
                if (path.equals("/v1/pair")) {
                    String nonce = header(exchange, "X-Obrinia-Nonce");
                    if (signed) {
                        challenge = hex(bytes(16));
                        usedChallenge = challenge;
                        reply = new JSONObject().put("challenge", challenge)
                                .put("proof", hmac(lanKey, "reader\n" + nonce + "\n" + challenge));
                    } else reply = new JSONObject().put("proof", hmac(hotspotKey, nonce));
                } else if (signed ? !authorized(exchange, method, path + (query == null ? "" : "?" + query), body)
                        : !hotspotKey.equals(header(exchange, "X-Obrinia-Key"))) {
                    status = 401;
                    reply = new JSONObject().put("error", "unauthorized");
                } else {
                    reply = new JSONObject();
                    status = answer(exchange, method, path, query, body, reply);
                }
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (signed) exchange.getResponseHeaders().set("X-Obrinia-Receipt",
                    hmac(lanKey, "response\n" + usedChallenge + "\n" + status + "\n" + sha256(bytes)));
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } catch (Exception failure) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    // Checks the signature that LanSession.authorize makes over the latest challenge.
    private boolean authorized(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        if (challenge.isEmpty() || !challenge.equals(header(exchange, "X-Obrinia-Challenge"))) return false;
        StringBuilder signed = new StringBuilder("request\n").append(challenge).append('\n').append(method)
                .append('\n').append(path).append('\n').append(sha256(body));
        for (String name : new String[] {"X-Book-Name", "X-Book-Category", "X-Book-If-Same",
                "X-Obrinia-Time", "X-Obrinia-Zone"}) {
            signed.append('\n').append(header(exchange, name));
        }
        return MessageDigest.isEqual(hmac(lanKey, signed.toString()).getBytes(StandardCharsets.US_ASCII),
                header(exchange, "X-Obrinia-Auth").getBytes(StandardCharsets.US_ASCII));
    }

    private int answer(HttpExchange exchange, String method, String path, String query, byte[] body,
            JSONObject reply) throws Exception {
        Map<String, String> values = form(!method.equals("POST") ? query
                : path.equals("/v1/book") ? "" : new String(body, StandardCharsets.UTF_8));
        switch (method + " " + path) {
            case "GET /v1/state":
                if (!header(exchange, "X-Obrinia-Time").isEmpty()) {
                    time = Long.parseLong(header(exchange, "X-Obrinia-Time"));
                    zone = Long.parseLong(header(exchange, "X-Obrinia-Zone"));
                }
                reply.put("device", device).put("books", new JSONArray(books.values())).put("home", home)
                        .put("directory", directory).put("revision", revision).put("style", 1);
                return 200;
            case "GET /v1/notes": {
                long after = Long.parseLong(values.getOrDefault("after", "0"));
                JSONArray page = new JSONArray();
                long last = after;
                boolean more = false;
                for (Map.Entry<Long, JSONObject> note : notes.tailMap(after, false).entrySet()) {
                    if (acknowledged.contains(note.getKey())) continue;
                    if (page.length() == PAGE) { more = true; break; }
                    page.put(new JSONObject(note.getValue().toString()));
                    last = note.getKey();
                }
                reply.put("notes", page).put("more", more).put("next", Long.toString(last));
                return 200;
            }
            case "POST /v1/ack":
                for (String id : values.getOrDefault("ids", "").split(","))
                    if (!id.isEmpty()) acknowledged.add(Long.parseLong(id));
                reply.put("ok", true);
                return 200;
            case "POST /v1/book": {
                String name = URLDecoder.decode(header(exchange, "X-Book-Name"), StandardCharsets.UTF_8);
                String category = URLDecoder.decode(header(exchange, "X-Book-Category"), StandardCharsets.UTF_8);
                if (name.isEmpty() || body.length == 0) return 400;
                File stored = File.createTempFile("reader-", ".book");
                try {
                    Files.write(stored.toPath(), body);
                    String id = ShelfIdentity.of(stored, name);
                    byte[] earlier = files.get(name);
                    // Another file under the same name is refused; the same file again is accepted.
                    if (earlier != null && !Arrays.equals(earlier, body)) {
                        reply.put("error", "exists");
                        return 409;
                    }
                    files.put(name, body);
                    book(id, name.replaceFirst("(?i)\\.(txt|epub)$", ""), "", 0, category);
                } finally {
                    stored.delete();
                }
                reply.put("ok", true).put("storage", "internal");
                return 200;
            }
            case "POST /v1/layout":
                if (Long.parseLong(values.getOrDefault("revision", "-1")) != revision) {
                    reply.put("error", "stale");
                    return 409;
                }
                home = numbers(values.get("home"));
                directory = numbers(values.get("directory"));
                revision++;
                reply.put("ok", true);
                return 200;
            case "POST /v1/wifi": {
                String ssid = values.getOrDefault("ssid", ""), password = values.getOrDefault("password", "");
                wifi = "正在连接 " + ssid;
                // Joining takes a moment; a WPA2 passphrase needs 8 to 63 characters.
                new Thread(() -> {
                    try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                    synchronized (this) {
                        // Whether the join succeeds depends only on the password's length. Any 8
                        // to 63 character password connects, while a real WPA2 join also fails
                        // when a well-formed passphrase does not match the network's.
                        wifi = password.length() >= 8 && password.length() <= 63
                                ? "已连接 " + ssid : "无法连接 " + ssid + "：密码错误";
                    }
                }).start();
                reply.put("ok", true);
                return 200;
            }
            case "GET /v1/wifi":
                reply.put("status", wifi);
                return 200;
            case "POST /v1/notes/open": {
                if (!device.equals(values.get("device"))) return 409;
                JSONObject note;
                try { note = notes.get(Long.parseLong(values.getOrDefault("id", ""))); }
                catch (NumberFormatException unknown) { note = null; }
                if (note == null || !note.getString("book").equals(values.get("book"))
                        || note.getLong("created") != Long.parseLong(values.getOrDefault("created", "0"))
                        || !fnv(note.getString("quote")).equals(values.get("check"))) return 410;
                reply.put("ok", true).put("opened", note.getString("id"));
                return 200;
            }
            default:
                reply.put("error", "not found");
                return 404;
        }
    }

    private static JSONArray numbers(String list) {
        JSONArray values = new JSONArray();
        if (list != null) for (String item : list.split(",")) if (!item.isEmpty()) values.put(Integer.parseInt(item));
        return values;
    }

    private static String fnv(String quote) {
        long hash = 0xcbf29ce484222325L;
        for (byte value : quote.getBytes(StandardCharsets.UTF_8)) hash = (hash ^ (value & 255)) * 0x100000001b3L;
        return String.format(Locale.ROOT, "%016x", hash);
    }
}
