package com.norvoza.timetable;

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
import java.util.Locale;

public class NorvozaApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.norvoza.timetable.apkprovider";
    private static final String DIR_NAME = "updates";
    private static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Prefers the app-specific external Downloads directory and falls back to internal files
     * storage when getExternalFilesDir returns null; the folder is created on demand.
     */
    public static File updateDir(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Only the file name is put in the URI, so the APK must sit directly in updateDir for resolve
     * to find it again.
     */
    public static Uri uriFor(File apk) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(DIR_NAME)
                .appendPath(apk.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MIME_APK;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File apk = resolve(uri);
        // With no projection it reports the display name and size; any requested column it does
        // not know gets null.
        String[] cols = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = apk.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = apk.length();
            else row[i] = null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w", such as "w", "rw" or "wt", is refused.
        if (mode != null && mode.contains("w")) {
            throw new FileNotFoundException("Read only");
        }
        File apk = resolve(uri);
        if (!apk.exists() || !apk.isFile()) {
            throw new FileNotFoundException(apk.getName());
        }
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    /**
     * Accepts only paths of exactly two segments, "updates" followed by a name ending in .apk in
     * any letter case, and throws SecurityException otherwise.
     */
    private File resolve(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.size() != 2 || !DIR_NAME.equals(segments.get(0))) {
            throw new SecurityException("Unknown path");
        }
        String name = segments.get(1);
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            throw new SecurityException("Not an APK");
        }
        File dir = updateDir(getContext());
        File file = new File(dir, name);
        try {
            // Comparing canonical paths with a trailing separator rejects names that resolve
            // outside the folder through "..", and also a sibling folder whose name merely begins
            // with "updates".
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                throw new SecurityException("Path escape");
            }
        } catch (IOException e) {
            // An IOException while canonicalising is also reported as SecurityException, so
            // callers see one exception type for every rejected path.
            throw new SecurityException("Bad path", e);
        }
        return file;
    }
}
