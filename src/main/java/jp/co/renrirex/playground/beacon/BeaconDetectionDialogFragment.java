/*
 * Shows the Eddystone beacons seen in recent scans as a list inside a dialog that covers nearly
 * the whole screen. onCreateView inflates the layout, binds a BeaconArrayAdapter to mBeacons and
 * registers a RangeNotifier with the shared BeaconManager. Each ranging callback refreshes
 * mDetectedBeacons with that scan's matching beacons, drops entries not seen for ten seconds, then
 * copies the remaining keys into mBeacons and refreshes the adapter. The fragment never starts
 * ranging itself, so the list only updates while ranging runs elsewhere; onDestroyView unregisters
 * the notifier.
 */
package jp.co.renrirex.playground.beacon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * ビーコンスキャン結果表示ダイアログフラグメント
 */
public class BeaconDetectionDialogFragment extends DialogFragment {
    /**
     * The adapter holds this same list object, so the callback must clear and refill it in place
     * rather than assign a new list, or the ListView would stop seeing updates.
     */
    private List<Beacon> mBeacons = new ArrayList<>();       // リスト表示用

    private BeaconManager mBeaconManager;
    private RangeNotifier mRangeNotifier;

    /**
     * Maps each beacon to the System.currentTimeMillis() value of the last scan that reported it;
     * this map decides expiry, and mBeacons is rebuilt from its keys.
     */
    private Map<Beacon, Long> mDetectedBeacons = new HashMap<>();
    /**
     * 10,000 ms: a beacon missing from scans for longer than this is dropped from the list.
     */
    private final long EXPIRATION_TIME_MILLIS = 1000 * 10;


    public BeaconDetectionDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Activityが生成された後に呼ばれるコールバック
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ダイアログのサイズを変更
        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 px display gives (int) 1058.4 = 1058 wide and (int) 1843.2 = 1843
        // high.
        final int width = (int) (metrics.widthPixels * 0.98);
        final int height = (int) (metrics.heightPixels * 0.96);
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_detection, container, false);

        BeaconArrayAdapter adapter = new BeaconArrayAdapter(this.getActivity(), mBeacons);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);

        mBeaconManager = BeaconManager.getInstanceForApplication(getActivity());
        // Registering alone produces no callbacks; it receives results only from ranging started
        // outside this fragment.
        mRangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // With nothing stored and nothing scanned there is nothing to add or expire, so
                // the list is left untouched.
                if (mDetectedBeacons.size() == 0 && beacons.size() == 0) {
                    return;
                }

                final long current = System.currentTimeMillis();

                // スキャンしたビーコンすべてを、取得時刻付きで保持する。
                for (Beacon beacon : beacons) {
                    // Eddystone-UIDのみ対象とする。
                    if (beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00) {
                        // A HashMap put with an equal key keeps the old key object, so removing
                        // first makes the newest Beacon instance the key, and the list then shows
                        // this scan's distance.
                        mDetectedBeacons.remove(beacon);
                        mDetectedBeacons.put(beacon, current);
                    }
                }

                // 保持しているビーコンで期限切れのものを保持リストから削除する。
                for (Iterator<Map.Entry<Beacon, Long>> it = mDetectedBeacons.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Beacon, Long> entry = it.next();
                    long lastDetected = entry.getValue();
                    // Uses a strict comparison: a beacon last seen at t=0 survives the callback at
                    // t=10,000 and is removed at t=10,001.
                    if (current - lastDetected > EXPIRATION_TIME_MILLIS) {
                        it.remove();
                    }
                }

                // リスト表示用に詰め替え
                mBeacons.clear();
                // Order follows HashMap iteration, not distance or detection time, so rows can
                // move between refreshes.
                mBeacons.addAll(mDetectedBeacons.keySet());
                adapter.notifyDataSetChanged();
            }
        };
        mBeaconManager.addRangeNotifier(mRangeNotifier);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the notifier stops callbacks from touching the adapter and list of a destroyed
        // view; the null checks keep a repeated call harmless.
        if (mBeaconManager != null) {
            if (mRangeNotifier != null) {
                mBeaconManager.removeRangeNotifier(mRangeNotifier);
                mRangeNotifier = null;
            }
            mBeaconManager = null;
        }
    }

    /**
     * ArrayAdapterを上位クラスとしたスキャンしたビーコンのアダプター
     */
    private class BeaconArrayAdapter extends ArrayAdapter<Beacon> {

        /**
         * コンストラクター
         * 
         * @param context コンテキスト
         * @param beaconList ビーコンリスト
         */
        public BeaconArrayAdapter(Context context, List<Beacon> beaconList) {
            super(context, android.R.layout.simple_list_item_1, beaconList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses a recycled row when there is one; otherwise a simple_list_item_1 row is
                // inflated to match the adapter's layout.
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            Beacon beacon = this.getItem(position);

            StringBuilder sb = new StringBuilder();
            if (beacon != null) {
                // substring(2) drops the first two characters of each identifier's string form,
                // the same prefix BeaconUtils strips.
                sb.append("Namespace ID: ").append(beacon.getId1().toString().substring(2)).append("\n");
                sb.append("Instance ID: ").append(beacon.getId2().toString().substring(2)).append("\n");
                // Two decimals in US format, e.g. a distance of 1.236 shows as "Distance: 1.24 m";
                // a null item leaves the row text empty.
                sb.append(String.format(Locale.US,"Distance: %.02f m", beacon.getDistance()));
            }
            textView.setText(sb.toString());

            return convertView;
        }
    }
}
