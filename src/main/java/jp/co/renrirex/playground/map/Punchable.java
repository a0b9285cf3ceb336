/*
 * Contract through which dialogs reach the hosting map screen: location, punch range, punching,
 * saving quiz answers and starting the camera.
 */
package jp.co.renrirex.playground.map;

import android.location.Location;

import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.symbol.Spot;

public interface Punchable {

    Location getLastLocation();

    float getSpotRangeMeters();

    boolean punchSpot(Spot spot, Location location);

    void updateQuizAnswer(Punch punch);

    void startCameraWithPermission(Punch punch);
}
