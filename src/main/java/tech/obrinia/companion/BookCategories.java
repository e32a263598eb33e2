/*
 * Stores one JSON category record per book URI in SharedPreferences and builds those records:
 * manual decisions, keyword rule matches and model suggestions from classifier scores. Records
 * carry a state of assigned, cleared, rule or model; only assigned and cleared count as manual and
 * survive discardSuggestion and alias merges. findAlias and mergeAlias move a record when the same
 * local file turns up under a new URI.
 */
package tech.obrinia.companion;

import android.content.SharedPreferences;
import android.net.Uri;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BookCategories {
    static final String INPUT_VERSION = "obrinia-txt-epub-v1";
    static final String MODEL = "round6-base-a-epoch8";
    static final String CALIBRATION = "uncalibrated-provisional-v1";
    static final String[] KEYS = Round6Encoder.KEYS;
    static final String[] LABELS = {"财务税务", "法律合同", "技术工程", "教育研究",
            "商业运营", "创作媒体", "生活事务", "人文阅读"};
    private static final String[][] RULES = {
            {"history", "历史", "史", "王朝", "传记", "history"},
            {"science", "科技", "算法", "编程", "计算机", "人工智能", "science"},
            {"nature", "自然", "植物", "动物", "自然", "观察"},
            {"literature", "文学", "小说", "诗", "散文", "fiction"}};
    private final SharedPreferences records;

    BookCategories(SharedPreferences records) {
        this.records = records;
    }

    /**
     * A missing key reads as the empty object, and unparsable JSON also yields an empty object
     * rather than an error.
     */
    JSONObject get(String uri) {
        try {
            return new JSONObject(records.getString(uri, "{}"));
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    void put(String uri, JSONObject value) {
        records.edit().putString(uri, value.toString()).apply();
    }

    String findAlias(BookInput input) {
        if (!BookInput.localProvider(input.uri)) return null;
        // Checks every stored key except the current one and returns the first found whose saved
        // name matches and whose URI points to the same local file.
        for (String key : records.getAll().keySet()) {
            if (key.equals(input.uri.toString())) continue;
            JSONObject item = get(key);
            if (input.name.equals(item.optString("name"))
                    && input.sameLocalFile(Uri.parse(key))) return key;
        }
        return null;
    }

    void mergeAlias(String oldUri, String currentUri) {
        JSONObject old = get(oldUri);
        JSONObject current = get(currentUri);
        SharedPreferences.Editor editor = records.edit();
        // The old record wins when the current one is empty, or when only the old one is manual;
        // the old key is removed either way in the same commit.
        if (current.length() == 0 || (!manual(current) && manual(old))) {
            editor.putString(currentUri, old.toString());
        }
        editor.remove(oldUri).apply();
    }

    void discardSuggestion(String uri) {
        if (!manual(get(uri))) records.edit().remove(uri).apply();
    }

    static boolean manual(JSONObject value) {
        String state = value.optString("state");
        return "assigned".equals(state) || "cleared".equals(state);
    }

    static JSONObject decision(String name, String label) throws JSONException {
        return new JSONObject().put("name", name).put("label", label)
                .put("state", label.isEmpty() ? "cleared" : "assigned");
    }

    static JSONObject rule(String name) throws JSONException {
        String normalized = normalize(name);
        for (String[] item : RULES) {
            // Index 0 is the rule id and index 1 the label, so matching starts at index 2; e.g.
            // "Scïence" normalizes to "science", hits the science row and gets version
            // rule-v1:science.
            for (int index = 2; index < item.length; index++) {
                if (normalized.contains(item[index])) {
                    return new JSONObject().put("state", "rule").put("name", name)
                            .put("label", item[1]).put("version", "rule-v1:" + item[0])
                            .put("rawScore", 1);
                }
            }
        }
        // Used only when no keyword matches; an empty title means no rule, and the method returns
        // null.
        String label = ShelfRules.title(name);
        if (!label.isEmpty()) {
            return new JSONObject().put("state", "rule").put("name", name)
                    .put("label", label).put("version", "rule-v2:subject")
                    .put("rawScore", 1);
        }
        return null;
    }

    static JSONObject suggestion(String name, String sha256, double[] logits,
            List<String> fragmentIds) throws JSONException {
        if (logits.length != KEYS.length) {
            throw new IllegalArgumentException("模型分类数异常");
        }
        JSONArray rawValues = new JSONArray();
        int best = 0;
        for (int index = 0; index < logits.length; index++) {
            if (!Double.isFinite(logits[index])) {
                throw new IllegalArgumentException("模型分数无效");
            }
            rawValues.put(logits[index]);
            // Strict > keeps the lowest index on ties, e.g. [0.2, 1.5, 1.5, …] picks index 1.
            if (logits[index] > logits[best]) best = index;
        }
        return new JSONObject().put("state", "model").put("name", name)
                .put("label", LABELS[best]).put("key", KEYS[best])
                .put("version", MODEL).put("inputVersion", INPUT_VERSION)
                .put("sha256", sha256).put("rawLogits", rawValues)
                .put("reviewReason", "uncertain")
                .put("calibrationVersion", CALIBRATION)
                .put("fragmentIds", new JSONArray(fragmentIds));
    }

    /**
     * A stored model result is reused only when model, input format, name and content hash all
     * match; any rule or manual record returns false.
     */
    static boolean reusable(JSONObject value, String name, String sha256) {
        return "model".equals(value.optString("state"))
                && MODEL.equals(value.optString("version"))
                && INPUT_VERSION.equals(value.optString("inputVersion"))
                && name.equals(value.optString("name"))
                && sha256.equals(value.optString("sha256"));
    }

    private static String normalize(String value) {
        // NFD splits accented letters into base plus marks, which are then removed, so keyword
        // matching ignores accents and case.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}
