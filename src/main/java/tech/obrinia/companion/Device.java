/*
 * Talks to the reader over HTTP in one of two modes, chosen by whether a device id is given. With
 * no id it targets a hotspot host and sends the pairing code as a header; with an id it targets
 * that host and signs each request through LanSession. get, form, book, openRecord and queuedBook
 * all end in request, which digests the body, gets a connection from open, sets headers, sends,
 * and maps status codes to user-facing exceptions. open picks the Wi-Fi network whose route
 * reaches the host, and verify checks that the reader knows the pairing code. pairedNetwork and
 * challenge carry verify's results into later requests; in LAN mode every open re-verifies, so
 * each request gets a fresh challenge.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class Device {
    private final Context context;
    private final Network requestedWifi;
    private final ConnectivityManager connectivity;
    private final String host;
    private final String pairing;
    private final LanSession lan;
    /**
     * Last network that passed verify. In hotspot mode a match lets later requests skip the probe;
     * in LAN mode it is overwritten but never skips the check.
     */
    private Network pairedNetwork;
    /**
     * Challenge from the latest LAN-mode verify, signed into the next request and checked in its
     * reply; stays null in hotspot mode.
     */
    private String challenge;

    /**
     * An empty deviceId selects hotspot mode, with the host taken from a system property or its
     * default; otherwise deviceId itself is the host and a LanSession is made. Hotspot codes are
     * 12 hex digits in either case, LAN codes 32 lowercase hex digits, so the LanSession, though
     * built before the check, always gets an already lowercase key.
     */
    Device(Context context, String pairing, String deviceId, Network requestedWifi) {
        this.context = context.getApplicationContext();
        this.requestedWifi = requestedWifi;
        host = "http://" + (deviceId.isEmpty() ? System.getProperty("obrinia.hotspot", "192.168.4.1") : deviceId);
        lan = deviceId.isEmpty() ? null : new LanSession(pairing);
        connectivity = context.getSystemService(ConnectivityManager.class);
        if (!pairing.matches(lan == null ? "[0-9a-fA-F]{12}" : "[0-9a-f]{32}")) {
            throw new IllegalArgumentException("请输入阅读器显示的 12 位配对码");
        }
        // Lowercased so that 'ABCDEF012345' and 'abcdef012345' produce the same header value and
        // HMAC key.
        this.pairing = pairing.toLowerCase(Locale.ROOT);
    }

    /**
     * Uses standard form encoding in UTF-8, so a space becomes '+' and each non-ASCII character
     * becomes %XX byte triples.
     */
    static String encoded(String value) throws IOException {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Joins the toString of each value with commas and no escaping, so an element that contains a
     * comma cannot be told apart; an empty collection gives an empty string.
     */
    static String join(Collection<?> values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    JSONObject get(String path) throws Exception {
        return request(path, null, 0, null, null);
    }

    /**
     * The Content-Length is the body's size in UTF-8 bytes, not its character count.
     */
    JSONObject form(String path, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return request(path, new ByteArrayInputStream(bytes), bytes.length, null, null);
    }

    /**
     * The non-null title switches request to the long read timeout and the X-Book headers.
     */
    JSONObject book(InputStream input, long length, String title, String category) throws Exception {
        return request("/v1/book", input, length, title, category);
    }

    /**
     * The receipt's unique field must be '<device>:<id>' with a non-empty device part and an id
     * equal to the receipt id, e.g. 'r7:42' with id '42' sends device=r7. A missing colon gives -1
     * and fails the same check.
     */
    void openRecord(JSONObject receipt) throws Exception {
        String reference = receipt.getString("id");
        String deviceUid = receipt.optString("unique");
        int colon = deviceUid.indexOf(':');
        if (colon < 1 || !deviceUid.substring(colon + 1).equals(reference)) {
            throw new IOException("票根缺少阅读器信息，请重新同步");
        }
        byte[] quote = receipt.getString("quote").getBytes(StandardCharsets.UTF_8);
        // 64-bit FNV-1a hash of the quote, sent as a consistency check
        // Multiplication wraps modulo 2^64 as FNV expects; an empty quote leaves the offset basis
        // and sends cbf29ce484222325.
        long hash = ShelfIdentity.append(ShelfIdentity.BASIS, quote, quote.length);
        // Every field is url-encoded except created, a long, and check, which is the hash as 16
        // zero-padded lowercase hex digits.
        JSONObject response = form("/v1/notes/open",
                "device=" + encoded(deviceUid.substring(0, colon)) +
                "&id=" + encoded(reference) +
                "&book=" + encoded(receipt.getString("book")) +
                "&created=" + receipt.getLong("created") +
                "&check=" + String.format(Locale.ROOT, "%016x", hash));
        // A 2xx reply without ok=true still counts as a failure.
        if (!response.optBoolean("ok")) throw new IOException("阅读器未确认打开原文");
    }

    /**
     * Reviewed items keep their category and fall back to the uncategorized label when it is
     * empty. Unreviewed items default to the to-read label, and when automatic classification is
     * on they take the model's suggested label instead.
     */
    void queuedBook(ReadLaterQueue.Item item) throws Exception {
        String category = item.categoryReviewed
                ? (item.category.isEmpty() ? "未分类" : item.category) : "待读";
        SharedPreferences preferences = context.getSharedPreferences("obrinia", Context.MODE_PRIVATE);
        if (!item.categoryReviewed && preferences.getBoolean("automaticClassification", true)) {
            try {
                JSONObject suggestion = BookReview.queuedSuggestion(context, item);
                // The setting is read again after the possibly slow suggestion, so turning it off
                // in the meantime keeps the default category.
                if (suggestion != null && preferences.getBoolean("automaticClassification", true)) {
                    category = suggestion.getString("label");
                }
            } catch (Exception | LinkageError | OutOfMemoryError e) {
                if (preferences.getBoolean("automaticClassification", true)) {
                    throw new BookRejected("自动分类未完成，可手动分类或关闭自动分类后重试");
                }
            }
        }
        // separate=true adds X-Book-If-Same and turns duplicate or unimportable replies into
        // BookRejected; the file length read here fixes the Content-Length.
        try (InputStream data = new FileInputStream(item.file)) {
            if (!request("/v1/book", data, item.file.length(), item.name, category, true)
                    .optBoolean("ok")) {
                throw new IOException("尚未收到阅读器的入库确认");
            }
            // The cover is remembered only after the reader confirmed ok, and only for names
            // ending in .epub in any letter case.
            if (item.name.toLowerCase(Locale.ROOT).endsWith(".epub")) {
                BookCover.rememberEpub(context, item.file);
            }
        }
    }

    /**
     * Writes two lowercase hex digits per byte and masks after the shift to drop sign bits: byte
     * 0xA7 (-89) gives (-89>>4)&15 = 10, which is 'a', and -89&15 = 7, so the result is 'a7'.
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            builder.append(Character.forDigit((item >> 4) & 15, 16));
            builder.append(Character.forDigit(item & 15, 16));
        }
        return builder.toString();
    }

    // Challenges the reader on the given network and checks its proof of the pairing code.
    private boolean verify(Network candidate) throws Exception {
        // A fresh 16-byte nonce per call, sent as 32 hex characters, ties each proof to this call.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String nonce = hex(random);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pairing.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        // The hotspot-mode expectation is HMAC-SHA256 of the nonce text keyed by the pairing code,
        // as 64 hex characters; LAN mode ignores it.
        String expected = hex(mac.doFinal(nonce.getBytes(StandardCharsets.US_ASCII)));
        HttpURLConnection connection = (HttpURLConnection) candidate.openConnection(new URL(host + "/v1/pair"));
        try {
            // Redirects are not followed and both timeouts are short, so a network that does not
            // answer at the host fails the check quickly instead of stalling open.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setRequestProperty("X-Obrinia-Nonce", nonce);
            if (connection.getResponseCode() != 200) return false;
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int value;
                while ((value = stream.read()) >= 0 && output.size() < 256) output.write(value);
                // At most 256 bytes are kept; a reply of 256 bytes or more is rejected rather than
                // parsed, while a 255-byte reply is accepted.
                if (output.size() >= 256) return false;
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                String proof = response.optString("proof", "");
                // In LAN mode the reader also returns its own 32-hex challenge, and the proof must
                // cover 'reader', the nonce and that challenge; only then is the challenge stored
                // for the request that follows.
                if (lan != null) {
                    String responseChallenge = response.optString("challenge", "");
                    if (!responseChallenge.matches("[0-9a-f]{32}") || !LanSession.matches(
                            lan.proof("reader\n" + nonce + "\n" + responseChallenge), proof)) {
                        return false;
                    }
                    challenge = responseChallenge;
                    return true;
                }
                // A missing proof becomes an empty string and fails because the lengths differ.
                return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                        proof.getBytes(StandardCharsets.US_ASCII));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a connection bound to a verified Wi-Fi network. In hotspot mode with an explicitly
     * requested network, only that network is used. Otherwise each Wi-Fi network is scanned for a
     * non-default route that covers the host's address, so a network that reaches the host only
     * through its default gateway is never picked.
     */
    private HttpURLConnection open(String path) throws Exception {
        URL url = new URL(host + path);
        if (lan == null && requestedWifi != null) {
            // Hotspot verification runs once per network; later requests on the same requestedWifi
            // skip the probe.
            if (!requestedWifi.equals(pairedNetwork) && !verify(requestedWifi)) {
                throw new IOException("热点配对已失效，请重新扫码");
            }
            pairedNetwork = requestedWifi;
            return (HttpURLConnection) requestedWifi.openConnection(url);
        }
        // The host is resolved once with InetAddress.getByName before a network is chosen, so a
        // LAN deviceId may be a host name or a literal address.
        InetAddress address = InetAddress.getByName(url.getHost());
        boolean verificationFailed = false;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            LinkProperties properties = connectivity.getLinkProperties(network);
            if (properties == null) continue;
            for (RouteInfo route : properties.getRoutes()) {
                if (!route.isDefaultRoute() && route.matches(address)) {
                    try {
                        // LAN mode verifies on every call so each request gets a fresh challenge;
                        // hotspot mode skips a network that is already paired.
                        if ((lan != null || !network.equals(pairedNetwork)) && !verify(network)) {
                            // A failed check stops scanning this network's routes, but the outer
                            // loop still tries the other Wi-Fi networks.
                            verificationFailed = true;
                            break;
                        }
                    } catch (IOException | JSONException ignored) {
                        verificationFailed = true;
                        break;
                    }
                    pairedNetwork = network;
                    return (HttpURLConnection) network.openConnection(url);
                }
            }
        }
        // Hotspot mode reports a failed check and a missing route with different messages; LAN
        // mode uses one message for both.
        if (lan == null) throw new IOException(verificationFailed
                ? "未能验证阅读器，请检查热点、配对码及固件版本" : "请先在系统 Wi-Fi 设置中加入阅读器热点");
        throw new IOException("局域网连接失败。请确认两端在同一 Wi-Fi、路由器允许设备互访，然后重新扫码");
    }

    private JSONObject request(String path, InputStream body, long length, String title, String category) throws Exception {
        return request(path, body, length, title, category, false);
    }

    static final class BookRejected extends IOException {
        BookRejected(String message) { super(message); }
    }

    /**
     * In LAN mode the body digest is computed first and the stream rewound, so the same stream can
     * still be sent after open.
     */
    private JSONObject request(
            String path, InputStream body, long length, String title, String category, boolean separate) throws Exception {
        if (lan != null && path.equals("/v1/wifi")) throw new IOException("请在阅读器上设置 Wi-Fi");
        String bodyDigest = lan == null ? "" : LanSession.bodyDigest(body);
        HttpURLConnection connection = open(path);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            // Read timeout is 180 s for book uploads (title set), 60 s for opening a note, and 12
            // s otherwise.
            connection.setReadTimeout(title != null ? 180000 : path.equals("/v1/notes/open") ? 60000 : 12000);
            if (lan == null) connection.setRequestProperty("X-Obrinia-Key", pairing);
            if (path.equals("/v1/state")) {
                long now = System.currentTimeMillis();
                // Only /v1/state carries the phone clock: Unix seconds and the zone offset in
                // minutes, e.g. UTC+8 gives 28800000/60000 = 480.
                connection.setRequestProperty("X-Obrinia-Time", Long.toString(now / 1000));
                connection.setRequestProperty("X-Obrinia-Zone",
                        Integer.toString(TimeZone.getDefault().getOffset(now) / 60000));
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Fixed-length streaming requires exactly length bytes to be written below.
                connection.setFixedLengthStreamingMode(length);
                if (title != null) {
                    if (separate) connection.setRequestProperty("X-Book-If-Same", "accept");
                    connection.setRequestProperty("X-Book-Name", encoded(title));
                    connection.setRequestProperty("X-Book-Category", encoded(category));
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
            }
            // authorize must run after every header above is set, since it signs X-Book-* and
            // X-Obrinia-Time/Zone as they stand at this point.
            if (lan != null) {
                lan.authorize(connection, challenge, body == null ? "GET" : "POST", path, bodyDigest);
            }
            if (body != null) {
                // Zero-length reads are skipped and -1 ends the copy.
                try (OutputStream output = connection.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = body.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
                }
            }
            int code = connection.getResponseCode();
            // 401 is reported before any reply verification, so a wrong pairing code gets this
            // message in both modes.
            if (code == 401) throw new IOException("配对码无效。请查看阅读器上当前的配对码。");
            byte[] reply = null;
            if (lan != null) {
                // LAN replies, error bodies included, are read and their receipt checked before
                // the status is interpreted, so an unverified reply never reaches the messages
                // below.
                reply = readReply(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                lan.verifyReply(challenge, code, reply, connection.getHeaderField("X-Obrinia-Receipt"));
            }
            // Note-opening statuses are mapped first, so their 409 and 503 never reach the general
            // messages.
            if (path.equals("/v1/notes/open")) {
                if (code == 404) throw new IOException("当前固件尚未支持票根回原文，请更新阅读器固件");
                if (code == 409) throw new IOException("这张票根来自另一台阅读器，请连接原设备");
                if (code == 410) throw new IOException("原阅读器上的这条摘录已变更或移除");
                if (code == 422) throw new IOException("找不到对应版本的原文，请在阅读器重新导入原书");
                if (code == 423) throw new IOException("请先解锁阅读器，再打开原文");
                if (code == 503) throw new IOException("请先结束阅读器上的当前操作，再打开原文");
            }
            // BookRejected is an IOException subclass, so callers can catch these queued-upload
            // rejections apart from other failures.
            if (separate && code == 409) {
                throw new BookRejected("阅读器已有同名文件，请核对原件或更新固件后重试");
            }
            if (separate && (code == 400 || code == 413 || code == 422)) {
                throw new BookRejected("阅读器无法导入此文件（" + code + "）");
            }
            // Without separate, 409 means a layout conflict when no title was sent and a duplicate
            // book name when one was.
            if (code == 409 && title == null) throw new IOException("阅读器布局已有更新。同步后再确认应用，草稿已保留。");
            if (code == 409) throw new IOException("已有同名书籍，可重命名文件后再导入。");
            if (code == 507) throw new IOException("书籍未保存。请检查 TF 卡的可用空间和写入状态，阅读器内置存储会为阅读记录保留空间。");
            if (code == 503) throw new IOException("阅读器正忙，请稍后重试。");
            if (code < 200 || code >= 300) throw new IOException("阅读器返回 " + code);
            // Hotspot replies are read only here, on success; LAN replies reuse the bytes that
            // were already verified.
            return new JSONObject(new String(reply != null ? reply
                    : readReply(connection.getInputStream()), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Caps a reply at 1 MiB: the check runs before each write, so exactly 1048576 bytes pass and
     * one byte more fails. A null stream, which getErrorStream can return, becomes an IOException.
     */
    private static byte[] readReply(InputStream input) throws IOException {
        if (input == null) throw new IOException("阅读器没有返回数据");
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                if (output.size() + read > 1048576) throw new IOException("应答过大");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
