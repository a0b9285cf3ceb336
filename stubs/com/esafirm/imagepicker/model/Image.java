/*
 * Stand-in for ImagePicker's Image model (com.github.esafirm:imagepicker, not served): one picked
 * image, as a local file path (copied from the picked content if needed) and its source Uri.
 */
package com.esafirm.imagepicker.model;

import android.net.Uri;

public class Image {

    private final String name;
    private final String path;
    private final Uri uri;

    public Image(String name, String path, Uri uri) {
        this.name = name;
        this.path = path;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    /** A readable local file holding the image. */
    public String getPath() {
        return path;
    }

    /** Where the image was picked from. */
    public Uri getUri() {
        return uri;
    }
}
