package com.pelvara.chromesender;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri into a java.io.File in the app's cache that the native engine can read by path.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Returns a file holding the Uri's content. A file Uri already inside the cache is returned as
     * it is; anything else is copied into the cache under its own name.
     */
    public static File from(Context context, Uri uri) throws IOException {
        File cacheDir = context.getCacheDir();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                if (!file.isFile()) {
                    throw new IOException("No such file: " + file.getPath());
                }
                return file;
            }
        }

        File file = new File(cacheDir, getFileName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        Log.d(TAG, "from: " + uri + " -> " + file.getPath());
        return file;
    }

    private static String getFileName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getFileName: " + e.getMessage());
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "file_" + System.currentTimeMillis();
        }
        // A display name must not lead out of the cache folder.
        return name.replace('/', '_');
    }
}
