/*
 * Runs the category-review dialogs for an imported book and for a read-later item. open reads a
 * BookInput on a single background worker, then on the UI thread builds a dialog whose preview
 * comes from a stored manual decision, a filename rule, or a cached model suggestion, and reports
 * results through Listener. A generation counter shared by every background task and dialog
 * callback drops stale results: invalidate bumps it and cancels the running task, and each posted
 * callback compares the value it captured before acting. Saving a rule or model suggestion first
 * re-checks the source file off the UI thread, and close shuts the worker down, so no dialog can
 * be opened after it.
 */
package tech.obrinia.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

final class BookReview {
    /**
     * Host callbacks; every call made by this class happens on the UI thread.
     */
    interface Listener {
        void onMessage(String message);
        /**
         * digest is the model hash captured when saving, or null when the label did not come from
         * a model suggestion; send is true for the positive button and false for save-only.
         */
        void onSaved(BookInput input, String category, String digest, boolean send);
        void onClosed();
    }

    private final Activity activity;
    private final BookCategories categories;
    private final Listener listener;
    /**
     * A single thread means at most one background task runs at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Most recently submitted task, cancelled by invalidate.
     */
    private Future<?> running;
    /**
     * Bumped by invalidate and compared against captured copies only inside UI-thread callbacks,
     * so results from a superseded task or dialog are ignored.
     */
    private long generation;
    /**
     * Dialog currently shown, or null; dismiss listeners compare against it so an older dialog's
     * dismissal does not tear down a newer one.
     */
    private AlertDialog review;

    BookReview(Activity activity, SharedPreferences preferences, Listener listener) {
        this.activity = activity;
        categories = new BookCategories(preferences);
        this.listener = listener;
    }

    /**
     * Read on every call, so a change to the setting applies to the next dialog; an unset value
     * counts as enabled.
     */
    private boolean automatic() {
        return activity.getSharedPreferences("obrinia", Activity.MODE_PRIVATE)
                .getBoolean("automaticClassification", true);
    }

    void open(Uri uri) {
        // Clearing review right after dismiss means the old dialog's dismiss listener no longer
        // matches review, so it neither invalidates nor reports onClosed.
        if (review != null) {
            review.dismiss();
            review = null;
        }
        // Invalidating before capturing makes any earlier load's pending callback fail the
        // generation check.
        invalidate();
        long expected = generation;
        running = worker.submit(() -> {
            try {
                BookInput input = new BookInput(activity, uri);
                String alias = categories.findAlias(input);
                activity.runOnUiThread(() -> {
                    // Another open, close or dismissal in the meantime makes this result stale, so
                    // it is dropped.
                    if (expected != generation) return;
                    // A stored entry found for this book under another key is merged onto this
                    // URI's key before show reads it, after taking persistent read access.
                    if (alias != null) {
                        rememberAccess(uri);
                        categories.mergeAlias(alias, uri.toString());
                    }
                    show(input);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (expected == generation) listener.onMessage(message(error));
                });
            }
        });
    }

    /**
     * SecurityException is swallowed, so storing a decision still proceeds when persistent access
     * cannot be taken.
     */
    private void rememberAccess(Uri uri) {
        try {
            activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }

    private void store(BookInput input, JSONObject decision) {
        rememberAccess(input.uri);
        categories.put(input.uri.toString(), decision);
    }

    /**
     * Bumping the generation matters even when cancel is too late: a task that already posted its
     * UI callback is still ignored.
     */
    private void invalidate() {
        generation++;
        if (running != null) running.cancel(true);
        running = null;
    }

    void close() {
        invalidate();
        if (review != null) {
            review.dismiss();
            review = null;
        }
        worker.shutdownNow();
    }

    /**
     * Gives SecurityException a fixed text and otherwise uses the exception's own message, such as
     * the one thrown by verifySource, falling back to a generic text when it is null.
     */
    private static String message(Throwable error) {
        if (error instanceof SecurityException) return "文件读取权限已失效，请重新选书";
        return error.getMessage() == null ? "无法读取分类建议，可以手动填写" : error.getMessage();
    }

    private void show(BookInput input) {
        String uriKey = input.uri.toString();
        JSONObject existing = categories.get(uriKey);
        JSONObject preview;
        try {
            // An earlier manual decision wins; otherwise a filename rule is used only when
            // automatic classification is on.
            if (BookCategories.manual(existing)) {
                preview = existing;
            } else {
                preview = automatic() ? BookCategories.rule(input.name) : null;
            }
        } catch (JSONException error) {
            listener.onMessage(message(error));
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // 24 dp in pixels; at density 2.75 this gives 66 px at the sides and 33 px on top.
        int inset = Math.round(24 * density);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(inset, inset / 2, inset, 0);
        body.setFocusableInTouchMode(true);
        TextView state = new TextView(activity);
        // A polite live region lets screen readers announce the status text as it changes.
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(state);
        EditText category = new EditText(activity);
        category.setSingleLine(true);
        category.setHint("分类（可留空）");
        body.addView(category);

        // Buttons get null listeners here and real ones after show, so a click does not
        // auto-dismiss and the dialog stays open while saving verifies or fails.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(automatic() ? "确认分类" : "导入书籍")
                .setMessage(input.name)
                .setView(body)
                .setPositiveButton(automatic() ? "确认并发送" : "发送到阅读器", null)
                .setNeutralButton("仅保存", null)
                .setNegativeButton("取消", null)
                .create();
        review = dialog;
        // Acts only while this dialog is still the current review, so replacing or closing it
        // elsewhere does not report onClosed twice.
        dialog.setOnDismissListener(ignored -> {
            if (review == dialog) {
                invalidate();
                review = null;
                listener.onClosed();
            }
        });
        dialog.show();

        // Per-dialog edit state: edited records user typing, updating mutes the watcher during
        // programmatic text changes, and digest and fromRule record where the current label came
        // from so save knows whether it must verify.
        final class Editor implements TextWatcher {
            boolean edited;
            boolean updating;
            String digest;
            boolean fromRule;

            void allowSave(boolean enabled) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(enabled);
            }

            /**
             * A model state keeps its sha256 for later verification and a rule state sets
             * fromRule; any other state shows the text for a previously confirmed or manually
             * cleared decision.
             */
            void display(JSONObject decision) {
                allowSave(true);
                // Setting updating around setText keeps onTextChanged from treating the suggested
                // label as a user edit.
                updating = true;
                category.setText(decision.optString("label"));
                updating = false;
                String result = decision.optString("state");
                fromRule = "rule".equals(result);
                digest = "model".equals(result) ? decision.optString("sha256") : null;
                if ("model".equals(result)) state.setText("AI 建议 · 待确认");
                else if ("rule".equals(result)) state.setText("文件名规则建议 · 待确认");
                else state.setText("cleared".equals(result) ? "上次已手动清空" : "上次确认的分类");
            }

            @Override public void beforeTextChanged(CharSequence sequence, int start, int removed, int added) { }

            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // User typing cancels any pending file check and drops the suggestion's origin, so
                // a later save stores the label directly without verification.
                if (updating) return;
                edited = true;
                allowSave(true);
                invalidate();
                digest = null;
                fromRule = false;
                state.setText("手动分类");
            }

            @Override public void afterTextChanged(Editable sequence) { }

            /**
             * The digest is captured before invalidate so the cancelled background checks cannot
             * race with it; invalidate also stops the cached-suggestion check started from show.
             */
            void save(boolean send) {
                String label = category.getText().toString().trim();
                String modelDigest = digest;
                invalidate();
                long expected = generation;
                Runnable complete = () -> {
                    if (expected != generation) return;
                    try {
                        JSONObject decision = BookCategories.decision(input.name, label);
                        // An untouched, empty label with no prior manual decision is stored as
                        // imported rather than as a deliberate empty choice.
                        if (!edited && !BookCategories.manual(existing) && label.isEmpty()) {
                            decision.put("state", "imported");
                        }
                        store(input, decision);
                    } catch (JSONException error) {
                        listener.onMessage(message(error));
                        return;
                    }
                    // Dismissing first lets the dismiss listener invalidate and report onClosed as
                    // well as onSaved.
                    dialog.dismiss();
                    listener.onSaved(input, label, modelDigest, send);
                };
                // Only suggestions need verifying; a typed label or a confirmed earlier decision
                // takes the direct path.
                if (modelDigest != null || fromRule) {
                    // Suggestions are only kept if the file is unchanged since they were made.
                    state.setText("正在核对文件…");
                    // Verification runs on the worker because it re-reads and may hash the file.
                    running = worker.submit(() -> {
                        try {
                            verifySource(input, modelDigest);
                            activity.runOnUiThread(complete);
                        } catch (Exception error) {
                            // On a failed check the stored suggestion is discarded and the field
                            // cleared without marking it edited; the dialog stays open with its
                            // buttons enabled, so saving again stores the empty label directly.
                            activity.runOnUiThread(() -> {
                                if (generation != expected) return;
                                categories.discardSuggestion(uriKey);
                                updating = true;
                                category.setText("");
                                updating = false;
                                digest = null;
                                fromRule = false;
                                state.setText(message(error));
                            });
                        }
                    });
                } else {
                    complete.run();
                }
            }
        }
        Editor editor = new Editor();
        category.addTextChangedListener(editor);
        // getButton only returns the buttons after show, which is why these listeners are attached
        // here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> editor.save(true));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> editor.save(false));

        if (preview != null) {
            // A rule suggestion is stored at once, so it is kept even if the dialog is then
            // cancelled.
            if (!BookCategories.manual(preview)) store(input, preview);
            editor.display(preview);
        } else if (!automatic()) {
            state.setText("自动分类已关闭，可直接发送或手动填写");
        } else {
            state.setText("可直接发送或手动填写。同步到书库后，可用云端 AI 复核。");
            // A stored model suggestion is shown only after the worker hashes the file and
            // BookCategories.reusable accepts it for this name and hash.
            if ("model".equals(existing.optString("state"))) {
                long expected = generation;
                running = worker.submit(() -> {
                    try {
                        // copyTo(null) is used here only for the hash it returns.
                        String digest = input.copyTo(null);
                        if (BookCategories.reusable(existing, input.name, digest)) {
                            activity.runOnUiThread(() -> {
                                if (generation == expected) editor.display(existing);
                            });
                        }
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    // Lets the user confirm or edit the category of a queued item.
    void reviewQueued(ReadLaterQueue queue, ReadLaterQueue.Item item) {
        // The queued item must be ready before its category can be reviewed.
        if (!item.ready()) {
            listener.onMessage("请先准备正文");
            return;
        }
        // The old dialog's dismiss listener fires after review points at the new dialog, so it
        // does not clear it.
        if (review != null) {
            review.dismiss();
        }
        invalidate();
        LinearLayout body = new LinearLayout(activity);
        int inset = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(inset, inset / 2, inset, 0);
        body.setFocusableInTouchMode(true);
        TextView state = new TextView(activity);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        state.setText(item.categoryReviewed ? "上次确认的分类" : "正在准备分类建议，可直接填写");
        body.addView(state);
        EditText editor = new EditText(activity);
        editor.setSingleLine(true);
        editor.setHint("分类（可留空）");
        editor.setText(item.category);
        body.addView(editor);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("确认待读分类")
                .setMessage(item.title)
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        review = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (review == dialog) {
                invalidate();
                review = null;
            }
        });
        dialog.show();
        // Replacing the listener after show keeps the dialog open when setCategory throws, so the
        // error appears in the status line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            invalidate();
            try {
                queue.setCategory(item, editor.getText().toString().trim());
                dialog.dismiss();
                listener.onMessage("待读分类已保存");
            } catch (IOException error) {
                state.setText(message(error));
            }
        });
        // Reviewed items keep their stored category and get no suggestion.
        if (item.categoryReviewed) {
            return;
        }
        if (!automatic()) {
            state.setText("自动分类已关闭，可手动填写");
            return;
        }
        try {
            // Runs on the UI thread, since it only reads preferences and applies a filename rule.
            JSONObject preview = queuedSuggestion(activity, item);
            if (preview != null) {
                // A suggestion replaces the item's current category in the field.
                editor.setText(preview.optString("label"));
                state.setText("rule".equals(preview.optString("state"))
                        ? "文件名规则建议" : "上次的本机建议");
                return;
            }
        } catch (JSONException error) {
            state.setText(message(error));
            return;
        }
        state.setText("同步到书库后，可用云端 AI 复核。");
    }

    // Re-read the source before saving so a suggestion is not kept after the file
    // was renamed or changed while the dialog was open.
    private void verifySource(BookInput input, String digest) throws IOException {
        // Rule suggestions are checked by name only; model suggestions also compare the hash of
        // the current content, so a renamed or rewritten file throws.
        BookInput current = new BookInput(activity, input.uri);
        if (!current.name.equals(input.name)
                || (digest != null && !digest.equals(current.copyTo(null)))) {
            throw new IOException("文件已更改，请重新选择后分类");
        }
    }

    // A local rule always wins. Otherwise reuse the exact current source's device cache.
    static JSONObject queuedSuggestion(Context context, ReadLaterQueue.Item item) throws JSONException {
        // The extension comes from item.name: ".epub" for names ending in it in any case, ".txt"
        // otherwise; for name "A.EPUB" and title "Dune" the rule is applied to "Dune.epub", while
        // title "Dune.epub" is used unchanged.
        String lower = item.name.toLowerCase(Locale.ROOT);
        String extension = lower.endsWith(".epub") ? ".epub" : ".txt";
        String ruleName = item.title.toLowerCase(Locale.ROOT).endsWith(extension)
                ? item.title : item.title + extension;
        JSONObject rule = BookCategories.rule(ruleName);
        if (rule != null) {
            return rule;
        }
        // The device cache lives in its own preferences file, keyed by item id, and a cached entry
        // is returned only if reusable for this rule name and the item's sha256.
        BookCategories cache = new BookCategories(context.getSharedPreferences("queue-classification-cache", Activity.MODE_PRIVATE));
        JSONObject cached = cache.get(item.id);
        return BookCategories.reusable(cached, ruleName, item.sha256) ? cached : null;
    }

}
