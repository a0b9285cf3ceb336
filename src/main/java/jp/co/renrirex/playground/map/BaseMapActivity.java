/*
 * Builds the map symbols for a course on a GoogleMap and frames the camera around them.
 * initializeSpots turns the course's control ids into Spot objects in mAllSpots: start first, then
 * controls, then finish, with start and finish present unless the course is free type. It then
 * draws the spots either in point-course style, with label headings and leg lines, or in score
 * style, with one plain draw per spot. Separate helpers parse whitespace-separated "lat,lng" text
 * into an out-of-bounds polygon or cross markers. Subclasses must set mCourse and mMap before
 * calling initializeSpots, and zoomToFitSpots reads the mAllSpots it fills.
 */
package jp.co.renrirex.playground.map;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.ControlSpot;
import jp.co.renrirex.playground.map.symbol.FinishSpot;
import jp.co.renrirex.playground.map.symbol.ForbiddenCross;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.map.symbol.StartSpot;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.GeoUtils;

/**
 * Abstract base whose subclasses own the map and course and call these helpers once both are
 * ready.
 */
public abstract class BaseMapActivity extends CommonMapActivity {

    protected Course mCourse;
    protected GoogleMap mMap;       // GoogleMap
    /**
     * Order matters: drawPointCourseSpots treats index 0 as the start and the last index as the
     * finish.
     */
    protected List<Spot> mAllSpots;
    protected StartSpot mStartSpot; // スタート
    protected FinishSpot mFinishSpot; // ゴール
    /**
     * Keyed by the spot at the end of each leg; legs too short to show have no entry.
     */
    protected Map<Spot, LegLine> mLegLines;

    protected void initializeSpots(Map<String, SpotData> spotMap) {
        DeviceUtils.getDisplayDensity();

        // A fresh list on every call, so spots from an earlier call are not kept.
        mAllSpots = new ArrayList<>();

        // スタートスポットの処理
        if (!mCourse.isFreeType()) {
            String controlId = mCourse.getStart();
            SpotData spotData = spotMap.get(controlId);
            mStartSpot = new StartSpot(controlId, spotData);
            mAllSpots.add(mStartSpot);
        }

        // チェックポイントの処理
        if (mCourse.isPointType() && mCourse.getControlList() != null) {
            // ポイント戦タイプ

            ControlSpot prevControlSpot = null;
            // Counts from 1 and goes in the constructor slot that score courses use for the score,
            // so it numbers the visit.
            int sequence = 0;
            for (String controlId : mCourse.getControlList()) {
                sequence++;

                // スポットオプション
                Map<String, Object> spotOptions = new HashMap<>();
                // Options are copied into a new map, so the "pause" override below changes only
                // this spot's options and not the course's.
                if (mCourse.getSpotOptions() != null
                        && mCourse.getSpotOptions().get(controlId) != null) {
                    spotOptions.putAll(mCourse.getSpotOptions().get(controlId));
                }
                // スポットオプション処理
                // スポットが連続するとき、足切りルールを適用
                if (prevControlSpot != null
                        && prevControlSpot.isPauseLegStart()
                        && !"legStart".equals(spotOptions.get("pause"))) {
                    // 直前のスポットが足切りの状態（区間開始）のとき
                    spotOptions.put("pause", "legEnd"); // 区間を終える
                }

                // Unlike the score branch, a missing SpotData is not skipped here.
                SpotData spotData = spotMap.get(controlId);
                prevControlSpot = new ControlSpot(
                        controlId, sequence, null, spotOptions, spotData);
                mAllSpots.add(prevControlSpot);

            }

        } else {
            // スコアタイプ

            Map<String, Integer> mapControls = mCourse.getControls();
            Map<String, String> mapControlLabels = mCourse.getControlLabels();
            // This branch also runs for a point-type course whose control list is null, and then
            // the score filter below applies.
            for (String controlId : mCourse.getSortedControlIds()) {
                int score = mapControls.get(controlId);
                // Zero or negative scores are dropped only for point-type courses; score courses
                // keep them.
                if (mCourse.isPointType() && score <= 0) {
                    continue;
                }

                String controlLabel = (mapControlLabels != null)
                        ? mapControlLabels.get(controlId) : null;
                Map<String, Object> spotOptions = new HashMap<>();
                if (mCourse.getSpotOptions() != null) {
                    Map<String, Object> temp = mCourse.getSpotOptions().get(controlId);
                    if (temp != null) spotOptions.putAll(temp);
                }
                SpotData spotData = spotMap.get(controlId);
                // A control with no location data is left off the map rather than built without
                // data.
                if (spotData == null) {
                    continue;
                }
                mAllSpots.add(new ControlSpot(
                        controlId, score, controlLabel, spotOptions, spotData));
            }
        }

        // ゴールスポットの処理
        if (!mCourse.isFreeType()) {
            String controlId = mCourse.getFinish();
            SpotData spotData = spotMap.get(controlId);
            mFinishSpot = new FinishSpot(controlId, spotData);
            mAllSpots.add(mFinishSpot);
        }

        // Point courses get visit-order drawing and leg lines; standard and free courses draw each
        // spot once, in list order.
        if (mCourse.isPointType()) {
            // カスタマイズタイプ
            drawPointCourseSpots(); // Spot描画

            // LegLine（区間線）を描画
            addLegLines();

        } else {
            // 標準タイプとフリータイプ
            drawScoreCourseSpots(); // Spot描画
        }
    }

    /**
     * Uses the same density and course scale for every symbol.
     */
    private void drawScoreCourseSpots() {
        // スポットを表示する
        float density = DeviceUtils.getDisplayDensity();
        float scaleFactor = mCourse.getScaleFactor();
        for (Spot spot : mAllSpots) {
            spot.addMapObjects(mMap, density, scaleFactor);
        }
    }

    /**
     * Walks from finish back to start, so a control visited twice is drawn at its later visit and
     * earlier visits only add their number. Example: start, A(1), B(2), A(3), finish: i=3 draws A
     * with number 3; i=1 finds A in returnMap and adds 1.
     */
    private void drawPointCourseSpots() {
        // ポイント戦/カスタマイズタイプのスポット表示
        float density = DeviceUtils.getDisplayDensity();
        float scaleFactor = mCourse.getScaleFactor();
        Map<String, ControlSpot> returnMap = new HashMap<>();
        for (int i = mAllSpots.size() -1; i >= 0; i--) {
            Spot spot = mAllSpots.get(i);

            // The casts and the i + 1 lookup assume the list holds at least a start and one more
            // spot.
            if (i == 0) {
                // スタートスポット
                StartSpot startSpot = (StartSpot) spot;
                Spot nextSpot = mAllSpots.get(i + 1);
                // Points the start symbol toward the first leg.
                double heading = SphericalUtil.computeHeading(startSpot.getLatLng(), nextSpot.getLatLng());
                startSpot.setHeading(heading);
                startSpot.addMapObjects(mMap, density, scaleFactor);

            } else if (i == mAllSpots.size() -1) {
                // フィニッシュスポット
                spot.addMapObjects(mMap, density, scaleFactor);

            } else {
                // 通常のスポット
                ControlSpot controlSpot = returnMap.get(spot.getSpotId());
                // A repeat visit redraws the existing label text instead of adding a second
                // symbol.
                if (controlSpot != null) {
                    // 復路に点が重なっている
                    controlSpot.addNumber(spot.getNumber());
                    controlSpot.updateDisplayText(mMap, scaleFactor);
                } else {
                    Spot nextSpot = mAllSpots.get(i + 1);
                    Spot prevSpot = mAllSpots.get(i - 1);
                    double nextBearing = SphericalUtil.computeHeading(spot.getLatLng(), nextSpot.getLatLng());
                    double prevBearing = SphericalUtil.computeHeading(spot.getLatLng(), prevSpot.getLatLng());
                    double bearing;
                    // If the two headings differ by less than 180, their average points between
                    // the legs, so 180 is added to place the label outside. Example: next 10, prev
                    // 90 gives an average of 50, so the label goes at 230. Next 170 and prev -170
                    // differ by 340 and average 0, which is already outside.
                    if (Math.abs(nextBearing - prevBearing) < 180) {
                        bearing = (nextBearing + prevBearing) * 0.5 + 180;
                    } else {
                        bearing = (nextBearing + prevBearing) * 0.5;
                    }
                    ControlSpot drawnSpot = (ControlSpot) spot;
                    drawnSpot.setTextHeading(bearing);
                    // Records the first drawn visit, which is the latest in course order, for
                    // earlier visits to reuse.
                    returnMap.put(spot.getSpotId(), drawnSpot);
                    spot.addMapObjects(mMap, density, scaleFactor);
                }
            }
        }
    }

    /**
     * スポット間の区間線を表示
     */
    private void addLegLines() {
        mLegLines = new HashMap<>();
        float density = DeviceUtils.getDisplayDensity();
        Spot prevSpot = null;
        for (Spot spot : mAllSpots) {
            if (prevSpot != null) {
                // Distance in metres between consecutive spots.
                float distance = prevSpot.getLocation().distanceTo(spot.getLocation());
                // Threshold scales with the course: a scale factor of 1.5 needs more than 180 m.
                if (120f * mCourse.getScaleFactor() < distance) {
                    // 前のポイントから一定の距離が以上ある場合のみ区間線を表示する
                    LegLine legLine = new LegLine(
                            prevSpot.getSpotId(), prevSpot.getType(), prevSpot.getLatLng(),
                            spot.getSpotId(), spot.getType(), spot.getLatLng(),
                            prevSpot.isPauseLegStart());
                    legLine.addMapObjects(mMap, density, mCourse.getScaleFactor());
                    // Lets callers find the leg that ends at a given spot.
                    mLegLines.put(spot, legLine);
                }
            }
            // Advances on every spot, so legs are always measured between neighbours, even after a
            // skipped line.
            prevSpot = spot;
        }
    }

    protected void drawOutOfBoundsPolygon(String outOfBoundsString) {
        if (TextUtils.isEmpty(outOfBoundsString)) return;

        PolygonOptions polygonOptions = new PolygonOptions();
        // Splits on single whitespace characters; doubled spaces give empty tokens, which fail the
        // count check and are skipped.
        String[] array = outOfBoundsString.split("\\s");
        for (int i = 0; i < array.length; i++) {
            String[] strArray = array[i].split(",");
            // Polygon vertices need exactly "lat,lng"; extra fields drop the whole point.
            if (strArray.length != 2) {
                continue;
            }

            double lat = Double.parseDouble(strArray[0]);
            double lng = Double.parseDouble(strArray[1]);
            polygonOptions.add(new LatLng(lat, lng));
        }
        float density = DeviceUtils.getDisplayDensity();
        // A 4 dp outline converted to pixels.
        polygonOptions.strokeWidth(density * 4);
        // Translucent purple outline with a fainter fill of the same colour.
        polygonOptions.strokeColor(Color.argb(176, 128, 0, 128));
        polygonOptions.fillColor(Color.argb(64, 128, 0, 128));
        polygonOptions.clickable(false);
        mMap.addPolygon(polygonOptions);
    }

    protected void drawOutOfBoundsPoints(String outOfBoundsString) {
        if (TextUtils.isEmpty(outOfBoundsString)) return;

        float density = DeviceUtils.getDisplayDensity();
        // Tokens are "lat,lng[,heading[,scale]]"; e.g. "35.1,139.2,45,2" gives heading 45 and
        // scale 2, and missing fields default to 0 and 1.
        String[] array = outOfBoundsString.split("\\s");
        for (int i = 0; i < array.length; i++) {
            String[] strArray = array[i].split(",");
            if (strArray.length < 2) {
                continue;
            }

            double lat = Double.parseDouble(strArray[0]);
            double lng = Double.parseDouble(strArray[1]);
            double heading = 0.0;
            if (strArray.length >= 3) {
                heading = Double.parseDouble(strArray[2]);
            }
            float scaleFactor = 1.0f;
            if (strArray.length >= 4) {
                scaleFactor = Float.parseFloat(strArray[3]);
            }
            ForbiddenCross spot = new ForbiddenCross(lat, lng, heading);
            spot.addMapObjects(mMap, density, scaleFactor);
        }
    }

    /**
     * 全スポットが表示されるようにズーム
     */
    protected void zoomToFitSpots(boolean isAnim) {
        // With no spots there is nothing to frame and the camera is left alone.
        if (mAllSpots.size() == 0) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Spot spot : mAllSpots) {
            builder.include(spot.getLatLng());
        }
        LatLngBounds bounds = builder.build();

        // Bounds around one point have no size, so the camera centres on it at zoom 16 instead.
        if (mAllSpots.size() == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16));
            return;
        }

        // スポットの外側に余裕を持たせる
        bounds = GeoUtils.expandBounds(bounds, 1.2);

        CameraUpdate newLatLngBounds = CameraUpdateFactory.newLatLngBounds(
                bounds,
                40	// padding in pixel
        );
        // Any exception from the camera call is dropped, leaving the camera where it was.
        try {
            if (isAnim) {
                mMap.animateCamera(newLatLngBounds);
            } else {
                mMap.moveCamera(newLatLngBounds);
            }
        } catch (Exception e) {
            // nop
        }
    }

}
