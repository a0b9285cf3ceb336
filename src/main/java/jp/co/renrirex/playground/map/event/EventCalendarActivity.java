/*
 * Lists public events in a calendar-style list, filtered by a year and a country the user picks
 * from the action bar menu. reloadData queries Firestore by end date, then drops group-only
 * events, events in other countries and events missing either date. It sorts the rest by start
 * date and swaps them into the list shared with the adapter. The country choice is read from and
 * saved to preferences, while the year lives only in the activity and starts at 0, meaning
 * upcoming events. Both dialogs update the subtitle and reload, and a tapped event goes to UiUtils
 * for its permission check and display.
 */
package jp.co.renrirex.playground.map.event;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class EventCalendarActivity extends BaseActivity implements
        EventCalendarAdapter.OnEventSelectedListener {
    private static final String TAG = "EventCalendarFragment";

    @BindView(R.id.eventList)
    RecyclerView mRecyclerView;

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    private EventCalendarAdapter mAdapter;
    private List<DocumentSnapshot> mEventSnaps;
    /**
     * 0 selects events ending today or later; a positive value selects events whose ymdEnd falls
     * in that calendar year.
     */
    private int mYear;
    /**
     * null means no country filter, shown as the "all" text in the subtitle.
     */
    private String mCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_calendar);
        // The views must be bound before anything below touches mRecyclerView.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.event_calendar));

        mCountryCode = RenriRexPreferences.getInstance().getEventCalendarCountry();
        mYear = 0;

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The adapter receives this same list instance, and reloadData later refills it in place,
        // so the field must not be reassigned.
        mEventSnaps = new ArrayList<>();
        mAdapter = new EventCalendarAdapter(this, mEventSnaps, this);
        mRecyclerView.setAdapter(mAdapter);

        updateActionBarSubtitle();

        reloadData();
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter lets the list release its views and holders; the null check covers
        // a view that was never bound.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_calendar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_country:
                showCountrySelectDialog();
                return true;

            case R.id.item_year:
                // year select menu item was tapped
                showYearSelectDialog();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reloadData() {
        // Skipped while finishing, so a closing activity starts no dialog or query.
        if (isFinishing()) return;

        // The progress dialog is dismissed in both the success and the failure callback.
        showProgressDialog();

        Query eventsQuery;
        if (mYear > 0) {
            // ymdEnd is compared as a yyyyMMdd integer, so year Y covers Y0000 inclusive to
            // (Y+1)0000 exclusive, which contains every day of Y. Firestore requires the
            // range-filtered field to be ordered first. The 1000 limit applies before the filters
            // in the success callback, so fewer rows may remain.
            eventsQuery =
                    FirestoreUtils.getRootCollection("events").whereEqualTo("public", true)
                    .whereGreaterThanOrEqualTo("ymdEnd", mYear * 10000)
                    .whereLessThan("ymdEnd", (mYear + 1) * 10000)
                    .orderBy("ymdEnd", Query.Direction.ASCENDING)
                    .orderBy("ymdStart", Query.Direction.ASCENDING)
                    .limit(1000);
        } else {
            // In future mode, every public event ending today or later matches, with no upper
            // bound.
            eventsQuery =
                FirestoreUtils.getRootCollection("events").whereEqualTo("public", true)
                    .whereGreaterThanOrEqualTo("ymdEnd", CalendarUtils.getYmdIntegerValue(new Date()))
                    .orderBy("ymdEnd", Query.Direction.ASCENDING)
                    .orderBy("ymdStart", Query.Direction.ASCENDING)
                    .limit(1000);
        }
        eventsQuery.get()
            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot snapshot) {
                    dismissProgressDialog();
                    // create a temporary list
                    List<DocumentSnapshot> tempSnaps = new ArrayList<>();
                    for (DocumentSnapshot snap : snapshot.getDocuments()) {
                        // A missing groupMemberOnly counts as false, so the only events skipped
                        // here belong to a group and set that flag to true.
                        String groupId = snap.getString("groupId");
                        boolean isGroupMemberOnly = snap.getBoolean("groupMemberOnly") != null ?
                            snap.getBoolean("groupMemberOnly") : false;
                        if (groupId != null && isGroupMemberOnly) {
                            // event is restricted to group members
                            continue;
                        }
                        // Country is compared only when one is selected, and events without a
                        // country field are then dropped.
                        if (mCountryCode != null &&
                                !mCountryCode.equals(snap.getString("country"))) {
                            // event is located in other country
                            continue;
                        }
                        // Events lacking either date are dropped here, which also keeps null
                        // ymdStart values away from the comparator below.
                        if (snap.getLong("ymdStart") == null ||
                            snap.getLong("ymdEnd") == null) {
                            // missing dates
                            continue;
                        }
                        tempSnaps.add(snap);
                    }
                    // sort
                    Collections.sort(tempSnaps, (e1, e2) -> {
                        // Re-sorts by start date alone, though the query ordered by end date
                        // first. For example, an event running from day 3 to 20 came after one
                        // from day 5 to 10 and now comes before it. Collections.sort is stable, so
                        // equal starts keep the query's end-date order.
                        return e1.getLong("ymdStart").compareTo(e2.getLong("ymdStart"));
                    });
                    // hide empty list message if there are events
                    if (tempSnaps.size() == 0) {
                        // The empty message replaces the list whenever every document was filtered
                        // out, not only when the query returned nothing.
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyListMessage.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyListMessage.setVisibility(View.GONE);
                    }
                    // clear data and copy data from the temporary list
                    mEventSnaps.clear();
                    // The adapter reads this same instance, so it is refilled in place and the
                    // adapter is told to redraw everything.
                    mEventSnaps.addAll(tempSnaps);
                    mAdapter.notifyDataSetChanged();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // On failure the previous list stays on screen and the exception message is
                    // shown in an alert.
                    dismissProgressDialog();
                    UiUtils.showAlertDialog(EventCalendarActivity.this,
                        getString(R.string.error), e.getMessage());
                }
            });
    }

    private void showCountrySelectDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.select_country);

        final ArrayAdapter<String> arrayAdapter =
            new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        // The dialog lists the map's keys, which are display names, in the map's own iteration
        // order.
        Map<String, String> countryMap = RegionUtils.getCountryMap();
        for (String name : countryMap.keySet()) {
            arrayAdapter.add(name);
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = arrayAdapter.getItem(which);
                // The chosen name is mapped back to its country code. That code becomes the filter
                // and is stored in preferences, so the next onCreate picks it up.
                String countryCode = RegionUtils.getCountryMap().get(name);
                mCountryCode = countryCode;
                // save value to preferences
                RenriRexPreferences.getInstance().setEventCalendarCountry(countryCode);
                updateActionBarSubtitle();
                reloadData();
            }
        });
        builder.show();
    }

    private void showYearSelectDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.select_year);

        // The choices are the future-events entry at index 0, then years from the current one down
        // to 2023 inclusive, newest first.
        final int todayYear = CalendarUtils.getFieldValue(new Date(), Calendar.YEAR);
        final ArrayAdapter<String> arrayAdapter =
            new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        // set the range of years to be selected
        arrayAdapter.add(getString(R.string.future_events));
        int year = todayYear;
        while (year >= 2023) {
            arrayAdapter.add(String.valueOf(year));
            year--;
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the future-events entry, and every other index holds a year string,
                // so parseInt only sees digits.
                if (which == 0) {
                    mYear = 0;
                } else {
                    String value = arrayAdapter.getItem(which);
                    int year = Integer.parseInt(value);
                    mYear = year;
                }
                updateActionBarSubtitle();
                reloadData();
            }
        });
        builder.show();
    }

    private void updateActionBarSubtitle() {
        StringBuilder builder = new StringBuilder();
        // A year plus a country gives "Y, CountryName"; future mode with no country gives just the
        // "all" text.
        if (mYear > 0) {
            builder.append(mYear)
                .append(", ");
        }
        if (mCountryCode != null) {
            // A Locale with an empty language and this country code yields the country's name in
            // the device's default locale.
            builder.append(new Locale("", mCountryCode).getDisplayCountry());
        } else {
            builder.append(getString(R.string.all));
        }
        getSupportActionBar().setSubtitle(builder.toString());
    }

    /**
     * Called for taps on list rows.
     */
    @Override
    public void onEventSelected(DocumentSnapshot eventSnap) {
        UiUtils.checkPermissionsAndShowEventActivity(this, eventSnap);
    }
}
