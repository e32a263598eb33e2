// Stand-in of the classification service (a server that can't be had), for runs and tests.
package tech.obrinia.companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the classification service, a server that can't be had: HTTPS on 127.0.0.1 with a
 * fresh self-signed certificate, a bearer credential, and its own keyword rules that sort the text
 * (and title) it is sent into one of BookCategories.KEYS. Run it alone with
 * `mvn -q test-compile exec:java -Dexec.mainClass=tech.obrinia.companion.ClassifierStandIn`; it
 * prints its address, credential and the trust store that holds its certificate.
 */
public final class ClassifierStandIn implements AutoCloseable {
    private static final char[] PASSWORD = "obrinia".toCharArray();
    private static final String[][] RULES = {
        {"finance", "财务", "税", "预算", "会计", "投资", "budget", "tax", "accounting"},
        {"legal", "合同", "法律", "条款", "协议", "contract", "legal"},
        {"technology", "技术", "工程", "算法", "编程", "软件", "传感器", "software", "engineering"},
        {"education", "教学", "课程", "研究", "论文", "course", "research"},
        {"business", "营销", "市场", "运营", "商业", "marketing", "business"},
        {"creative", "设计", "绘画", "摄影", "创作", "design"},
        {"personal", "旅行", "家务", "食谱", "园艺", "travel"},
        {"humanities", "历史", "文学", "小说", "诗", "散文", "文化", "history", "literature"},
    };

    public final String credential;
    public final File trustStore;
    /** Fewest milliseconds between two accepted requests; sooner ones get 429. */
    public volatile long interval;
    public final List<String> texts = new ArrayList<>();
    private final HttpsServer server;
    private final SSLContext context;
    private long last;

    public ClassifierStandIn() throws Exception {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte value : random) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        credential = hex.toString();
        trustStore = File.createTempFile("classifier-", ".p12");
        trustStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "classifier", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(trustStore)) { store.load(input, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/v1/classifications", this::handle);
        server.start();
    }

    /** scheme://host:port, the value of the setting obrinia.cloud. */
    public String address() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    /** An SSL context that trusts this server's certificate, for the client's side. */
    public SSLContext trusting() { return context; }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        ClassifierStandIn service = new ClassifierStandIn();
        System.out.println("classification stand-in: " + service.address() + " (-Dobrinia.cloud=" + service.address() + ")");
        System.out.println("credential: " + service.credential);
        System.out.println("trust store: " + service.trustStore + " (PKCS12, password obrinia)");
        Thread.currentThread().join();
    }

    /** The key whose words occur most often in the text; ties go to the earlier rule. */
    static String classify(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        String best = "humanities";
        int most = 0;
        for (String[] rule : RULES) {
            int count = 0;
            for (int index = 1; index < rule.length; index++)
                for (int at = lower.indexOf(rule[index]); at >= 0; at = lower.indexOf(rule[index], at + 1)) count++;
            if (count > most) { most = count; best = rule[0]; }
        }
        return best;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (!"POST".equals(exchange.getRequestMethod())) status = 405;
                else if (!("Bearer " + credential).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
                else if (now - last < interval) {
                    status = 429;
                    exchange.getResponseHeaders().set("Retry-After",
                            Long.toString((interval - (now - last) + 999) / 1000));
                } else {
                    last = now;
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    String text = request.getString("text");
                    texts.add(text);
                    reply.put("request_id", request.getString("request_id"))
                            .put("category", classify(request.optString("title") + "\n" + text))
                            .put("model_version", "round6-base-a-epoch8");
                }
            }
        } catch (Exception malformed) {
            status = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
