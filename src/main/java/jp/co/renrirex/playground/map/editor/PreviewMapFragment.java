package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.io.File;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;

public class PreviewMapFragment extends BaseAdminMapFragment implements OnMapReadyCallback {

    public static final String TAG = "PreviewMapFragment";

    // ラスターマップオーバーレイ
    private RasterMapOverlay mRasterMapOverlay;

    public PreviewMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The overlay stays null when there is no current map, but onCreateView and showMapOverlay
        // read it without a check. This fragment therefore expects a map to be selected before it
        // is created.
        DocumentSnapshot snapshot = mAdminActivity.getCurrentMap();
        if (snapshot != null) {
            mRasterMapOverlay = RasterMapOverlay.toObject(snapshot);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_map, container, false);

        // マップ
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs its own lifecycle calls; getMapAsync later hands the configured map to
        // onMapReady.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // コピーライトテキストビュー
        TextView copyrightTextView = (TextView) view.findViewById(R.id.copyrightText);
        copyrightTextView.setText(mRasterMapOverlay.getCopyright());

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned first because showMapOverlay's download callback passes mMap to the tile
        // loader.
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setIndoorEnabled(false); // インドアマップ無効
        mMap.setBuildingsEnabled(false); // 3Dの建物無効化
        mMap.setTrafficEnabled(false); // 交通無効化
        mMap.getUiSettings().setMapToolbarEnabled(false); // マップ下のツールバー無効化

        mMap.getUiSettings().setCompassEnabled(true); // コンパスでマップの回転状態を表示
        mMap.getUiSettings().setTiltGesturesEnabled(false); // チルト機能無効化

        // マップスタイル(ラベルの非表示)
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_no_labels);
        mMap.setMapStyle(mapStyleOptions);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // マップオーバーレイの表示
        showMapOverlay();

        mMapView.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // アクションバーのタイトル
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast requires an AppCompatActivity host with a support action bar; setting the title
        // on every resume restores it when returning here.
        activity.getSupportActionBar().setTitle(R.string.preview);
    }

    //-------------------------------------------
    // グランドオーバーレイ表示
    //-------------------------------------------

    private void showMapOverlay() {
        // TMS overlays, and types that are neither TMS nor KMZ, load nothing here.
        if (!mRasterMapOverlay.isTmsType()) {
            if (mRasterMapOverlay.isKmzType()) {
                // KMZファイルのダウンロード
                showProgressHud();
                // The HUD shown above is hidden first in both listeners, before the detach check,
                // so it is cleared even if the fragment has left its activity.
                MapUtils.getKmzFileTask(getActivity(), mRasterMapOverlay)
                .addOnSuccessListener(new OnSuccessListener<File>() {
                    @Override
                    public void onSuccess(File kmzFile) {
                        hideProgressHud();
                        // A detached fragment has no activity to load tiles into or to show a
                        // toast, so the result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        if (kmzFile != null && mRasterMapOverlay != null) {
                            try {
                                // Errors while reading or drawing the KMZ tiles become a long
                                // toast instead of escaping the callback.
                                MapUtils.loadKmzTile(getActivity(), mMap, mRasterMapOverlay.getId(), kmzFile, true);
                            }
                            catch (Exception e) {
                                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideProgressHud();
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
