/*
 * Draws the read-later queue into layouts supplied by the owner, and runs at most one content
 * fetch or batch send per panel at a time. render rebuilds every view from queue.list() on each
 * call; state that must survive a rebuild (busy flags, pause, progress text, selected id) lives in
 * fields, and redraw asks the owner to call render again. Fetches run on a private single-thread
 * executor, while sends run through the Runner, which supplies the device. Both paths end in
 * finish, which posts to the UI thread, clears the busy state and reports the result, unless close
 * has already run.
 */
package tech.obrinia.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Rebuildable Android view controller for the read-later queue.
 * The owner supplies activity/device integrations.
 */
final class ReadLaterPanel {
    /**
     * Static, so it is shared by every panel instance and by each rebuild. It stops two batches
     * from sending at once even if two panels both start one.
     */
    private static final AtomicBoolean transferInUse = new AtomicBoolean();

    interface Runner {
        boolean start(MainActivity.Work work);
    }

    private final Activity activity;
    private final ReadLaterQueue queue;
    private final Runnable redraw;
    private final Runner runner;
    private final Consumer<String> message;
    private final Consumer<ReadLaterQueue.Item> review;
    private final ExecutorService download = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    /**
     * Volatile because the batch reads pause on the worker thread through the supplier passed in
     * start.
     */
    private volatile boolean pause;
    /**
     * active means a fetch or a send is running. sending marks only a send, which is the only case
     * that offers the pause button.
     */
    private boolean active;
    private boolean sending;
    private String progress = "";
    /**
     * Holds the id of the selected item. An empty or stale id makes render fall back to the first
     * item.
     */
    private String selected = "";
    /**
     * The progress label from the latest render while busy. updateProgress writes into it directly
     * instead of redrawing; it is null when idle or after close.
     */
    private TextView progressText;

    ReadLaterPanel(Activity activity, ReadLaterQueue queue, Runnable redraw, Runner runner,
                   Consumer<String> message, Consumer<ReadLaterQueue.Item> review) {
        this.activity = activity;
        this.queue = queue;
        this.redraw = redraw;
        this.runner = runner;
        this.message = message;
        this.review = review;
    }

    void close() {
        closed = true;
        // Setting pause makes a running batch stop after its current item. shutdownNow interrupts
        // the fetch thread, and the closed flag turns later finish and progress callbacks into
        // no-ops.
        pause = true;
        progressText = null;
        download.shutdownNow();
    }

    void render(LinearLayout queuePanel, LinearLayout detailPanel) {
        List<ReadLaterQueue.Item> items;
        try {
            items = queue.list();
        } catch (IOException e) {
            // If the queue cannot be read, only the error text is drawn and no actions are
            // offered.
            label(queuePanel, ReadLaterBatch.reason(e), 16);
            return;
        }
        label(queuePanel, "待读队列", 34);
        if (detailPanel != null) label(detailPanel, "待传详情", 28);
        progressText = active ? label(queuePanel, progress, 16) : null;
        if (items.isEmpty()) {
            if (detailPanel != null) label(detailPanel, "选中待读项可查看来源、修改分类或获取正文。", 16);
            if (!active) {
                LinearLayout empty = new LinearLayout(activity);
                empty.setOrientation(LinearLayout.VERTICAL);
                GradientDrawable emptyBg = new GradientDrawable();
                emptyBg.setColor(0xFFE8ECDF);
                emptyBg.setCornerRadius(dp(12));
                empty.setBackground(emptyBg);
                empty.setPadding(dp(18), dp(14), dp(18), dp(18));
                queuePanel.addView(empty);
                label(empty, "暂无待传内容", 22);
                label(empty, "在浏览器、文件或笔记中点「分享」，选择 obrinia。收好的内容可一次传到阅读器。", 15);
            }
            return;
        }
        if (active) {
            // Shown only during a send that has not yet been asked to pause. A fetch sets active
            // without sending, so it gets no button.
            if (sending && !pause) button(queuePanel, "本项结束后暂停", () -> {
                pause = true;
                progress = "将在本项结束后暂停";
                redraw.run();
            });
        } else button(queuePanel, "一次传完（" + items.size() + "）", this::start);
        // Defaults to the first item, so a selected id that is no longer listed, for example after
        // removal, falls back to it.
        ReadLaterQueue.Item selectedItem = items.get(0);
        for (ReadLaterQueue.Item item : items) {
            if (item.id.equals(selected)) selectedItem = item;
            // An item that is not ready needs its content fetched. A ready item reads as pending
            // until its category is reviewed, and then shows the category or an uncategorized
            // label.
            String status = item.ready() ? (item.categoryReviewed
                    ? (item.category.isEmpty() ? "未分类" : item.category)
                    : "待读") : "待获取正文";
            if (!item.error.isEmpty()) status += " · " + item.error;
            TextView row = label(queuePanel, item.title + "\n" + status, 16);
            row.setMinHeight(dp(56));
            row.setGravity(Gravity.CENTER_VERTICAL);
            // While busy, rows are not clickable, so nothing can start a second job.
            if (!active) {
                row.setFocusable(true);
                row.setOnClickListener(view -> {
                    selected = item.id;
                    // Without a detail pane, tapping a row opens a dialog. With one, the redraw
                    // shows the selection there.
                    if (detailPanel == null) show(item);
                    else redraw.run();
                });
            }
        }
        if (detailPanel != null) {
            label(detailPanel, selectedItem.title, 22);
            label(detailPanel, selectedItem.url.isEmpty() ? selectedItem.name : selectedItem.url, 15);
            if (!active) {
                // selectedItem is reassigned in the loop, so the lambdas capture a final copy.
                ReadLaterQueue.Item target = selectedItem;
                if (target.ready()) {
                    button(detailPanel, "查看或修改分类", () -> review.accept(target));
                } else {
                    button(detailPanel, "获取正文", () -> fetch(target));
                }
                button(detailPanel, "移出队列", () -> remove(target));
            }
        }
    }

    private void show(ReadLaterQueue.Item item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(item.title)
                .setMessage(item.ready() ? item.name : item.url)
                .setNegativeButton("关闭", null)
                .setNeutralButton("移出队列", (dialog, which) -> remove(item));
        if (item.ready()) builder.setPositiveButton("查看或修改分类",
                (dialog, which) -> review.accept(item));
        else builder.setPositiveButton("获取正文", (dialog, which) -> fetch(item));
        builder.show();
    }

    /**
     * Asks for confirmation, then acknowledges the item, the same call that removes an item after
     * a successful send.
     */
    private void remove(ReadLaterQueue.Item item) {
        new AlertDialog.Builder(activity)
                .setTitle("移出待读队列？")
                .setMessage(item.title)
                .setNegativeButton("取消", null)
                .setPositiveButton("移出", (dialog, which) -> {
                    try {
                        queue.acknowledge(item);
                        redraw.run();
                    } catch (IOException e) {
                        message.accept(ReadLaterBatch.reason(e));
                    }
                })
                .show();
    }

    private void fetch(ReadLaterQueue.Item item) {
        if (active || closed) return;
        // active is set before queueing, so the next render hides every action. Only one fetch can
        // therefore be queued on the single-thread executor.
        active = true;
        progress = "正在获取正文 · " + item.title;
        redraw.run();
        download.execute(() -> {
            String result;
            try {
                ReadLaterShare.prepare(queue, item);
                result = "正文已保存，可发送到阅读器";
            } catch (IOException e) {
                result = ReadLaterBatch.reason(e);
            }
            finish(result);
        });
    }

    private void start() {
        if (active || closed) return;
        pause = false;
        // runner.start returns false when the work cannot begin, and then no state changes. Upload
        // is the device's queuedBook, and progress goes through updateProgress.
        if (runner.start(device -> {
            // Another panel may already hold the flag. In that case the result is reported and the
            // flag is left as it is.
            if (!transferInUse.compareAndSet(false, true)) {
                finish("已有待读队列正在传送");
                return;
            }
            String result;
            try {
                List<ReadLaterQueue.Item> pending = queue.list();
                result = ReadLaterBatch.send(queue, pending, device::queuedBook,
                        ReadLaterShare::prepare, () -> pause, this::updateProgress);
            } catch (Exception e) {
                result = ReadLaterBatch.reason(e);
            } finally {
                // Released even when list or send throws, and before finish, so a later start can
                // claim it.
                transferInUse.set(false);
            }
            finish(result);
        })) {
            // start runs on the UI thread, and finish posts its update to that thread. The busy
            // state set here is therefore always in place before the work's finish clears it.
            active = true;
            sending = true;
            progress = "准备发送…";
            redraw.run();
        }
    }

    private void updateProgress(String text) {
        activity.runOnUiThread(() -> {
            if (closed) return;
            // Once a pause is requested, the pausing text replaces per-item progress until the
            // batch stops.
            progress = pause ? "将在本项结束后暂停" : text;
            if (progressText != null) progressText.setText(progress);
        });
    }

    private void finish(String result) {
        activity.runOnUiThread(() -> {
            if (closed) return;
            active = false;
            sending = false;
            pause = false;
            progress = "";
            message.accept(result);
        });
    }

    private int dp(int value) {
        // Converts dp to pixels: at a density of 2.0, dp(12) is 24 pixels, and at 2.625, dp(49)
        // rounds 128.625 to 129.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView label(LinearLayout parent, String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFF25241F);
        view.setTextSize(size);
        // Sizes 21 and up are headings (22, 28, 34 in render), so they get a serif face.
        if (size >= 21) view.setTypeface(Typeface.SERIF);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view);
        return view;
    }

    private void button(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setMinHeight(dp(49));
        button.setTextColor(0xFFFAF9F5);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFF294537));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }
}
