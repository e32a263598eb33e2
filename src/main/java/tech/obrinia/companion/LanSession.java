/*
 * Signs and checks LAN traffic with HMAC-SHA256 keyed by the pairing code in ASCII, with lowercase
 * hex output, so every proof is 64 characters. Device calls bodyDigest before sending, authorize
 * to add the signature headers, and verifyReply once the reply body is read. authorize and
 * verifyReply both take the challenge obtained from the reader's pair response.
 */
package tech.obrinia.companion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LanSession {
    private final String pairing;

    LanSession(String pairing) {
        this.pairing = pairing;
    }

    String proof(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(
                pairing.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] value) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            // Masking with 255 before the shift drops sign extension, so byte -1 gives 'ff'.
            result[index * 2] = alphabet[(value[index] & 255) >> 4];
            result[index * 2 + 1] = alphabet[value[index] & 15];
        }
        return new String(result);
    }

    static boolean matches(String expected, String actual) {
        // Null, or any length other than 64, fails before the constant-time comparison.
        return actual != null && actual.length() == 64 && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII));
    }

    static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    // Hashes the body and rewinds the stream so it can still be sent.
    static String bodyDigest(InputStream input) throws Exception {
        // A missing body digests as zero bytes, which GET requests rely on.
        if (input == null) return hash(new byte[0]);
        // File streams are rewound through their channel position. Other streams need mark support
        // and are marked with no practical limit, so the whole body may be buffered to allow the
        // reset.
        FileInputStream file = input instanceof FileInputStream
                ? (FileInputStream) input : null;
        long start = file == null ? 0 : file.getChannel().position();
        if (file == null && !input.markSupported()) throw new IOException("无法核对待传文件");
        if (file == null) input.mark(Integer.MAX_VALUE);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16384];
        try {
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // Rewinding in finally restores the position even when a read fails.
            if (file != null) file.getChannel().position(start);
            else input.reset();
        }
        return hex(digest.digest());
    }

    void authorize(HttpURLConnection connection, String challenge,
            String method, String path, String bodyDigest) throws Exception {
        StringBuilder value = new StringBuilder("request\n")
                .append(challenge).append('\n').append(method).append('\n')
                .append(path).append('\n').append(bodyDigest);
        // An absent header adds an empty line, keeping each header at a fixed place in the signed
        // text; the order is part of what is signed.
        for (String header : new String[] {
                "X-Book-Name", "X-Book-Category", "X-Book-If-Same",
                "X-Obrinia-Time", "X-Obrinia-Zone" }) {
            String field = connection.getRequestProperty(header);
            value.append('\n').append(field == null ? "" : field);
        }
        connection.setRequestProperty("X-Obrinia-Challenge", challenge);
        connection.setRequestProperty("X-Obrinia-Body", bodyDigest);
        connection.setRequestProperty("X-Obrinia-Auth", proof(value.toString()));
    }

    void verifyReply(String challenge, int status, byte[] body, String receipt) throws Exception {
        // The receipt covers the challenge, the numeric status and the SHA-256 of the exact reply
        // bytes, so an error body is checked just like a success.
        if (!matches(proof("response\n" + challenge + '\n' + status + '\n' + hash(body)), receipt)) {
            throw new IOException("无法验证阅读器回执，请重新扫码连接");
        }
    }
}
