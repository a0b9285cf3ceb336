/*
 * Base for admin screens that list documents from the root "events" collection in a RecyclerView,
 * leaving the loading itself to subclasses through queryData, with getQuery available to build the
 * Firestore query. onActivityCreated hands the adapter the same mEventSnaps list that sortData
 * later reorders in place, so any change to that list reaches the screen only after the adapter is
 * notified. The chosen sort type lives in RenriRexPreferences: the sort dialog writes it, then
 * sortData and updateActionBarSubtitle read it. The subtitle is set in onStart and cleared in
 * onStop, because the action bar belongs to the host activity.
 */
package jp.co.renrirex.playground.map.editor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * 管理画面のイベント一覧のbase class
 */

public abstract class BaseAdminEventListFragment extends BaseAdminFragment implements
AdminEventAdapter.OnEventSelectedListener {

  @BindView(R.id.eventList) RecyclerView    mRecyclerView;
  @BindView(R.id.emptyTextView) TextView   mEmptyListMessage;
  /**
   * Created in onActivityCreated around mEventSnaps and this fragment, which receives the item
   * selection callbacks.
   */
  protected AdminEventAdapter mAdapter;
  /**
   * Static, so every instance and subclass shares the one reference to the root "events"
   * collection.
   */
  protected static final CollectionReference sEventCollection =
  FirestoreUtils.getRootCollection("events");
  /**
   * The adapter holds this exact list, so sorting or filling it in place changes what the rows
   * show once notifyDataSetChanged is called.
   */
  protected List<DocumentSnapshot> mEventSnaps;
  
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getView();

    // The list must exist before the adapter is built, since the adapter is constructed with this
    // reference.
    mEventSnaps = new ArrayList<>();
    mAdapter = new AdminEventAdapter(getActivity(), mEventSnaps, this);

    DividerItemDecoration decoration = new DividerItemDecoration(getContext(),
    new LinearLayoutManager(getContext()).getOrientation());
    mRecyclerView.addItemDecoration(decoration);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.setAdapter(mAdapter);

    // The list starts hidden with the empty message shown; nothing in this class switches them
    // back, so code that loads results has to.
    mRecyclerView.setVisibility(View.GONE);
    mEmptyListMessage.setVisibility(View.VISIBLE);
    // Called last so the adapter and layout manager are already attached when query results
    // arrive.
    queryData();
  }

  @Override public void onDestroyView() {
    if (mRecyclerView != null) {
      // Detaching the adapter before super.onDestroyView lets the RecyclerView drop it; the null
      // check covers views that were never bound.
      mRecyclerView.setAdapter(null);
    }

    super.onDestroyView();
  }

  protected abstract void queryData();

  /**
   * Returns without sorting when the fragment has no context, for example after it is detached.
   */
  protected void sortData() {
    final Context ctx = getContext();
    if (ctx == null) {
      return;
    }

    final int sortType = RenriRexPreferences.getInstance().getAdminEventSortType();

    // Type 0 means unsorted: the list keeps its loaded order and is only redrawn and scrolled to
    // the top.
    if (sortType == 0) {
      mAdapter.notifyDataSetChanged();
      mRecyclerView.getLayoutManager().scrollToPosition(0);
      return;
    }
    else if (sortType == 4) {
      if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED) {
        FusedLocationProviderClient providerClient = LocationServices
          .getFusedLocationProviderClient(ctx);
        providerClient.getLastLocation()
          .addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override public void onSuccess(@Nullable Location location) {
              if (location == null) {
                Toast.makeText(ctx, "Could not get your current location.", 
                Toast.LENGTH_LONG).show();
                return;
              }
              sortDataByDistance(location);
            }
          })
          .addOnFailureListener(new OnFailureListener() {
            @Override public void onFailure(@Nullable Exception e) {
              Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
          });
      }
      else {
        // No permission
        PermissionUtils.PermissionDeniedDialog dlg = PermissionUtils.PermissionDeniedDialog.newInstance(false);
        dlg.show(getFragmentManager(), "dialog");
      }
    }
    // Type 3 sorts by name ascending with missing names last; types 2, 5 and 6 sort descending by
    // createdDate, numLikes and numPlays, treating a missing value as epoch 0 or 0. For any other
    // type, including 4, every comparison returns 0, and because Collections.sort is stable the
    // order stays the same. Example for type 5: likes 3, null, 10 become 10, 3, null.
    Collections.sort(mEventSnaps, new Comparator<DocumentSnapshot>() {
      @Override public int compare(DocumentSnapshot t1, DocumentSnapshot t2) {
        int result = 0;
        if (sortType == 3) {
          String v1 = t1.getString("name");
          String v2 = t2.getString("name");
          if (v1 == null) {
            result = 1;
          } else if (v2 == null) {
            result = -1;
          } else {
            result = v1.compareTo(v2);
          }
        } else if (sortType == 2) {
          Date v1 = t1.getDate("createdDate");
          Date v2 = t2.getDate("createdDate");
          if (v1 == null) {
            v1 = new Date(0);
          }
          if (v2 == null) {
            v2 = new Date(0);
          }
          // Comparing v2 with v1 reverses the natural order, so a later createdDate comes first
          // and missing dates sink to the end.
          result = v2.compareTo(v1);
        } else if (sortType == 5) {
          Long v1 = t1.getLong("numLikes");
          Long v2 = t2.getLong("numLikes");
          if (v1 == null) {
            v1 = 0L;
          }
          if (v2 == null) {
            v2 = 0L;
          }
          result = v2.compareTo(v1);
        } else if (sortType == 6) {
          Long v1 = t1.getLong("numPlays");
          Long v2 = t2.getLong("numPlays");
          if (v1 == null) {
            v1 = 0L;
          }
          if (v2 == null) {
            v2 = 0L;
          }
          result = v2.compareTo(v1);
        }
        return result;
      }
    });
    mAdapter.notifyDataSetChanged();
    mRecyclerView.getLayoutManager().scrollToPosition(0);

  }

  /**
   * Each event's "location" GeoPoint is measured from loc in meters; events without one get
   * Double.MAX_VALUE and go last. Example: events 1200 m, 500 m and unlocated end up as 500 m,
   * 1200 m, unlocated.
   */
  protected void sortDataByDistance(final Location loc) {
    Collections.sort(mEventSnaps, new Comparator<DocumentSnapshot>() {
      @Override public int compare(DocumentSnapshot t1, DocumentSnapshot t2) {
        GeoPoint gp1 = t1.getGeoPoint("location");
        GeoPoint gp2 = t2.getGeoPoint("location");
        double distance1 = Double.MAX_VALUE;
        double distance2 = Double.MAX_VALUE;
        if (gp1 != null) {
          distance1 = loc.distanceTo(MapUtils.toLocation(gp1));
        }
        if (gp2 != null) {
          distance2 = loc.distanceTo(MapUtils.toLocation(gp2));
        }
        return Double.compare(distance1, distance2);
      }
    });
    mAdapter.notifyDataSetChanged();
    mRecyclerView.getLayoutManager().scrollToPosition(0);
  }

  @Override public void onStart() {
    super.onStart();
    updateActionBarSubtitle();
  }
  @Override public void onStop() {
    super.onStop();
    // Clears the subtitle so the sort label does not remain on the activity's shared action bar
    // after this screen stops.
    mAdminActivity.getSupportActionBar().setSubtitle(null);
  }

  protected void showSortDialog() {
    // These names and the sortTypes array below are parallel: dialog item index i stores
    // sortTypes[i], so tapping the second item (name) stores 3. Type 0 is not offered here.
    final String[] sortTypeNames = {
      getString(R.string.sort_type_created_date),
      getString(R.string.sort_type_name),
      getString(R.string.sort_type_distance),
      getString(R.string.sort_type_num_likes),
      getString(R.string.sort_type_num_plays),
    };
    final int[] sortTypes = {
      2,
      3,
      4,
      5,
      6,
    };
    UiUtils.createAlertDialogBuilder(getContext())
    .setTitle(R.string.options)
    .setItems(sortTypeNames, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        int sortType = sortTypes[which];
        // The preference is saved first because sortData and updateActionBarSubtitle both read the
        // sort type back from it.
        RenriRexPreferences.getInstance().setAdminEventSortType(sortType);
        sortData();
        updateActionBarSubtitle();
      }
    })
    .show();
  }

  protected void updateActionBarSubtitle() {
    // getString needs an attached fragment, so the subtitle is left untouched when the fragment is
    // not added.
    if (!isAdded()) {
      return;
    }
    int sortType = RenriRexPreferences.getInstance().getAdminEventSortType();
    // For type 0 the subtitle is neither set nor cleared.
    if (sortType != 0) {
      String sortedByString = getString(R.string.sorted_by);
      sortedByString += " " + Strings.getEventSortTypeName(getContext(), sortType);
      mAdminActivity.getSupportActionBar().setSubtitle(sortedByString);
    }

  }

  protected Query getQuery() {
    // The Itadaki build lists all events with app "itadaki", newest first; with a current group it
    // lists that group's events with no ordering; otherwise it lists events where the signed-in
    // user's managers.<uid> entry is at least 0. Firestore requires the first orderBy to be on the
    // field used in a range filter, hence the ordering on the same managers field.
    if (CommonUtils.isItadakiApp()) {
      return sEventCollection
              .whereEqualTo("app", "itadaki")
              .orderBy("createdDate", Query.Direction.DESCENDING);
    }
    else if (hasGroupId()) {
      return sEventCollection.whereEqualTo("groupId", getGroupId());
    }
    else {
      String uid = FirebaseAuth.getInstance().getUid();
      String field = "managers." + uid;
      return sEventCollection
              .whereGreaterThanOrEqualTo(field, 0)
              .orderBy(field, Query.Direction.DESCENDING);
    }

  }

}
