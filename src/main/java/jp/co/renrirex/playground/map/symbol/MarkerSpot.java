/*
 * Draws a point-scoring control on a Google Map as an image marker, plus a circle and a bitmap
 * text label when there is map text. A label wins as text, no-points spots show none, and a secret
 * number shows "?". addMapObjects draws nothing when the symbol itself is secret. markAsVisited
 * swaps the marker to the visited image, dims the circle and hides the label. The marker image ids
 * are read when drawing and when marking visited, so their setters must run before those calls to
 * take effect.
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
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.SpotData;

public class MarkerSpot extends Spot {
    /**
     * Default to the on and off marker drawables until the setters replace them.
     */
    private int mDefaultMarkerId, mVisitedMarkerId;
    private Circle mCircle;
    private Marker mTextMarker;

    /**
     * Always Type.CONTROL; unlike GenericSpot, it also passes the subname and marker image to the
     * parent.
     */
    public MarkerSpot(String id, int number, String label,
                      Map<String, Object> options, SpotData spotData) {
        super(id, Type.CONTROL, number, label,
                spotData.getName(), spotData.getAbout(),
                spotData.getLocation().getLatitude(), spotData.getLocation().getLongitude(),
                options, spotData.getBeacon(), spotData.getImageUrl(),
                spotData.getSubname(), spotData.getMarkerImage());

        mOptions = options;
        mSpotData = spotData;

        mDefaultMarkerId = R.drawable.marker_on;
        mVisitedMarkerId = R.drawable.marker_off;
    }

    @Override
    public String getTypeName() {
        return "control";
    }

    @Override
    public String getMapText() {

        // A label always wins. No-points spots without a label get null, so no circle or text is
        // drawn. Otherwise the number is shown, or "?" while it is secret.
        if (hasLabel()) {

            return mLabel;

        } else if (isNoPoints()) {

            return null;

        } else {

            if (isNumberTextSecret()) {

                return "?";

            } else {

                return "" + mNumber;
            }
        }
    }

    @Override
    public String getNumbersText() {

        if (isNumberTextSecret()) {

            return "?";

        } else {

            return "" + mNumber;
        }
    }

    @Override
    public String getTitle() {

        // For example, label "Lake" and number 10 give "Lake (10 pt)"; this path shows the number
        // even when the number text is secret.
        if (isNoPoints()) {

            return getName();

        } else {

            if (hasLabel()) {

                return getLabel() + " (" + getNumber() + " pt)";

            } else {

                if (isNumberTextSecret()) {

                    return "?";

                } else {

                    return "" + getNumber();
                }
            }
        }
    }

    @Override
    public String getSubtitle() {

        // No-points spots have no point title, so the name moves up into the title and the subname
        // fills the subtitle.
        if (isNoPoints()) {

            return getSubname();

        } else {

            return getName();
        }
    }

    @Override
    public boolean hasMapObjects() {
        // True only when a circle was drawn, which needs non-empty map text; a marker alone does
        // not count.
        return mCircle != null;
    }

    @Override
    public void addMapObjects(GoogleMap map, float displayDensity, float symbolStrokeSize) {

        mDisplayDensity = displayDensity;

        // A secret symbol creates no map objects, so markAsVisited and removeMapObjects find
        // nothing to change.
        if (isMapSymbolSecret()) {

            return;

        } else {

            LatLng latLng = new LatLng(mLatitude, mLongitude);

            MarkerOptions markerOpts = new MarkerOptions();
            markerOpts.position(latLng);
            markerOpts.title(mName);

            // The snippet is the subname for no-points spots and the about text otherwise.
            if (mNoPoints) {

                markerOpts.snippet(mSubname);

            } else {

                markerOpts.snippet(mAbout);
            }

            markerOpts.icon(BitmapDescriptorFactory.fromResource(mDefaultMarkerId));
            markerOpts.anchor(0.5f, 0.5f);
            // Opens the info window from the top center of the icon rather than from its middle.
            markerOpts.infoWindowAnchor(0.5f, 0.0f);

            mMarker = map.addMarker(markerOpts);
            mMarker.setTag(this);

            String text = getMapText();

            if (!TextUtils.isEmpty(text)) {

                CircleOptions circleOpts = new CircleOptions();
                circleOpts.center(latLng);
                circleOpts.radius(50.0d * symbolStrokeSize);
                circleOpts.strokeWidth(1.5f * mDisplayDensity);
                circleOpts.strokeColor(getCourseColor());

                // With symbolStrokeSize 1 and density 2, the secret circle has 16 px dashes and
                // gaps of equal length.
                if (isNumberTextSecret()) {

                    float secretFont = 8.0f * symbolStrokeSize * mDisplayDensity;

                    List<PatternItem> pattern = Arrays.asList(
                            new Dash(secretFont),
                            new Gap(secretFont));

                    circleOpts.strokePattern(pattern);
                }

                circleOpts.clickable(true);

                mCircle = map.addCircle(circleOpts);

                addTextMarker(map, latLng, text, symbolStrokeSize);
            }
        }
    }

    @Override
    public void removeMapObjects() {

        if (mMarker != null) {
            mMarker.remove();
        }

        if (mCircle != null) {
            mCircle.remove();
            // Clearing the handle makes hasMapObjects false once the spot is removed.
            mCircle = null;
        }

        if (mTextMarker != null) {
            mTextMarker.remove();
        }
    }

    private void addTextMarker(GoogleMap map, LatLng latLng, String text, float symbolStrokeSize) {

        // Repeats the caller's empty check, so the method is safe to call with null or empty text.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        LatLng textPos = SphericalUtil.computeOffset(latLng, 80.0f * symbolStrokeSize, 135);

        Rect textBounds = new Rect();
        Paint paint = new Paint();
        // Always uses the default purple, because controls here have no pause or disabled state.
        paint.setColor(getCourseColor());
        paint.setTextSize(24.0f * mDisplayDensity);
        paint.getTextBounds(text, 0, text.length(), textBounds);

        if (textBounds.width() == 0 || textBounds.height() == 0) {
            return;
        }

        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // The bitmap is three times the text width and the text is centered in it; for example, 30
        // x 20 px of text gives a 90 x 20 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(textBounds.width() * 3, textBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, canvas.getWidth() / 2, canvas.getHeight(), paint);

        MarkerOptions textOpts = new MarkerOptions();
        textOpts.position(textPos);
        textOpts.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        textOpts.anchor(0.5f, 0.5f);

        mTextMarker = map.addMarker(textOpts);
    }

    @Override
    public void markAsVisited() {

        if (mMarker != null) {
            // Swaps to the visited image; the id in use is the one set at the moment of this call.
            mMarker.setIcon(BitmapDescriptorFactory.fromResource(mVisitedMarkerId));
        }

        if (mCircle != null) {
            mCircle.setStrokeColor(getCourseDimmedColor());
        }

        if (mTextMarker != null) {
            // Hides the label rather than removing it, so removeMapObjects can still remove it
            // later.
            mTextMarker.setVisible(false);
        }
    }

    /**
     * A zero id is ignored and the current image stays, which protects against missing resources.
     */
    public void setDefaultMarkerId(int resId) {

        if (resId != 0) {
            mDefaultMarkerId = resId;
        }
    }

    public void setVisitedMarkerId(int resId) {

        if (resId != 0) {
            mVisitedMarkerId = resId;
        }
    }
}
