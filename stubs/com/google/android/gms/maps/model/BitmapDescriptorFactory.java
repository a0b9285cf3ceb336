// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (Google Play services): makes the
// BitmapDescriptors that say which image a marker uses; nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    /**
     * Only three hues are defined here. The real factory also has HUE_AZURE, HUE_ORANGE,
     * HUE_YELLOW and others.
     */
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_BLUE = 240.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource", resourceId, null, 0f, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        // The map keeps its own copy, as the real SDK does, so the caller may recycle its bitmap.
        return new BitmapDescriptor("bitmap", 0, image.copy(image.getConfig() != null
                ? image.getConfig() : Bitmap.Config.ARGB_8888, false), 0f, null);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f) {
            throw new IllegalArgumentException("Hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor("defaultMarker", 0, null, hue, null);
    }

    public static BitmapDescriptor fromPinConfig(PinConfig pinConfig) {
        if (pinConfig == null) {
            throw new NullPointerException("pinConfig must not be null");
        }
        return new BitmapDescriptor("pinConfig", 0, null, 0f, pinConfig);
    }
}
