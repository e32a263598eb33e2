/*
 * Builds a bookshelf screen into a caller-supplied vertical layout. The screen has a title bar
 * with an import button, a feature card showing the current book's cover, and a toolbar with a
 * result count. When there are books it also adds a search field, horizontally scrolling category
 * chips and a paged list of book rows. The filter, query and page size live in fields; chips and
 * rows rebuild their views from the shared books array whenever either changes, and report filter
 * and search changes back through the consumers given to build. Callers must run build before
 * refreshCategories has any effect.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShelfPage {
    private static final int GREEN = 0xFF294537;
    private static final int ACCENT = 0xFF963C29;
    private static final int INK = 0xFF232A24;
    private static final int MUTED = 0xFF5A635A;
    private static final int PAPER = 0xFFFAF8F1;
    private static final int HAIR = 0xFFD6D3C4;

    private final Context ctx;
    private final JSONArray books;
    private final JSONObject current;
    private final Function<JSONObject, String> category;
    private final Consumer<JSONObject> select;
    private final boolean allowHighlight;
    private final Runnable settings;
    private final Runnable cloud;
    private final Runnable connect;
    private final Runnable importBook;
    private final Runnable flow;
    /**
     * Category filter; this literal is the catch-all value that chips always lists first and that
     * rows treats as no filtering at all.
     */
    private String filter = "全部";
    private String query = "";
    /**
     * Cap on the rows that rows builds; reset to 30 on every new filter or query and raised by 30
     * per "show more" tap.
     */
    private int visibleBooks = 30;
    private TextView count;
    /**
     * Created by build; filters and list stay null when the shelf is empty, which is exactly what
     * refreshCategories checks.
     */
    private LinearLayout filters;
    private LinearLayout list;
    /**
     * Kept from build so refreshCategories can rebuild the chips with the same callback.
     */
    private Consumer<String> filterChanged;

    ShelfPage(Context ctx, JSONArray books, String currentId,
            Function<JSONObject, String> category, Consumer<JSONObject> select,
            Runnable settings, Runnable cloud, Runnable connect,
            Runnable importBook, Runnable flow, boolean allowHighlight) {
        this.ctx = ctx;
        this.books = books;
        this.category = category;
        this.select = select;
        this.settings = settings;
        this.cloud = cloud;
        this.connect = connect;
        this.importBook = importBook;
        this.flow = flow;
        this.allowHighlight = allowHighlight;
        // Picks the book whose id equals currentId, else falls back to the first non-null entry;
        // e.g. ids a and b with currentId x gives a. Stays null only when the array holds no
        // objects, which switches feature to its placeholder image.
        JSONObject found = null;
        for (int index = 0; index < books.length(); index++) {
            JSONObject book = books.optJSONObject(index);
            if (book == null) continue;
            if (found == null) found = book;
            if (book.optString("id").equals(currentId)) {
                found = book;
                break;
            }
        }
        current = found;
    }

    private int dp(float value) {
        // Scales by screen density and rounds; at density 2.75, dp(44) gives 121 pixels.
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    private TextView type(String text, float size, int color, boolean serif) {
        TextView view = new TextView(ctx);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(serif ? Typeface.SERIF : Typeface.DEFAULT);
        view.setIncludeFontPadding(false);
        return view;
    }

    private LinearLayout stack() {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private Drawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        // Wraps the rounded fill in a ripple so tapped views show touch feedback over their own
        // color.
        return new RippleDrawable(ColorStateList.valueOf(0x33747369), shape, null);
    }

    private TextView button(String text, int textColor, int fill, Runnable action) {
        TextView view = type(text, 14, textColor, false);
        view.setMinHeight(dp(44));
        view.setPadding(dp(13), 0, dp(13), 0);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setBackground(surface(fill, 8));
        view.setOnClickListener(target -> action.run());
        return view;
    }

    private void space(LinearLayout parent, int height) {
        // Adds a blank spacer 1 pixel wide and the given height tall; only the height matters
        // inside a vertical stack.
        parent.addView(new View(ctx), 1, dp(height));
    }

    private void hair(LinearLayout parent) {
        View line = new View(ctx);
        line.setBackgroundColor(HAIR);
        parent.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
    }

    private void limit(TextView view, int lines) {
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    void build(LinearLayout parent, String selectedFilter, String search,
            Consumer<String> onFilter, Consumer<String> onSearch) {
        // Seeds state from the caller so a rebuilt page keeps the previous filter and search text.
        filter = selectedFilter;
        query = search;
        filterChanged = onFilter;
        LinearLayout titleBar = new LinearLayout(ctx);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(titleBar);
        titleBar.addView(type("我的书库", 34, INK, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(
                button("导入书籍", GREEN, 0xFFEAE8DD, importBook));
        space(parent, 15);

        LinearLayout feature = stack();
        parent.addView(feature);
        feature(feature);
        space(feature, 22);
        // The feature card is hidden while a search is active, here and again on each keystroke.
        feature.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);

        LinearLayout toolbar = new LinearLayout(ctx);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(toolbar);
        count = type("", 21, INK, true);
        toolbar.addView(count, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The cover-browsing button, the search field, the chips and the list are only built when
        // the array has entries.
        if (books.length() > 0) {
            toolbar.addView(button("浏览封面", GREEN, PAPER, flow));
        }
        toolbar.addView(button("分类设置", ACCENT, PAPER, settings));

        if (books.length() > 0) {
            EditText field = new EditText(ctx);
            field.setSingleLine(true);
            field.setTextSize(14);
            field.setHint("搜索书名或作者");
            field.setTextColor(INK);
            field.setHintTextColor(MUTED);
            field.setMinHeight(dp(43));
            field.setPadding(dp(13), 0, dp(12), 0);
            field.setBackground(surface(0xFFEFEDE3, 7));
            field.setText(query);
            // Puts the cursor after the restored query so typing continues it.
            field.setSelection(field.length());
            // Looks the search icon up by name; if it is absent the id is 0, which leaves the
            // field without a left drawable.
            field.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources()
                    .getIdentifier("shelf_search", "drawable", ctx.getPackageName()), 0, 0, 0);
            field.setCompoundDrawablePadding(dp(8));
            parent.addView(field, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            HorizontalScrollView scroller = new HorizontalScrollView(ctx);
            scroller.setHorizontalScrollBarEnabled(false);
            parent.addView(scroller);
            filters = new LinearLayout(ctx);
            scroller.addView(filters);
            list = stack();
            parent.addView(list);

            // Chips run first because they may reset filter to the catch-all before rows reads it.
            // The watcher is attached only after setText, so restoring the query does not fire a
            // search callback.
            chips(onFilter);
            rows();
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Each keystroke stores the raw text, returns to the first page of 30, tells the
                // caller and rebuilds only the rows, since the category chips do not depend on the
                // query.
                @Override public void onTextChanged(CharSequence s, int start, int count, int after) {
                    query = s.toString();
                    visibleBooks = 30;
                    onSearch.accept(query);
                    feature.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
                    rows();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        } else {
            // With no books rows never runs, so the count label is set here and a prompt to
            // connect a reader takes the place of search and list.
            count.setText("全部藏书");
            hair(parent);
            space(parent, 14);
            parent.addView(type("同步阅读器后，可在这里整理书籍并查看阅读进度。", 15,
                    MUTED, false));
            parent.addView(button("连接阅读器", GREEN, 0xFFEAE8DD, connect),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void feature(LinearLayout parent) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClipChildren(false);
        row.setBackground(surface(GREEN, 12));
        row.setPadding(dp(18), dp(14), dp(14), dp(14));
        parent.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        boolean empty = current == null;
        LinearLayout copy = stack();
        // The text column takes weight 1.18 against the cover stage's 1, so it gets slightly more
        // than half the row's width.
        row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.18f));
        copy.addView(type("AI 云端分类", 27, PAPER, true));
        space(copy, 7);
        TextView description = type("用正文复核书架，逐本选择要采用的分类。", 14,
                0xFFE7EBDF, false);
        description.setLineSpacing(dp(2), 1);
        copy.addView(description);
        space(copy, 11);
        TextView choose = button("选择书籍", GREEN, 0xFFF8F1DD, cloud);
        choose.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        choose.setContentDescription("开始 AI 云端分类");
        copy.addView(choose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout stage = new FrameLayout(ctx);
        stage.setClipChildren(false);
        LinearLayout.LayoutParams stageLayout =
                new LinearLayout.LayoutParams(0, dp(170), 1);
        stageLayout.leftMargin = dp(7);
        row.addView(stage, stageLayout);
        if (!empty) {
            JSONObject neighbor = null;
            // The neighbor is the first non-null book other than current, compared by reference;
            // with a single book only the front cover is drawn.
            for (int index = 0; index < books.length(); index++) {
                JSONObject book = books.optJSONObject(index);
                if (book != null && book != current) {
                    neighbor = book;
                    break;
                }
            }
            if (neighbor != null) {
                // Added before the front cover so it sits underneath; the front cover's elevation
                // also lifts it above.
                BookCover back = new BookCover(ctx, neighbor);
                back.setRotation(11);
                back.setTranslationX(dp(10));
                back.setTranslationY(dp(-2));
                back.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                stage.addView(back, new FrameLayout.LayoutParams(dp(86),
                        dp(129), Gravity.CENTER));
            }
            BookCover cover = new BookCover(ctx, current);
            cover.setRotation(-6);
            cover.setTranslationX(dp(-7));
            cover.setElevation(dp(3));
            cover.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            stage.addView(cover, new FrameLayout.LayoutParams(dp(97),
                    dp(145), Gravity.CENTER));
        } else {
            ImageView plate = new ImageView(ctx);
            plate.setImageResource(ctx.getResources().getIdentifier(
                    "shelf_plate", "drawable", ctx.getPackageName()));
            plate.setScaleType(ImageView.ScaleType.CENTER_CROP);
            plate.setRotation(5);
            stage.addView(plate, new FrameLayout.LayoutParams(dp(93), dp(125),
                    Gravity.CENTER));
        }
        // The covers are decorative, so the whole stage and its children are skipped by
        // accessibility services; the button's content description carries the meaning.
        stage.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    void refreshCategories() {
        // Does nothing until build has created the list, which never happens on an empty shelf.
        if (list == null) return;
        chips(filterChanged);
        rows();
    }

    private void chips(Consumer<String> onFilter) {
        filters.removeAllViews();
        // Insertion order keeps the catch-all first and the categories in the order books first
        // produce them; repeated categories collapse to one chip.
        Set<String> categories = new LinkedHashSet<>();
        categories.add("全部");
        for (int index = 0; index < books.length(); index++) {
            JSONObject book = books.optJSONObject(index);
            if (book != null) categories.add(category.apply(book));
        }
        // If the saved filter no longer matches any book's category, for example after categories
        // are edited, it falls back to the catch-all and the caller is told.
        if (!categories.contains(filter)) {
            filter = "全部";
            onFilter.accept(filter);
        }
        for (String item : categories) {
            final boolean active = item.equals(filter);
            // Tapping a chip selects it, resets paging and notifies the caller. It then rebuilds
            // the chips so the bold text and underline move, and rebuilds the rows.
            TextView chip = button(item, active ? ACCENT : MUTED, PAPER, () -> {
                filter = item;
                visibleBooks = 30;
                onFilter.accept(item);
                chips(onFilter);
                rows();
            });
            chip.setSelected(active);
            chip.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            LinearLayout segment = stack();
            filters.addView(segment);
            segment.addView(chip);
            View underline = new View(ctx);
            underline.setBackgroundColor(active ? ACCENT : Color.TRANSPARENT);
            // Every chip gets a 2dp underline, transparent unless active, so all segments keep the
            // same height.
            segment.addView(underline, LinearLayout.LayoutParams.MATCH_PARENT, dp(2));
        }
    }

    private void rows() {
        list.removeAllViews();
        // An empty or all-space query becomes an empty needle, and contains with an empty string
        // is true, so every book in the filter passes.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        int found = 0;
        for (int index = 0; index < books.length(); index++) {
            JSONObject book = books.optJSONObject(index);
            if (book == null) continue;
            if (!"全部".equals(filter) && !filter.equals(category.apply(book))) continue;
            // Title and author are joined with a space and matched case-insensitively, so the
            // needle can hit either field.
            String search = (book.optString("title") + " " + book.optString("author"))
                    .toLowerCase(Locale.ROOT);
            if (!search.contains(needle)) continue;
            // found keeps counting past the page limit, so the count label shows the full total
            // while only the first visibleBooks rows are built.
            found++;
            if (found > visibleBooks) continue;
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(10), dp(5), dp(10));
            // Highlighted only when allowed and when the book is the very object chosen as current
            // in the constructor.
            row.setBackground(surface(allowHighlight && current == book ? 0xFFEFECE0 : PAPER, 3));
            row.setOnClickListener(target -> select.accept(book));
            row.setFocusable(true);
            list.addView(row);
            BookCover cover = new BookCover(ctx, book);
            cover.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(cover, dp(37), dp(55));
            LinearLayout text = stack();
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textLayout.leftMargin = dp(12);
            textLayout.rightMargin = dp(8);
            row.addView(text, textLayout);
            TextView title = type(book.optString("title"), 19, INK, true);
            limit(title, 2);
            text.addView(title);
            space(text, 4);
            String author = book.optString("author");
            // Without an author the line shows just the category; otherwise it shows the author, a
            // dot separator, then the category.
            TextView meta = type(author.isEmpty() ? category.apply(book) :
                    author + "  ·  " + category.apply(book), 12, MUTED, false);
            limit(meta, 1);
            text.addView(meta);
            // optInt yields 0 when progress is missing, so such books show the unread label in the
            // muted color.
            int progress = book.optInt("progress");
            TextView value = type(progress > 0 ? progress + "%" : "未读", 12,
                    progress > 0 ? ACCENT : MUTED, false);
            // Tabular figures give every digit the same width so the percentages line up down the
            // list.
            value.setFontFeatureSettings("tnum");
            row.addView(value);
            hair(list);
        }
        // The heading names the whole collection only when neither filter nor search narrows it;
        // otherwise it is labeled as results, followed by the total match count.
        count.setText(("全部".equals(filter) && needle.isEmpty() ? "全部藏书" : "筛选结果") + "  " + found);
        // Example: 75 matches with visibleBooks at 30 build 30 rows plus this button. Taps raise
        // the cap to 60 and then to 90, at which point all 75 show and the button is gone.
        if (found > visibleBooks) {
            list.addView(button("显示更多书籍", ACCENT, PAPER, () -> {
                visibleBooks += 30;
                rows();
            }));
        }
        if (found == 0) {
            space(list, 18);
            list.addView(type("没有找到匹配的书籍。", 15, MUTED, false));
        }
    }
}
