/*
 * Serves documents through a content provider registered under AUTHORITY, so tests can share or
 * pick content URIs. put records a display name and, when bytes are given, a temporary file
 * holding them. query answers the name and size, and openFile opens that file read-only. The maps
 * are static because Robolectric creates the provider itself while tests add documents through the
 * class, so register must run first in each test.
 */
package tech.obrinia.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The phone's document provider for picked and shared files: a display name and the bytes. */
public class Documents extends ContentProvider {
    static final String AUTHORITY = "tech.obrinia.test.documents";
    /**
     * Every put adds a display name here, even one without content.
     */
    static final Map<String, String> NAMES = new HashMap<>();
    /**
     * Only documents with content get a file, so openFile fails for the others.
     */
    static final Map<String, File> FILES = new HashMap<>();

    static void register() {
        // Clearing before setup drops the previous test's documents and restarts ids at doc1.
        NAMES.clear();
        FILES.clear();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    /** A document with this display name and content; a null content cannot be opened. */
    static Uri put(String name, byte[] content) throws IOException {
        // Ids count NAMES, so the first put after register gives doc1 and the third gives doc3.
        String id = "doc" + (NAMES.size() + 1);
        NAMES.put(id, name);
        if (content != null) {
            File file = File.createTempFile("document", ".bin");
            Files.write(file.toPath(), content);
            FILES.put(id, file);
        }
        return Uri.parse("content://" + AUTHORITY + "/" + id);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        String id = uri.getLastPathSegment();
        // An unknown id gives an empty cursor; a document without content reports size 0.
        if (NAMES.containsKey(id)) cursor.addRow(new Object[] {NAMES.get(id), FILES.containsKey(id) ? FILES.get(id).length() : 0});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = FILES.get(uri.getLastPathSegment());
        // A document put with null content ends here, so opening it fails.
        if (file == null) throw new FileNotFoundException(uri.toString());
        // The mode is ignored: content is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
