/*
 * Turns shared text into article text. sharedUrl picks one http(s) link out of share text. fetch
 * downloads it, following each redirect by hand and checking it with httpUrl, with the download
 * capped by read at HTML_LIMIT bytes. Plain-text responses are returned as they are; HTML goes to
 * parse. parse uses jsoup to remove page chrome, choose the article, main or body element, and
 * flatten it into newline-separated paragraphs. Failures surface as IOException with a user-facing
 * message.
 */
package tech.obrinia.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

final class SharedArticle {
  static final int HTML_LIMIT = 3 * 1024 * 1024;

  private static final Pattern CHARSET =
      Pattern.compile("(?i)charset\\s*=\\s*[\"']?([^\\s;\"']+)");
  private static final Pattern LAST_URL =
      Pattern.compile("(?i)(?:^|\\s)(https?://[^\\s<>]+)$");

  final String title;
  final String body;

  SharedArticle(String title, String body) {
    this.title = title;
    this.body = body;
  }

  // Accepts text that is only a URL, or a short single-line caption followed by a URL on its own line.
  static String sharedUrl(String text) {
    String normalized = text.trim();
    Matcher matcher = LAST_URL.matcher(normalized);
    if (!matcher.find()) {
      return null;
    }
    String prefix = normalized.substring(0, matcher.start()).trim();
    if (prefix.length() > 160
        || prefix.contains("://")
        || prefix.contains("\n")
        || !prefix.isEmpty() && normalized.lastIndexOf('\n') < 0) {
      return null;
    }
    try {
      return httpUrl(matcher.group(1)).toString();
    } catch (IOException error) {
      return null;
    }
  }

  private static URL httpUrl(String value) throws IOException {
    try {
      URI address = new URI(value);
      // Rejects non-http(s) schemes, addresses carrying user info, and addresses with no parsable
      // host.
      if (!"http".equalsIgnoreCase(address.getScheme())
              && !"https".equalsIgnoreCase(address.getScheme())
          || address.getRawUserInfo() != null
          || address.getHost() == null) {
        throw new IOException("网页地址无效");
      }
      return address.toURL();
    } catch (URISyntaxException error) {
      throw new IOException("网页地址无效", error);
    }
  }

  static SharedArticle fetch(String value, String fallback) throws IOException {
    URL target = httpUrl(value);
    // Redirects are followed by hand so every hop is validated as http(s).
    for (int attempt = 0; attempt <= 5; attempt++) {
      HttpURLConnection connection = (HttpURLConnection) target.openConnection();
      try {
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(9000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) obrinia/1.0");
        connection.setRequestProperty(
            "Accept", "text/html,application/xhtml+xml,text/plain");

        int status = connection.getResponseCode();
        if (status == 301
            || status == 302
            || status == 303
            || status == 307
            || status == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null) {
            throw new IOException("网页重定向缺少地址");
          }
          // A relative Location is resolved against the current hop, then validated again like the
          // first address.
          target = httpUrl(new URL(target, location).toString());
          continue;
        }
        if (status < 200 || status >= 300) {
          throw new IOException("网页返回 HTTP " + status);
        }

        String contentType = connection.getContentType() == null
            ? "" : connection.getContentType();
        String mime = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // A missing Content-Type gives an empty mime, which is accepted and handled as HTML.
        if (!mime.isEmpty()
            && !mime.equals("text/html")
            && !mime.equals("application/xhtml+xml")
            && !mime.equals("text/plain")) {
          throw new IOException("链接没有返回可阅读的网页正文");
        }

        String charset = null;
        Matcher declaration = CHARSET.matcher(contentType);
        if (declaration.find()) {
          try {
            // A malformed name makes isSupported throw an IllegalArgumentException subclass; the
            // catch then leaves charset null.
            if (Charset.isSupported(declaration.group(1))) {
              charset = declaration.group(1);
            }
          } catch (IllegalArgumentException ignored) {
          }
        }

        try (InputStream input = connection.getInputStream()) {
          byte[] raw = read(input, HTML_LIMIT);
          if ("text/plain".equals(mime)) {
            // Plain text with no declared charset is decoded as UTF-8. For HTML, a null charset
            // lets jsoup detect the encoding itself.
            String body = new String(
                raw, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)).trim();
            if (body.isEmpty()) {
              throw new IOException("网页没有可阅读的正文");
            }
            return new SharedArticle(fallback, body);
          }
          return parse(raw, charset, target.toString(), fallback);
        }
      } finally {
        // Runs on every hop, including redirects, because continue still passes through finally.
        connection.disconnect();
      }
    }
    throw new IOException("网页重定向次数过多");
  }

  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int count;
    while ((count = input.read(buffer)) != -1) {
      // The check comes before each write, so a body of exactly limit bytes is accepted and one
      // byte more fails. With HTML_LIMIT this is 3,145,728 bytes.
      if (output.size() + count > limit) {
        throw new IOException("网页超过正文提取大小上限");
      }
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  static SharedArticle parse(byte[] html, String charset, String location, String fallback)
      throws IOException {
    Document document = Jsoup.parse(new ByteArrayInputStream(html), charset, location);
    // Title order: og:title meta, then the title tag, then the first h1 in the chosen element,
    // then the caller's fallback.
    String title = document.select("meta[property=og:title]").attr("content").trim();
    if (title.isEmpty()) {
      title = document.title().trim();
    }

    document.select(
            "script,style,noscript,template,nav,aside,footer,form,button,iframe,svg,"
                + "[hidden],[aria-hidden=true],[role=navigation]")
        .remove();
    Element main = document.selectFirst("article");
    if (main == null) {
      main = document.selectFirst("main,[role=main]");
    }
    if (main == null) {
      // Headers are stripped only when falling back to the whole body; inside article or main they
      // are kept.
      document.select("header").remove();
      main = document.body();
    }
    if (title.isEmpty()) {
      Element firstHeading = main.selectFirst("h1");
      title = firstHeading == null ? fallback : firstHeading.text();
    }

    StringBuilder text = new StringBuilder();
    NodeTraversor.traverse(
        new NodeVisitor() {
          private void paragraph() {
            // Adds a newline only after non-empty text that does not already end in one, so nested
            // blocks open and close without piling up blank lines.
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
              text.append('\n');
            }
          }

          @Override
          public void head(Node node, int depth) {
            if (node instanceof TextNode) {
              text.append(((TextNode) node).text());
            }
            // Block elements break both on entry (here) and on exit (tail); br breaks only on
            // entry.
            if (node instanceof Element
                && (((Element) node).isBlock() || "br".equals(node.nodeName()))) {
              paragraph();
            }
          }

          @Override
          public void tail(Node node, int depth) {
            if (node instanceof Element && ((Element) node).isBlock()) {
              paragraph();
            }
          }
        },
        main);
    // Runs of tabs, spaces and no-break spaces become one space; then any run of newlines with
    // surrounding spaces becomes one newline. Example: "a \n \n b" becomes "a\nb".
    String body = text.toString()
        .replaceAll("[\\t \\u00a0]+", " ")
        .replaceAll(" *\\n(?: *\\n)* *", "\n").trim();
    // A body equal to the title means only the heading held text.
    if (body.isEmpty() || body.equals(title.trim())) {
      throw new IOException("网页没有可提取的正文，可改为分享选中的文字");
    }
    return new SharedArticle(title, body);
  }
}
