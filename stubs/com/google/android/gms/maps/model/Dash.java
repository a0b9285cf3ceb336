// Stand-in for the Google Maps SDK's Dash (Google Play services): a dash of a stroke pattern, its
// length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        super("dash", Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }
}
