package jp.co.renrirex.playground.map.editor;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.File;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.LoadKmlFileUrlTask;

class BaseAdminMapFragment extends BaseAdminFragment {
  protected GoogleMap mMap;
  protected MapView mMapView;
  protected KmlLayer mKmlVectorLayer;
  protected RasterMapOverlay mRasterMapOverlay;

  @Override
  public void onResume() {
    super.onResume();
    // mMapView stays null until a subclass creates it, so each lifecycle call is guarded.
    if (mMapView != null) {
      mMapView.onResume();
    }
  }

  @Override
  public void onPause() {
    if (mMapView != null) {
      // The map view is paused and destroyed before the fragment's own super calls, the reverse of
      // onResume.
      mMapView.onPause();
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    if (mMapView != null) {
      mMapView.onDestroy();
    }
    super.onDestroyView();
  }

  protected void setupRasterMapOverlay(final Event event, @NonNull final Course course) {
    String mapId = event.getMap();
    if (TextUtils.isEmpty(mapId)) {
      // 地図が指定されていないとき
      MapUtils.setupTileOverlays(getActivity(), mMap, course, event);
    }
    else if ("none".equals(mapId)) {
      // 地図を表示しない
      MapStyleOptions styleOptions =
      MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_show_labels);
      mMap.setMapStyle(styleOptions);
    }
    else {
      // The "maps" document fetch continues into an optional KMZ download; the success handler
      // then loads the file or falls back, and any failure in the chain switches to the
      // labels-only style.
      FirestoreUtils.getRootCollection("maps").document(mapId).get()
            .onSuccessTask(new SuccessContinuation<DocumentSnapshot, File>() {
        @Override
        public Task<File> then(@Nullable DocumentSnapshot documentSnapshot) throws Exception {
          // A missing document or a TMS map yields a null file. The success handler below calls
          // setupTileOverlays only when no TMS overlay was added.
          if (documentSnapshot != null && documentSnapshot.exists()) {
            // Stored in the field because the success handler below reads it to choose between
            // loading the KMZ and falling back to the default tiles.
            mRasterMapOverlay = RasterMapOverlay.toObject(documentSnapshot);
            if (mRasterMapOverlay.isTmsType()) {
              // A z-index of -1, below the default of 0, keeps the raster map under other map
              // content.
              float zIndex = -1f;
              MapUtils.addTileOverlay(getActivity(), mMap, mRasterMapOverlay, zIndex);
            }
            else if (mRasterMapOverlay.isKmzType()) {
              return MapUtils.getKmzFileTask(getActivity(), mRasterMapOverlay);
            }
          }
          return Tasks.forResult(null);
        }
      }).addOnSuccessListener(new OnSuccessListener<File>() {
        @Override public void onSuccess(@Nullable File file) {
          // A downloaded KMZ is loaded under the overlay's id; errors while loading are swallowed,
          // leaving the base map as it is.
          if (file != null && mRasterMapOverlay != null) {
            try {
              MapUtils.loadKmzTile(getActivity(), mMap, mRasterMapOverlay.getId(), file);
            } catch (Exception ex) {
              // do nothing
            }
          }
          else if (mRasterMapOverlay == null || !mRasterMapOverlay.isTmsType()) {
            MapUtils.setupTileOverlays(getActivity(), mMap, course, event);
          }
        }
      }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          // The callback can arrive after the fragment has left its activity, and loading the
          // style resource needs one.
          if (getActivity() == null) {
            return;
          }
          MapStyleOptions styleOptions =
          MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_show_labels);
          mMap.setMapStyle(styleOptions);
        }
      });
    }
  }

  /**
   * ベクター表示用のkmlをGoogleMapに読み込ませる
   */
  protected void refreshVectorOverlay(final Event event, final Course course) {
    // Removing the previous layer first keeps repeated calls from stacking KML layers on the map.
    if (mKmlVectorLayer != null) {
      mKmlVectorLayer.removeLayerFromMap();
      mKmlVectorLayer = null;
    }

    // The course URL wins; the event URL is used only when the course has none.
    String url = course.getVectorFileUrl();
    if (TextUtils.isEmpty(url)) {
      url = event.getVectorFileUrl();
    }

    Task<Uri> task = null;
    if (url != null && url.startsWith("gs://")) {
      FirebaseStorage storage = FirebaseStorage.getInstance();
      StorageReference ref = storage.getReferenceFromUrl(url);
      task = ref.getDownloadUrl();
    }
    else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
      task = Tasks.forResult(Uri.parse(url));
    }
    else {
      return;
    }

    // Only success is handled, so if resolving the download URL fails no layer is shown.
    task.addOnSuccessListener(new OnSuccessListener<Uri>() {
      @Override public void onSuccess(Uri uri) {
        if (uri != null) {
          LoadKmlFileUrlTask loadTask = new LoadKmlFileUrlTask(getActivity(),
              mMap, uri.toString(), new LoadKmlFileUrlTask.AsyncResponse() {
            @Override
            public void processFinish(KmlLayer layer) {
              // The layer is kept only when loading produced one, so the next refresh can remove
              // it.
              if (layer != null) {
                mKmlVectorLayer = layer;
              }
            }
          });
          loadTask.execute();
        }
      }
    });
  }

}
