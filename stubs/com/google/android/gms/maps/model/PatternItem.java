// Stand-in for the Google Maps SDK's PatternItem (Google Play services): one element (dash, dot or
// gap) of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    private final String type;
    private final Float length;

    PatternItem(String type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatternItem)) return false;
        PatternItem other = (PatternItem) o;
        return type.equals(other.type)
                && (length == null ? other.length == null : length.equals(other.length));
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + (length == null ? 0 : length.hashCode());
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
