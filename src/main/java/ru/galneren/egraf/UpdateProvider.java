/*
 * Exposes one cached APK file under a single fixed content URI so other apps can read it. openFile
 * hands out a read-only descriptor, query reports the file's display name and size through the
 * openable columns, and every write operation throws.
 */
package ru.galneren.egraf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    static final Uri contentUri = Uri.parse("content://ru.galneren.egraf.update/latest.apk");
    /**
     * The file lives in the cache directory and may be absent; File.length then yields 0 in query,
     * and openFile throws FileNotFoundException.
     */
    private File getApkFile() { return new File(getContext().getCacheDir(), "latest.apk"); }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        return contentUri.equals(uri) ? "application/vnd.android.package-archive" : null;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any other URI, or any mode other than plain "r", is refused, so the file can never be
        // opened for writing or truncation.
        if (!contentUri.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(getApkFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (!contentUri.equals(uri)) return null;
        // With no projection both openable columns are returned; a requested column the provider
        // does not know gets null, keeping one value per column.
        String[] columns = projection == null ? new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("latest.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(getApkFile().length());
            else row.add(null);
        }
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
