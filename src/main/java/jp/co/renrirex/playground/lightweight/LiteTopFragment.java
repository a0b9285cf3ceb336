/*
 * Shows the top menu of the rogaining camera mode as a four-row list and opens a screen for each
 * row by replacing the parent's fragment container and adding a back-stack entry. Both view
 * creation and onResume ask for the last known device location when fine-location permission is
 * granted, and store it in mCurrentLocation. Tapping the first row reads that field. With no
 * location it starts play without an event. With one, it queries public events active today, keeps
 * those near the device, and then either starts play without an event or asks the user to pick
 * one.
 */
package jp.co.renrirex.playground.lightweight;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteEvent;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class LiteTopFragment extends BaseLiteFragment {

    /**
     * Null until a fused-location request succeeds; startAction reads it, so a tap before the
     * async result arrives starts play without an event.
     */
    private Location mCurrentLocation;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private LiteTopAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the settings menu never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lite_top, container, false);

        TextView textView = view.findViewById(R.id.text_view);
        textView.setText(R.string.rogaining_camera_description);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VariableInsetItemDecoration());

        // Row order matters because the click listener and VariableInsetItemDecoration both pick
        // rows by these positions, 0 to 3.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.start));
        titles.add(getString(R.string.create_activity_from_photos));
        titles.add(getString(R.string.history));
        titles.add(getString(R.string.events));

        adapter = new LiteTopAdapter(titles);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(position -> {
            Fragment fragment = null;
            // Returns early because startAction chooses the screen itself, possibly after an async
            // query.
            if (position == 0) {
                startAction();
                return;
            } else if (position == 1) {
                fragment = LiteResultFragment.newInstanceByPhotoImport();
            } else if (position == 2) {
                fragment = new LiteResultListFragment();
                Bundle arguments = new Bundle();
                // The history list receives the current Firebase user's id as its "user_id"
                // argument.
                arguments.putString("user_id", FirebaseAuth.getInstance().getUid());
                fragment.setArguments(arguments);
            } else if (position == 3) {
                fragment = new LiteEventListFragment();
            }
            if (fragment != null) {
                showFragment(fragment);
            }
        });

        // Cleared so that a recreated view does not reuse an old location before the new request
        // returns.
        mCurrentLocation = null;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
            // getLastLocation can report a null location, which leaves the field null.
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    mCurrentLocation = location;
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.rogaining_camera);

        // Permission may have been granted after the view was created, so try again here.
        if (mCurrentLocation == null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only runs while no location is stored, so a location that is already known is kept,
            // not refreshed.
            LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation()
                    .addOnSuccessListener(location -> mCurrentLocation = location);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lite_top, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up button behaves like the system back action.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.settings_button) {
            startLiteSettingsActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts play, offering nearby events first; with no known location it skips the network query
     * and starts without an event.
     */
    private void startAction() {
        if (mCurrentLocation == null) {
            showFragment(LitePlayFragment.newInstanceWithEvent(null));
            return;
        }

        // Today's date as an integer, matched against each event's ymdStart and ymdEnd so that
        // only events whose range includes today are returned.
        int ymd = CalendarUtils.getYmdIntegerValue(new Date());
        showProgressHud();
        // The progress HUD shown above is hidden in both the success and the failure listener.
        FirestoreUtils.getRootCollection("liteEvents").whereEqualTo("public", true)
                .whereLessThanOrEqualTo("ymdStart", ymd)
                .whereGreaterThanOrEqualTo("ymdEnd", ymd)
                .orderBy("ymdStart", Query.Direction.DESCENDING)
                .orderBy("ymdEnd", Query.Direction.DESCENDING)
                .get().addOnSuccessListener(queryDocumentSnapshots -> {
                    hideProgressHud();
                    List<LiteEvent> liteEvents = new ArrayList<>();
                    for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                        LiteEvent liteEvent = LiteEvent.toObject(documentSnapshot);
                        if (liteEvent.getLocation() == null) {
                            // skip public events without location
                            continue;
                        }
                        // The event's radius is used only when it exceeds 1000, otherwise 5000;
                        // the event is kept if distanceTo (metres) is under 1.5 times that, e.g.
                        // radius 800 gives a 7500 threshold, radius 3000 gives 4500.
                        double radius = 5000;
                        if (liteEvent.getRadius() > 1000) {
                            radius = liteEvent.getRadius();
                        }
                        if (mCurrentLocation.distanceTo(MapUtils.toLocation(liteEvent.getLocation())) < radius * 1.5) {
                            liteEvents.add(liteEvent);
                        }
                    }
                    // No nearby event, so play starts without one instead of showing a one-choice
                    // dialog.
                    if (liteEvents.isEmpty()) {
                        showFragment(LitePlayFragment.newInstanceWithEvent(null));
                        return;
                    }
                    showSelectEventDialog(liteEvents);
                }).addOnFailureListener(e -> {
                    hideProgressHud();
                    UiUtils.showAlertDialog(getContext(), getString(R.string.error), e.getMessage());
                });
    }

    /**
     * Items are the event names in query order, then "without event", then "cancel"; with 2
     * events, positions 0 and 1 pick an event, 2 starts without one, and 3 (cancel) matches
     * neither branch and does nothing.
     */
    private void showSelectEventDialog(List<LiteEvent> liteEvents) {
        List<String> items = new ArrayList<>();
        for (LiteEvent liteEvent : liteEvents) {
            items.add(liteEvent.getName());
        }
        items.add(getString(R.string.start_rogaining_camera_without_event));
        items.add(getString(R.string.cancel));

        new LovelyChoiceDialog(getActivity())
                .setTopColorRes(R.color.flat_color_peter_river)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.select_rogaining_camera_event_message_to_start)
                .setItems(items.toArray(new String[0]), new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        if (position < liteEvents.size()) {
                            LitePlayFragment fragment = LitePlayFragment.newInstanceWithEvent(liteEvents.get(position).getId());
                            showFragment(fragment);
                        } else if (position == liteEvents.size()) {
                            LitePlayFragment fragment = LitePlayFragment.newInstanceWithEvent(null);
                            showFragment(fragment);
                        }
                    }
                }).show();
    }

    /**
     * Uses the parent fragment manager so the new screen replaces this menu in the shared
     * container, and the back-stack entry lets back return here.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Sets a different top gap for each menu row (40, 6, 100, 100 pixels) to visually group the
     * rows; positions beyond 3 get no offset.
     */
    private class VariableInsetItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            // A view being removed or animated may have no adapter position; its offsets are left
            // unchanged.
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }

            if (itemPosition == 0) {
                outRect.top = 40;
            } else if (itemPosition == 1) {
                outRect.top = 6;
            } else if (itemPosition == 2) {
                outRect.top = 100;
            } else if (itemPosition == 3) {
                outRect.top = 100;
            }
        }
    }

}
