// Stand-in for the Google Maps SDK's BitmapDescriptor (Google Play services): says which image a
// marker or ground overlay uses (a resource, a bitmap, a default pin hue or a pin config).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final String kind;
    final int resourceId;
    final Bitmap bitmap;
    final float hue;
    final PinConfig pinConfig;

    BitmapDescriptor(String kind, int resourceId, Bitmap bitmap, float hue, PinConfig pinConfig) {
        this.kind = kind;
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
        this.pinConfig = pinConfig;
    }

    @Override
    public String toString() {
        switch (kind) {
            case "resource":
                return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
            case "bitmap":
                return "BitmapDescriptor{bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
            case "defaultMarker":
                return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
            default:
                return "BitmapDescriptor{" + kind + "}";
        }
    }
}
