/*
 * Works out a category label and a description of where it came from for each book note on a
 * synced shelf, in a fixed order: a local manual choice, then the reader's own category, then a
 * cached automatic guess, then a placeholder. refresh walks the shelf, saves guesses from title or
 * author rules and collects notes that are still unresolved. matchImports then reads the recorded
 * imports on one worker thread and matches each file to an unresolved note by ShelfIdentity.
 * Results are posted back to the main looper, where saveMatchedImport checks them again before
 * storing. The scope token, the closed flag and the memo of the last refresh decide when work runs
 * again or is dropped, and close unregisters the listener and stops the worker.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShelfCategories {
    /**
     * UNKNOWN is what an empty label is shown as; UNRESOLVED is shown when automatic
     * classification is on but no label has been found yet.
     */
    private static final String UNKNOWN = "未分类";
    private static final String UNRESOLVED = "待辨认";
    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences settings;
    private final SharedPreferences imports;
    /**
     * Held in a field so that close can unregister this same listener instance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener importsChanged =
        (sharedPreferences, key) -> reloadImports();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The last arguments passed to refresh, compared by identity to skip repeated work; decide and
     * reloadImports set previous to null so the next refresh runs in full.
     */
    private JSONObject previous;
    private JSONArray previousNotes;
    private boolean enabled;
    private Runnable notifyChange;
    private Set<String> visible = Collections.emptySet();
    /**
     * Hash of the last scheduled import match; it is volatile because the worker reads it to give
     * up a run that a newer refresh has replaced.
     */
    private volatile String scope = "";
    private volatile boolean closed;

    ShelfCategories(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("synced-book-shelves", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("obrinia", Context.MODE_PRIVATE);
        imports = context.getSharedPreferences("book-classifications", Context.MODE_PRIVATE);
        imports.registerOnSharedPreferenceChangeListener(importsChanged);
    }

    /**
     * Runs on the main looper so the refresh state is only touched there; previous is cleared
     * first, or refresh would see the same shelf and return early.
     */
    private void reloadImports() {
        main.post(() -> {
            if (closed || previous == null) return;
            JSONObject shelf = previous;
            JSONArray notes = previousNotes;
            previous = null;
            refresh(shelf, notes, notifyChange);
        });
    }

    /**
     * Sources that mean the book was classified from its original file or by hand at import;
     * refresh never overwrites these with rule guesses.
     */
    private static boolean original(String source) {
        return source.equals("本机 AI · 所选原件")
            || source.equals("本机 AI · 导入原件")
            || source.equals("导入时手动分类")
            || source.equals("导入文件名规则 · 待确认");
    }

    /**
     * Returns device and note id as a serialised JSON array; returns an empty string if either is
     * missing, and callers treat that as a note they cannot store anything for.
     */
    private static String key(JSONObject shelf, JSONObject note) {
        String device = shelf.optString("device"), id = note.optString("id");
        return device.isEmpty() || id.isEmpty() ? "" : new JSONArray(Arrays.asList(device, id)).toString();
    }

    /**
     * A reader-supplied category counts only if it is non-empty and is neither UNKNOWN nor the
     * other placeholder value.
     */
    private static boolean supplied(String category) {
        return !category.isEmpty() && !UNKNOWN.equals(category) && !"待读".equals(category);
    }

    private static String display(String label) {
        return label.isEmpty() ? UNKNOWN : label;
    }

    private static String hash(String text) {
        try {
            return LanSession.hex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * A missing or malformed entry yields an empty object, so callers see it as having no label or
     * source.
     */
    private JSONObject cached(String key) {
        try { return new JSONObject(prefs.getString("auto" + key, "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    private void saveAuto(String key, String label, String source, String evidence) {
        try {
            JSONObject value = new JSONObject().put("label", label).put("source", source)
                .put("evidence", evidence);
            prefs.edit().putString("auto" + key, value.toString()).apply();
        } catch (JSONException e) { throw new AssertionError(e); }
    }

    /**
     * Example: a note with no manual entry and category "Fiction" returns "Fiction" even when a
     * cached guess exists, while a manual entry saved as an empty string is shown as UNKNOWN.
     */
    String label(JSONObject shelf, JSONObject note) {
        String key = key(shelf, note), supplied = note.optString("category").trim();
        String manual = prefs.getString("manual" + key, null);
        if (manual != null) return display(manual);
        if (supplied(supplied)) return supplied;
        JSONObject cached = cached(key);
        if (cached.has("label")) return display(cached.optString("label"));
        return enabled ? UNRESOLVED : display(supplied);
    }

    /**
     * Uses the same order of checks as label, so that the source describes the same decision that
     * label returned.
     */
    String source(JSONObject shelf, JSONObject note) {
        String key = key(shelf, note);
        if (prefs.contains("manual" + key)) return prefs.getString("origin" + key, "本机手动分类");
        if (supplied(note.optString("category").trim())) return "阅读器分类";
        String source = cached(key).optString("source");
        if (!source.isEmpty()) return source;
        return enabled ? "可使用 AI 云端分类或手动分类" : "自动分类已关闭";
    }

    /**
     * Changes when the label, the source or the revision changes; because decide bumps the
     * revision, it changes even when a decision leaves the label text the same.
     */
    String stamp(JSONObject shelf, JSONObject note) {
        return new JSONArray(Arrays.asList(label(shelf, note), source(shelf, note),
            prefs.getLong("revision" + key(shelf, note), 0))).toString();
    }

    /**
     * A null manualLabel removes the override, so label falls back to the reader's category or to
     * the automatic result.
     */
    void decide(JSONObject shelf, JSONObject note, String manualLabel) {
        decide(shelf, note, manualLabel, null);
    }

    void acceptCloud(JSONObject shelf, JSONObject note, String label) {
        decide(shelf, note, label, "云端建议 · 已采用");
    }

    /**
     * Does nothing for notes without a key. Clearing previous makes the next refresh run in full,
     * and the revision grows by one on each call.
     */
    private void decide(JSONObject shelf, JSONObject note, String manualLabel, String origin) {
        String key = key(shelf, note);
        if (key.isEmpty()) return;
        previous = null;
        SharedPreferences.Editor e = prefs.edit().putLong("revision" + key,
            prefs.getLong("revision" + key, 0) + 1);
        if (manualLabel == null) e.remove("manual" + key);
        else e.putString("manual" + key, manualLabel.trim());
        if (origin == null) e.remove("origin" + key);
        else e.putString("origin" + key, origin);
        e.apply();
    }

    /**
     * Returns early only when the same shelf and notes objects are passed again and the setting
     * has not changed.
     */
    void refresh(JSONObject shelf, JSONArray notes, Runnable onChange) {
        boolean setting = settings.getBoolean("automaticClassification", true);
        if (closed || (previous == shelf && previousNotes == notes && enabled == setting)) return;
        previous = shelf;
        previousNotes = notes;
        enabled = setting;
        notifyChange = onChange;
        JSONArray books = shelf.optJSONArray("books");
        Set<String> live = new HashSet<>();
        Map<String, String> unresolved = new TreeMap<>();
        if (books != null) {
            for (int i = 0; i < books.length(); i++) {
                JSONObject note = books.optJSONObject(i);
                if (note == null) continue;
                String key = key(shelf, note);
                if (key.isEmpty()) continue;
                live.add(key);
                // Notes are left out of import matching when automatic classification is off, when
                // the reader gave a category or when a manual choice exists.
                if (!setting || supplied(note.optString("category").trim())
                    || prefs.contains("manual" + key)) continue;
                JSONObject cached = cached(key);
                unresolved.put(note.optString("id"), key);
                // Results that came from the original file or from local AI stay in unresolved, so
                // imports can still be matched to them, but they get no title or author guess.
                if (original(cached.optString("source"))
                    || cached.optString("source").startsWith("本机 AI")) continue;
                // The title rule is tried first and the author rule only if it finds nothing; the
                // result is written only when the label or source differs from the cached one.
                String guess = ShelfRules.title(note.optString("title"));
                String source = "书名规则 · 待确认";
                if (guess.isEmpty()) {
                    guess = ShelfRules.author(note.optString("author"));
                    source = "作者线索 · 待确认";
                }
                if (!guess.isEmpty() && (!guess.equals(cached.optString("label"))
                    || !source.equals(cached.optString("source")))) saveAuto(key, guess, source, "");
            }
        }
        // Keys on the latest shelf; saveMatchedImport drops results for books that have left the
        // shelf since then.
        visible = live;
        matchImports(unresolved, onChange);
    }

    private void matchImports(Map<String, String> unresolved, Runnable onChange) {
        // Clearing scope here makes any worker still running stop when it next checks its token.
        if (unresolved.isEmpty()) { scope = ""; return; }
        Map<String, ?> snapshot = new TreeMap<>(imports.getAll());
        if (snapshot.isEmpty()) { scope = ""; return; }
        // The token covers the unresolved note ids and every import record, so the same inputs
        // give the same hash and no second run starts.
        String current = hash(new JSONObject(unresolved).toString() + "\n"
            + new JSONObject(snapshot));
        if (current.equals(scope)) return;
        scope = current;
        worker.execute(() -> {
            for (Map.Entry<String, ?> entry : snapshot.entrySet()) {
                // Checked before each entry, so a newer refresh, close, or turning the setting off
                // ends the loop.
                if (closed || !current.equals(scope) || !settings.getBoolean("automaticClassification", true)) return;
                if (!(entry.getValue() instanceof String)) continue;
                File temp = null;
                try {
                    String record = (String) entry.getValue();
                    JSONObject cached = new JSONObject(record);
                    Uri uri = Uri.parse(entry.getKey());
                    if (!"content".equals(uri.getScheme())) continue;
                    BookInput captured = new BookInput(context, uri);
                    // The file name must still equal the recorded name; otherwise the entry is
                    // skipped.
                    if (!captured.name.equals(cached.optString("name"))) continue;
                    temp = File.createTempFile("shelf-import-", ".tmp", context.getCacheDir());
                    String hash;
                    // The content is copied to a temporary file so ShelfIdentity can read it, or
                    // open it as a zip; copyTo's return value becomes part of the evidence.
                    try (OutputStream output = new FileOutputStream(temp)) { hash = captured.copyTo(output); }
                    // A match happens only when the file's identity equals the note id stored in
                    // unresolved.
                    String key = unresolved.get(ShelfIdentity.of(temp, captured.name));
                    if (key == null || prefs.contains("manual" + key)) continue;
                    String evidence = BookCategories.MODEL + ":" + hash;
                    JSONObject existing = cached(key);
                    if (captured.name.toLowerCase(Locale.ROOT).endsWith(".epub")) {
                        BookCover.rememberEpub(context, temp);
                    }
                    String label = cached.optString("label"), source;
                    // A manual choice made at import wins. Otherwise the entry is skipped if the
                    // same evidence already produced an original-file result; if not, a file-name
                    // rule is used, then a reusable AI result, and if neither applies the entry is
                    // skipped.
                    if (BookCategories.manual(cached)) source = "导入时手动分类";
                    else {
                        if (original(existing.optString("source"))
                            && evidence.equals(existing.optString("evidence"))) continue;
                        JSONObject rule = BookCategories.rule(captured.name);
                        if (rule != null) { label = rule.getString("label"); source = "导入文件名规则 · 待确认"; }
                        else if (BookCategories.reusable(cached, captured.name, hash)) source = "本机 AI · 导入原件";
                        else continue;
                    }
                    String savedLabel = label, savedSource = source;
                    // The save runs on the main looper, where visible and the scope are compared
                    // against their current values.
                    main.post(() -> saveMatchedImport(current, key, record, entry,
                        savedLabel, savedSource, evidence, onChange));
                } catch (Exception | LinkageError | OutOfMemoryError ignored) {
                    // Imports that cannot be read are skipped.
                } finally {
                    // Runs on every path, including the early continue statements, so no temporary
                    // copy is left in the cache directory.
                    if (temp != null) temp.delete();
                }
            }
        });
    }

    /**
     * Every condition is checked again because things may have changed while the worker ran: a
     * newer scope, the book leaving the shelf, a manual choice, the setting being turned off, or
     * the import record being edited.
     */
    void saveMatchedImport(String requestedScope, String key, String record,
            Map.Entry<String, ?> entry, String label, String source, String evidence,
            Runnable onChange) {
        if (closed || !requestedScope.equals(scope) || !visible.contains(key)
            || prefs.contains("manual" + key)
            || !settings.getBoolean("automaticClassification", true)
            || !record.equals(imports.getString(entry.getKey(), ""))) return;
        saveAuto(key, label, source, evidence);
        onChange.run();
    }

    /**
     * closed is set first, so posted tasks and the worker loop stop when they next check it;
     * shutdownNow also interrupts the worker.
     */
    void close() {
        closed = true;
        imports.unregisterOnSharedPreferenceChangeListener(importsChanged);
        worker.shutdownNow();
    }
}
