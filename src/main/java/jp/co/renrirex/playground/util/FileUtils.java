/*
 * Copies streams, creates temporary image files in the app cache, and uses MediaStore queries to
 * turn a content Uri into a file path and a file path into the image's date added.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class FileUtils {

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed, so
     * the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    public static File createTempImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = Strings.getTimestampString();
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getCacheDir();
        // createTempFile inserts a unique part between prefix and suffix, so two calls with the
        // same timestamp still get different files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        return image;
    }

    /**
     * Queries the DATA column for the Uri and returns the first row's path. It returns null when
     * the provider gives no cursor, lacks that column or has no rows.
     */
    public static String getRealImagePath(Context context, Uri uri) {
        Cursor cursor = null;
        String res = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index == -1) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    res = cursor.getString(column_index);
                }
                cursor.close();
                // Clearing the reference stops the finally block from closing the cursor twice;
                // after the early return above, the reference is still set, so finally closes it
                // there.
                cursor = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Finds the external MediaStore image whose DATA path equals the file's absolute path and
     * returns its date added. It returns null if no row matches or the query gives no cursor.
     */
    public static Date getCreationDate(Context context, File file) {
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATE_ADDED},
                MediaStore.Images.ImageColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // DATE_ADDED is stored in seconds
                    long dateSeconds = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
                    // Converts seconds to milliseconds, e.g. 1500 s becomes 1500000 ms.
                    return new Date(dateSeconds * 1000);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
