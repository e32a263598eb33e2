/*
 * Renders a fixed 300 by 414 unit book jacket scaled to the view. When a cover bitmap is cached it
 * draws that bitmap; otherwise it draws a generated jacket whose paper colour, ink colour and
 * pattern all come from one index derived from the book. bind computes that index and the title
 * layout, then checks the shared in-memory cache. loadOriginal fills the cache from a cached WebP
 * file on a single background thread and posts the result back only if the view still shows the
 * same book. rememberEpub writes those files: it reads an EPUB's container and package documents,
 * finds a cover through several conventions, downsamples it and stores it under the book's id.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Draws either the book's cached cover image, fitted inside the jacket, or a
 * generated jacket made of a printed pattern with the title and author.
 */
final class BookCover extends View {
    /**
     * The three arrays are indexed in parallel by print, so they must keep the same length; PRINTS
     * holds decoded pattern bitmaps per index, shared by every instance.
     */
    private static final String[] PRINT_NAMES = {
            "jacket_print_a",
            "jacket_print_b",
            "jacket_print_c",
            "jacket_print_d",
            "jacket_print_e"
    };
    private static final int[] PAPERS = {
            0xffe5dcc2,
            0xfff0d6a7,
            0xffe0e8da,
            0xffdfc4a5,
            0xffebe5c9
    };
    private static final int[] INKS = {
            0xff293c2c,
            0xff41311d,
            0xff133d3c,
            0xff36291f,
            0xff39402e
    };
    private static final Bitmap[] PRINTS = new Bitmap[PRINT_NAMES.length];
    /**
     * One worker thread serialises all cover-file decoding, so loads run off the UI thread in
     * submission order.
     */
    private static final Executor LOADER = Executors.newSingleThreadExecutor();
    /**
     * Shared cache keyed by book id and capped at 4 MiB of bitmap memory, because sizeOf reports
     * allocated bytes rather than counting entries.
     */
    private static final LruCache<String, Bitmap> ORIGINALS =
            new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    private static final Typeface SERIF = Typeface.create("serif", Typeface.NORMAL);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint heading = new TextPaint(
            Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF destination = new RectF();
    private final Rect crop = new Rect();
    private Bitmap original;
    private StaticLayout lettering;
    private int print;
    /**
     * Empty until bind runs; the incoming values are compared against these to skip rebuilding
     * when nothing changed.
     */
    private String id = "";
    private String title = "";
    private String author = "";

    BookCover(Context context, JSONObject book) {
        super(context);
        heading.setTypeface(SERIF);
        bind(book);
    }

    /**
     * Recomputes all derived drawing state for a book, returning early only when a layout already
     * exists and id, title and author are all unchanged. Missing JSON keys become empty strings
     * through optString.
     */
    void bind(JSONObject book) {
        String id = book.optString("id");
        String title = book.optString("title");
        String author = book.optString("author");
        if (lettering != null && this.id.equals(id) && this.title.equals(title)
                && this.author.equals(author)) {
            return;
        }
        this.id = id;
        this.title = title;
        this.author = author;
        // Without an id, the title's hash chooses the print; floorMod keeps the index in 0..4 even
        // for negative hashes, e.g. a hash of -7 gives 3.
        int seed = (this.id.isEmpty() ? title : this.id).hashCode();
        print = Math.floorMod(seed, PRINT_NAMES.length);
        // A few specific titles override the hashed choice with a fixed print index.
        switch (title) {
            case "山间来信":
                print = 0;
                break;
            case "城南旧照":
                print = 1;
                break;
            case "溪流观察手记":
                print = 2;
                break;
            case "雨夜车站":
                print = 3;
                break;
            case "河岸植物志":
                print = 4;
                break;
            default:
                break;
        }
        // Each pattern is decoded once across all views; if the drawable is not found, the slot
        // stays null and onDraw skips the pattern.
        if (PRINTS[print] == null) {
            int resource = getResources().getIdentifier(
                    PRINT_NAMES[print], "drawable", getContext().getPackageName());
            if (resource != 0) {
                PRINTS[print] = BitmapFactory.decodeResource(getResources(), resource);
            }
        }
        heading.setColor(INKS[print]);
        // A blank title is replaced by a fallback label for drawing, while the content description
        // still uses the raw title.
        String resolvedTitle = title.trim().isEmpty() ? "未命名书籍" : title.trim();
        // Shrink the title until it fits without being cut; the smallest size is kept otherwise.
        for (int size = 40; size >= 24; size -= 4) {
            heading.setTextSize(size);
            // Lays the title out at a width of 250 jacket units with at most three lines, ending
            // in an ellipsis if the text runs longer.
            StaticLayout layout = StaticLayout.Builder.obtain(
                    resolvedTitle, 0, resolvedTitle.length(), heading, 250)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setLineSpacing(0f, 0.95f)
                    .setMaxLines(3)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .build();
            lettering = layout;
            // A size is accepted when the block is at most 105 units tall and its last line has no
            // ellipsis; e.g. a title needing four lines at 40 gets ellipsized, so the loop moves
            // on to 36.
            if (layout.getHeight() <= 105
                    && layout.getEllipsisCount(layout.getLineCount() - 1) == 0) {
                break;
            }
        }
        setContentDescription(title + "，封面");
        // Any cached bitmap is taken immediately; on a miss a load starts only when attached,
        // since onAttachedToWindow covers views that are still detached.
        original = ORIGINALS.get(this.id);
        if (original == null && isAttachedToWindow()) {
            loadOriginal();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the file load that bind defers for views bound while detached.
        if (original == null) {
            loadOriginal();
        }
    }

    /**
     * Snapshots the id so the posted result can be matched against whatever book the view shows by
     * then.
     */
    private void loadOriginal() {
        String requestedId = id;
        // Only ids of the form e followed by 16 lowercase hex digits are looked up on disk; other
        // ids keep the generated jacket.
        if (!requestedId.matches("e[0-9a-f]{16}")) {
            return;
        }
        File file = coverFile(getContext(), requestedId);
        LOADER.execute(() -> {
            // Rechecks the cache on the worker, so a bitmap stored by an earlier queued load or by
            // rememberEpub is reused rather than decoded again.
            Bitmap loaded = ORIGINALS.get(requestedId);
            if (loaded == null && file.isFile()) {
                loaded = BitmapFactory.decodeFile(file.getPath());
                if (loaded != null) {
                    ORIGINALS.put(requestedId, loaded);
                }
            }
            if (loaded != null) {
                Bitmap ready = loaded;
                // post runs on the UI thread, where bind may have changed id in the meantime; a
                // stale result is dropped for this view but stays in the cache.
                post(() -> {
                    if (id.equals(requestedId)) {
                        original = ready;
                        invalidate();
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // All drawing uses a 300 by 414 coordinate space stretched to the view, so a view with
        // another aspect ratio distorts the jacket.
        canvas.scale(getWidth() / 300f, getHeight() / 414f);
        canvas.clipRect(0, 0, 300, 414);
        if (original != null) {
            paint.setColor(0xffe8e3d5);
            canvas.drawRect(0f, 0f, 300f, 414f, paint);
            // Fits the whole image inside the jacket, e.g. a 600 by 600 cover gets scale 0.5 and a
            // 300 by 300 box running from y 57 to 357.
            float scale = Math.min(300f / original.getWidth(), 414f / original.getHeight());
            float width = original.getWidth() * scale;
            float height = original.getHeight() * scale;
            destination.set((300f - width) / 2f, (414f - height) / 2f,
                    (300f + width) / 2f, (414f + height) / 2f);
            paint.setColor(0xffffffff);
            canvas.drawBitmap(original, null, destination, paint);
        } else {
            paint.setColor(PAPERS[print]);
            canvas.drawRect(0f, 0f, 300f, 414f, paint);
            // The pattern starts below the title and author, clamped to 105..168; e.g. a 60-unit
            // title with an author gives 24 + 60 + 30 = 114.
            int imageTop = Math.max(105,
                    Math.min(168, 24 + lettering.getHeight() + (author.isEmpty() ? 10 : 30)));
            Bitmap art = PRINTS[print];
            if (art != null) {
                destination.set(9f, imageTop, 295f, 408f);
                // The larger scale makes the pattern cover the whole box, and a centred source
                // region is cropped; e.g. 1000 by 1000 art in a 286 by 303 box gives scale 0.303
                // and a crop of 28..972 horizontally at full height.
                float scale = Math.max(destination.width() / art.getWidth(),
                        destination.height() / art.getHeight());
                int sourceWidth = Math.round(destination.width() / scale);
                int sourceHeight = Math.round(destination.height() / scale);
                crop.set((art.getWidth() - sourceWidth) / 2,
                        (art.getHeight() - sourceHeight) / 2,
                        (art.getWidth() + sourceWidth) / 2,
                        (art.getHeight() + sourceHeight) / 2);
                paint.setColor(0xffffffff);
                canvas.drawBitmap(art, crop, destination, paint);
            }
            // The title is drawn at offset (22, 14) inside its own save, so the translation does
            // not reach the author text.
            canvas.save();
            canvas.translate(22f, 14f);
            lettering.draw(canvas);
            canvas.restore();
            paint.setColor(INKS[print]);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(14f);
            if (!author.isEmpty()) {
                // breakText counts how many characters fit in 250 units, so a long author name is
                // cut without an ellipsis; its baseline sits 11 units above the pattern.
                int length = paint.breakText(author, true, 250f, null);
                canvas.drawText(author, 0, length, 23f, imageTop - 11, paint);
            }
            paint.setColor(0x20000000);
            canvas.drawRect(4f, 0f, 7f, 414f, paint);
            paint.setColor(0x35ffffff);
            canvas.drawRect(7f, 0f, 9f, 414f, paint);
        }
        // The thin frame is drawn in both branches; setting FILL again matters because the same
        // paint fills rectangles on the next draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f);
        paint.setColor(0x28000000);
        canvas.drawRect(0.65f, 0.65f, 299.35f, 413.35f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    /**
     * Path shared by the writer rememberEpub and the reader loadOriginal: a book-jackets folder in
     * the cache directory, with one WebP per id.
     */
    private static File coverFile(Context context, String bookId) {
        return new File(new File(context.getCacheDir(), "book-jackets"), bookId + ".webp");
    }

    /** Caches the EPUB's cover image for later drawing. Failures are ignored. */
    static void rememberEpub(Context context, File file) {
        if (!file.isFile()) {
            return;
        }
        try (ZipFile zip = new ZipFile(file)) {
            // Archives with more than 4096 entries are skipped before any parsing.
            if (zip.size() > 4096) {
                return;
            }
            String bookId = ShelfIdentity.epubId(zip);
            File destination = coverFile(context, bookId);
            // An existing file means this id was already extracted; nothing is overwritten.
            if (destination.isFile()) {
                return;
            }
            // container.xml names the package document, whose full-path is relative to the archive
            // root.
            Element rootFile = xml(zip, "META-INF/container.xml").selectFirst("rootfile[full-path]");
            if (rootFile == null) {
                return;
            }
            String opfPath = rootFile.attr("full-path");
            Document opf = xml(zip, opfPath);
            String coverId = "";
            // If several meta elements are named cover (compared case-insensitively), the last one
            // wins.
            for (Element metadata : opf.select("meta[name]")) {
                if (metadata.attr("name").equalsIgnoreCase("cover")) {
                    coverId = metadata.attr("content");
                }
            }
            String epub3 = "";
            String metadata = "";
            String named = "";
            // One manifest pass collects three candidates: the EPUB 3 cover-image property, the
            // item the cover meta points to, and an item whose id is cover. Later matches
            // overwrite earlier ones.
            for (Element item : opf.select("manifest > item")) {
                String href = resolve(opfPath, item.attr("href"));
                if (Arrays.asList(item.attr("properties").split("\\s+")).contains("cover-image")) {
                    epub3 = href;
                }
                if (!coverId.isEmpty() && coverId.equals(item.attr("id"))) {
                    metadata = href;
                }
                if ("cover".equalsIgnoreCase(item.attr("id"))) {
                    named = href;
                }
            }
            Element reference = opf.selectFirst("guide > reference[type=cover]");
            String guide = reference == null ? "" : resolve(opfPath, reference.attr("href"));
            // Candidates are tried in this priority order, and the loop ends at the first one that
            // decodes, whether or not writing it succeeds.
            for (String candidate : new String[] {epub3, metadata, guide, named}) {
                if (candidate.isEmpty()) {
                    continue;
                }
                Bitmap cover = decodeCover(zip, candidate, 0);
                if (cover == null) {
                    continue;
                }
                File parent = destination.getParentFile();
                if (parent.isDirectory() || parent.mkdirs() || parent.isDirectory()) {
                    // The cover goes to a temporary file in the same directory and is then
                    // renamed, so loadOriginal does not find a partly written file. The finally
                    // removes the temporary file if the rename fails or compress throws.
                    File stage = File.createTempFile("jacket-", ".tmp", parent);
                    try (FileOutputStream out = new FileOutputStream(stage)) {
                        boolean wrote = cover.compress(Bitmap.CompressFormat.WEBP, 90, out);
                        if (wrote && stage.renameTo(destination)) {
                            // Fills the memory cache so a view showing this book can draw it
                            // without a disk read.
                            ORIGINALS.put(bookId, cover);
                        }
                    } finally {
                        if (stage.exists()) {
                            stage.delete();
                        }
                    }
                }
                break;
            }
        } catch (Exception ignored) {
            // Unreadable or oversized archives simply leave no cached cover.
        }
    }

    /**
     * Resolves href against the directory of packagePath and returns a path relative to the
     * archive root. It returns empty for absolute URIs, hosts, rooted paths, paths climbing above
     * the root or unparsable input. E.g. OEBPS/content.opf with images/c.jpg gives
     * OEBPS/images/c.jpg.
     */
    private static String resolve(String packagePath, String href) {
        try {
            // Only spaces are escaped; any other character that is illegal in a URI makes the
            // constructor throw, which yields empty.
            URI raw = new URI(href.replace(" ", "%20"));
            if (raw.isAbsolute() || raw.getAuthority() != null
                    || raw.getPath() == null || raw.getPath().startsWith("/")) {
                return "";
            }
            // The leading slash makes the base hierarchical so resolve and normalize work. It is
            // stripped again below, and a path that still starts with ../ means the href escaped
            // the root.
            URI base = new URI(null, null, "/" + packagePath, null);
            String path = base.resolve(raw).normalize().getPath();
            path = path.substring(1);
            return path.startsWith("../") ? "" : path;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads one entry fully into memory. It throws IOException when the entry is missing, when its
     * declared size exceeds maxBytes, or when the bytes actually read exceed it. An unknown size
     * of -1 passes the first check and relies on the loop.
     */
    private static byte[] member(ZipFile zip, String path, int maxBytes) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null || entry.getSize() > maxBytes) {
            throw new IOException("Cover unavailable");
        }
        try (InputStream in = zip.getInputStream(entry);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > maxBytes) {
                    throw new IOException("Cover too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Container and package documents are capped at 768 KiB and parsed with the XML parser; the
     * null charset lets Jsoup detect the encoding from the document.
     */
    private static Document xml(ZipFile zip, String path) throws IOException {
        byte[] data = member(zip, path, 768 * 1024);
        try (InputStream in = new ByteArrayInputStream(data)) {
            return Jsoup.parse(in, null, "", Parser.xmlParser());
        }
    }

    /**
     * Follows an XHTML, HTML, SVG or XML page to the image it references, at most two pages deep,
     * then decodes the image bytes.
     */
    private static Bitmap decodeCover(ZipFile zip, String path, int depth) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xhtml") || lower.endsWith(".html") || lower.endsWith(".htm")
                || lower.endsWith(".svg") || lower.endsWith(".xml")) {
            if (depth >= 2) {
                return null;
            }
            // Only the first element with a resolvable reference is followed; if that target
            // yields null, the page returns null without trying later elements.
            for (Element image : xml(zip, path).select("img, image, object")) {
                String src = image.attr("src");
                if (src.isEmpty()) {
                    src = image.attr("href");
                }
                if (src.isEmpty()) {
                    src = image.attr("xlink:href");
                }
                if (src.isEmpty()) {
                    src = image.attr("data");
                }
                // References are resolved against the page's own path, not the package document's.
                String target = resolve(path, src);
                if (!src.isEmpty() && !target.isEmpty()) {
                    return decodeCover(zip, target, depth + 1);
                }
            }
            return null;
        }
        // Image entries may be up to 6 MiB; the bounds-only pass reads the dimensions without
        // allocating pixels.
        byte[] data = member(zip, path, 6 * 1024 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side is at most 640; e.g. a 2000 by 3000 image
        // gives 3000 / 4 = 750, then 3000 / 8 = 375, so inSampleSize ends at 8.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 640) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
