/*
 * Runs a multi-screen Android dialog flow that picks books from the synced library state and
 * gathers one text snippet per book, either a synced highlight or an excerpt from a chosen TXT or
 * EPUB file. It sends the snippets to a cloud classifier one at a time and lets the user accept or
 * discard the suggested categories. Each screen rebuilds the one AlertDialog held in dialog, and
 * stage records which screen is current so background work knows whether it may redraw. File reads
 * and network calls run on a single-thread executor and come back through the UI thread, where the
 * generation counter drops results from an earlier screen. Suggestions are kept in private
 * SharedPreferences keyed by reader device and book id, so they can be reviewed later; the host
 * activity must forward activity results to onResult and call close when finished.
 */
package tech.obrinia.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudReview {
    private static final int GREEN = 0xFF294537;
    private static final int PAPER = 0xFFFAF8F1;
    private static final int INK = 0xFF232A24;
    private static final int MUTED = 0xFF5A635A;
    /**
     * Request codes passed to startActivityForResult: ORIGINAL for a book file and TOKEN for a
     * credential file; onResult uses them to claim only its own results.
     */
    private static final int ORIGINAL = 4291;
    private static final int TOKEN = 4292;

    /**
     * PREVIEW is the only stage in which the background evidence loader may redraw; OTHER covers
     * the scope, edit and credential screens.
     */
    private enum Stage { OTHER, PREVIEW, PROGRESS, RESULTS }

    /**
     * Per-book state carried across all screens; id, title and author are fixed at creation and
     * form the identity that live() matches against the current library.
     */
    private static final class Entry {
        final String id;
        final String title;
        final String author;
        /**
         * Category stamp read from the shelf when the entry is built, or restored from storage;
         * results() compares it with the current stamp to spot a category change made after
         * sending.
         */
        String stamp;
        boolean done;
        CloudEvidence evidence;
        /**
         * Request id passed to classify and stored with the result; it is replaced whenever the
         * evidence or the title option changes while no result exists yet.
         */
        String request = UUID.randomUUID().toString();
        String result = "";
        String error = "";
        boolean chosen = true;
        /**
         * Set only by the user's tick in results(), and cleared there whenever the row is hidden
         * or the book's stamp has moved.
         */
        boolean apply = false;

        Entry(JSONObject book, String stamp) {
            this.id = book.optString("id");
            this.title = book.optString("title");
            this.author = book.optString("author");
            this.stamp = stamp;
        }
    }

    private final Activity app;
    private final ShelfCategories shelf;
    /**
     * Read again on every use, so each check sees the latest library rather than a snapshot.
     */
    private final Supplier<JSONObject> state;
    private final Supplier<JSONArray> notes;
    private final Runnable refresh;
    private final CloudClient client;
    private final SharedPreferences saved;
    /**
     * One worker thread, so file extraction and classify calls run in submission order and never
     * overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<Entry> books = new ArrayList<>();
    /**
     * Device id captured when a flow starts; live() and storage() depend on it, so switching
     * devices makes every entry look gone.
     */
    private String reader = "";
    private AlertDialog dialog;
    private ScrollView scroll;
    private int scrollY;
    private TextView summary;
    private String notice = "";
    private Stage stage = Stage.OTHER;
    // Bumped whenever the flow changes so stale background results are dropped.
    private volatile int generation;
    /**
     * Entry waiting for a file pick; onResult checks it is still the same entry before attaching
     * the extracted text.
     */
    private Entry picking;
    private boolean all;
    private boolean includeTitle;
    private boolean closed;
    /**
     * Continuation run after a credential file is read and saved in onResult.
     */
    private Runnable afterToken;
    private boolean showSame;
    /**
     * Snapshot of the entries in the current send run; index points at the next one and attempt
     * counts 429 retries for it, reset after each success.
     */
    private List<Entry> sending;
    private int index;
    private int attempt;

    CloudReview(Activity app, ShelfCategories shelf, Supplier<JSONObject> state,
                Supplier<JSONArray> notes, Runnable refresh) {
        this.app = app;
        this.shelf = shelf;
        this.state = state;
        this.notes = notes;
        this.refresh = refresh;
        this.client = new CloudClient(app);
        this.saved = app.getSharedPreferences("cloud-review", Activity.MODE_PRIVATE);
    }

    /**
     * Falls back to an empty array so callers can loop without a null check.
     */
    private JSONArray library() {
        JSONArray books = state.get().optJSONArray("books");
        return books == null ? new JSONArray() : books;
    }

    /**
     * Finds the entry's book in the current state, returning null when the device changed or when
     * no book matches the id, title and author together; a renamed book therefore counts as gone,
     * which callers treat as a changed shelf.
     */
    private JSONObject live(Entry identity) {
        if (!reader.equals(state.get().optString("device"))) return null;
        JSONArray books = library();
        for (int index = 0; index < books.length(); index += 1) {
            JSONObject book = books.optJSONObject(index);
            if (book != null && identity.id.equals(book.optString("id"))
                    && identity.title.equals(book.optString("title"))
                    && identity.author.equals(book.optString("author"))) return book;
        }
        return null;
    }

    /**
     * Builds the preference key as the JSON text of [reader, id], e.g. reader "r1" and id "b7"
     * give ["r1","b7"], so suggestions from different devices never share a key; the "file"
     * prefixed form of the same key stores a picked file URI.
     */
    private String storage(String id) {
        return new JSONArray(Arrays.asList(reader, id)).toString();
    }

    /**
     * True for an empty label or either of the first two listed labels; because && binds tighter
     * than ||, the source check applies only to the third label, which counts as unclassified
     * unless its source contains the listed marker.
     */
    private boolean unclassified(JSONObject book) {
        String label = shelf.label(state.get(), book);
        return label.isEmpty() || "未分类".equals(label) || "待辨认".equals(label)
                || "待读".equals(label) && !shelf.source(state.get(), book).contains("手动");
    }

    /**
     * Converts dp to pixels by the screen density and rounds, e.g. 18 at density 2.625 gives
     * 47.25, rounded to 47.
     */
    private int dp(int value) { return Math.round(value * app.getResources().getDisplayMetrics().density); }

    private LinearLayout page() {
        LinearLayout layout = new LinearLayout(app);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(PAPER);
        layout.setPadding(dp(18), dp(9), dp(18), dp(10));
        return layout;
    }

    private TextView label(LinearLayout layout, String text, int size, int color) {
        TextView view = new TextView(app);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setPadding(0, dp(5), 0, dp(5));
        layout.addView(view);
        return view;
    }

    private void line(LinearLayout layout) {
        View view = new View(app);
        view.setBackgroundColor(0xFFDDD9CB);
        layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
    }

    private void link(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(app, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(GREEN);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(48));
        button.setPadding(dp(2), 0, dp(2), 0);
        button.setOnClickListener(ignored -> action.run());
        layout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Dismisses the previous sheet so only one dialog is ever showing, then shows the new one;
     * button colours are set after show because getButton returns null before that.
     */
    private void display(AlertDialog alert, Runnable cancel) {
        if (dialog != null) dialog.dismiss();
        dialog = alert;
        alert.setCanceledOnTouchOutside(false);
        if (cancel != null) alert.setOnCancelListener(ignored -> cancel.run());
        alert.show();
        for (int id : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = alert.getButton(id);
            if (button != null) button.setTextColor(GREEN);
        }
    }

    /**
     * Replaces the scroll field with the new sheet's ScrollView, so rememberScroll always reads
     * the sheet built most recently.
     */
    private AlertDialog.Builder sheet(String title, LinearLayout layout) {
        scroll = new ScrollView(app);
        scroll.addView(layout);
        return new AlertDialog.Builder(app).setTitle(title).setView(scroll);
    }

    private void toast(String text) { Toast.makeText(app, text, Toast.LENGTH_LONG).show(); }

    /**
     * Bumping generation and cancelling the client make any work still running for a previous flow
     * discard its results.
     */
    private void clearFlow() {
        generation += 1;
        client.cancel();
        books.clear();
        notice = "";
        picking = null;
        includeTitle = false;
        scrollY = 0;
        reader = state.get().optString("device");
    }

    void open() {
        clearFlow();
        all = false;
        scope();
    }

    void openBook(JSONObject book) {
        clearFlow();
        start(book, false);
    }

    /**
     * Counts books with a non-empty id, how many of them are unclassified, and how many have a
     * stored suggestion, then builds the scope sheet around those counts.
     */
    private void scope() {
        stage = Stage.OTHER;
        generation += 1;
        picking = null;
        reader = state.get().optString("device");
        JSONArray books = library();
        int total = 0;
        int unclassifiedCount = 0;
        int pending = 0;
        for (int index = 0; index < books.length(); index += 1) {
            JSONObject book = books.optJSONObject(index);
            if (book == null || book.optString("id").isEmpty()) continue;
            total += 1;
            if (unclassified(book)) unclassifiedCount += 1;
            if (saved.contains(storage(book.optString("id")))) pending += 1;
        }

        LinearLayout layout = page();
        label(layout, "选择本次复核的书籍范围。", 15, MUTED);
        RadioGroup group = new RadioGroup(app);
        layout.addView(group);
        RadioButton only = new RadioButton(app);
        RadioButton every = new RadioButton(app);
        only.setText("仅未分类 · " + unclassifiedCount + " 本");
        every.setText("全部书籍 · " + total + " 本");
        for (RadioButton option : new RadioButton[]{only, every}) {
            option.setId(View.generateViewId());
            option.setMinHeight(dp(48));
            group.addView(option);
        }
        (all ? every : only).setChecked(true);
        if (total == 0) label(layout, "先从阅读器同步书架，再按正文复核分类。", 14, MUTED);
        else label(layout, "全部书籍也可复核手动分类和书名、作者建议。", 14, MUTED);
        line(layout);
        // Opens review mode, which lists stored suggestions without sending anything.
        if (pending > 0) link(layout, "查看待采纳建议 · " + pending + " 本", () -> start(null, true));
        link(layout, client.configured() ? "管理本机服务凭证" : "设置本机服务凭证", () -> configure(this::scope));
        AlertDialog alert = sheet("AI 云端分类", layout)
                .setNegativeButton("关闭", null)
                .setPositiveButton("预览书单", null)
                .create();
        display(alert, null);
        // Effectively final copies so the lambda below can read the counts.
        int totalCount = total;
        int unclassifiedTotal = unclassifiedCount;
        Runnable refreshAction = () -> {
            all = every.isChecked();
            // Enables the preview only when the chosen scope has books, e.g. with 0 unclassified
            // of 5 in total, the unclassified option disables it.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((all ? totalCount : unclassifiedTotal) > 0);
        };
        group.setOnCheckedChangeListener((ignored, id) -> refreshAction.run());
        refreshAction.run();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> start(null, false));
    }

    /**
     * Builds the entry list for one book, the whole scope or the stored suggestions, then shows
     * the matching screen; if the device changed since reader was captured, it restarts from open
     * instead.
     */
    private void start(JSONObject single, boolean pendingReview) {
        if (!reader.equals(state.get().optString("device"))) {
            open();
            return;
        }
        generation += 1;
        books.clear();
        includeTitle = false;
        showSame = false;
        scrollY = 0;
        notice = "";
        JSONArray source = single == null ? library() : new JSONArray().put(single);
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject book = source.optJSONObject(index);
            if (book == null || book.optString("id").isEmpty()) continue;
            // Outside review mode and single-book mode, classified books are skipped unless the
            // user chose all books.
            if (!pendingReview && single == null && !all && !unclassified(book)) continue;
            Entry entry = new Entry(book, shelf.stamp(state.get(), book));
            if (pendingReview) {
                try {
                    // Review mode keeps a book only when its stored record has a result and the
                    // title and author still match; unparsable records or missing keys skip the
                    // book.
                    JSONObject stored = new JSONObject(saved.getString(storage(entry.id), "{}"));
                    if (!entry.title.equals(stored.optString("title"))
                            || !entry.author.equals(stored.optString("author"))
                            || !stored.has("result")) continue;
                    entry.result = stored.getString("result");
                    entry.stamp = stored.getString("stamp");
                    entry.request = stored.getString("request");
                } catch (JSONException ignored) {
                    continue;
                }
            }
            books.add(entry);
        }
        if (pendingReview) {
            results();
            return;
        }
        preview();
        // Captured after preview() so the loader below is tied to this preview.
        int token = generation;
        Set<String> missing = new HashSet<>();
        for (Entry entry : books) missing.add(entry.id);
        // Candidate files are the keys of the other classification preferences plus each entry's
        // remembered file URI; the linked set keeps the order and drops duplicates.
        Set<String> links = new LinkedHashSet<>(app.getSharedPreferences(
                "book-classifications", Activity.MODE_PRIVATE).getAll().keySet());
        for (Entry entry : books) {
            String link = saved.getString("file" + storage(entry.id), "");
            if (!link.isEmpty()) links.add(link);
        }
        if (links.isEmpty()) return;
        // Tries each file for the still-missing book ids, stopping once all are found or the flow
        // moved on; files that fail to open or match are skipped.
        io.execute(() -> {
            Map<String, CloudEvidence> found = new HashMap<>();
            for (String link : links) {
                if (token != generation || missing.isEmpty()) break;
                try {
                    CloudEvidence evidence = CloudEvidence.file(app, Uri.parse(link), missing);
                    found.put(evidence.bookId, evidence);
                    missing.remove(evidence.bookId);
                } catch (Exception ignored) {
                }
            }
            app.runOnUiThread(() -> {
                // Fills only entries that still lack evidence, so a snippet the user picked
                // meanwhile is kept, and redraws only while the preview is showing, preserving its
                // scroll.
                if (closed || token != generation || found.isEmpty()) return;
                for (Entry entry : books) if (entry.evidence == null) entry.evidence = found.get(entry.id);
                if (stage == Stage.PREVIEW && dialog.isShowing()) {
                    rememberScroll();
                    preview();
                }
            });
        });
    }

    private void rememberScroll() { if (scroll != null) scrollY = scroll.getScrollY(); }

    /**
     * Rebuilds the whole preview from the entries; a book's checkbox is ticked only with evidence
     * and can be changed only while it has evidence and no result.
     */
    private void preview() {
        if (closed) return;
        stage = Stage.PREVIEW;
        LinearLayout layout = page();
        summary = label(layout, "", 16, INK);
        label(layout, "勾选的正文片段将发送给 Radishole，每本最多 600 字。点开书目可预览。", 14, MUTED);
        CheckBox title = new CheckBox(app);
        title.setText("随片段发送书名");
        title.setMinHeight(dp(46));
        title.setChecked(includeTitle);
        layout.addView(title);
        // The text sent changes with this option, so entries still waiting for a result get a new
        // request id.
        title.setOnCheckedChangeListener((ignored, checked) -> {
            if (includeTitle == checked) return;
            includeTitle = checked;
            for (Entry entry : books) if (entry.result.isEmpty()) entry.request = UUID.randomUUID().toString();
        });
        if (!notice.isEmpty()) label(layout, notice, 14, MUTED);
        for (Entry entry : books) {
            line(layout);
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(row);
            CheckBox choose = new CheckBox(app);
            choose.setChecked(entry.chosen && entry.evidence != null);
            choose.setEnabled(entry.evidence != null && entry.result.isEmpty());
            choose.setMinWidth(dp(44));
            choose.setMinHeight(dp(48));
            choose.setContentDescription("选择 " + entry.title);
            row.addView(choose);
            LinearLayout texts = new LinearLayout(app);
            texts.setOrientation(LinearLayout.VERTICAL);
            row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            label(texts, entry.title, 17, INK).setTypeface(Typeface.SERIF);
            JSONObject live = live(entry);
            // Shows the current shelf label and source, or a changed-entry note once live() no
            // longer finds the book.
            label(texts, live == null ? "书目已变更" : shelf.label(state.get(), live) + " · "
                    + shelf.source(state.get(), live), 12, MUTED);
            if (!entry.result.isEmpty()) {
                label(texts, "已有云端建议 · " + entry.result, 14, GREEN);
            } else {
                link(texts, entry.evidence == null ? "选择划线或原件" : entry.evidence.origin + " · 预览", () -> {
                    rememberScroll();
                    edit(entry);
                });
            }
            choose.setOnCheckedChangeListener((ignored, checked) -> {
                entry.chosen = checked;
                previewCount();
            });
        }
        AlertDialog alert = sheet("发送预览", layout)
                .setPositiveButton("发送", null)
                .setNegativeButton("返回", (ignored, id) -> scope())
                .create();
        // Cancelling returns to the scope screen, the same as the back button.
        display(alert, this::scope);
        previewCount();
        // The scroll is restored in a posted task because the new ScrollView has no content height
        // until it has been laid out.
        if (scrollY > 0) {
            int remembered = scrollY;
            ScrollView current = scroll;
            current.post(() -> current.scrollTo(0, remembered));
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            rememberScroll();
            // Without stored credentials the user sets them first and then returns to this
            // preview.
            if (!client.configured()) configure(this::preview);
            else send();
        });
    }

    /**
     * Counts entries without evidence as needing text and chosen entries with evidence and no
     * result as ready, e.g. 5 books with 2 lacking text, 1 already answered and 2 chosen give 2
     * ready and a send button enabled for 2.
     */
    private void previewCount() {
        int selected = 0;
        int missing = 0;
        for (Entry entry : books) {
            if (entry.evidence == null) missing += 1;
            else if (entry.chosen && entry.result.isEmpty()) selected += 1;
        }
        summary.setText("范围 " + books.size() + " 本 · 待发送 " + selected
                + " 本 · 需补正文 " + missing + " 本");
        // Relies on dialog being the preview sheet, which holds because this runs right after
        // display and from that sheet's checkboxes.
        Button action = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        action.setText("发送 " + selected + " 本");
        action.setEnabled(selected > 0);
    }

    /**
     * Setting stage to OTHER stops the background loader from redrawing the preview over this
     * screen.
     */
    private void edit(Entry entry) {
        stage = Stage.OTHER;
        LinearLayout layout = page();
        if (entry.evidence != null) {
            label(layout, "待发送的" + entry.evidence.origin, 14, GREEN);
            label(layout, entry.evidence.text, 16, INK);
            if (includeTitle) label(layout, "随附书名 · " + CloudClient.clip(entry.title, 200), 13, MUTED);
        } else label(layout, "从已同步划线中选一条，或选择本书原件。每本最多发送 600 个字符。", 15, MUTED);

        // Offers the reader's synced highlights for this book as alternative evidence.
        List<CloudEvidence> quotes = CloudEvidence.quotes(notes.get(), reader, entry.id);
        if (!quotes.isEmpty()) link(layout, "选择同步划线 · " + quotes.size() + " 条", () -> {
            CharSequence[] labels = new CharSequence[quotes.size()];
            for (int index = 0; index < labels.length; index += 1) labels[index] = quotes.get(index).text;
            display(new AlertDialog.Builder(app)
                    .setTitle("选择一条划线")
                    .setItems(labels, (ignored, id) -> {
                        // A picked highlight becomes the evidence, re-selects the book and needs a
                        // new request id because the text changed.
                        entry.evidence = quotes.get(id);
                        entry.chosen = true;
                        entry.request = UUID.randomUUID().toString();
                        edit(entry);
                    })
                    .setNegativeButton("返回", (ignored, id) -> edit(entry))
                    .create(), () -> edit(entry));
        });
        link(layout, "选择 TXT 或 EPUB 原件", () -> {
            // Recorded so onResult can attach the extracted text to this entry.
            picking = entry;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            app.startActivityForResult(intent, ORIGINAL);
        });
        display(sheet(entry.title, layout).setPositiveButton("回到预览", (ignored, id) -> preview()).create(),
                this::preview);
    }

    /**
     * Credential screen; done is kept in afterToken so a file import can continue the same way as
     * the save button.
     */
    private void configure(Runnable done) {
        stage = Stage.OTHER;
        afterToken = done;
        LinearLayout layout = page();
        label(layout, "使用管理员为本机签发的凭证，连接 obrinia 的 Radishole 服务。", 15, MUTED);
        EditText token = new EditText(app);
        token.setSingleLine(true);
        token.setHint("64 位设备凭证");
        // Password input type and disabled autofill and state saving keep the token out of the
        // visible field text, autofill and saved instance state.
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        token.setSaveEnabled(false);
        layout.addView(token);
        link(layout, "从凭证文件导入", () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            app.startActivityForResult(intent, TOKEN);
        });
        if (client.configured()) link(layout, "移除本机凭证", () -> {
            client.forget();
            done.run();
        });
        AlertDialog alert = sheet("本机服务凭证", layout)
                .setPositiveButton("保存", null)
                .setNegativeButton("返回", (ignored, id) -> done.run())
                .create();
        // FLAG_SECURE blocks screenshots and screen recording of this dialog.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        display(alert, done);
        // An IOException's own message is shown on the field; any other failure gets a generic
        // message, and on success the field is cleared before continuing.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            try {
                client.save(token.getText().toString().trim());
                token.setText("");
                done.run();
            } catch (Exception error) {
                token.setError(error instanceof IOException ? error.getMessage()
                        : "设备无法安全保存凭证");
            }
        });
    }

    /**
     * Returns false for foreign request codes so the host can handle them, and true for its own
     * even when the pick was cancelled or rejected.
     */
    boolean onResult(int request, int result, Intent incoming) {
        if (request != ORIGINAL && request != TOKEN) return false;
        if (result != Activity.RESULT_OK || incoming == null || incoming.getData() == null) return true;
        Uri uri = incoming.getData();
        if (!"content".equals(uri.getScheme())) {
            toast("请选择文件应用中的文档");
            return true;
        }
        // Generation and target are captured now, so a later screen change or another pick
        // discards this result.
        int token = generation;
        Entry target = picking;
        if (request == ORIGINAL && (target == null || live(target) == null)) {
            toast("书架已变更，请重新选择");
            return true;
        }
        if (request == TOKEN && afterToken == null) {
            toast("请重新打开本机服务凭证");
            return true;
        }
        if (request == ORIGINAL) {
            try {
                // A persistable read grant lets start reopen this file in later sessions;
                // providers that refuse it throw SecurityException, which is ignored.
                app.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
        toast(request == TOKEN ? "正在读取凭证" : "正在提取原件片段…");
        io.execute(() -> {
            try {
                if (request == TOKEN) {
                    try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("凭证文件无法读取");
                        String value = CloudClient.read(input, 256).trim();
                        onUi(token, () -> {
                            try {
                                client.save(value);
                                afterToken.run();
                            } catch (Exception ignored) {
                                toast("凭证应为本机的 64 位十六进制文本");
                            }
                        });
                    }
                    return;
                }
                CloudEvidence evidence = CloudEvidence.file(app, uri, Collections.singleton(target.id));
                onUi(token, () -> {
                    // Applies the snippet only if the book is still in the library and the user is
                    // still on this entry's edit screen.
                    if (live(target) == null || stage != Stage.OTHER || picking != target) return;
                    target.evidence = evidence;
                    target.chosen = true;
                    target.request = UUID.randomUUID().toString();
                    // Remembers the file so start can look here for evidence next time.
                    saved.edit().putString("file" + storage(target.id), uri.toString()).apply();
                    edit(target);
                });
            } catch (Exception ignored) {
                onUi(token, () -> toast(request == TOKEN ? "凭证文件无法读取"
                        : "无法读取匹配的原件，请选择同版本 TXT 或 EPUB"));
            }
        });
        return true;
    }

    /**
     * Runs work on the UI thread only while the flow is open and the generation is unchanged.
     */
    private void onUi(int token, Runnable work) {
        app.runOnUiThread(() -> {
            if (!closed && token == generation) work.run();
        });
    }

    /**
     * Starts a send run: bumping generation cancels the evidence loader, and the snapshot holds
     * chosen entries that have evidence and no result, with old errors cleared.
     */
    private void send() {
        generation += 1;
        stage = Stage.PROGRESS;
        notice = "";
        index = 0;
        attempt = 0;
        sending = new ArrayList<>();
        for (Entry entry : books) if (entry.chosen && entry.result.isEmpty() && entry.evidence != null) {
            entry.error = "";
            sending.add(entry);
        }
        LinearLayout layout = page();
        summary = label(layout, "准备发送", 17, INK);
        display(sheet("云端分类", layout).setNegativeButton("停止发送", (ignored, id) -> stop()).create(),
                this::stop);
        nextRequest(generation);
    }

    /**
     * Bumping generation drops any reply still in flight, then the suggestions received so far are
     * shown.
     */
    private void stop() {
        generation += 1;
        client.cancel();
        notice = "已停止发送，已返回的建议可继续复核。";
        results();
    }

    /**
     * Sends one entry per call and chains the next call from its callback, so requests stay
     * strictly sequential; a stale token or a closed flow ends the chain.
     */
    private void nextRequest(int token) {
        if (token != generation || closed) return;
        if (index >= sending.size()) {
            results();
            return;
        }
        Entry entry = sending.get(index);
        // A book that left the library ends the whole run rather than skipping it.
        if (live(entry) == null) {
            notice = "书架已变更，请重新选择范围。";
            results();
            return;
        }
        CloudEvidence expected = entry.evidence;
        // Highlight evidence is checked against the current notes; a stale one is skipped with an
        // error and the next entry is posted to the UI queue.
        if (expected.uri == null && !expected.validQuote(notes.get(), reader)) {
            entry.error = "划线已变更，请重新选择";
            entry.evidence = null;
            ++index;
            app.getWindow().getDecorView().post(() -> nextRequest(token));
            return;
        }
        String title = includeTitle ? entry.title : "";
        summary.setText("正在分类 " + (index + 1) + " / " + sending.size() + "\n" + entry.title);
        io.execute(() -> {
            try {
                // File evidence is extracted again and must match the previewed text exactly; a
                // difference throws into the generic error branch below.
                if (expected.uri != null) {
                    CloudEvidence current = CloudEvidence.file(app, expected.uri,
                            Collections.singleton(entry.id));
                    if (!current.text.equals(expected.text)) {
                        throw new IOException("原件已变更，请重新预览");
                    }
                }
                // Rechecked after the file read so a stop or close during extraction prevents the
                // network call.
                if (token != generation || Thread.currentThread().isInterrupted()) return;
                String category = client.classify(entry.request, title, expected.text);
                onUi(token, () -> {
                    // The result is stored only if the book still exists; the record carries the
                    // fields start reads back in review mode.
                    if (live(entry) != null) {
                        entry.result = category;
                        try {
                            JSONObject record = new JSONObject()
                                    .put("request", entry.request).put("title", entry.title)
                                    .put("author", entry.author).put("result", category)
                                    .put("stamp", entry.stamp);
                            saved.edit().putString(storage(entry.id), record.toString()).apply();
                        } catch (JSONException impossible) {
                            throw new AssertionError(impossible);
                        }
                    }
                    ++index;
                    attempt = 0;
                    nextRequest(token);
                });
            } catch (CloudClient.HttpProblem problem) {
                onUi(token, () -> {
                    // The first 429 for an entry waits waitSeconds and retries the same index,
                    // e.g. 30 gives a 30000 ms delay; attempt++ makes a second 429 fall through to
                    // the error path.
                    if (problem.code == 429 && attempt++ == 0) {
                        summary.setText("服务繁忙，将在 " + problem.waitSeconds + " 秒后继续\n" + entry.title);
                        app.getWindow().getDecorView().postDelayed(() -> nextRequest(token),
                                problem.waitSeconds * 1000L);
                        return;
                    }
                    // Any other HTTP problem ends the run and shows its message above the results.
                    entry.error = problem.getMessage();
                    notice = entry.error;
                    results();
                });
            } catch (Exception error) {
                // Other failures end the run too, with a specific message for TLS errors.
                onUi(token, () -> {
                    entry.error = error instanceof SSLException
                            ? "无法验证服务连接，请检查系统时间和网络"
                            : "未成功，可检查网络与正文后重试";
                    notice = entry.error;
                    results();
                });
            }
        });
    }

    /**
     * Counts live, unfinished entries with a result and how many match the current label, e.g. 4
     * results with 1 match report 3 differing; canRetry is set when a chosen entry with evidence
     * still has no result.
     */
    private void results() {
        stage = Stage.RESULTS;
        LinearLayout layout = page();
        int recommended = 0;
        int same = 0;
        boolean canRetry = false;
        for (Entry entry : books) {
            JSONObject live = live(entry);
            if (live == null || entry.done) continue;
            if (!entry.result.isEmpty()) {
                ++recommended;
                if (entry.result.equals(shelf.label(state.get(), live))) ++same;
            } else if (entry.evidence != null && entry.chosen) canRetry = true;
        }
        if (!notice.isEmpty()) label(layout, notice, 14, MUTED);
        label(layout, recommended + " 本待复核 · " + (recommended - same) + " 本分类有差异", 17, INK);
        if (same > 0) link(layout, (showSame ? "收起" : "展开") + "一致项 · " + same + " 本",
                () -> {
                    showSame = !showSame;
                    results();
                });

        // Maps each shown row to the stamp seen while drawing it; accepting compares against that
        // stamp, not the one from sending.
        Map<Entry, String> pendingStamps = new LinkedHashMap<>();
        for (Entry entry : books) {
            JSONObject live = live(entry);
            if (live == null || entry.result.isEmpty() || entry.done) continue;
            String current = shelf.label(state.get(), live);
            String currentStamp = shelf.stamp(state.get(), live);
            // Hidden rows are unticked so they cannot be accepted unseen.
            if (!showSame && current.equals(entry.result)) {
                entry.apply = false;
                continue;
            }
            // A category changed after sending unticks the row and shows a note to review it
            // again.
            if (!currentStamp.equals(entry.stamp)) entry.apply = false;
            pendingStamps.put(entry, currentStamp);
            line(layout);
            CheckBox accept = new CheckBox(app);
            accept.setMinHeight(dp(48));
            accept.setText(entry.title);
            accept.setChecked(entry.apply);
            layout.addView(accept);
            accept.setOnCheckedChangeListener((ignored, checked) -> entry.apply = checked);
            label(layout, current + "（" + shelf.source(state.get(), live) + "）", 14, MUTED);
            label(layout, "云端建议 · " + entry.result, 17, GREEN);
            if (!currentStamp.equals(entry.stamp)) {
                label(layout, "发送后分类有变，请按上面的当前值复核。", 14, MUTED);
            }
        }

        if (canRetry) {
            link(layout, "回到预览并重试未完成项", () -> {
                notice = "成功的建议已保存，重试只发送尚未完成的项。";
                preview();
            });
            link(layout, "管理本机服务凭证", () -> configure(this::results));
        }
        // Discarding removes the stored record and marks done for every live entry with a result,
        // including matching rows that are currently hidden.
        if (recommended > 0) link(layout, "保留原分类并清除剩余建议", () -> {
            AlertDialog confirm = new AlertDialog.Builder(app)
                    .setMessage("保留原分类，清除本次书单中尚未采用的建议？")
                    .setNegativeButton("返回", (ignored, id) -> results())
                    .setPositiveButton("保留原分类", (ignored, id) -> {
                        for (Entry entry : books) {
                            if (entry.result.isEmpty() || entry.done || live(entry) == null) continue;
                            saved.edit().remove(storage(entry.id)).apply();
                            entry.done = true;
                        }
                        notice = "已保留原分类";
                        results();
                    })
                    .create();
            display(confirm, this::results);
        });
        AlertDialog alert = sheet("复核分类建议", layout)
                .setNegativeButton("完成", null)
                .setPositiveButton("采用所选建议", null)
                .create();
        display(alert, null);
        // Enabled only when at least one suggestion row is shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!pendingStamps.isEmpty());
        // Applies each ticked row whose book is still live and whose stamp still matches the drawn
        // one; a mismatch unticks it and marks the list as changed instead.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            int accepted = 0;
            boolean changed = false;
            for (Map.Entry<Entry, String> item : pendingStamps.entrySet()) {
                Entry entry = item.getKey();
                if (!entry.apply) continue;
                JSONObject live = live(entry);
                if (live == null || !item.getValue().equals(shelf.stamp(state.get(), live))) {
                    entry.apply = false;
                    changed = true;
                    continue;
                }
                shelf.acceptCloud(state.get(), live, entry.result);
                saved.edit().remove(storage(entry.id)).apply();
                entry.done = true;
                ++accepted;
            }
            // With nothing ticked and nothing changed, a toast appears and the sheet stays open.
            if (accepted == 0 && !changed) {
                toast("请先勾选要采用的建议");
                return;
            }
            notice = "已采用 " + accepted + " 本的建议"
                    + (changed ? "；变更的书目请重新复核" : "");
            refresh.run();
            results();
        });
    }

    /**
     * Ends the flow for good: closed and a new generation block pending callbacks, and shutdownNow
     * interrupts the worker, which nextRequest checks before calling the service.
     */
    void close() {
        closed = true;
        generation += 1;
        client.cancel();
        io.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
