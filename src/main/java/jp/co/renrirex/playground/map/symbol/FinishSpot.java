/*
 * Draws the finish spot as two concentric rings, at 44 and 56 m times the scale, plus a tagged
 * anchor marker and, when a beacon is enabled, arcs at 45 m. markAsVisited dims both rings and
 * hides the arcs. Nothing records the visited state, so repeated calls just apply the same colours
 * again. Titles and text are fixed: "Finish" as the title, the spot name as the subtitle, and no
 * map or numbers text.
 */
package jp.co.renrirex.playground.map.symbol;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.SpotData;

public class FinishSpot extends Spot {

    private List<Polyline> mArcs;
    private Circle mCircle1;
    private Circle mCircle2;

    /**
     * Built from spot data with no options, zero points and no label.
     */
    public FinishSpot(String spotId, SpotData spotData) {
        this(spotId,
                spotData.getName(),
                spotData.getAbout(),
                spotData.getLocation().getLatitude(),
                spotData.getLocation().getLongitude(),
                null,
                spotData.getBeacon(),
                spotData.getImageUrl());
    }

    public FinishSpot(String spotId,
                      String spotName,
                      String spotAbout,
                      double latitude,
                      double longitude,
                      Map<String, Object> options,
                      Map<String, Object> beacon,
                      String imageUrl) {
        super(spotId, Spot.Type.FINISH, 0, null, spotName, spotAbout, latitude, longitude, options, beacon, imageUrl);
    }

    @Override
    public String getTypeName() {
        return "finish";
    }

    @Override
    public String getMapText() {
        return null;
    }

    @Override
    public String getNumbersText() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Finish";
    }

    @Override
    public String getSubtitle() {
        return getName();
    }

    @Override
    public boolean hasMapObjects() {
        // Only the first ring is tested; removeMapObjects resets it to null.
        return mCircle1 != null;
    }

    @Override
    public void addMapObjects(GoogleMap map, float density, float scaleFactor) {
        mDisplayDensity = density;
        LatLng center = new LatLng(mLatitude, mLongitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(center);
        markerOptions.title(mName);
        markerOptions.snippet(mAbout);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.clear_50));
        markerOptions.anchor(0.5f, 0.5f);
        mMarker = map.addMarker(markerOptions);
        mMarker.setTag(this);

        // One options object serves both rings; only the radius changes before the second circle
        // is added.
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(center);
        circleOptions.strokeWidth(4 * mDisplayDensity);
        circleOptions.strokeColor(getCourseColor());
        circleOptions.clickable(true);

        circleOptions.radius(44.0 * scaleFactor);
        mCircle1 = map.addCircle(circleOptions);

        circleOptions.radius(56.0 * scaleFactor);
        mCircle2 = map.addCircle(circleOptions);

        if (isBeaconEnabled()) {
            // The arcs sit at 45 m, just outside the 44 m inner ring, scaled the same way.
            mArcs = addArcs(map, center, 45.0 * scaleFactor, getCourseColor());
        }
    }

    @Override
    public void removeMapObjects() {
        if (mMarker != null) {
            mMarker.remove();
        }
        if (mCircle1 != null) {
            mCircle1.remove();
            mCircle1 = null;
        }
        if (mCircle2 != null) {
            mCircle2.remove();
        }
        if (mArcs != null) {
            for (Polyline line : mArcs) {
                line.remove();
            }
        }
    }

    @Override
    public void markAsVisited() {
        // Recolouring happens only when both rings exist, that is, after addMapObjects.
        if (mCircle1 != null && mCircle2 != null) {
            mCircle1.setStrokeColor(getCourseDimmedColor());
            mCircle2.setStrokeColor(getCourseDimmedColor());
        }
        if (mArcs != null) {
            for (Polyline line : mArcs) {
                line.setVisible(false);
            }
        }
    }
}
