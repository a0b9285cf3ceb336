/*
 * Works on bitmaps in two ways. decodeFile first reads only the image bounds, picks a power-of-two
 * sample size with calculateInSampleSize, decodes at that size and then applies
 * applyExifOrientation. resize and rotateImage work on a bitmap already in memory. Each helper
 * returns a new bitmap only when something changes, and otherwise the same object.
 */
package jp.co.renrirex.playground.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers: fitting into a maximum size, rotating, and decoding files at a reduced size.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    private ImageUtils() {
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that it fits within maxWidth x maxHeight.
     * A bitmap that already fits (or null) is returned as it is.
     */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        // A non-positive limit turns resizing off.
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio wins so that both sides fit: 4000x3000 into 1024x1024 gives scale
        // min(0.256, 0.341) = 0.256 and a 1024x768 result.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // At least 1 pixel, because a very thin image could round to 0, and a zero size cannot be
        // scaled to.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Rotates the bitmap clockwise by the given degrees. Null, or a multiple of 360, gives the
     * bitmap back unchanged.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        // Java's % keeps the sign, so -360 and 720 also count as no rotation.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or 270 degrees the filtered copy has its width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes an image file, subsampled by the largest power of two that keeps it at least
     * reqWidth x reqHeight, and turned upright according to its EXIF orientation. Returns null when
     * the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads the bounds only: no pixels are allocated and outWidth/outHeight are filled in; if
        // the file cannot be read they stay -1 and the sample size falls back to 1.
        BitmapFactory.decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        // A second Options object is used, so inJustDecodeBounds is false and the pixels are
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return applyExifOrientation(path, bitmap);
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // An unknown size or a non-positive request means full size (1).
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        // Example: 4000x3000 with a request of 1000x1000: 2 passes (2000, 1500) but 4 does not
        // (1000, 750), so 2 is used and the bitmap decodes at 2000x1500.
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap applyExifOrientation(String path, Bitmap bitmap) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag counts as normal.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w(TAG, "No EXIF data in " + path, e);
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            // Transpose and transverse combine a quarter turn with a horizontal mirror, and the
            // mirror is applied after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                // Normal, undefined or unknown values return the decoded bitmap without making a
                // copy.
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
