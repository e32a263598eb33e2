/*
 * Builds a 64-bit FNV-1a identity string for an imported book file: "e" plus 16 hex digits for an
 * EPUB, made from its sorted entry names, sizes and CRCs, or "t" plus 16 hex digits from the raw
 * bytes of any other file.
 */
package tech.obrinia.companion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** FNV-1a based identity of an imported book file. */
final class ShelfIdentity {
    /**
     * The 64-bit FNV prime and offset basis.
     */
    private static final long PRIME = 0x100000001b3L;
    static final long BASIS = 0xcbf29ce484222325L;

    /**
     * Takes each byte as unsigned, XORs it in and multiplies; long overflow wraps modulo 2^64, as
     * FNV expects.
     */
    static long append(long value, byte[] bytes, int count) {
        for (int index = 0; index < count; index += 1) {
            value = (value ^ (bytes[index] & 0xffL)) * PRIME;
        }
        return value;
    }

    private static long string(long value, String input) {
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        return append(value, bytes, bytes.length);
    }

    /**
     * Feeds the low 32 bits, least significant byte first; for example, 0x01020304 feeds 04, 03,
     * 02, 01.
     */
    private static long le32(long value, long input) {
        for (int index = 0; index < 4; index += 1) {
            value = (value ^ (input & 0xffL)) * PRIME;
            input >>>= 8;
        }
        return value;
    }

    /**
     * Compares bytes as unsigned values in order; when one array is a prefix of the other, the
     * shorter one sorts first.
     */
    private static int compareBytes(byte[] left, byte[] right) {
        int count = Math.min(left.length, right.length);
        for (int index = 0; index < count; index += 1) {
            int delta = (left[index] & 0xff) - (right[index] & 0xff);
            if (delta != 0) return delta;
        }
        return Integer.compare(left.length, right.length);
    }

    /**
     * Sorting the entries makes the id independent of their order in the archive. Uncompressed
     * size and CRC stand in for the content, so a repacked archive with the same files gives the
     * same id.
     */
    static String epubId(ZipFile zip) throws IOException {
        if (zip.size() > 4096) throw new IOException("EPUB 条目过多");
        TreeMap<byte[], ZipEntry> entries = new TreeMap<>(ShelfIdentity::compareBytes);
        Enumeration<? extends ZipEntry> listed = zip.entries();
        while (listed.hasMoreElements()) {
            ZipEntry entry = listed.nextElement();
            if (!entry.isDirectory()
                && entries.put(entry.getName().getBytes(StandardCharsets.UTF_8), entry) != null) {
                throw new IOException("EPUB 含有重复条目");
            }
        }
        // The "epub" and "txt" seeds keep the two kinds of identity apart.
        long value = string(BASIS, "epub");
        for (Map.Entry<byte[], ZipEntry> listedEntry : entries.entrySet()) {
            byte[] name = listedEntry.getKey();
            ZipEntry entry = listedEntry.getValue();
            value = append(value, name, name.length);
            value = le32(value, entry.getSize());
            value = le32(value, entry.getCrc());
        }
        return String.format(Locale.ROOT, "e%016x", value);
    }

    static String of(File file, String name) throws IOException {
        if (name.toLowerCase(Locale.ROOT).endsWith(".epub")) {
            try (ZipFile zip = new ZipFile(file)) { return epubId(zip); }
        }
        long value = string(BASIS, "txt");
        try (InputStream source = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int count; (count = source.read(buffer)) >= 0;) {
                value = append(value, buffer, count);
            }
        }
        return String.format(Locale.ROOT, "t%016x", value);
    }
}
