/*
 * Draws a dotted red connector between two spots, trimmed at both ends so it runs between the spot
 * symbols rather than through them. The heading from the first point to the second sets both
 * trims: the start moves forward along the heading and the end moves back along the reverse
 * heading. markAsVisited only lowers the line's alpha.
 */
package jp.co.renrirex.playground.map.symbol;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;
import java.util.List;

public class DotLine extends MapSymbol {

    private static final PatternItem DOT = new Dot();
    private static final int PATTERN_DASH_LENGTH_PX = 3;
    private static final int PATTERN_GAP_LENGTH_PX = 3;
    private static final PatternItem DASH = new Dash(PATTERN_DASH_LENGTH_PX);
    private static final PatternItem GAP = new Gap(PATTERN_GAP_LENGTH_PX);
    /**
     * The repeating pattern is a 3 px gap followed by a dot.
     */
    private static final List<PatternItem> PATTERN = Arrays.asList(GAP, DOT);

    private Polyline mPolyline;
    private final LatLng mFromLatLng;
    private final LatLng mToLatLng;
    private final Spot.Type mFromSpotType;
    private final Spot.Type mToSpotType;

    protected int strokeColor() {
        // An alpha of 176 out of 255 is used for the normal line, and 72 once the line is visited.
        return ColorUtils.setAlphaComponent(Color.RED, 176);
    }

    protected int disabledColor() {
        return ColorUtils.setAlphaComponent(Color.RED, 72);
    }

    public DotLine(Spot.Type fromSpotType, LatLng fromLatLng, Spot.Type toSpotType, LatLng toLatLng) {
        super();
        mFromSpotType = fromSpotType;
        mToSpotType = toSpotType;
        mFromLatLng = fromLatLng;
        mToLatLng = toLatLng;
    }

    public void addMapObjects(GoogleMap map, float displayDensity, float scaleFactor) {
        double heading = SphericalUtil.computeHeading(mFromLatLng, mToLatLng);
        // Each trim is in metres, 50 times the scale; a START end uses 70, and a FINISH end uses
        // 56, the outer finish ring radius.
        float fromShift = 50 * scaleFactor;
        float toShift = 50 * scaleFactor;
        if (mFromSpotType == Spot.Type.START) {
            fromShift = 70 * scaleFactor;
        }
        if (mToSpotType == Spot.Type.FINISH) {
            toShift = 56 * scaleFactor;
        }

        PolylineOptions options = new PolylineOptions();
        options.add(SphericalUtil.computeOffset(mFromLatLng, fromShift, heading));
        // Adding 180 reverses the heading, so the end point moves back toward the start; with a
        // scale of 1 it lands 50 m short of a normal spot.
        options.add(SphericalUtil.computeOffset(mToLatLng, toShift, 180 + heading));
        options.width(3 * displayDensity);
        options.color(strokeColor());
        options.clickable(false);
        options.pattern(PATTERN);
        mPolyline = map.addPolyline(options);
    }

    public void markAsVisited() {
        if (mPolyline != null) {
            mPolyline.setColor(disabledColor());
        }
    }
}
