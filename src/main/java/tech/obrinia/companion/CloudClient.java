/*
 * Keeps a device credential encrypted with an Android Keystore AES-GCM key in private preferences
 * and sends it as a bearer token when posting a short text excerpt for classification over HTTPS.
 * save must succeed before classify, because token otherwise fails with a request to set the
 * credential again. classify publishes its connection in a volatile field so cancel on another
 * thread can disconnect mid-request. Responses are size-capped and checked against the request id,
 * the known category keys and the expected model version before being mapped to a label; any
 * status other than 200 becomes HttpProblem with a clamped retry delay.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CloudClient {
    /**
     * Default base address; the obrinia.cloud system property overrides it in classify.
     */
    private static final String SERVER = "https://203.0.113.10";
    /**
     * Keystore entry shared by save and token.
     */
    private static final String ALIAS = "obrinia.radishole.device";

    private final SharedPreferences prefs;
    /**
     * Volatile so cancel on another thread sees the connection set by classify.
     */
    private volatile HttpsURLConnection active;

    CloudClient(Context context) {
        prefs = context.getSharedPreferences("cloud-credential", Context.MODE_PRIVATE);
    }

    /**
     * Checks only that ciphertext is stored, not that it still decrypts.
     */
    boolean configured() { return prefs.contains("value"); }
    /**
     * Removes the IV and ciphertext synchronously; the Keystore key itself is left in place.
     */
    void forget() { prefs.edit().clear().commit(); }

    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(ALIAS, null);
        // With create false a missing key comes back as null, which makes cipher initialisation in
        // token throw.
        if (existing != null || !create) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    void save(String value) throws Exception {
        // Accepts exactly 64 hex characters, stored as ASCII before encryption.
        if (!value.matches("[0-9a-fA-F]{64}")) throw new IOException("凭证应为管理员发给本机的 64 位十六进制文本");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        String encrypted = Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.US_ASCII)), Base64.NO_WRAP);
        // The cipher chooses a fresh IV on init, which is stored beside the ciphertext; a failed
        // commit is raised rather than ignored.
        if (!prefs.edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("value", encrypted).commit()) throw new IOException("凭证保存失败");
    }

    private String token() throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the default GCM tag used on encryption; a missing key, missing
            // prefs or altered ciphertext all become the same IOException.
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(prefs.getString("value", ""), Base64.NO_WRAP)),
                    StandardCharsets.US_ASCII);
        } catch (Exception error) {
            throw new IOException("请重新设置本机服务凭证");
        }
    }

    // Truncates to at most the given number of code points.
    static String clip(String value, int maximum) {
        // Counting code points avoids splitting surrogate pairs: "ab😀c" clipped to 3 becomes
        // "ab😀", four UTF-16 chars.
        return value.codePointCount(0, value.length()) > maximum
                ? value.substring(0, value.offsetByCodePoints(0, maximum)) : value;
    }

    // Reads the whole stream as UTF-8, failing once it exceeds the given number of bytes.
    static String read(InputStream input, int maximum) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1;) {
                // The limit is checked before writing, so at most maximum bytes are buffered; with
                // 4096, four full 1024-byte reads pass and any further byte throws.
                if (out.size() + read > maximum) throw new IOException("文件或服务响应过长");
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    void cancel() {
        // A local copy is used because classify may null the field concurrently.
        HttpsURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    String classify(String requestId, String title, String text) throws Exception {
        // Text must be non-blank and at most 600 code points; oversized text is rejected, unlike
        // the title, which is clipped.
        if (text.trim().isEmpty() || !text.equals(clip(text, 600))) throw new IOException("正文片段无效");
        JSONObject json = new JSONObject().put("request_id", requestId).put("text", text);
        if (!title.isEmpty()) json.put("title", clip(title, 200));
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("obrinia.cloud", SERVER) + "/v1/classifications").openConnection();
        active = connection;
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx response ends as HttpProblem.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(75000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token());
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status != 200) {
                // Retry-After defaults to 2 when absent or not numeric and is clamped to 1..60, so
                // 300 becomes 60 and 0 becomes 1.
                int wait = connection.getHeaderFieldInt("Retry-After", 2);
                throw new HttpProblem(status, Math.min(60, Math.max(1, wait)));
            }
            JSONObject result = new JSONObject(read(connection.getInputStream(), 4096));
            // KEYS and LABELS are parallel: the position of the returned key selects the label.
            int index = Arrays.asList(BookCategories.KEYS).indexOf(result.optString("category"));
            if (!requestId.equals(result.optString("request_id")) || index < 0
                    || !BookCategories.MODEL.equals(result.optString("model_version"))) {
                throw new IOException("服务响应与此次分类任务不匹配");
            }
            return BookCategories.LABELS[index];
        } finally {
            // Cleared before disconnecting, so a later cancel does not touch this connection.
            active = null;
            connection.disconnect();
        }
    }

    /**
     * Carries the status and retry delay for callers, with a message chosen for 401, 429 and 503
     * and a generic one with the code otherwise.
     */
    static final class HttpProblem extends IOException {
        final int code;
        final int waitSeconds;

        HttpProblem(int code, int waitSeconds) {
            super(code == 401 ? "服务凭证无效，请重新设置"
                    : code == 429 ? "服务繁忙，稍后可重试" : code == 503 ? "分类服务暂不可用"
                    : "服务返回错误（" + code + "）");
            this.code = code;
            this.waitSeconds = waitSeconds;
        }
    }
}
