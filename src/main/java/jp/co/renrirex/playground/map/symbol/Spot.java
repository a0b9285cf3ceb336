/*
 * Abstract base for a course spot on a map: it holds the position, descriptive text and two loose
 * key-value maps, one for options and one for beacon settings. Pause and secret settings are read
 * from the options map by string key, and beacon settings from the beacon map, with absent keys
 * treated as off. Subclasses supply titles and text, draw and remove their own map objects, and
 * change them when visited. The shared arc helpers draw concentric arc pairs, using the density
 * that a subclass stores before it draws.
 */
package jp.co.renrirex.playground.map.symbol;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.firestore.GeoPoint;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.map.model.SpotData;

import org.apache.commons.collections4.CollectionUtils;

public abstract class Spot extends MapSymbol {
    public static final String TYPE_START = "start";
    public static final String TYPE_CONTROL = "control";
    public static final String TYPE_FINISH = "finish";

    public static final String OPTION_PAUSE_KEY = "pause";

    public static final String OPTION_PAUSE_LEG_START = "legStart";
    public static final String OPTION_PAUSE_LEG_END = "legEnd";
    public static final String OPTION_PAUSE_SPOT = "spot";

    public static final String OPTION_SECRET_KEY = "secret";

    public static final String OPTION_SECRET_ALL = "all";
    public static final String OPTION_SECRET_NUMBER = "number";

    public static final String OPTION_BEACON_ENABLED_KEY = "enabled";
    public static final String OPTION_BEACON_NAMESPACE_ID_KEY = "namespaceId";
    public static final String OPTION_BEACON_INSTANCE_IDS_KEY = "instanceIds";
    public static final String OPTION_BEACON_MATCH_TYPE_KEY = "matchType";
    public static final String OPTION_BEACON_RANGE_KEY = "range";
    public static final String OPTION_BEACON_USE_GPS_KEY = "useGps";

    public static final String OPTION_BEACON_MATCH_TYPE_ANY = "any";
    public static final String OPTION_BEACON_MATCH_TYPE_ALL = "all";

    public enum Type {
        NONE,
        START,
        CONTROL,
        FINISH,
        START_FINISH,
        GENERIC
    }

    protected String mSpotId;
    protected Type mType;
    protected int mNumber;
    protected String mLabel;
    protected String mName;
    protected String mAbout;
    protected double mLatitude;
    protected double mLongitude;
    protected String mImageUrl;
    protected String mSubname;
    protected String mMarkerImage;
    protected Map<String, Object> mOptions;
    protected Map<String, Object> mBeacon;

    /**
     * Starts false and changes only through setNoPoints; nothing in this class reads it.
     */
    protected boolean mNoPoints = false;

    protected File mImageFile;
    protected Quiz mQuiz;

    protected SpotData mSpotData;

    protected Marker mMarker;

    /**
     * Used by addArc for line width until a subclass overwrites it when drawing; with the default
     * 2.0 an arc is 6 px wide.
     */
    protected float mDisplayDensity = 2.0f;

    public Spot(String spotId, Type type, int number, String label, String name, String about, double latitude, double longitude, Map<String, Object> options, Map<String, Object> beacon, String imageUrl, String subname, String markerImage) {
        mSpotId = spotId;
        mType = type;
        mNumber = number;
        mLabel = label;
        mName = name;
        mAbout = about;
        mLatitude = latitude;
        mLongitude = longitude;
        mImageUrl = imageUrl;
        mSubname = subname;
        mMarkerImage = markerImage;
        mOptions = options;
        mBeacon = beacon;
    }

    /**
     * Leaves subname and marker image null.
     */
    public Spot(String spotId, Type type, int number, String label, String name, String about, double latitude, double longitude, Map<String, Object> options, Map<String, Object> beacon, String imageUrl) {
        this(spotId, type, number, label, name, about, latitude, longitude, options, beacon, imageUrl, null, null);
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public abstract String getTypeName();

    public abstract String getTitle();

    public abstract String getSubtitle();

    public String getSpotId() {
        return mSpotId;
    }

    public Type getType() {
        return mType;
    }

    public int getNumber() {
        return mNumber;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * True only for a non-null, non-empty label, so a spot built with a null label, as StartSpot
     * does, reports false.
     */
    public boolean hasLabel() {
        return !TextUtils.isEmpty(mLabel);
    }

    public String getName() {
        return mName;
    }

    public String getAbout() {
        return mAbout;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getSubname() {
        return mSubname;
    }

    public String getMarkerImage() {
        return mMarkerImage;
    }

    public abstract String getMapText();

    public abstract String getNumbersText();

    public boolean isNoPoints() {
        return mNoPoints;
    }

    public void setNoPoints(boolean noPoints) {
        mNoPoints = noPoints;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(mLatitude, mLongitude);
    }

    /**
     * Builds a new GeoPoint from the stored coordinates on every call and converts it through
     * MapUtils.
     */
    public Location getLocation() {
        return MapUtils.toLocation(getGeoPoint());
    }

    public File getImageFile() {
        return mImageFile;
    }

    public void setImageFile(File imageFile) {
        this.mImageFile = imageFile;
    }

    public Quiz getQuiz() {
        return mQuiz;
    }

    public void setQuiz(Quiz quiz) {
        mQuiz = quiz;
    }

    public Map<String, Object> getOptions() {
        return mOptions;
    }

    public void setOptions(Map<String, Object> options) {
        mOptions = options;
    }

    public Map<String, Object> getBeacon() {
        return mBeacon;
    }

    public void setBeacon(Map<String, Object> beacon) {
        mBeacon = beacon;
    }

    public SpotData getSpotData() {
        return mSpotData;
    }

    /**
     * True when the pause option is either "legStart" or "legEnd".
     */
    public boolean isPauseLegStartOrEnd() {
        return isPauseLegStart() || isPauseLegEnd();
    }

    public boolean isPauseLegStart() {
        return OPTION_PAUSE_LEG_START.equals(getPauseOption());
    }

    public boolean isPauseLegEnd() {
        return OPTION_PAUSE_LEG_END.equals(getPauseOption());
    }

    public boolean isPauseSpot() {
        return OPTION_PAUSE_SPOT.equals(getPauseOption());
    }

    /**
     * Returns null when there is no options map or no "pause" key; a value stored under that key
     * that is not a String throws ClassCastException.
     */
    public String getPauseOption() {
        if(mOptions == null) {
            return null;
        }

        return (String) mOptions.get(OPTION_PAUSE_KEY);
    }

    /**
     * All four conditions must hold: a beacon map exists, "enabled" is Boolean true, the namespace
     * id is non-empty and the instance id list is non-empty. A missing "enabled" entry counts as
     * disabled, and the earlier null check on mBeacon is what keeps the later getters from
     * dereferencing null.
     */
    public boolean isBeaconEnabled() {
        if(mBeacon == null) {
            return false;
        }

        Boolean enabled = (Boolean) mBeacon.get(OPTION_BEACON_ENABLED_KEY);

        if(enabled == null || !enabled) {
            return false;
        }

        if(TextUtils.isEmpty(getBeaconNamespaceId())) {
            return false;
        }

        if(CollectionUtils.isEmpty(getBeaconInstanceIds())) {
            return false;
        }

        return true;
    }

    /**
     * Reads mBeacon without a null check, so callers need a non-null beacon map, as
     * isBeaconEnabled ensures before it calls this.
     */
    public String getBeaconNamespaceId() {
        return (String) mBeacon.get(OPTION_BEACON_NAMESPACE_ID_KEY);
    }

    @SuppressWarnings("unchecked")
    public List<String> getBeaconInstanceIds() {
        return (List<String>) mBeacon.get(OPTION_BEACON_INSTANCE_IDS_KEY);
    }

    public String getBeaconMatchType() {
        return (String) mBeacon.get(OPTION_BEACON_MATCH_TYPE_KEY);
    }

    public boolean isBeaconMatchTypeAll() {
        return OPTION_BEACON_MATCH_TYPE_ALL.equals(getBeaconMatchType());
    }

    /**
     * Double.MAX_VALUE is the marker for "no range given", so a stored range of 5 gives true and a
     * missing key gives false.
     */
    public boolean hasBeaconRange() {
        return getBeaconRange() < Double.MAX_VALUE;
    }

    /**
     * Accepts any Number, so an Integer, Long or Double stored in the map all convert through
     * doubleValue.
     */
    public double getBeaconRange() {
        Number range = (Number) mBeacon.get(OPTION_BEACON_RANGE_KEY);

        if(range == null) {
            return Double.MAX_VALUE;
        } else {
            return range.doubleValue();
        }
    }

    /**
     * For a beacon-enabled spot, GPS counts only when "useGps" is Boolean true; otherwise the
     * answer depends only on getLocation returning non-null.
     */
    public boolean isGpsEnabled() {
        if(isBeaconEnabled()) {
            Boolean enabled = (Boolean) mBeacon.get(OPTION_BEACON_USE_GPS_KEY);

            if(enabled == null || !enabled) {
                return false;
            }
        } else {
            if(getLocation() == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * "number" hides only the number text, while "all" hides both the number text and the map
     * symbol, so "all" makes this and isMapSymbolSecret true together.
     */
    public boolean isNumberTextSecret() {
        return OPTION_SECRET_NUMBER.equals(getSecretOption()) || OPTION_SECRET_ALL.equals(getSecretOption());
    }

    public boolean isMapSymbolSecret() {
        return OPTION_SECRET_ALL.equals(getSecretOption());
    }

    public String getSecretOption() {
        if(mOptions == null) {
            return null;
        }

        return (String) mOptions.get(OPTION_SECRET_KEY);
    }

    public abstract boolean hasMapObjects();

    public abstract void addMapObjects(GoogleMap map, float displayDensity, float symbolSize);

    public abstract void removeMapObjects();

    public abstract void markAsVisited();
    /**
     * Does nothing by default.
     */
    public void markAsNotVisited() {}

    /**
     * Draws four arcs: for each of two radii, 0.5 and 0.3 of the given radius, one arc spans
     * headings 45–135 and one spans 225–315, so they face each other on opposite sides. With
     * radius 50 the arcs lie 25 m and 15 m from the centre. The list is returned so the caller can
     * hide or remove the arcs later.
     */
    protected List<Polyline> addArcs(GoogleMap map, LatLng latLng, double radius, int color) {
        List<Polyline> arcs = new ArrayList<>();
        arcs.add(addArc(map, latLng, radius * 0.5, 45.0, 135.0, color));
        arcs.add(addArc(map, latLng, radius * 0.5, 225.0, 315.0, color));
        arcs.add(addArc(map, latLng, radius * 0.3, 45.0, 135.0, color));
        arcs.add(addArc(map, latLng, radius * 0.3, 225.0, 315.0, color));
        return arcs;
    }

    /**
     * Adds one point per whole degree from "from" to "to" inclusive, so 45–135 gives 91 points,
     * each offset by radius metres along the sphere from the centre. Line width is 3 times
     * mDisplayDensity, and the line is not clickable, so clicks fall through to other objects.
     */
    private Polyline addArc(GoogleMap map, LatLng latLng, double radius, double from, double to, int color) {
        PolylineOptions options = new PolylineOptions();
        for(double heading = from; heading <= to; heading += 1) {
            options.add(SphericalUtil.computeOffset(latLng, radius, heading));
        }
        options.width(3.0f * mDisplayDensity);
        options.color(color);
        options.clickable(false);
        return map.addPolyline(options);
    }
}
