/*
 * A test screen for beacon ranging on a region with no identifiers set. onCreate asks for
 * Bluetooth scan permission when it is missing; the ranging button then starts or stops ranging,
 * depending on whether the BeaconManager currently ranges any region. While ranging runs, each
 * callback updates detectedBeacons with per-beacon timestamps, drops entries older than ten
 * seconds and rewrites rangingText with every remaining beacon. Ranging is stopped and all
 * notifiers are removed when the activity is destroyed.
 */
package jp.co.renrirex.playground.beacon;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.PermissionUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class TestBeaconActivity extends AppCompatActivity {

    protected static final String TAG = "TestBeaconActivity";

    protected static final int REQUEST_BLUETOOTH_SCAN_PERMISSIONS = 101;

    /**
     * With all three identifiers null, the region places no identifier limit on which beacons
     * ranging reports.
     */
    public static final Region wildcardRegion = new Region("wildcardRegion", null, null, null);

    private BeaconManager beaconManager;

    private EditText rangingText;
    private Button rangingButton;
    private Button clearButton;

    /**
     * Each kept beacon maps to the currentTimeMillis of the last callback that reported it.
     */
    private Map<Beacon, Long> detectedBeacons = new HashMap<>();
    private final long EXPIRATION_TIME_MILLIS = 1000 * 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_test_beacon);

        // Keeps the display on while this activity is in the foreground, so the screen stays on
        // during a ranging session.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.rangingText = findViewById(R.id.rangingText);
        this.rangingButton = findViewById(R.id.rangingButton);
        this.clearButton = findViewById(R.id.clearButton);

        beaconManager = BeaconManager.getInstanceForApplication(this);

        // Bluetoothスキャン権限がなければ要求する。
        if (PermissionUtils.hasBluetoothScanPermission(this)) {
            return;
        }
        // The outcome arrives in onRequestPermissionsResult under
        // REQUEST_BLUETOOTH_SCAN_PERMISSIONS.
        PermissionUtils.requestBluetoothScanPermissions(this, REQUEST_BLUETOOTH_SCAN_PERMISSIONS, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ranging and removes every notifier from the shared BeaconManager, so no callback
        // writes to this activity's views after it is gone.
        stopRangingBeacons();
    }

    private void startRangingBeacons() {
        RangeNotifier rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d(TAG, "didRangeBeaconsInRegion called with beacon count:  "+beacons.size());

                final long current = System.currentTimeMillis();

                // スキャンしたビーコンすべてを、取得時刻付きで保持する。
                for (Beacon beacon : beacons) {
                    if (beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00) {
                        // The remove-then-put makes this scan's Beacon object the map key, because
                        // put on an existing key would keep the old object and its old distance.
                        detectedBeacons.remove(beacon);
                        detectedBeacons.put(beacon, current);
                    }
                }

                // 保持しているビーコンで期限切れのものを保持リストから削除する。
                for (Iterator<Map.Entry<Beacon, Long>> it = detectedBeacons.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Beacon, Long> entry = it.next();
                    long lastDetected = entry.getValue();
                    // Strict comparison: an entry last stamped 10,000 ms ago is kept and one
                    // 10,001 ms old is removed; removal goes through the iterator to avoid
                    // changing the map during iteration.
                    if (current - lastDetected > EXPIRATION_TIME_MILLIS) {
                        it.remove();
                    }
                }

                // The text is rebuilt from the map on every callback, so beacons not seen in this
                // scan still appear until they expire.
                rangingText.setText("");
                for (Iterator<Map.Entry<Beacon, Long>> it = detectedBeacons.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Beacon, Long> entry = it.next();
                    Beacon beacon = entry.getKey();

                    String msg = String.format(Locale.US, "namespaceId:%s instanceId:%s meters:%.2f\n",
                            beacon.getId1(), beacon.getId2(), beacon.getDistance());
                    rangingText.append(msg);

                    // The first line shows the library's own cycle timestamp, and the next shows
                    // this map's timestamp, which is the currentTimeMillis of the latest callback
                    // that saw the beacon.
                    rangingText.append("last detected at " + beacon.getLastCycleDetectionTimestamp() + "\n" );
                    rangingText.append("last detected at " + entry.getValue() + "\n\n");

                }
            }
        };

        // A new notifier is added on each start. This is harmless because stopRangingBeacons
        // removes all notifiers.
        beaconManager.addRangeNotifier(rangeNotifier);
        beaconManager.startRangingBeacons(wildcardRegion);
    }

    private void stopRangingBeacons() {
        beaconManager.stopRangingBeacons(wildcardRegion);
        beaconManager.removeAllRangeNotifiers();
    }

    private void logToDisplay(final String line) {
        runOnUiThread(new Runnable() {
            public void run() {
                TestBeaconActivity.this.rangingText.append(line+"\n");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_BLUETOOTH_SCAN_PERMISSIONS:
                // Only the first result is checked, and an empty result array is treated as a
                // denial, which shows the denied dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    PermissionUtils.PermissionDeniedDialog.newInstance(true).show(getSupportFragmentManager(), "dialog");
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void rangingButtonTapped(View view) {
        // The BeaconManager's ranged regions, not a local flag, decide whether this tap starts or
        // stops ranging, and the button label is updated to match.
        if (beaconManager.getRangedRegions().size() == 0) {
            startRangingBeacons();
            rangingButton.setText("Stop Ranging");
        }
        else {
            stopRangingBeacons();
            rangingButton.setText("Start Ranging");
        }
    }

    public void clearButtonTapped(View view) {
        // Only the text is cleared; detectedBeacons keeps its entries, so the next callback writes
        // them back.
        rangingText.setText("");
    }

}
