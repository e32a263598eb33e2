package tech.obrinia.companion;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The text of the reader's pairing QR code. A hotspot code carries a 12-hex key with the
 * hotspot's SSID and WPA2 passphrase; a LAN code carries a 32-hex key with the reader's
 * host[:port]. Values are URL-encoded.
 */
final class PairCode {
    private static final String PREFIX = "obrinia://pair?";

    final String key;
    /** Empty for a hotspot code. */
    final String host;
    /** Empty for a LAN code. */
    final String ssid;
    final String password;

    private PairCode(String key, String host, String ssid, String password) {
        this.key = key;
        this.host = host;
        this.ssid = ssid;
        this.password = password;
    }

    /** Returns null for any text that is not a valid pairing code. */
    static PairCode parse(String text) {
        if (text == null || !text.startsWith(PREFIX)) return null;
        Map<String, String> values = new HashMap<>();
        try {
            for (String pair : text.substring(PREFIX.length()).split("&")) {
                int equals = pair.indexOf('=');
                if (equals < 1) return null;
                values.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        String key = values.getOrDefault("key", "");
        String host = values.getOrDefault("host", "");
        if (key.matches("[0-9a-f]{32}")) {
            return host.matches("[0-9A-Za-z.\\-]+(:[0-9]{1,5})?") ? new PairCode(key, host, "", "") : null;
        }
        String ssid = values.getOrDefault("ssid", "");
        String password = values.getOrDefault("password", "");
        // WifiNetworkSpecifier takes an SSID of 1 to 32 UTF-8 bytes and a passphrase of 8 to 63
        // ASCII characters.
        int ssidBytes = ssid.getBytes(StandardCharsets.UTF_8).length;
        if (!key.matches("[0-9a-fA-F]{12}") || ssidBytes < 1 || ssidBytes > 32
                || !password.matches("[\\x20-\\x7e]{8,63}")) {
            return null;
        }
        return new PairCode(key, "", ssid, password);
    }
}
