/*
 * Turns an Android share intent into read-later queue entries. Content URIs are copied as files.
 * Other URIs, and text that yields a link, become URL entries whose article is fetched at once.
 * Any other text or HTML is stored as a text file. A failed fetch leaves the URL queued and is
 * reported as pending; prepare can retry it later.
 */
package tech.obrinia.companion;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

final class ReadLaterShare {
  static final String SHOW_QUEUE = "tech.obrinia.companion.SHOW_QUEUE";

  /**
   * saved and failed count handled items, pending marks a link queued without its article, and
   * error holds the latest failure message.
   */
  static final class Result {
    int saved;
    int failed;
    boolean pending;
    String error;
  }

  /**
   * Stream URIs from EXTRA_STREAM and ClipData are deduplicated in arrival order. Each stream is
   * saved on its own and failures are counted; the call throws with the last error only if none
   * succeeded. Text is examined only when no streams exist.
   */
  static Result accept(Context context, Intent intent, ReadLaterQueue queue) throws IOException {
    boolean multiple = Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
    if (!multiple && !Intent.ACTION_SEND.equals(intent.getAction())) throw new IOException("没有收到可分享的内容");
    LinkedHashSet<Uri> streams = new LinkedHashSet<>();
    if (multiple) {
      ArrayList<Uri> values = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (values != null) streams.addAll(values);
    } else {
      Uri value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (value != null) streams.add(value);
    }
    ClipData clip = intent.getClipData();
    if (clip != null)
      for (int index = 0; index < clip.getItemCount(); index++) {
        Uri item = clip.getItemAt(index).getUri();
        if (item != null) streams.add(item);
      }
    Result result = new Result();
    if (!streams.isEmpty()) {
      for (Uri stream : streams) {
        try {
          if (stream != null && "content".equals(stream.getScheme()))
            saveFile(context, stream, intent.getType(), queue);
          else {
            String link = stream == null ? null : SharedArticle.sharedUrl(stream.toString());
            if (link == null) throw new IOException("请通过系统分享可读取的 TXT 或 EPUB");
            saveLink(queue, link, intent.getStringExtra(Intent.EXTRA_SUBJECT), result);
          }
          result.saved++;
        } catch (IOException | SecurityException failure) {
          result.failed++;
          result.error = failure(failure);
        }
      }
      if (result.saved == 0) throw new IOException(result.error);
      return result;
    }
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String html = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
    // Falls back to the first clip item when the extras lack text or HTML.
    if (clip != null && clip.getItemCount() > 0) {
      if (text == null) text = clip.getItemAt(0).getText();
      if (html == null) html = clip.getItemAt(0).getHtmlText();
    }
    String shared = text == null ? "" : text.toString().trim();
    String hint = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    String link = SharedArticle.sharedUrl(shared);
    if (link == null
        && hint != null
        && !hint.trim().isEmpty()
        && shared.startsWith(hint.trim() + " ")) link = SharedArticle.sharedUrl(shared.substring(hint.trim().length()).trim());
    // A text/html share without EXTRA_HTML_TEXT treats the plain text as the markup.
    if ("text/html".equals(intent.getType()) && html == null) html = shared;
    // HTML is reduced to body text only when no link was found, and its parsed title replaces the
    // subject as hint.
    if (link == null && html != null && !html.trim().isEmpty()) {
      byte[] rawHtml = html.getBytes(StandardCharsets.UTF_8);
      if (rawHtml.length > SharedArticle.HTML_LIMIT) throw new IOException("分享的网页过大");
      SharedArticle source = SharedArticle.parse(rawHtml, "UTF-8", "", hint == null ? "" : hint);
      shared = source.body;
      if (!source.title.trim().isEmpty()) hint = source.title;
    }
    if (link != null) {
      int urlIndex = shared.lastIndexOf(link);
      String note = urlIndex > 0 ? shared.substring(0, urlIndex).trim() : "";
      saveLink(queue, link, hint != null && !hint.trim().isEmpty() ? hint : note, result);
    } else {
      if (shared.isEmpty()) throw new IOException("分享的内容为空");
      String title = hint != null && !hint.trim().isEmpty() ? hint : shared.split("\n", 2)[0];
      queue.addFile(new ByteArrayInputStream(shared.getBytes(StandardCharsets.UTF_8)), title, ".txt");
    }
    // One entry was added, even if its article fetch is pending.
    result.saved = 1;
    return result;
  }

  /**
   * A blank hint falls back to the URL host as title. A fetch failure keeps the entry and sets
   * pending instead of throwing.
   */
  private static void saveLink(ReadLaterQueue queue, String link, String hint, Result result)
      throws IOException {
    ReadLaterQueue.Item entry = queue.addUrl(link, hint == null || hint.trim().isEmpty() ? URI.create(link).getHost() : hint);
    if (!entry.ready())
      try {
        prepare(queue, entry);
      } catch (IOException failure) {
        result.pending = true;
        result.error = failure.getMessage();
      }
  }

  /**
   * On failure the message is recorded on the entry and rethrown. articleError ignores it if the
   * generation changed or content already arrived.
   */
  static ReadLaterQueue.Item prepare(ReadLaterQueue queue, ReadLaterQueue.Item entry) throws IOException {
    if (entry.ready()) return entry;
    if (entry.url.isEmpty()) throw new IOException("本地文件缺失，请重新分享");
    try {
      SharedArticle fetched = SharedArticle.fetch(entry.url, entry.title);
      return queue.finishArticle(entry, fetched.title, fetched.body);
    } catch (IOException | IllegalArgumentException failure) {
      String message = failure(failure);
      queue.articleError(entry, message);
      throw new IOException(message, failure);
    }
  }

  /**
   * The provider's MIME type takes precedence over the intent's. The extension is the lowercase
   * text from the last dot, ignoring a leading dot, and is guessed from the type only when absent.
   * HTML is parsed and stored as .txt; addFile rejects anything but .txt and .epub.
   */
  private static void saveFile(Context context, Uri stream, String type, ReadLaterQueue queue)
      throws IOException {
    String name = null;
    try (Cursor cursor =
        context.getContentResolver().query(stream, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
    }
    String resolvedType = context.getContentResolver().getType(stream);
    String media = resolvedType == null ? type : resolvedType;
    String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
    if (extension.isEmpty()) {
      if ("application/epub+zip".equals(media)) extension = ".epub";
      else if ("text/html".equals(media)) extension = ".html";
      else if ("text/plain".equals(media)) extension = ".txt";
    }
    String title = name == null ? "分享的文件" : name.replaceFirst("(?i)\\.(epub|txt|html?)$", "");
    try (InputStream input = context.getContentResolver().openInputStream(stream)) {
      if (input == null) throw new IOException("无法打开分享的文件");
      if (extension.equals(".htm") || extension.equals(".html")) {
        byte[] rawHtml = SharedArticle.read(input, SharedArticle.HTML_LIMIT);
        SharedArticle source = SharedArticle.parse(rawHtml, null, "", title);
        queue.addFile(new ByteArrayInputStream(source.body.getBytes(StandardCharsets.UTF_8)), source.title, ".txt");
      } else queue.addFile(input, title, extension);
    }
  }

  /**
   * Permission loss and common connection failures map to fixed messages; otherwise the
   * exception's own message is used, or a generic one when it is empty.
   */
  static String failure(Throwable failure) {
    if (failure instanceof SecurityException) return "文件读取权限已失效，请重新分享";
    if (failure instanceof UnknownHostException
        || failure instanceof ConnectException
        || failure instanceof SocketTimeoutException
        || failure instanceof NoRouteToHostException) return "无法连接网页，请联网后获取正文";
    String message = failure.getMessage();
    return message == null || message.isEmpty() ? "无法读取分享内容" : message;
  }
}
