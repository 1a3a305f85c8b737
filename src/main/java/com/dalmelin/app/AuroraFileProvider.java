/*
 * Shares the downloaded update APK with the system installer under
 * content://com.dalmelin.app.files/<root>/<file>. Only the two folders the update download uses
 * are served, read-only: "downloads" (the app's external Downloads folder) and "updates"
 * (cache/updates). uriForFile refuses any other file, which the update code relies on before it
 * touches a stored path.
 */
package com.dalmelin.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class AuroraFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dalmelin.app.files";

    /** The folder behind a root name, or null for an unknown name or a missing external folder. */
    public static File rootFor(Context context, String name) {
        if ("downloads".equals(name)) return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if ("updates".equals(name)) return new File(context.getCacheDir(), "updates");
        return null;
    }

    /** Throws IllegalArgumentException when the file lies outside both roots. */
    public static Uri uriForFile(Context context, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("file path", e);
        }
        for (String name : new String[]{"downloads", "updates"}) {
            File root = rootFor(context, name);
            if (root == null) continue;
            String rootPath;
            try {
                rootPath = root.getCanonicalPath();
            } catch (IOException e) {
                continue;
            }
            if (path.startsWith(rootPath + File.separator)) {
                Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name);
                for (String part : path.substring(rootPath.length() + 1).split(File.separator)) {
                    builder.appendPath(part);
                }
                return builder.build();
            }
        }
        throw new IllegalArgumentException("file outside shared folders");
    }

    /** The file a URI names, checked again against its root; null when it names none. */
    public final File fileFor(Uri uri) {
        List<String> parts = uri.getPathSegments();
        if (!AUTHORITY.equals(uri.getAuthority()) || parts.size() < 2) return null;
        File root = rootFor(getContext(), parts.get(0));
        if (root == null) return null;
        File file = root;
        for (String part : parts.subList(1, parts.size())) file = new File(file, part);
        try {
            return uriForFile(getContext(), file).equals(uri) ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Read-only: the installer only reads the package.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        File file = fileFor(uri);
        if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The name and size of the shared file, as installers ask for them.
        File file = fileFor(uri);
        if (file == null) return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.endsWith(".apk") ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
