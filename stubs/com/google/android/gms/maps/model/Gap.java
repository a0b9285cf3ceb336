// Stand-in for the Google Maps SDK's Gap (Google Play services): a gap of a stroke pattern, its
// length in pixels.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        super("gap", Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }
}
