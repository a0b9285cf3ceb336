/*
 * Draws one straight course leg between two spot positions as a polyline, trimmed at each end so
 * it starts and stops outside the spot symbols. The constructor fixes the endpoints, spot types
 * and paused flag. addMapObjects computes the trimmed ends and keeps the polyline handle.
 * markAsVisited, setSnapshotMode and removeMapObjects then act on that handle and do nothing
 * before it exists.
 */
package jp.co.renrirex.playground.map.symbol;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

public class LegLine extends MapSymbol {
    private final String mFromSpotId;
    private final String mToSpotId;
    private final Spot.Type mFromSpotType;
    private final Spot.Type mToSpotType;
    private final LatLng mFromLatLng;
    private final LatLng mToLatLng;
    private final boolean mPausedLeg;
    private final boolean mAdjustStartAndFinish;
    private Polyline mPolyline;

    /**
     * Enables the larger trim next to start and finish spots.
     */
    public LegLine(String fromSpotId, Spot.Type fromSpotType, LatLng fromLatLng,
                   String toSpotId, Spot.Type toSpotType, LatLng toLatLng, boolean pausedLeg) {
        this(fromSpotId, fromSpotType, fromLatLng, toSpotId, toSpotType, toLatLng, pausedLeg, true);
    }

    public LegLine(String fromSpotId, Spot.Type fromSpotType, LatLng fromLatLng,
                   String toSpotId, Spot.Type toSpotType, LatLng toLatLng,
                   boolean pausedLeg, boolean adjustStartAndFinish) {

        mFromSpotId = fromSpotId;
        mToSpotId = toSpotId;
        mFromSpotType = fromSpotType;
        mToSpotType = toSpotType;
        mFromLatLng = fromLatLng;
        mToLatLng = toLatLng;
        mPausedLeg = pausedLeg;
        mAdjustStartAndFinish = adjustStartAndFinish;
    }

    protected int disabledColor() {
        return Color.argb(128, 142, 64, 142);
    }

    public void addMapObjects(GoogleMap map, float displayDensity, float symbolStrokeSize) {

        // The heading from start to end is used to pull both ends inward along the same line.
        double heading = SphericalUtil.computeHeading(mFromLatLng, mToLatLng);

        final float startIconAdjust = 70.0f;     // Adjust for start marker
        final float baseAdjust = 50.0f;          // Adjust for circle symbol size
        final float finishIconAdjust = 56.0f;    // Adjust for finish marker

        // With symbolStrokeSize 1, each end is trimmed by 50 m, which is the GenericSpot circle
        // radius. A leg leaving a START spot instead starts 70 m out, and one entering a FINISH
        // spot ends 56 m short.
        float fromAdjust = baseAdjust * symbolStrokeSize;

        if (mAdjustStartAndFinish && mFromSpotType == Spot.Type.START) {

            fromAdjust = startIconAdjust * symbolStrokeSize;
        }

        float toAdjust = baseAdjust * symbolStrokeSize;

        if (mAdjustStartAndFinish && mToSpotType == Spot.Type.FINISH) {

            toAdjust = finishIconAdjust * symbolStrokeSize;
        }

        LatLng fromLatLng = SphericalUtil.computeOffset(mFromLatLng, fromAdjust, heading);
        // Adding 180 degrees reverses the heading, so the end point moves back toward the start.
        LatLng toLatLng = SphericalUtil.computeOffset(mToLatLng, toAdjust, heading + 180.0d);

        PolylineOptions courseOpts = new PolylineOptions();
        courseOpts.add(fromLatLng);
        courseOpts.add(toLatLng);
        // The width is in screen pixels, unlike the trims, which are in meters.
        courseOpts.width(3.0f * displayDensity);
        courseOpts.color(getCourseColor(mPausedLeg, false));
        courseOpts.clickable(false);

        mPolyline = map.addPolyline(courseOpts);
    }

    public void removeMapObjects() {

        if (mPolyline != null) {

            mPolyline.remove();
        }
    }

    public void markAsVisited() {

        if (mPolyline != null) {

            // Visited legs switch to the dimmed color: blue for paused legs and green otherwise.
            mPolyline.setColor(getCourseDimmedColor(mPausedLeg, false));
        }
    }

    @Override
    public void setSnapshotMode(boolean snapshotMode) {

        if (mPolyline != null) {

            // Snapshot mode hides the leg without removing it, so turning snapshot mode off shows
            // it again.
            mPolyline.setVisible(!snapshotMode);
        }
    }
}
