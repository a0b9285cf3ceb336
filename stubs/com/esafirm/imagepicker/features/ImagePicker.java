/*
 * Stand-in for ImagePicker (com.github.esafirm:imagepicker, not served): instead of its own gallery
 * screen it hands on to the system's picker (Intent.ACTION_GET_CONTENT for image/*, several at once
 * in multi mode) with request code 553, which the app checks. The result's Uris (data, or clip data
 * for several) become Images; content Uris are copied into the app's cache so each Image has a file
 * path.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    /** The request code the picker is started with. */
    public static final int RC_IMAGE_PICKER = 553;

    private static final String TAG = "ImagePicker";

    /** The application context of the last picker created, used to copy picked content. */
    private static Context appContext;

    private final Activity activity;
    private final Fragment fragment;
    private boolean multiple;

    private ImagePicker(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        appContext = fragment.requireContext().getApplicationContext();
        return new ImagePicker(null, fragment);
    }

    public ImagePicker single() {
        multiple = false;
        return this;
    }

    public ImagePicker multi() {
        multiple = true;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        if (fragment != null) {
            fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
        } else {
            activity.startActivityForResult(intent, RC_IMAGE_PICKER);
        }
    }

    /** True for a successful result of this picker's request that carries data. */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked images, in the order given; an image that cannot be read is left out. */
    public static List<Image> getImages(Intent data) {
        List<Image> images = new ArrayList<>();
        if (data == null) {
            return images;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            Image image = toImage(uri);
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }

    private static Image toImage(Uri uri) {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            return new Image(new File(path).getName(), path, uri);
        }
        if (appContext == null) {
            Log.w(TAG, "No picker was created, so " + uri + " cannot be copied");
            return null;
        }
        String name = displayName(uri);
        File dir = new File(appContext.getCacheDir(), "imagepicker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create " + dir);
            return null;
        }
        // Each copy gets a new nanoTime prefix, so picking one image twice leaves two cache files,
        // and nothing here deletes them.
        File file = new File(dir, System.nanoTime() + "_" + name.replace('/', '_'));
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            file.delete();
            return null;
        }
        return new Image(name, file.getAbsolutePath(), uri);
    }

    private static String displayName(Uri uri) {
        try (Cursor cursor = appContext.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // Not every provider answers queries; the Uri's last segment names it then.
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "image";
    }
}
