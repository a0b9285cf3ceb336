/*
 * Holds one spot record (document id, name, number and geographic location) and draws it on a
 * Google map. toObject fills the record from a Firestore snapshot and then copies in the snapshot
 * id. addMapObjects draws a circle around the location and, when getDisplayText yields text, a
 * text marker offset from it, both in the color returned by the inherited getCourseColor. It keeps
 * references to what it drew so that removeMapObjects can take them off the map again.
 */
package jp.co.renrirex.playground.lightweight.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.maps.android.SphericalUtil;

import jp.co.renrirex.playground.map.symbol.MapSymbol;

public class LiteSpot extends MapSymbol {

    /**
     * Only toObject sets this after mapping, so it stays null on records built any other way.
     */
    private String id; // from document snapshot
    private String name;
    /**
     * A value of zero or less means no label: getDisplayText returns null and no text marker is
     * drawn.
     */
    private int number;
    /**
     * Must be non-null before addMapObjects, which reads its latitude and longitude directly.
     */
    private GeoPoint location;

    /**
     * Firestore's snapshot.toObject needs a public no-argument constructor to create instances.
     */
    public LiteSpot() { }

    /**
     * Returns null for a null snapshot, or when snapshot.toObject gives null, as it does for a
     * document that does not exist.
     */
    public static LiteSpot toObject(DocumentSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        final LiteSpot s = snapshot.toObject(LiteSpot.class);
        if (s == null) {
            return null;
        }
        s.setId(snapshot.getId());
        return s;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    /*********************************************************************************************
     * GMap renderers
     *********************************************************************************************/

    private Circle mCircle;
    /**
     * Hold the objects from the most recent draw; each addMapObjects call overwrites mCircle and,
     * when text is drawn, mTextMarker.
     */
    private Marker mTextMarker;

    /**
     * Draw spot on the map and hold references to them for removal.
     * @param m GoogleMap handle
     * @param density scale for stroke width and text size
     * @param scale scale for circle radius and text offset
     */
    public void addMapObjects(final GoogleMap m, final float density, final float scale) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        CircleOptions co = new CircleOptions();
        co.center(latLng);
        // Map circle radius is in meters, so this is 50 m scaled (scale 2 gives 100 m); stroke
        // width is in pixels, so density turns 4 into 8 px at density 2.
        co.radius(50.0 * scale);
        co.strokeWidth(4 * density);
        co.strokeColor(getCourseColor());
        co.clickable(false);

        mCircle = m.addCircle(co);

        addTextMarker(m, latLng, getDisplayText(), density, scale);
    }

    /**
     * Remove all elements drawn by the last addMapObjects call.
     */
    public void removeMapObjects() {
        if (mCircle != null) {
            mCircle.remove();
        }
        if (mTextMarker != null) {
            mTextMarker.remove();
        }
    }

    /**
     * Protected so a subclass can supply another label; number 7 gives "7", and 0 gives null,
     * which makes addTextMarker draw nothing.
     */
    protected String getDisplayText() {
        if (number > 0) {
            return number + "";
        } else {
            return null;
        }
    }

    private void addTextMarker(final GoogleMap m, final LatLng latLng, final String positionText, final float density, final float scale) {
        if (TextUtils.isEmpty(positionText)) {
            return;
        }
        // Places the label 80 m times scale from the center at heading 135 degrees (clockwise from
        // north, so south-east), beyond the 50 m times scale circle edge.
        final LatLng textPosition = SphericalUtil.computeOffset(latLng, 80 * scale, 135);

        final Rect bounds = new Rect();

        Paint textPaint = new Paint();
        textPaint.setColor(getCourseColor());
        textPaint.setTextSize(24 * density);
        textPaint.getTextBounds(positionText, 0, positionText.length(), bounds);
        // Bitmap.createBitmap rejects a zero width or height, so text that measures empty gets no
        // marker.
        if ((bounds.width() == 0) || (bounds.height() == 0)) {
            return;
        }

        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // The bitmap is three times the text width and exactly its height; with CENTER alignment
        // the text is drawn at x = width / 2, e.g. bounds 20x30 give a 60x30 bitmap with text
        // centered at x = 30 and the baseline on the bottom edge.
        final Bitmap bmpText = Bitmap.createBitmap(bounds.width() * 3, bounds.height(), conf);
        final Canvas canvasText = new Canvas(bmpText);
        canvasText.drawText(positionText, canvasText.getWidth() / 2, canvasText.getHeight(), textPaint);

        // Anchor 0.5, 0.5 centers the bitmap on textPosition instead of on its bottom middle.
        MarkerOptions mo = new MarkerOptions()
                .position(textPosition)
                .icon(BitmapDescriptorFactory.fromBitmap(bmpText))
                .anchor(0.5f, 0.5f);
        mTextMarker = m.addMarker(mo);
    }
}
