/*
 * Draws one control point on a Google Map and keeps its look in step with the visit state.
 * addMapObjects builds an anchor marker tagged with this spot, a stroked circle (dashed when the
 * number is secret), a small centre dot, beacon arcs when a beacon is enabled, and a text marker
 * offset from the centre. It records the map and scale factor so that markAsVisited and
 * markAsNotVisited can later recolour these objects and rebuild the text marker in dimmed or
 * normal course colour. removeMapObjects clears the stored map, so later visit changes no longer
 * redraw text.
 */
package jp.co.renrirex.playground.map.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.SpotData;

public class ControlSpot extends Spot {

    private List<Polyline> mArcs;
    private Circle mCircle;
    private Circle mDot;
    private Marker mTextMarker;
    /**
     * Compass heading in degrees, clockwise from north, from the centre to the text marker; 135
     * puts the text to the south-east. A new value only takes effect for text markers created
     * afterwards.
     */
    private double mTextHeading = 135;
    /**
     * Starts as the constructor's point value; addNumber inserts at the front, so the newest
     * number comes first in the joined display text.
     */
    private final List<String> mDisplayNumbers;
    /**
     * Guards markAsVisited and markAsNotVisited so that repeated calls with the same state do
     * nothing.
     */
    private boolean mVisited = false;
    /**
     * Set by addMapObjects and cleared by removeMapObjects; the visit-state methods rebuild the
     * text marker only while this is non-null.
     */
    private GoogleMap mMap;
    private float mScaleFactor = 1;

    public ControlSpot(String id,
                       int pointValue,
                       String label,
                       Map<String, Object> options,
                       SpotData spotData) {
        super(id,
                Spot.Type.CONTROL,
                pointValue,
                label,
                spotData.getName(),
                spotData.getAbout(),
                spotData.getLocation().getLatitude(),
                spotData.getLocation().getLongitude(),
                options,
                spotData.getBeacon(),
                spotData.getImageUrl());
        mOptions = options;
        mSpotData = spotData;

        mDisplayNumbers = new ArrayList<String>();
        mDisplayNumbers.add(pointValue + "");
    }

    @Override
    public String getTypeName() {
        return "control";
    }

    @Override
    public String getMapText() {
        // Checks run in order: a label wins, then a no-points spot shows no text, then a secret
        // number shows "?", and otherwise the single inherited mNumber is used, not the joined
        // display numbers.
        if (hasLabel()) {
            return mLabel;
        } else if (isNoPoints()) {
            return null;
        } else if (isNumberTextSecret()) {
            return "?";
        } else {
            return mNumber + "";
        }
    }

    @Override
    public String getNumbersText() {
        if (isNumberTextSecret()) {
            return "?";
        }
        return mNumber + "";
    }

    @Override
    public String getTitle() {
        // A no-points spot is titled by its name; a labelled spot shows the label with its points,
        // for example "A (30 pt)".
        if (isNoPoints()) {
            return getName();
        }

        if (hasLabel()) {
            return getLabel() + " (" + getNumber() + " pt)";
        }

        if (isNumberTextSecret()) {
            return "?";
        }

        return getNumber() + "";
    }

    @Override
    public String getSubtitle() {
        return isNoPoints() ? getSubname() : getName();
    }

    @Override
    public boolean hasMapObjects() {
        // The circle is created only when the symbol is not secret, and removeMapObjects resets it
        // to null, so this reports whether drawn objects are live.
        return mCircle != null;
    }

    @Override
    public void addMapObjects(GoogleMap map, float density, float scaleFactor) {
        mMap = map;
        mDisplayDensity = density;
        mScaleFactor = scaleFactor;

        // Even for a secret symbol, the map, density and scale are stored first, so state methods
        // can still run later without drawing anything.
        if (isMapSymbolSecret()) {
            return;
        }

        boolean isPause = isPauseLegStartOrEnd() || isPauseSpot();
        // This local flag drives colour only: a negative number counts as no-points unless the
        // number text is secret.
        boolean isNoPoints = (mNumber < 0) && !isNumberTextSecret();
        int strokeColor = getCourseColor(isPause, isNoPoints);
        int fillColor = getCourseLightColor(isPause, isNoPoints);

        LatLng center = new LatLng(mLatitude, mLongitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(center);
        markerOptions.title(mName);
        markerOptions.snippet(mAbout);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.clear_50));
        markerOptions.anchor(0.5f, 0.5f);
        mMarker = map.addMarker(markerOptions);
        // The tag lets a marker tap be resolved back to this spot object.
        mMarker.setTag(this);

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(center);
        // Circle radii are in metres, so the ring grows with the scale factor; for example, a
        // scale of 1.5 gives 75 m.
        double radius = 50.0 * scaleFactor;
        circleOptions.radius(radius);
        circleOptions.strokeWidth(4 * mDisplayDensity);
        circleOptions.strokeColor(strokeColor);

        if (isNumberTextSecret()) {
            // The dash and gap lengths are in pixels. For example, a scale of 1 and a density of 2
            // give 16 px dashes and 16 px gaps.
            float lineLength = 8 * scaleFactor * mDisplayDensity;
            List<PatternItem> pattern = Arrays.asList(new Dash(lineLength), new Gap(lineLength));
            circleOptions.strokePattern(pattern);
        }

        circleOptions.clickable(true);
        mCircle = map.addCircle(circleOptions);

        CircleOptions dotOptions = new CircleOptions();
        dotOptions.center(center);
        // This radius is in metres yet scales with density; a density of 3 gives a 1.5 m dot.
        dotOptions.radius(0.5 * mDisplayDensity);
        dotOptions.strokeWidth(0);
        dotOptions.strokeColor(fillColor);
        dotOptions.fillColor(fillColor);
        dotOptions.clickable(false);
        mDot = map.addCircle(dotOptions);

        if (isBeaconEnabled()) {
            // The arcs use the same radius and colour as the ring so that they overlay it.
            mArcs = addArcs(map, center, radius, strokeColor);
        }

        addTextMarker(map, center, getDisplayText(), scaleFactor, strokeColor);
    }

    @Override
    public void removeMapObjects() {
        if (mMarker != null) {
            mMarker.remove();
        }
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        if (mDot != null) {
            mDot.remove();
        }
        if (mArcs != null) {
            for (Polyline line : mArcs) {
                line.remove();
            }
        }
        if (mTextMarker != null) {
            mTextMarker.remove();
        }
        mMap = null;
    }

    public void setTextHeading(double textHeading) {
        mTextHeading = textHeading;
    }

    public double getTextHeading() {
        return mTextHeading;
    }

    private void addTextMarker(GoogleMap map, LatLng latLng, String text, float scaleFactor, int color) {
        // Null or empty text, as happens for no-points spots, produces no text marker and leaves
        // mTextMarker unchanged.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The text centre is placed 80 m times the scale factor from the spot along mTextHeading;
        // a scale of 0.5 gives 40 m.
        double distance = 80 * scaleFactor;
        LatLng textLatLng = SphericalUtil.computeOffset(latLng, distance, mTextHeading);

        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(24 * mDisplayDensity);
        paint.getTextBounds(text, 0, text.length(), rect);
        // Text with zero-sized bounds would need a zero-sized bitmap, so the method returns
        // without adding a marker.
        if (rect.width() == 0 || rect.height() == 0) {
            return;
        }

        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // The bitmap is three times the text width, and the text is centred horizontally with its
        // baseline on the bottom edge.
        Bitmap bitmap = Bitmap.createBitmap(rect.width() * 3, rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, canvas.getWidth() / 2, canvas.getHeight(), paint);

        MarkerOptions options = new MarkerOptions();
        options.position(textLatLng);
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        options.anchor(0.5f, 0.5f);
        mTextMarker = map.addMarker(options);
    }

    public void addNumber(int number) {
        // For example, a spot built with 10 becomes ["3","10"] after addNumber(3) and displays
        // "3/10".
        mDisplayNumbers.add(0, number + "");
    }

    public String getDisplayText() {
        if (!TextUtils.isEmpty(mLabel)) {
            return mLabel;
        }

        if (isNoPoints()) {
            return null;
        }

        if (isNumberTextSecret()) {
            return "?";
        } else {
            return TextUtils.join("/", mDisplayNumbers);
        }
    }

    public void updateDisplayText(GoogleMap map, float scaleFactor) {
        if (mTextMarker != null) {
            mTextMarker.remove();
        }
        // The spot counts as visited when the dot is missing or hidden, not from mVisited. The
        // text is placed around the given map and scale without updating mMap or mScaleFactor.
        boolean visited = (mDot == null || !mDot.isVisible());

        boolean isPause = isPauseLegStartOrEnd() || isPauseSpot();
        boolean isNoPoints = (mNumber < 0) && !isNumberTextSecret();
        int color;
        if (visited) {
            color = getCourseDimmedColor(isPause, isNoPoints);
        } else {
            color = getCourseColor(isPause, isNoPoints);
        }
        LatLng latLng = new LatLng(mLatitude, mLongitude);
        addTextMarker(map, latLng, getDisplayText(), scaleFactor, color);
    }

    @Override
    public void markAsVisited() {
        if (mVisited) {
            return;
        }

        boolean isPause = isPauseLegStartOrEnd() || isPauseSpot();
        boolean isNoPoints = (mNumber < 0) && !isNumberTextSecret();
        int color = getCourseDimmedColor(isPause, isNoPoints);
        if (mCircle != null) {
            mCircle.setStrokeColor(color);
        }
        if (mDot != null) {
            mDot.setVisible(false);
        }
        if (mArcs != null) {
            for (Polyline line : mArcs) {
                line.setVisible(false);
            }
        }
        if (mTextMarker != null) {
            // The text colour is baked into the bitmap, so the marker is rebuilt around the
            // original anchor marker's position rather than recoloured.
            mTextMarker.remove();
            if (mMap != null) {
                addTextMarker(mMap, mMarker.getPosition(), getDisplayText(), mScaleFactor, color);
            }
        }
        mVisited = true;
    }

    @Override
    public void markAsNotVisited() {
        if (!mVisited) {
            return;
        }

        boolean isPause = isPauseLegStartOrEnd() || isPauseSpot();
        boolean isNoPoints = (mNumber < 0) && !isNumberTextSecret();
        int color = getCourseColor(isPause, isNoPoints);
        if (mCircle != null) {
            mCircle.setStrokeColor(color);
        }

        if (mDot != null) {
            mDot.setVisible(true);
        }

        if (mArcs != null) {
            for (Polyline line : mArcs) {
                line.setVisible(true);
            }
        }

        if (mTextMarker != null) {
            mTextMarker.remove();
            if (mMap != null) {
                addTextMarker(mMap, mMarker.getPosition(), getDisplayText(), mScaleFactor, color);
            }
        }

        mVisited = false;
    }

    public boolean isVisited() {
        return mVisited;
    }

    @Override
    public void setSnapshotMode(boolean display) {
        if (mTextMarker != null) {
            mTextMarker.setVisible(!display);
        }
        if (mCircle == null) {
            return;
        }
        boolean isPause = isPauseLegStartOrEnd() || isPauseSpot();
        boolean isNoPoints = (mNumber < 0) && !isNumberTextSecret();
        int color;
        if (!display && mVisited) {
            color = getCourseDimmedColor(isPause, isNoPoints);
        } else {
            color = getCourseColor(isPause, isNoPoints);
        }
        mCircle.setStrokeColor(color);
        if (display) {
            mCircle.setStrokeWidth(2 * mDisplayDensity);
        } else {
            mCircle.setStrokeWidth(4 * mDisplayDensity);
        }
    }
}
