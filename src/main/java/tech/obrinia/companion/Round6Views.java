package tech.obrinia.companion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Round6Views {
  static final class View {
    final List<String> excerpts;
    final double weight;

    View(List<String> excerpts, double weight) {
      this.excerpts = excerpts;
      this.weight = weight;
    }
  }

  private static final String WS = "[\\p{Z}\\t-\\r\\u001c-\\u001f\\u0085]";
  private static final Pattern SPACES = Pattern.compile(WS + "+");
  private static final Pattern LINES =
      Pattern.compile("\\r\\n|[\\n\\r\\u000b\\f\\u001c-\\u001e\\u0085\\u2028\\u2029]");
  private static final Pattern NOISE = Pattern.compile(
      "ISBN|copyright|all rights reserved|出版|印刷|发行|定价|版权|www[.]|"
          + "https?://|图书在版|CIP|license|许可证|扫描|下载|学习网|@|[|{};<=>]",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern INTRO = Pattern.compile(("^(?:#{1,6}\\s*)?"
          + "(who (?:this book is|is this book) for|how to use this book|about this book|"
          + "introduction|preface|foreword|读者对象|适用读者|关于本书|本书简介|内容简介|"
          + "前\\s*言|序\\s*言)\\s*[:：]?$").replace("\\s", WS), Pattern.CASE_INSENSITIVE);
  // Earlier entries win when several introduction headings are found.
  private static final String[] PRIORITY = {
      "who ", "how ", "读者", "适用", "about ", "关于", "本书", "内容", "introduction",
      "前", "preface", "序", "foreword"
  };
  private static final Pattern HEADING = Pattern.compile(
      "^(?:#{1,6} |第.{1,12}[章节篇]|\\p{Nd}{1,2}(?:\\.\\p{Nd}+)*[.、 ]|Chapter +\\p{Nd}|"
          + "Contents\\b|目 *录|Exercises\\b|练习|Learning objectives)", Pattern.CASE_INSENSITIVE);

  static boolean isSpace(int codePoint) {
    return Character.isWhitespace(codePoint)
        || Character.isSpaceChar(codePoint)
        || codePoint == 0x85;
  }

  static String strip(String text) {
    int start = 0;
    int end = text.length();
    while (start < end && isSpace(text.codePointAt(start))) {
      start += Character.charCount(text.codePointAt(start));
    }
    while (end > start && isSpace(text.codePointBefore(end))) {
      end -= Character.charCount(text.codePointBefore(end));
    }
    return text.substring(start, end);
  }

  private static int length(String text) {
    return text.codePointCount(0, text.length());
  }

  private static String slice(String text, int start, int count) {
    return sliceAtOffset(text, text.offsetByCodePoints(0, start), count);
  }

  private static String sliceAtOffset(String text, int start, int count) {
    int end = start;
    for (int index = 0; index < count && end < text.length(); index++) {
      end += Character.charCount(text.codePointAt(end));
    }
    return text.substring(start, end);
  }

  private static List<String> ordinaryExcerpts(String text, int length) {
    if (length <= 1800) {
      return Collections.singletonList(text);
    }
    return Arrays.asList(
        slice(text, 0, 1800), slice(text, length / 2, 1800),
        slice(text, Math.max(0, length * 4 / 5 - 900), 1800));
  }

  // Keeps long, non-boilerplate lines; empty when too little text survives.
  private static String prose(String text, int minLine, int minTotal) {
    StringBuilder kept = new StringBuilder();
    int keptLength = 0;
    for (String line : LINES.split(text)) {
      String trimmed = strip(line);
      int length = length(trimmed);
      if (length >= minLine && !NOISE.matcher(line).find()) {
        if (kept.length() > 0) {
          kept.append('\n');
        }
        kept.append(trimmed);
        keptLength += length;
      }
    }
    return keptLength < minTotal ? "" : slice(kept.toString(), 0, 2600);
  }

  private static int priority(String title) {
    String lower = title.toLowerCase(Locale.ROOT);
    for (int index = 0; index < PRIORITY.length; index++) {
      if (lower.startsWith(PRIORITY[index])) {
        return index;
      }
    }
    return PRIORITY.length;
  }

  private static int nextLongLine(String text, int localOffset) {
    for (int offset = localOffset; offset < text.length();) {
      int lineEnd = text.indexOf('\n', offset);
      if (lineEnd < 0) {
        lineEnd = text.length();
      }
      if (lineEnd - offset >= 70) {
        return offset;
      }
      offset = lineEnd + 1;
    }
    return text.length();
  }

  // Looks for an introduction section near the start, falling back to early prose.
  private static String purpose(String text, int length, String fallback) {
    String head = slice(text, 0, Math.min(length, Math.max(16000, length / 4)));
    String best = "";
    int bestPriority = Integer.MAX_VALUE;
    int offset = 0;
    int longOffset = -1;
    while (offset < head.length()) {
      int lineEnd = head.indexOf('\n', offset);
      if (lineEnd < 0) {
        lineEnd = head.length();
      }
      String line = strip(head.substring(offset, lineEnd));
      if (longOffset < lineEnd) {
        longOffset = nextLongLine(head, Math.min(lineEnd + 1, head.length()));
      }
      if (!line.isEmpty() && longOffset != head.length() && longOffset - lineEnd <= 6000) {
        Matcher heading = INTRO.matcher(line);
        if (heading.matches()) {
          int priority = priority(heading.group(1));
          if (priority < bestPriority) {
            int bodyOffset = lineEnd;
            int separator = bodyOffset;
            while (bodyOffset < head.length() && isSpace(head.charAt(bodyOffset))) {
              if (head.charAt(bodyOffset) == '\n') {
                separator = bodyOffset;
              }
              bodyOffset += 1;
            }
            String candidate = prose(sliceAtOffset(head, separator, 3000), 70, 350);
            if (!candidate.isEmpty()) {
              if (priority == 0) {
                return candidate;
              }
              bestPriority = priority;
              best = candidate;
            }
          }
        }
      }
      offset = lineEnd + 1;
    }
    if (!best.isEmpty()) {
      return best;
    }
    String prefix = prose(slice(text, 0, 24000), 45, 1);
    return prefix.isEmpty() ? fallback : prefix;
  }

  // Collects heading-like lines and samples at most 24 of them evenly.
  private static String outline(String text) {
    Set<String> seen = new LinkedHashSet<>();
    Matcher lines = LINES.matcher(text);
    int position = 0;
    while (position <= text.length() && seen.size() < 160) {
      boolean found = lines.find();
      int end = found ? lines.start() : text.length();
      if (end - position >= 4) {
        String line = strip(SPACES.matcher(text.substring(position, end)).replaceAll(" "));
        int length = length(line);
        if (length >= 4
            && length <= 120
            && "。.；;".indexOf(line.charAt(line.length() - 1)) < 0
            && !NOISE.matcher(line).find()
            && HEADING.matcher(line).find()) {
          seen.add(line);
        }
      }
      if (found) {
        position = lines.end();
      } else {
        break;
      }
    }
    List<String> headings = new ArrayList<>(seen);
    if (headings.size() <= 24) {
      return slice(String.join("\n", headings), 0, 2600);
    }
    List<String> sampled = new ArrayList<>();
    for (int index = 0; index < 24; index++) {
      sampled.add(headings.get((int) Math.rint((headings.size() - 1) * index / 23.0)));
    }
    return slice(String.join("\n", sampled), 0, 2600);
  }

  static List<View> select(String text, boolean longForm) {
    if (strip(text).isEmpty()) {
      return Collections.emptyList();
    }
    int length = length(text);
    if (!longForm) {
      return Collections.singletonList(new View(ordinaryExcerpts(text, length), 1.0));
    }
    Map<String, View> views = new LinkedHashMap<>();
    add(views, purpose(text, length, slice(text, 0, 1800)), 0.40);
    add(views, outline(text), 0.15);
    double[] anchors = {0.15, 0.45, 0.75};
    for (double anchor : anchors) {
      int centre = (int) (length * anchor);
      centre = Math.min(centre, Math.max(0, length - 2600));
      add(views, strip(slice(text, centre, 2600)), 0.15);
    }
    double total = 0.0;
    for (View view : views.values()) {
      total += view.weight;
    }
    List<View> result = new ArrayList<>();
    for (View view : views.values()) {
      result.add(new View(view.excerpts, view.weight / total));
    }
    return result;
  }

  // Merges identical excerpts by summing their weights.
  private static void add(Map<String, View> views, String text, double weight) {
    if (text.isEmpty()) {
      return;
    }
    String key = strip(text);
    View current = views.get(key);
    if (current == null) {
      views.put(key, new View(Collections.singletonList(text), weight));
    } else {
      views.put(key, new View(current.excerpts, current.weight + weight));
    }
  }
}
