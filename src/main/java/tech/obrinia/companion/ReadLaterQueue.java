/*
 * Keeps a durable queue of shared items on disk, one directory per item named by a 64-digit
 * lowercase SHA-256 hex id, holding an "entry" properties file and, once content exists, a
 * "payload" file. New items are built in a ".part-" staging directory and renamed into place.
 * Removals rename to a ".done-" tombstone before deleting, so an interrupted step leaves only
 * staging names that initialize clears. Every public operation holds one static lock shared by all
 * instances. Each entry stores a random generation, and methods given an Item compare it so a
 * stale Item cannot change an entry that was removed and added again.
 */
package tech.obrinia.companion;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/** Durable local read-later queue whose records contain a file payload or a URL. */
final class ReadLaterQueue {
  /**
   * Byte caps for copied payloads, 2 MiB for text and 16 MiB for EPUB; copy accepts exactly the
   * limit and fails at one byte more.
   */
  static final int TEXT_LIMIT = 2 * 1024 * 1024;
  static final int BOOK_LIMIT = 16 * 1024 * 1024;
  /**
   * Static so that separate instances over the same root also exclude each other.
   */
  private static final Object LOCK = new Object();
  /**
   * Absolute root paths already swept in this process, so leftover staging directories are removed
   * only on the first access per root.
   */
  private static final Set<String> initialized = new HashSet<>();
  private final File root;
  private final File cache;

  ReadLaterQueue(Context context) {
    this(new File(context.getFilesDir(), "read-later"), context.getCacheDir());
  }

  ReadLaterQueue(File root, File cache) {
    this.root = root;
    this.cache = cache;
  }

  private void initialize() throws IOException {
    Files.createDirectories(root.toPath());
    if (initialized.add(root.getAbsolutePath())) {
      File[] staging =
          root.listFiles((dir, name) -> name.startsWith(".part-") || name.startsWith(".done-"));
      if (staging != null) for (File directory : staging) discard(directory);
    }
  }

  /**
   * Accepts only 64 lowercase hex digits, the shape hex produces from a SHA-256 digest, so the
   * resulting path is always a direct child of root.
   */
  private File entry(String id) throws IOException {
    if (id == null || !id.matches("[0-9a-f]{64}")) throw new IOException("待传项目无效");
    return new File(root, id);
  }

  private static Properties load(File entry) throws IOException {
    Properties values = new Properties();
    try (InputStream input = new FileInputStream(new File(entry, "entry"))) {
      values.load(input);
    }
    return values;
  }

  /**
   * The properties are synced in entry.next and then renamed over entry, so a reader sees either
   * the old or the new file in full.
   */
  private static void write(File entry, Properties values) throws IOException {
    File temporary = new File(entry, "entry.next");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      values.store(output, null);
      output.getFD().sync();
    }
    atomicMove(temporary, new File(entry, "entry"));
  }

  private static void atomicMove(File source, File destination) throws IOException {
    Files.move(
        source.toPath(),
        destination.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Deletes only the files directly inside, then the directory; it does not recurse, and a missing
   * directory does nothing because listFiles returns null.
   */
  private static void discard(File directory) {
    File[] files = directory.listFiles();
    if (files != null) for (File file : files) file.delete();
    directory.delete();
  }

  /**
   * Sorted oldest first by created time, with ties broken by id; an entry directory without a
   * readable entry file makes the whole call throw.
   */
  List<Item> list() throws IOException {
    synchronized (LOCK) {
      initialize();
      File[] entries = root.listFiles((directory, name) -> name.matches("[0-9a-f]{64}"));
      if (entries == null) throw new IOException("无法读取待传队列");
      List<Item> pending = new ArrayList<>(entries.length);
      for (File entry : entries) pending.add(new Item(entry, load(entry)));
      pending.sort(Comparator.comparingLong((Item item) -> item.created).thenComparing(item -> item.id));
      return pending;
    }
  }

  /**
   * The rename to a unique .done- name takes the id out of the queue in one step before any
   * deletion; an absent id is ignored.
   */
  void remove(String id) throws IOException {
    synchronized (LOCK) {
      File entry = entry(id);
      if (!entry.exists()) return;
      File tombstone = new File(root, ".done-" + UUID.randomUUID());
      atomicMove(entry, tombstone);
      discard(tombstone);
    }
  }

  /**
   * Returns false when the entry is gone or now has another generation. The nested remove takes
   * LOCK again, which Java monitors allow.
   */
  boolean acknowledge(Item expected) throws IOException {
    synchronized (LOCK) {
      File entry = entry(expected.id);
      if (!entry.isDirectory()) return false;
      Properties current = load(entry);
      if (!expected.generation.equals(current.getProperty("generation"))) return false;
      remove(expected.id);
      return true;
    }
  }

  void setError(Item expected, String message) throws IOException {
    synchronized (LOCK) {
      File entry = entry(expected.id);
      if (entry.isDirectory() && expected.generation.equals(load(entry).getProperty("generation")))
        setError(expected.id, message);
    }
  }

  /**
   * Unlike setError, a missing or replaced entry throws. Storing any category, even an empty one,
   * makes Item.categoryReviewed true.
   */
  void setCategory(Item expected, String category) throws IOException {
    synchronized (LOCK) {
      File entry = entry(expected.id);
      if (!entry.isDirectory()) throw new IOException("该项目已移出队列");
      Properties values = load(entry);
      if (!expected.generation.equals(values.getProperty("generation")))
        throw new IOException("待传项目已更改，请重新打开");
      values.setProperty("category", category);
      write(entry, values);
    }
  }

  void setError(String id, String message) throws IOException {
    update(id, "error", message);
  }

  /**
   * Throws if the entry directory or its entry file is missing; a null value is stored as an empty
   * string.
   */
  private void update(String id, String key, String value) throws IOException {
    synchronized (LOCK) {
      File entry = entry(id);
      Properties values = load(entry);
      values.setProperty(key, value == null ? "" : value);
      write(entry, values);
    }
  }

  /**
   * Sharing the same URL again yields the same id and returns the existing entry; the payload
   * arrives later through finishArticle.
   */
  Item addUrl(String url, String title) throws IOException {
    return add(hex(digest().digest(("url:" + url).getBytes(StandardCharsets.UTF_8))), title, url, null, "", "");
  }

  /**
   * The stream is copied into a cache temp file while hashing. The id hashes the extension plus
   * the content hash, so identical content of one type is stored once. The finally deletes the
   * temp file if add did not move it.
   */
  Item addFile(InputStream input, String title, String extension) throws IOException {
    if (!".txt".equals(extension) && !".epub".equals(extension)) throw new IOException("请选择 TXT 或 EPUB 文件");
    File temporary = File.createTempFile("read-later-", ".tmp", cache);
    try {
      int limit = ".txt".equals(extension) ? TEXT_LIMIT : BOOK_LIMIT;
      String hash = copy(input, temporary, limit);
      return add(
          hex(digest().digest((extension + hash).getBytes(StandardCharsets.UTF_8))),
          title,
          "",
          temporary,
          hash,
          extension);
    } finally {
      temporary.delete();
    }
  }

  /**
   * An existing id returns its stored item with its original title and generation. Otherwise the
   * payload and entry file are assembled in staging, which is renamed to the id in one step. After
   * success the staging path no longer exists; after a failure the finally removes it.
   */
  private Item add(
      String id, String title, String url, File payload, String hash, String extension) throws IOException {
    synchronized (LOCK) {
      initialize();
      File entry = entry(id);
      if (entry.isDirectory()) return new Item(entry, load(entry));
      File staging = Files.createTempDirectory(root.toPath(), ".part-").toFile();
      try {
        Properties values = new Properties();
        values.setProperty("title", displayTitle(title));
        values.setProperty("created", Long.toString(System.currentTimeMillis()));
        values.setProperty("generation", UUID.randomUUID().toString());
        values.setProperty("url", url);
        if (payload != null) {
          values.setProperty("name", filename(title, hash, extension));
          values.setProperty("sha256", hash);
          atomicMove(payload, new File(staging, "payload"));
        }
        write(staging, values);
        atomicMove(staging, entry);
        return new Item(entry, values);
      } finally {
        discard(staging);
      }
    }
  }

  /**
   * The size check runs before the lock is taken. An entry that already has a payload is returned
   * as is. The payload is renamed into place before the entry file records its hash, so a recorded
   * sha256 never points at a missing payload.
   */
  Item finishArticle(Item expected, String title, String body) throws IOException {
    byte[] raw = body.getBytes(StandardCharsets.UTF_8);
    if (raw.length > TEXT_LIMIT) throw new IOException("文章超过阅读器的 2 MiB 正文上限");
    synchronized (LOCK) {
      File entry = entry(expected.id);
      Properties values = load(entry);
      if (!expected.generation.equals(values.getProperty("generation"))) throw new IOException("待传项目已更改");
      Item current = new Item(entry, values);
      if (current.ready()) return current;
      File staged = new File(entry, "payload.next");
      String hash = copy(new ByteArrayInputStream(raw), staged, TEXT_LIMIT);
      atomicMove(staged, new File(entry, "payload"));
      values.setProperty("sha256", hash);
      values.setProperty("title", displayTitle(title));
      values.setProperty("name", filename(title, hash, ".txt"));
      values.remove("error");
      write(entry, values);
      return new Item(entry, values);
    }
  }

  /**
   * Records a fetch error only while the generation matches and no payload hash is stored, so a
   * late failure cannot mark an entry that already has content.
   */
  void articleError(Item expected, String message) throws IOException {
    synchronized (LOCK) {
      File entry = entry(expected.id);
      if (!entry.isDirectory()) return;
      Properties values = load(entry);
      if (expected.generation.equals(values.getProperty("generation")) && !values.containsKey("sha256")) {
        values.setProperty("error", message);
        write(entry, values);
      }
    }
  }

  /**
   * Collapses runs of control and whitespace characters to one space, substitutes a default when
   * empty, and cuts at 120 code points without splitting surrogate pairs; "  Hello\n\tworld "
   * becomes "Hello world".
   */
  static String displayTitle(String title) {
    String text = title == null ? "" : title.trim().replaceAll("[\\p{Cc}\\s]+", " ");
    if (text.isEmpty()) text = "分享的文字";
    return text.substring(
        0, text.offsetByCodePoints(0, Math.min(120, text.codePointCount(0, text.length()))));
  }

  /**
   * Reserved path characters and dots become underscores, at most 34 code points are kept, then a
   * hyphen, the first 16 hash digits and the extension follow; "a/b" as .txt gives "a_b-", those
   * digits and ".txt".
   */
  private static String filename(String title, String hash, String extension) {
    String base = displayTitle(title).replaceAll("[./\\\\:*?\"<>|]", "_");
    int length = Math.min(34, base.codePointCount(0, base.length()));
    base = base.substring(0, base.offsetByCodePoints(0, length)).trim();
    return base + "-" + hash.substring(0, 16) + extension;
  }

  /**
   * Returns the hex SHA-256 of the bytes written. It throws once the running total exceeds limit,
   * or on empty input, leaving any partial target to be deleted or overwritten by the caller; the
   * sync makes the bytes durable before any rename.
   */
  private static String copy(InputStream input, File target, int limit) throws IOException {
    MessageDigest digest = digest();
    byte[] buffer = new byte[32 * 1024];
    int count = 0;
    try (FileOutputStream output = new FileOutputStream(target)) {
      for (int read; (read = input.read(buffer)) != -1; ) {
        count += read;
        if (count > limit) throw new IOException("文件超过 " + limit / 1024 / 1024 + " MiB 上限");
        digest.update(buffer, 0, read);
        output.write(buffer, 0, read);
      }
      if (count == 0) throw new IOException("分享的内容为空");
      output.getFD().sync();
    }
    return hex(digest.digest());
  }

  /**
   * Every Java platform must provide SHA-256, so the checked exception becomes an AssertionError.
   */
  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Two lowercase digits per byte, high nibble first; the mask drops the sign extension, so byte
   * -1 gives "ff".
   */
  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte item : bytes)
      value.append(Character.forDigit(item >>> 4 & 0xf, 16)).append(Character.forDigit(item & 0xf, 16));
    return value.toString();
  }

  /**
   * Snapshot of one entry as loaded; later changes to the entry file do not update it.
   */
  static final class Item {
    final String id;
    final String title;
    final String name;
    final String category;
    final boolean categoryReviewed;
    final String sha256;
    final String url;
    final String error;
    /**
     * Private to outside code, but read by the queue's checks against the stored value.
     */
    private final String generation;
    final long created;
    final File file;

    /**
     * A missing or non-numeric created value throws NumberFormatException; file is set only when a
     * hash is recorded.
     */
    Item(File entry, Properties values) {
      id = entry.getName();
      title = values.getProperty("title", "");
      name = values.getProperty("name", "");
      category = values.getProperty("category", "");
      categoryReviewed = values.containsKey("category");
      sha256 = values.getProperty("sha256", "");
      url = values.getProperty("url", "");
      error = values.getProperty("error", "");
      created = Long.parseLong(values.getProperty("created"));
      generation = values.getProperty("generation");
      file = sha256.isEmpty() ? null : new File(entry, "payload");
    }

    boolean ready() {
      return file != null && file.isFile();
    }
  }
}
