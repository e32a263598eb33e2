/*
 * Turns a chosen TXT or EPUB book into a title, a plain-text body capped at BODY_BYTES of UTF-8,
 * and the list of sources the body came from. read picks the path by file-name suffix. TXT goes
 * through readText and decodeText, which detect the encoding and reject binary data. EPUB goes
 * through packagePath and readEpub, which find the package document and walk its manifest and
 * spine, then sectionText, which extracts each section's visible body text. Every EPUB entry is
 * opened through Epub, which shares one decompression budget per book, and both paths poll thread
 * interruption so a cancelled task stops reading.
 */
package tech.obrinia.companion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class BookEvidence {
    /**
     * Caps are counted in UTF-8 bytes through utf8Prefix. The loops that gather text only count
     * chars, so they overshoot slightly and are cut to size afterwards.
     */
    private static final int TITLE_BYTES = 16 * 1024;
    private static final int BODY_BYTES = 2 * 1024 * 1024;
    /**
     * Largest number of linear spine entries accepted from one package document.
     */
    private static final int MAX_SECTIONS = 4096;

    final String title;
    final String body;
    final boolean epub;
    /**
     * Holds "txt:body" for a text file, or "epub:" plus the entry path of each non-empty EPUB
     * section, in reading order.
     */
    final List<String> fragmentIds;

    /**
     * An empty body is refused here, so an EPUB whose sections all yield no text fails in the same
     * way as an empty TXT.
     */
    private BookEvidence(String title, String body, boolean epub, List<String> fragmentIds)
            throws IOException {
        if (body.isEmpty()) throw new IOException("没有可用于分类的正文");
        this.title = utf8Prefix(title, TITLE_BYTES);
        this.body = body;
        this.epub = epub;
        this.fragmentIds = Collections.unmodifiableList(fragmentIds);
    }

    /**
     * The display name, not the file contents, selects the format, and the suffix test ignores
     * case.
     */
    static BookEvidence read(File file, String name) throws IOException {
        if (name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
            String body = readText(file);
            return new BookEvidence(name, body, false, Collections.singletonList("txt:body"));
        }
        // Parser and argument errors are rethrown as IOException, so read reports its failures
        // through IOException.
        if (name.toLowerCase(Locale.ROOT).endsWith(".epub")) {
            try (ZipFile zip = new ZipFile(file)) {
                return readEpub(zip, name);
            } catch (XmlPullParserException | IllegalArgumentException e) {
                throw new IOException("无法读取 EPUB 的正文", e);
            }
        }
        throw new IOException("不支持的书籍格式");
    }

    /**
     * Returns the longest prefix whose UTF-8 length fits in bytes. It never splits a surrogate
     * pair and stops at an unpaired surrogate. For example, "a中😀" with 5 bytes gives "a中": that is
     * 1 + 3 = 4 bytes, and the emoji's 4 more bytes would make 8.
     */
    private static String utf8Prefix(String value, int bytes) {
        int used = 0;
        int end = 0;
        while (end < value.length()) {
            int cp = value.codePointAt(end);
            int count = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (used + count > bytes || (cp >= 0xd800 && cp <= 0xdfff)) break;
            used += count;
            end += Character.charCount(cp);
        }
        return value.substring(0, end);
    }

    /**
     * Only reads the interrupt flag and leaves it set, so the caller's thread still sees the
     * cancellation.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("已取消分类");
    }

    /**
     * Peeks at three bytes and then resets, so the stream restarts at offset 0 before any BOM
     * bytes are skipped.
     */
    private static String readText(File file) throws IOException {
        int bom1, bom2, bom3;
        Charset charset;
        boolean hasBom;
        try (BufferedInputStream bytes = new BufferedInputStream(new FileInputStream(file))) {
            bytes.mark(3);
            bom1 = bytes.read();
            bom2 = bytes.read();
            bom3 = bytes.read();
            bytes.reset();
            charset = StandardCharsets.UTF_8;
            if (bom1 == 0xff && bom2 == 0xfe) charset = StandardCharsets.UTF_16LE;
            if (bom1 == 0xfe && bom2 == 0xff) charset = StandardCharsets.UTF_16BE;
            // For UTF-16 a BOM is always present, since that charset was chosen from one. For
            // UTF-8 only the exact bytes EF BB BF count as a BOM.
            hasBom = charset == StandardCharsets.UTF_8
                    ? bom1 == 0xef && bom2 == 0xbb && bom3 == 0xbf
                    : charset != null;
            if (hasBom) for (int i = 0; i < (charset == StandardCharsets.UTF_8 ? 3 : 2); i++) bytes.read();
            try { return decodeText(bytes, charset); }
            // Text without a BOM that is not valid UTF-8 is read again as GB18030.
            catch (CharacterCodingException e) { if (hasBom) throw new IOException("无法解码 TXT 正文", e); }
        }
        // Reached only when UTF-8 decoding without a BOM fails. The file is opened afresh because
        // the first stream has already been consumed and closed.
        try (InputStream bytes = new FileInputStream(file)) {
            return decodeText(bytes, Charset.forName("GB18030"));
        }
    }

    /**
     * The decoder from newDecoder reports malformed input as CharacterCodingException instead of
     * substituting characters, and readText relies on that to try the fallback charset.
     */
    private static String decodeText(InputStream raw, Charset charset) throws IOException {
        Reader reader = new InputStreamReader(raw, charset.newDecoder());
        char[] block = new char[8192];
        StringBuilder out = new StringBuilder();
        // Stops once more chars than BODY_BYTES have been gathered, since that many chars already
        // exceed the byte cap. The utf8Prefix at the end then trims to the exact byte limit.
        while (out.length() <= BODY_BYTES) {
            int read = reader.read(block);
            if (read == -1) break;
            checkInterrupted();
            int start = 0;
            for (int i = 0; i < read; i++) {
                char c = block[i];
                // Each block is checked in full before any text is appended. NUL and other control
                // characters outside Character.isWhitespace mark the file as binary, while tab, CR
                // and LF pass.
                if (c == 0 || (c < 0x20 && !Character.isWhitespace(c)))
                    throw new IOException("文件中包含非文本数据");
            }
            // Leading whitespace and Unicode space characters are dropped only while nothing has
            // been kept yet, so a block made only of blanks is skipped whole.
            if (out.length() == 0) {
                while (start < read && (Character.isWhitespace(block[start]) || Character.isSpaceChar(block[start]))) start++;
            }
            out.append(block, start, read - start);
        }
        return utf8Prefix(out.toString().trim(), BODY_BYTES);
    }

    /**
     * DOCTYPE processing is switched off, so XHTML named entities are unknown. The replacements
     * below map the common ones, for example &nbsp; to a space. A null input encoding leaves
     * charset detection to the parser.
     */
    private static XmlPullParser parser(InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL))
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(stream, null);
        parser.defineEntityReplacementText("nbsp", " ");
        parser.defineEntityReplacementText("mdash", "\u2014");
        parser.defineEntityReplacementText("ndash", "\u2013");
        parser.defineEntityReplacementText("hellip", "\u2026");
        parser.defineEntityReplacementText("ldquo", "\u201c");
        parser.defineEntityReplacementText("rdquo", "\u201d");
        parser.defineEntityReplacementText("lsquo", "\u2018");
        parser.defineEntityReplacementText("rsquo", "\u2019");
        return parser;
    }

    /**
     * Drops any namespace prefix and lowercases the name, so "dc:title" becomes "title" and "DIV"
     * becomes "div".
     */
    private static String tag(XmlPullParser parser) {
        String name = parser.getName();
        return name.substring(name.indexOf(':') + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Turns a missing attribute into "" so callers can compare and test isEmpty without null
     * checks.
     */
    private static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /**
     * Resolves a relative href against the package path and returns "" for anything unusable. For
     * example, base "OEBPS/content.opf" with href "text/ch1.xhtml#p2" gives
     * "OEBPS/text/ch1.xhtml", because the fragment is dropped.
     */
    private static String resolve(String base, String href) {
        try {
            // Spaces are escaped first because the URI parser rejects a literal space.
            URI reference = new URI(href.replace(" ", "%20"));
            // Absolute, host-bearing, query-bearing, empty or root-relative references do not name
            // an entry relative to the package, so they yield "".
            if (reference.isAbsolute() || reference.getAuthority() != null
                    || reference.getQuery() != null || reference.getPath() == null || reference.getPath().isEmpty()
                    || reference.getPath().startsWith("/")) return "";
            // A leading "/" makes the base a hierarchical path that resolve and normalize accept,
            // and substring(1) removes it again.
            String resolved = new URI(null, null, "/" + base, null)
                    .resolve(new URI(null, null, reference.getPath(), null)).normalize().getPath().substring(1);
            // A path that climbs above the archive root, such as "../x" left over from "../../x",
            // is rejected.
            return resolved.startsWith("../") || resolved.equals("..") ? "" : resolved;
        } catch (URISyntaxException e) { return ""; }
    }

    /**
     * Returns the full-path of the first rootfile element that has one. It is used as a zip entry
     * name without resolution.
     */
    private static String packagePath(Epub epub) throws IOException, XmlPullParserException {
        try (InputStream stream = epub.open("META-INF/container.xml", 1024 * 1024)) {
            XmlPullParser parser = parser(stream);
            for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken())
                if (event == XmlPullParser.START_TAG && tag(parser).equals("rootfile")) {
                    String path = attr(parser, "full-path");
                    if (!path.isEmpty()) return path;
                }
        }
        throw new IOException("无法读取 EPUB 书目");
    }

    /**
     * Works in two passes. The first reads the package document for the title, the manifest items
     * that hold HTML and the spine order. The second reads each spine section once and keeps the
     * combined text within BODY_BYTES.
     */
    private static BookEvidence readEpub(ZipFile zip, String filename) throws IOException, XmlPullParserException {
        Epub epub = new Epub(zip);
        String rootPath = packagePath(epub);
        Map<String, String> items = new HashMap<>();
        Set<String> skipped = new HashSet<>();
        List<String> order = new ArrayList<>();
        StringBuilder titleBuilder = new StringBuilder();
        int titleDepth = -1;
        try (InputStream root = epub.open(rootPath, 2 * 1024 * 1024)) {
            XmlPullParser parser = parser(root);
            for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
                // An end tag at the recorded depth closes the title element. Nested child end tags
                // are deeper and leave capture on.
                if (event == XmlPullParser.END_TAG && parser.getDepth() == titleDepth) titleDepth = -1;
                // Title text is limited to TITLE_BYTES + 1 chars, which is enough for the
                // constructor's byte cap to cut it.
                if (titleDepth != -1 && parser.getText() != null && isText(event) && titleBuilder.length() <= TITLE_BYTES)
                    titleBuilder.append(parser.getText(), 0, Math.min(parser.getText().length(), TITLE_BYTES + 1 - titleBuilder.length()));
                if (event != XmlPullParser.START_TAG) continue;
                String tag = tag(parser);
                // Only the first title with text is kept. A title element with no text leaves the
                // builder empty, so a later one can still be captured.
                if (tag.equals("title") && titleBuilder.length() == 0) titleDepth = parser.getDepth();
                if (tag.equals("item")) {
                    String href = resolve(rootPath, attr(parser, "href"));
                    String type = attr(parser, "media-type");
                    // Navigation documents stay in the item map but are placed in skipped, so the
                    // spine pass leaves them out.
                    if (hasToken(attr(parser, "properties"), "nav")) skipped.add(href);
                    // Untyped items are accepted by extension, for example "ch1.html", "ch1.htm"
                    // or "ch1.xhtml". A repeated id keeps the last href.
                    if (type.equals("application/xhtml+xml") || type.equals("text/html")
                            || type.isEmpty() && href.toLowerCase(Locale.ROOT).matches(".+\\.x?html?"))
                        items.put(attr(parser, "id"), href);
                } else if (tag.equals("reference") && hasToken(attr(parser, "type"), "toc")) {
                    // A guide reference typed "toc" marks that file as a table of contents to
                    // leave out.
                    skipped.add(resolve(rootPath, attr(parser, "href")));
                } else if (tag.equals("itemref") && !"no".equals(attr(parser, "linear"))) {
                    // Spine entries with linear="no" are excluded. The check runs before adding,
                    // so at most MAX_SECTIONS ids are kept.
                    if (order.size() >= MAX_SECTIONS) throw new IOException("EPUB 章节数量过多");
                    order.add(attr(parser, "idref"));
                }
            }
        }
        List<String> fragments = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int collected = 0;
        boolean truncated = false;
        for (String id : order) {
            String path = items.get(id);
            // Skips ids missing from the manifest, hrefs that resolve to "", table-of-contents
            // files, and any path already read through another spine entry.
            if (path == null || path.isEmpty() || skipped.contains(path) || !seen.add(path)) continue;
            String text;
            try (InputStream section = epub.open(path, 16 * 1024 * 1024)) {
                text = sectionText(parser(section));
            }
            // Sections that yield no text get no fragment id.
            if (text.isEmpty()) continue;
            fragments.add("epub:" + path);
            sections.add(text);
            collected += text.length();
            // collected counts chars. Past twice the cap, every section is trimmed to an equal
            // share and the count is reset to the cap, which bounds memory while reading
            // continues.
            if (collected > BODY_BYTES * 2) { trimSections(sections); collected = BODY_BYTES; truncated = true; }
        }
        if (!truncated) {
            // The exact size includes the newline joins: three sections add two separator bytes.
            // With no sections the count starts at -1 and nothing is flagged.
            long bytes = sections.size() - 1L;
            for (String section : sections) {
                bytes += section.getBytes(StandardCharsets.UTF_8).length;
                if (bytes > BODY_BYTES) { truncated = true; break; }
            }
        }
        if (truncated) trimSections(sections);
        String title = titleBuilder.toString().trim();
        // The first title from the package document wins, and the file name is used when it is
        // empty or blank.
        return new BookEvidence(title.isEmpty() ? filename : title, String.join("\n", sections), true, fragments);
    }

    private static void trimSections(List<String> sections) {
        // Reserves one byte per join and splits the rest equally. For 4 sections, (2097152 - 3) /
        // 4 = 524287, so the total is at most 4 × 524287 + 3 = 2097151 bytes. Sections shorter
        // than their share stay whole.
        int allowance = (BODY_BYTES - sections.size() + 1) / sections.size();
        for (int i = 0; i < sections.size(); i++) sections.set(i, utf8Prefix(sections.get(i), allowance));
    }

    /**
     * Tests a whitespace-separated token list, for example properties="nav scripted" contains
     * "nav".
     */
    private static boolean hasToken(String value, String token) {
        return !value.isEmpty() && Arrays.asList(value.split("\\s+")).contains(token);
    }

    /**
     * Entity references are reported as their own events by nextToken, so they count as text.
     * Callers skip events whose getText is null.
     */
    private static boolean isText(int event) {
        return event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF;
    }

    /**
     * Tags whose start or end puts a line break before the next visible character.
     */
    private static boolean block(String tag) {
        switch (tag) {
            case "p":
            case "div":
            case "br":
            case "li":
            case "tr":
            case "section":
            case "h1":
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
            case "blockquote":
            case "pre":
            case "dt":
            case "dd":
                return true;
            default:
                return false;
        }
    }

    /**
     * Collects visible text inside body and leaves out subtrees for navigation, scripts, styles,
     * SVG, hidden elements and epub:type toc. For example, "<p>a</p>  <p> b</p>" gives "a\nb": the
     * pending newline is not replaced by the spaces, and it is written only before "b".
     */
    private static String sectionText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder out = new StringBuilder();
        int event, skippedDepth = -1, bodyDepth = -1;
        // Separator written before the next visible character: a space for whitespace, a newline after block tags.
        char separator = 0;
        for (event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            if ((event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG)) {
                String tag = tag(parser);
                if (event == XmlPullParser.START_TAG) {
                    if (tag.equals("body")) bodyDepth = parser.getDepth();
                    // skippedDepth records only the outermost excluded element. Excluded elements
                    // nested inside it are ignored until its end tag at the same depth.
                    if (skippedDepth == -1 && (tag.equals("nav") || tag.equals("script") || tag.equals("style")
                            || tag.equals("svg") || parser.getAttributeValue(null, "hidden") != null
                            || "true".equals(attr(parser, "aria-hidden")) || hasToken(attr(parser, "epub:type"), "toc")))
                        skippedDepth = parser.getDepth();
                } else {
                    if (parser.getDepth() == bodyDepth) bodyDepth = -1;
                    if (parser.getDepth() == skippedDepth) skippedDepth = -1;
                }
                // A block tag replaces a pending space with a newline. Inside an excluded subtree
                // it has no effect.
                if (skippedDepth == -1 && block(tag)) separator = '\n';
            } else if (isText(event) && bodyDepth != -1 && skippedDepth == -1 && parser.getText() != null) {
                String text = parser.getText();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    // Runs of whitespace and no-break spaces collapse to one pending space, and a
                    // pending newline is never downgraded.
                    if (Character.isWhitespace(c) || c == 0xa0) {
                        if (separator == 0) separator = ' ';
                        continue;
                    }
                    // Separators are written only between visible characters, so the result has no
                    // leading or trailing whitespace.
                    if (out.length() > 0 && separator != 0) out.append(separator);
                    out.append(c);
                    // Stops early once the section passes the cap in chars, and readEpub trims
                    // later.
                    if (out.length() > BODY_BYTES) return out.toString();
                    separator = 0;
                }
            }
        }
        return out.toString();
    }

    private static final class Epub {
        final ZipFile zip;
        // Decompressed bytes still allowed across all entries of one book.
        long remaining = 64L * 1024 * 1024;

        Epub(ZipFile zip) { this.zip = zip; }

        /**
         * The limit is the smaller of the per-entry cap and the book's remaining budget. The
         * declared size is checked first; an unknown size of -1 passes that check.
         */
        InputStream open(String path, int limit) throws IOException {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) throw new IOException("EPUB 缺少所需文件");
            long max = Math.min(limit, remaining);
            if (entry.getSize() > max) throw new IOException("EPUB 解压内容过大");
            return new FilterInputStream(zip.getInputStream(entry)) {
                long used;
                // Counts bytes as they are decompressed, so the limit holds even when the declared
                // size is unknown or smaller than the real data. Each read also polls for
                // cancellation.
                void account(int amount) throws IOException {
                    checkInterrupted();
                    if (amount > 0) { remaining -= amount; if ((used += amount) > max)
                        throw new IOException("EPUB 解压内容过大"); }
                }
                // Both read overloads are counted. An end-of-stream count of -1 is treated as no
                // bytes.
                @Override public int read(byte[] bytes, int offset, int length) throws IOException {
                    int count = super.read(bytes, offset, length); account(count); return count;
                }
                @Override public int read() throws IOException {
                    int value = super.read(); account(value == -1 ? 0 : 1); return value;
                }
            };
        }
    }
}
