/*
 * Builds source-tied excerpts, either from a document the user picks or from stored quote records.
 * file copies the document into a cache temp file and checks its computed shelf id against the
 * accepted set. It then extracts the body text, samples it and deletes the temp file on every
 * path. quotes walks the JSON store from last to first, keeping entries whose unique field equals
 * prefix:id. validQuote rebuilds that list to confirm this excerpt's ticket and text still match.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A bounded excerpt and its exact source. */
final class CloudEvidence {
    final String bookId;
    final String text;
    final String origin;
    final Uri uri;
    final String ticket;

    private CloudEvidence(String bookId, String text, String origin, Uri uri, String ticket) {
        this.bookId = bookId;
        this.text = text;
        this.origin = origin;
        this.uri = uri;
        this.ticket = ticket;
    }

    /**
     * Returns the first line of at least 24 code points, joined to the next such line and clipped
     * at 600. For "Hi\nlong A\nlong B" it gives "long A\nlong B". If no line is long enough, it
     * returns the first non-empty line, and an empty body returns "".
     */
    static String sample(String body) {
        String fallback = "";
        String favored = "";
        int lineStart = 0;
        while (lineStart < body.length()) {
            int lineEnd = body.indexOf('\n', lineStart);
            if (lineEnd < 0) lineEnd = body.length();
            String line = CloudClient.clip(body.substring(lineStart, lineEnd).trim(), 600);
            if (!line.isEmpty() && fallback.isEmpty()) fallback = line;
            if (line.codePointCount(0, line.length()) >= 24) {
                if (favored.isEmpty()) {
                    favored = line;
                } else {
                    favored = CloudClient.clip(favored + "\n" + line, 600).trim();
                    break;
                }
            }
            // A single first line that already fills the 600 limit ends the scan, since no more
            // text could be added.
            if (favored.codePointCount(0, favored.length()) == 600) break;
            // Skips past the newline; when lineEnd is body.length() this ends the loop.
            lineStart = lineEnd + 1;
        }
        return favored.isEmpty() ? fallback : favored;
    }

    static CloudEvidence file(Context context, Uri uri, Set<String> accepted) throws IOException {
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("请选择文件应用中的原件");
        }
        BookInput input = new BookInput(context, uri);
        // ShelfIdentity and BookEvidence read from a File, so the stream is copied to disk first.
        File temporary = File.createTempFile("cloud-sample-", ".tmp", context.getCacheDir());
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                input.copyTo(output);
            }
            String bookId = ShelfIdentity.of(temporary, input.name);
            if (!accepted.contains(bookId)) throw new IOException("原件版本与书架上的书籍不一致");
            String sample = sample(BookEvidence.read(temporary, input.name).body);
            if (sample.isEmpty()) throw new IOException("原件没有可发送的正文");
            return new CloudEvidence(bookId, sample, "原件片段", uri, "");
        } finally {
            // Runs after a return and after any exception; a failed delete is ignored.
            temporary.delete();
        }
    }

    static List<CloudEvidence> quotes(JSONArray store, String prefix, String bookId) {
        List<CloudEvidence> items = new ArrayList<>();
        if (store == null || prefix.isEmpty()) return items;
        // Because the walk runs backwards, the result lists later store entries first.
        for (int item = store.length() - 1; item >= 0; item--) {
            JSONObject quote = store.optJSONObject(item);
            if (quote == null || !bookId.equals(quote.optString("book"))) continue;
            String id = quote.optString("id");
            if (id.isEmpty()) continue;
            String ticket = prefix + ":" + id;
            // With prefix "p" and id "7", an entry is kept only if its unique field is exactly
            // "p:7".
            if (!ticket.equals(quote.optString("unique"))) continue;
            String text = CloudClient.clip(quote.optString("quote").trim(), 600);
            if (!text.isEmpty()) items.add(new CloudEvidence(bookId, text, "所选划线", null, ticket));
        }
        return items;
    }

    /**
     * Quote tickets always contain ':', so an excerpt from file, whose ticket is "", never
     * validates, and an empty prefix always gives false.
     */
    boolean validQuote(JSONArray store, String prefix) {
        for (CloudEvidence current : quotes(store, prefix, this.bookId)) {
            if (current.ticket.equals(this.ticket) && current.text.equals(this.text)) return true;
        }
        return false;
    }
}
