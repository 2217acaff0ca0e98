/*
 * Exposes files from the exports directory to other apps as read-only content URIs. uriFor turns a
 * file into a URI carrying its encoded name, and openFile, query and getType map that name back,
 * through resolve or its suffix. Every write operation throws, and openFile opens read-only
 * whatever mode is requested.
 */
package com.melmevan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves generated export files (PDF/Excel) out of the app's {@code exports/} directory to
 * other apps by read-only {@code content://} URI.
 */
public class ExportProvider extends ContentProvider {

    public static final String AUTHORITY = "com.melmevan.exports";

    /** {@code <app external files>/exports}, creating it on demand. */
    public static File exportsDir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "exports");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** The {@code content://} URI for a file previously written under {@link #exportsDir}. */
    public static Uri uriFor(File file) {
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName()));
    }

    /** Maps the last path segment of {@code uri} to a file under exportsDir, rejecting anything that
     *  resolves outside that directory (so a hostile name like {@code ../../secret} can't escape). */
    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        File dir = exportsDir(getContext());
        File f = new File(dir, name);
        boolean inside;
        // Appending the separator makes a sibling such as exports2/x fail the prefix test. It also
        // rejects the directory itself, whose canonical path lacks the trailing separator. Any
        // error while resolving canonical paths counts as outside.
        try { inside = f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator); }
        catch (Exception e) { return null; }
        return inside ? f : null;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        // resolve also accepts names that do not exist, so existence is checked here before
        // opening.
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
        File f = resolve(uri);
        // A null cursor tells the client nothing matched. The projection argument is not used, so
        // the single row always holds both columns, and for a missing file File.length gives 0.
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return "application/octet-stream";
        // Suffix matching is case-sensitive, so report.PDF falls through to the generic type.
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri uri, String sel, String[] selArgs) { throw new UnsupportedOperationException("read-only"); }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] selArgs) { throw new UnsupportedOperationException("read-only"); }
}
