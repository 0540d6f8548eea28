/*
 * Read-only content provider that exposes the downloaded update file under one fixed URI, so the
 * system installer can open it. Every entry point first passes the URI through check, which
 * accepts only this app's updates authority, the exact path /apk/enot-update.apk, and no query or
 * fragment; anything else throws SecurityException. getType, openFile and query then report the
 * package MIME type, a read-only descriptor, and the name and size columns, and writes are
 * refused.
 */
package ru.norvatix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private void check(Uri uri) {
        // The authority is derived from the package name, matching the URI UpdateActivity builds.
        String authority = getContext().getPackageName() + ".updates";
        if (!authority.equals(uri.getAuthority())
                || !"/apk/enot-update.apk".equals(uri.getPath())
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new SecurityException("Unknown update URI");
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        check(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // Any mode other than plain "r", including "rw", is reported as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(UpdateClient.file(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        check(uri);
        // With no projection, the name and size columns that installers commonly ask for are
        // returned.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Unknown requested columns get null; the size comes from File.length, which is 0 if
            // the file is missing.
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? "enot-vpn.apk"
                    : OpenableColumns.SIZE.equals(columns[i]) ? UpdateClient.file(getContext()).length()
                    : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The provider never changes data, so every write operation throws.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
