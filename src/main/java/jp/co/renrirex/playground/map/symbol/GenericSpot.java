/*
 * Draws one course spot on a Google Map. It is made of a tagged marker, a stroked circle whose
 * dash pattern shows the secrecy flags, a small center dot, optional beacon arcs and a bitmap text
 * label placed to the southeast. addMapObjects creates these objects and keeps their handles in
 * fields. setPosition, redraw and removeMapObjects then act only on the handles that are non-null.
 * Text depends on mType: getMapText feeds the label, getSnippetText feeds the snippet and
 * subtitle, and both use getNumbersText for controls. Colors are gray for Type.NONE and
 * pause-aware course colors otherwise.
 */
package jp.co.renrirex.playground.map.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.SpotData;

public class GenericSpot extends Spot {
    private Circle mCircle;
    private Circle mDot;
    private Marker mTextMarker;
    /**
     * Set only when the beacon is enabled during addMapObjects and null otherwise, so
     * removeMapObjects checks it before removing the arcs.
     */
    private List<Polyline> mArcs;
    /**
     * Control numbers shown joined by slashes; when null or empty, getNumbersText falls back to
     * the single mNumber.
     */
    private List<Integer> mNumbers;

    /**
     * Always starts as Type.NONE with number 0, no label and no options; the setters below assign
     * the course role later.
     */
    public GenericSpot(String id, SpotData spotData) {
        this(id, 0, null,
                spotData.getName(), spotData.getAbout(),
                spotData.getLocation().getLatitude(), spotData.getLocation().getLongitude(),
                null, spotData.getBeacon(), spotData.getImageUrl());
    }

    public GenericSpot(String id, int number, String label, String name, String about,
                       double lat, double lng, Map<String, Object> options,
                       Map<String, Object> beacon, String image) {
        // Type.NONE is fixed here whatever the caller passes, so setType is the only way to give
        // the spot a course role.
        super(id, Type.NONE, number, label, name, about, lat, lng, options, beacon, image);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getSubtitle() {
        return getSnippetText();
    }

    public List<Integer> getNumbers() {
        return mNumbers;
    }

    public void setNumbers(List<Integer> numbers) {
        mNumbers = numbers;
    }

    /**
     * These setters only change state; the drawn circle colors and label follow only after redraw
     * is called.
     */
    public void setType(Type type) {
        mType = type;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public String getTypeName() {
        return "";
    }

    /**
     * Stores the new coordinates and moves the marker, circle and text label if they were already
     * drawn.
     */
    public void setPosition(LatLng latLng) {

        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;

        if (mMarker != null) {

            mMarker.setPosition(latLng);
        }

        if (mCircle != null) {

            mCircle.setCenter(latLng);
        }

        if (mTextMarker != null) {

            // Places the label 80 m away at heading 135 degrees (southeast); addTextMarker uses 80
            // m times symbolStrokeSize instead.
            LatLng textPos = SphericalUtil.computeOffset(latLng, 80, 135);
            mTextMarker.setPosition(textPos);
        }
    }

    @Override
    public String getMapText() {

        // A control prefers its label and otherwise shows its numbers; start and finish types get
        // fixed short codes, and any other type gets "" so no text marker is drawn.
        if (mType == Type.CONTROL) {

            if (!TextUtils.isEmpty(mLabel)) {
                return mLabel;
            }

            return getNumbersText();

        } else if (mType == Type.START_FINISH) {

            return "S+F";

        } else if (mType == Type.START) {

            return "S";

        } else if (mType == Type.FINISH) {

            return "F";
        }

        return "";
    }

    private String getSnippetText() {

        if (mType == Type.CONTROL) {

            // With label "A" and numbers [3, 7] the snippet is "A (3/7)".
            if (hasLabel()) {

                return mLabel + " (" + getNumbersText() + ")";
            }

            return getNumbersText();

        } else if (mType == Type.START_FINISH) {

            return "Start & Finish";

        } else if (mType == Type.START) {

            return "Start";

        } else if (mType == Type.FINISH) {

            return "Finish";
        }

        // Types without text give null, which becomes the marker snippet and the subtitle.
        return null;
    }

    /**
     * Only controls have numbers. For example, numbers [3, 7] give "3/7", and null or empty
     * numbers with mNumber 5 give "5".
     */
    @Override
    public String getNumbersText() {

        if (mType == Type.CONTROL) {

            if (mNumbers != null && mNumbers.size() > 0) {

                StringBuilder text = new StringBuilder();

                for (Integer number : mNumbers) {

                    if (text.length() > 0) {
                        text.append("/");
                    }

                    text.append(number);
                }

                return text.toString();

            } else {

                return "" + mNumber;
            }

        } else {

            return "";
        }
    }

    @Override
    public boolean hasMapObjects() {
        // Uses the circle as the sign of being drawn, because removeMapObjects nulls it.
        return mCircle != null;
    }

    @Override
    public void addMapObjects(GoogleMap map, float displayDensity, float symbolStrokeSize) {

        // Kept because redraw and addTextMarker scale sizes by the density of this first draw.
        mDisplayDensity = displayDensity;

        LatLng latLng = new LatLng(mLatitude, mLongitude);

        MarkerOptions markerOpts = new MarkerOptions();
        markerOpts.position(latLng);
        markerOpts.title(mName);
        markerOpts.snippet(getSnippetText());
        markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.clear_50));
        markerOpts.anchor(0.5f, 0.5f);

        mMarker = map.addMarker(markerOpts);
        // The tag lets a marker event be mapped back to this spot object.
        mMarker.setTag(this);

        int strokeColor, dotStrokeColor, dotFillColor;
        boolean isPauseLeg;

        // Type.NONE draws everything gray. Other types use blue when the spot starts or is a pause
        // leg, and purple otherwise, with the dot in the lighter variant.
        if (mType == Type.NONE) {

            strokeColor = courseGrayColor();
            dotStrokeColor = courseGrayColor();
            dotFillColor = courseGrayColor();

        } else {

            isPauseLeg = isPauseLegStart() || isPauseSpot();

            strokeColor = getCourseColor(isPauseLeg, false);
            dotStrokeColor = getCourseLightColor(isPauseLeg, false);
            dotFillColor = getCourseLightColor(isPauseLeg, false);
        }

        CircleOptions circleOpts = new CircleOptions();
        circleOpts.center(latLng);
        // The radius is in meters, so it scales with zoom; for example, symbolStrokeSize 1.5 gives
        // a 75 m circle.
        double baseRange = 50.0d * symbolStrokeSize;
        circleOpts.radius(baseRange);
        circleOpts.strokeWidth(4.0f * mDisplayDensity);
        circleOpts.strokeColor(strokeColor);

        // With symbolStrokeSize 1 and density 2, the secret-symbol pattern is a 16 px dash and a
        // 32 px gap, and the secret-number pattern is a 32 px dash and a 16 px gap.
        float baseScale = symbolStrokeSize * mDisplayDensity;

        if (isMapSymbolSecret()) {

            List<PatternItem> pattern = Arrays.asList(
                    new Dash(8.0f * baseScale),
                    new Gap(16.0f * baseScale));

            circleOpts.strokePattern(pattern);

        } else if (isNumberTextSecret()) {

            List<PatternItem> pattern = Arrays.asList(
                    new Dash(16.0f * baseScale),
                    new Gap(8.0f * baseScale));

            circleOpts.strokePattern(pattern);

        } else {

            // A null pattern draws a solid stroke.
            circleOpts.strokePattern(null);
        }

        circleOpts.clickable(true);

        mCircle = map.addCircle(circleOpts);

        CircleOptions dotOpts = new CircleOptions();
        dotOpts.center(latLng);
        dotOpts.radius(0.5d * mDisplayDensity);
        dotOpts.strokeWidth(0.0f);
        dotOpts.strokeColor(dotStrokeColor);
        dotOpts.fillColor(dotFillColor);
        dotOpts.clickable(false);

        mDot = map.addCircle(dotOpts);

        if (isBeaconEnabled()) {

            // Arcs share the circle's radius and stroke color and are kept so removeMapObjects can
            // remove them.
            mArcs = addArcs(map, latLng, baseRange, strokeColor);
        }

        String text = getMapText();

        // Types with empty map text, such as Type.NONE, get no text marker.
        if (!TextUtils.isEmpty(text)) {

            addTextMarker(map, latLng, text, symbolStrokeSize);
        }
    }

    private void addTextMarker(GoogleMap map, LatLng latLng, String text, float symbolStrokeSize) {

        // The label center is 80 m times symbolStrokeSize from the spot, toward the southeast.
        LatLng textPos = SphericalUtil.computeOffset(latLng, 80.0f * symbolStrokeSize, 135);

        Rect textBounds = new Rect();
        Paint paint = new Paint();

        // Secret labels are gray so they match the dashed circle; other labels take the
        // pause-aware course color.
        if (isNumberTextSecret() || isMapSymbolSecret()) {

            paint.setColor(courseGrayColor());

        } else {

            boolean isPauseLeg = isPauseLegStart() || isPauseSpot();

            paint.setColor(getCourseColor(isPauseLeg, false));
        }

        // Sets the size in pixels; density 2 gives 48 px text.
        paint.setTextSize(24.0f * mDisplayDensity);
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // Text that measures zero pixels, such as whitespace, creates no marker and leaves
        // mTextMarker unchanged.
        if (textBounds.width() == 0 || textBounds.height() == 0) {
            return;
        }

        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // The bitmap is three times the text width. Text measuring 30 x 20 px gives a 90 x 20
        // bitmap, and the text is drawn centered at x 45 with its baseline at y 20.
        Bitmap bitmap = Bitmap.createBitmap(textBounds.width() * 3, textBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, canvas.getWidth() / 2, canvas.getHeight(), paint);

        MarkerOptions textOpts = new MarkerOptions();
        textOpts.position(textPos);
        textOpts.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        textOpts.anchor(0.5f, 0.5f);

        mTextMarker = map.addMarker(textOpts);
    }

    /**
     * Recolors and resizes the existing circle and dot for the current type and stroke size, then
     * rebuilds the label because its text may have changed.
     */
    public void redraw(GoogleMap map, float symbolStrokeSize) {

        if (mCircle != null) {

            if (mType == Type.NONE) {

                mCircle.setStrokeColor(courseGrayColor());

            } else {

                boolean isPauseLeg = isPauseLegStart() || isPauseSpot();

                mCircle.setStrokeColor(getCourseColor(isPauseLeg, false));
            }

            mCircle.setRadius(50.0f * symbolStrokeSize);

            float baseScale = symbolStrokeSize * mDisplayDensity;

            if (isMapSymbolSecret()) {

                List<PatternItem> pattern = Arrays.asList(
                        new Dash(8.0f * baseScale),
                        new Gap(16.0f * baseScale));

                mCircle.setStrokePattern(pattern);

            } else if (isNumberTextSecret()) {

                List<PatternItem> pattern = Arrays.asList(
                        new Dash(16.0f * baseScale),
                        new Gap(8.0f * baseScale));

                mCircle.setStrokePattern(pattern);

            } else {

                mCircle.setStrokePattern(null);
            }
        }

        if (mDot != null) {

            if (mType == Type.NONE) {

                mDot.setStrokeColor(courseGrayColor());

            } else {

                boolean isPauseLeg = isPauseLegStart() || isPauseSpot();

                mDot.setStrokeColor(getCourseColor(isPauseLeg, false));
            }
        }

        // The old label is removed and its handle cleared first, so a redraw never leaves two
        // labels. If the new text measures empty, the field stays null.
        if (mTextMarker != null) {

            mTextMarker.remove();
            mTextMarker = null;
        }

        String text = getMapText();

        if (!TextUtils.isEmpty(text)) {

            // Uses the stored coordinates, so the label follows any earlier setPosition call.
            addTextMarker(map, getLatLng(), text, symbolStrokeSize);
        }

        Log.d("GenericSpot", "redraw type:" + mType + " text:" + text);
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

            for (Polyline arc : mArcs) {

                arc.remove();
            }
        }

        if (mTextMarker != null) {
            mTextMarker.remove();
        }
    }

    @Override
    public void markAsVisited() {

    }
}
