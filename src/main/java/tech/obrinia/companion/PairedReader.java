package tech.obrinia.companion;

import android.content.SharedPreferences;

/** Keeps the paired reader, its LAN host (empty in hotspot mode) and its pairing code. */
final class PairedReader {
    private final SharedPreferences preferences;

    PairedReader(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Returns {host, key}, or null when no reader is paired. */
    String[] load() {
        String key = preferences.getString("pairKey", "");
        if (key.isEmpty()) return null;
        return new String[] {preferences.getString("pairHost", ""), key};
    }

    void save(String host, String key) {
        preferences.edit().putString("pairHost", host).putString("pairKey", key).apply();
    }

    void forget() {
        preferences.edit().remove("pairHost").remove("pairKey").apply();
    }
}
