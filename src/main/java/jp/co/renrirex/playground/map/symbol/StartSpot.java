/*
 * Draws a start spot as a marker at its position plus a triangle turned by mHeading, and adds
 * beacon arcs when the beacon is enabled. setHeading must come before addMapObjects, because the
 * heading is read only while drawing. hasMapObjects follows the triangle, which removeMapObjects
 * clears; markAsVisited dims the triangle and hides the arcs.
 */
package jp.co.renrirex.playground.map.symbol;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.SpotData;

public class StartSpot extends Spot {
    /**
     * Heading in degrees as used by SphericalUtil.computeOffset; the default 0 puts the first
     * triangle vertex due north.
     */
    private double mHeading = 0.0;
    private Polygon mPolygon;
    private List<Polyline> mArcs;

    /**
     * Number 0 and a null label, so hasLabel is false.
     */
    public StartSpot(String spotId, String name, String about, double latitude, double longitude, Map<String, Object> options, Map<String, Object> beacon, String imageUrl) {
        super(spotId, Type.START, 0, null, name, about, latitude, longitude, options, beacon, imageUrl);
    }

    /**
     * Passes null options, so the pause and secret getters return null; spotData must have a
     * non-null location.
     */
    public StartSpot(String spotId, SpotData spotData) {
        this(spotId, spotData.getName(), spotData.getAbout(), spotData.getLocation().getLatitude(), spotData.getLocation().getLongitude(),
                null, spotData.getBeacon(), spotData.getImageUrl());
    }

    @Override
    public String getTypeName() {
        return TYPE_START;
    }

    @Override
    public String getTitle() {
        return "Start";
    }

    @Override
    public String getMapText() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return getName();
    }

    @Override
    public String getNumbersText() {
        return null;
    }

    /**
     * Affects only the next triangle drawn; an existing polygon keeps its old orientation.
     */
    public void setHeading(double heading) {
        mHeading = heading;
    }

    @Override
    public boolean hasMapObjects() {
        // Based on the polygon alone, which removeMapObjects sets back to null.
        return mPolygon != null;
    }

    @Override
    public void addMapObjects(GoogleMap map, float displayDensity, float symbolSize) {
        // Stored before addArcs runs so the arc width uses this density.
        mDisplayDensity = displayDensity;
        LatLng latLng = new LatLng(mLatitude, mLongitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(mName);
        markerOptions.snippet(mAbout);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.clear_50));
        markerOptions.anchor(0.5f, 0.5f);
        mMarker = map.addMarker(markerOptions);
        // Tagging the marker with this spot lets code that receives the marker look up the spot;
        // the 0.5/0.5 anchor centres the icon on the position.
        mMarker.setTag(this);

        // Triangle pointing along the heading
        PolygonOptions polygonOptions = new PolygonOptions();
        // Vertices lie 70 × symbolSize metres from the centre at heading, heading+120 and
        // heading+240; with symbolSize 1 and heading 0 they sit 70 m away at 0°, 120° and 240°.
        polygonOptions.add(SphericalUtil.computeOffset(latLng, 70.0d * symbolSize, mHeading));
        polygonOptions.add(SphericalUtil.computeOffset(latLng, 70.0d * symbolSize, mHeading + 120.0));
        polygonOptions.add(SphericalUtil.computeOffset(latLng, 70.0d * symbolSize, mHeading + 240.0));
        polygonOptions.strokeWidth(4.0f * mDisplayDensity);
        polygonOptions.strokeColor(getCourseColor());
        polygonOptions.clickable(true);
        mPolygon = map.addPolygon(polygonOptions);

        // Arcs are drawn at 25 and 15 × symbolSize metres, inside the triangle's 70 × symbolSize
        // corners.
        if(isBeaconEnabled()) {
            mArcs = addArcs(map, latLng, 50.0 * symbolSize, getCourseColor());
        }
    }

    @Override
    public void removeMapObjects() {
        if(mMarker != null) {
            mMarker.remove();
        }

        // Clearing the field makes hasMapObjects return false afterwards.
        if(mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }

        if(mArcs != null) {
            for(Polyline arc : mArcs) {
                arc.remove();
            }
        }
    }

    @Override
    public void markAsVisited() {
        // Only the outline colour changes and the arcs are hidden, not removed; the marker is left
        // as it is.
        if(mPolygon != null) {
            mPolygon.setStrokeColor(getCourseDimmedColor());
        }

        if(mArcs != null) {
            for(Polyline arc : mArcs) {
                arc.setVisible(false);
            }
        }
    }
}
