/*
 * Represents a book that the user picked through a content URI. The constructor reads its display
 * name and accepts only .txt or .epub names, the same suffix test that BookEvidence.read applies.
 * sameLocalFile reports whether two documents from the platform's local document providers are the
 * same regular file. copyTo streams at most 16 MiB, optionally copying the bytes to a destination,
 * and returns their SHA-256 as hex.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class BookInput {
    final Uri uri;
    final String name;
    private final Context context;

    BookInput(Context context, Uri uri) throws IOException {
        this.context = context;
        this.uri = uri;
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A missing cursor, an empty result or a null name all fail, because the name decides
            // the format later.
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0))
                throw new IOException("无法取得文件名，请重新选书");
            this.name = cursor.getString(0);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".txt") && !lower.endsWith(".epub"))
            throw new IOException("请选择 TXT 或 EPUB 文件");
    }

    /**
     * Matches the authorities of the platform's downloads, external-storage and media document
     * providers.
     */
    static boolean localProvider(Uri uri) {
        String authority = uri.getAuthority();
        return "com.android.providers.downloads.documents".equals(authority)
                || "com.android.externalstorage.documents".equals(authority)
                || "com.android.providers.media.documents".equals(authority);
    }

    /**
     * Two URIs name the same file when fstat gives the same device and inode for a regular file
     * with a non-zero inode. Null descriptors and any exception while opening or inspecting give
     * false.
     */
    boolean sameLocalFile(Uri other) {
        if (!localProvider(uri) || !localProvider(other)) return false;
        try (ParcelFileDescriptor first = context.getContentResolver().openFileDescriptor(uri, "r");
             ParcelFileDescriptor second = context.getContentResolver().openFileDescriptor(other, "r")) {
            if (first == null || second == null) return false;
            StructStat firstStat = Os.fstat(first.getFileDescriptor()), secondStat = Os.fstat(second.getFileDescriptor());
            return OsConstants.S_ISREG(firstStat.st_mode)
                    && firstStat.st_ino != 0 && firstStat.st_dev == secondStat.st_dev
                    && firstStat.st_ino == secondStat.st_ino;
        } catch (Exception e) { return false; }
    }

    /**
     * Passing a null destination only hashes the content. On failure the destination may already
     * hold partial data.
     */
    String copyTo(OutputStream destination) throws IOException {
        final int limit = 16 * 1024 * 1024;
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires every implementation to provide SHA-256, so this case is
            // treated as impossible.
            throw new AssertionError(e);
        }
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("文件无法读取，请重新选书");
            byte[] buffer = new byte[32768];
            // total cannot overflow an int because it is checked after every chunk of at most
            // 32768 bytes.
            int total = 0, read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                total += read;
                // A chunk that crosses the limit is neither written nor hashed.
                if (total > limit) throw new IOException("文件超过 16 MiB");
                if (destination != null) destination.write(buffer, 0, read);
                sha.update(buffer, 0, read);
            }
        }
        StringBuilder out = new StringBuilder(64);
        // Writes two lowercase hex digits per byte, high nibble first. Masking handles negative
        // bytes, so -1 gives "ff", and the result is 64 characters.
        for (byte b : sha.digest())
            out.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        return out.toString();
    }
}
