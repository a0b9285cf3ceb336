/*
 * Shows an administrator's list of events loaded from Firestore, leaves out archived ones, and
 * turns a tap on an event into option dialogs that open editing screens, test or organizer play,
 * exports, histories, or archive the event. queryData runs when the view receives either local
 * broadcast and after an archive. Besides refilling the list, it gives the EntryListener and
 * PrivatePostListener singletons fresh sets of event ids. Most actions either set mAdminActivity's
 * current event and call pushFragment, or start an activity with the event id under
 * "key_event_id". Whether hasGroupId() holds switches titles, help content and the permission rule
 * in hasPermissionToManageEvent.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.ExportEventLapFragment;
import jp.co.renrirex.playground.export.pdfmap.ExportAdminPdfMapActivity;
import jp.co.renrirex.playground.export.pdfspotsheet.ExportAdminPdfSpotSheetActivity;
import jp.co.renrirex.playground.map.entry.EntryListActivity;
import jp.co.renrirex.playground.map.entry.EntryListener;
import jp.co.renrirex.playground.map.event.EventActivity;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.organizer.ManagerListActivity;
import jp.co.renrirex.playground.purchase.EventPurchaseHistoryActivity;
import jp.co.renrirex.playground.purchase.SalesHistoryFragment;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.QrCodeFragment;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * あなたのイベントリストを表示するクラス。
 */
public class AdminEventListFragment extends BaseAdminEventListFragment implements AdminEventAdapter.OnEventSelectedListener {
    private static final String TAG = "AdminEventListFragment";

    /**
     * Created in onCreateView and unregistered in onDestroyView, so it lives exactly as long as
     * the view. Each broadcast it receives triggers a full requery.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it its fields, survives configuration changes while its
        // views are rebuilt. That is why the receiver is tied to the view callbacks rather than to
        // onCreate.
        setRetainInstance(true);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu below are never called and
        // the sort, add, map, archived and info items do not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_list, container, false);
        // Binds this fragment's annotated view fields to rootView. It must run before queryData
        // touches views such as mRecyclerView.
        ButterKnife.bind(this, rootView);

        // A new receiver is built for every new view. Because the instance is retained,
        // registering without the matching unregister would leave one extra receiver per recreated
        // view, and each broadcast would then query that many times.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queryData();
            }
        };
        // A broadcast with either action reloads the list; the intent's contents are ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_update_event");
        filter.addAction("broadcast_event_private_post");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView, using the same LocalBroadcastManager instance
        // obtained from the activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    protected void queryData() {
        // A one-time get rather than a snapshot listener, so changes made elsewhere appear only
        // after a broadcast or another call to this method.
        getQuery().get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        // The list is shown and the empty message hidden on every success, even
                        // when no document remains after filtering.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyListMessage.setVisibility(View.GONE);

                        // Clears and refills mEventSnaps. Only documents whose "archived" field is
                        // true are dropped; a missing or false field keeps the event.
                        mEventSnaps.clear();
                        for (DocumentSnapshot snap: querySnapshot.getDocuments()) {
                            Boolean archived = snap.getBoolean("archived");
                            if (archived != null && archived) {
                                continue;
                            }
                            mEventSnaps.add(snap);
                        }
                        // Sorting runs only after the whole list is filled, and the subtitle is
                        // updated from that final list.
                        sortData();
                        updateActionBarSubtitle();

                        // This second pass runs over all returned documents, archived ones
                        // included. For example, with three documents where one is archived and
                        // has entryRequired true, the list shows two events but that archived id
                        // still goes into entryListeningEventIds.
                        Set<String> entryListeningEventIds = new HashSet<>();
                        Set<String> organizedEventIds = new HashSet<>();
                        for (DocumentSnapshot snap: querySnapshot.getDocuments()) {
                            Boolean entryRequired = snap.getBoolean("entryRequired");
                            if (entryRequired != null && entryRequired) {
                                entryListeningEventIds.add(snap.getId());
                            }

                            Boolean organizerMessagingEnabled = snap.getBoolean("organizerMessagingEnabled");
                            if (organizerMessagingEnabled != null && organizerMessagingEnabled) {
                                organizedEventIds.add(snap.getId());
                            }
                        }
                        // Both singletons receive complete new sets on every successful query, so
                        // an event whose flags were turned off drops out on the next reload.
                        EntryListener.getInstance().updateEventIds(entryListeningEventIds);
                        PrivatePostListener.getInstance().updateOrganizedEventIds(organizedEventIds);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure mEventSnaps and the visible list stay as they were; only an
                        // alert with the error text is shown.
                        UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the host is an AppCompatActivity with a support action bar; any other host fails
        // on the cast or the getSupportActionBar call.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (hasGroupId()) {
            activity.getSupportActionBar().setTitle(R.string.manage_group_events);
        } else {
            activity.getSupportActionBar().setTitle(R.string.manage_events);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_event_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // findItem can return null if the inflated menu lacks the item, so each item is checked
        // before use.
        MenuItem addItem = menu.findItem(R.id.add_button);
        if (addItem != null) {
            if (hasGroupId()) {
                addItem.setTitle(R.string.create_new_group_event);
            } else {
                addItem.setTitle(R.string.create_new_event);
            }
        }

        MenuItem infoItem = menu.findItem(R.id.info_button);
        if (infoItem != null) {
            if (hasGroupId()) {
                // The help item is visible only when the matching remote-config content is
                // non-empty. onOptionsItemSelected opens that same content, so the item is never
                // offered without something to show.
                infoItem.setVisible(! TextUtils.isEmpty(RemoteConfigUtils.getGroupEventManageHelpContent()));
            } else {
                infoItem.setVisible(! TextUtils.isEmpty(RemoteConfigUtils.getEventManageHelpContent()));
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.sort_button) {
            showSortDialog();
            return true;
        } else if (itemId == R.id.add_button) {
            pushCreateEventFragment();
            return true;
        } else if (itemId == R.id.map_button) {
            pushMapListFragment();
            return true;
        } else if (itemId == R.id.archived_button) {
            pushArchivedEventListFragment();
            return true;
        } else if (itemId == R.id.info_button) {
            if (hasGroupId()) {
                UiUtils.openBrowserOrAlertDialog(getActivity(),
                        RemoteConfigUtils.getGroupEventManageHelpContent());
            } else {
                UiUtils.openBrowserOrAlertDialog(getActivity(),
                        RemoteConfigUtils.getEventManageHelpContent());
            }
            return true;
        }

        // Item ids not handled above fall through to the superclass, which decides the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEventSelected(final DocumentSnapshot eventSnap) {
        // The click listener maps the tapped label back to an action by comparing its text with
        // these strings, in the order of the if-chain below. Position in the list therefore does
        // not matter, but the label text does.
        final String EDIT = getString(R.string.edit);
        final String TEST = getString(R.string.test_play);
        final String DISPLAY = getString(R.string.display_event);
        final String MANAGERS = getString(R.string.add_event_managers);
        final String PLAYER_LIST = getString(R.string.player_list);
        final String ORGANIZE = getString(R.string.organize_event);
        final String EXPORT_OPT = getString(R.string.export_options);
        final String ARCHIVE = getString(R.string.archive_event);
        final String PURCHASE_HISTORY = getString(R.string.play_slot_purchase_history);
        final String SALES_HISTORY = getString(R.string.paid_course_sales_history);
        final String cancel = getString(R.string.cancel);

        Event event = Event.toObject(eventSnap);
        final String type = event.getType();
        boolean isSustainedEvent = false;
        // Sustained events get DISPLAY instead of TEST and never get ORGANIZE.
        if (Event.TYPE_SUSTAINED.equals(type) || Event.TYPE_SUSTAINED_MULTIPLE.equals(type)) {
            isSustainedEvent = true;
        }

        // Example: a non-sustained, entry-required event with no group id, outside the Itadaki
        // app, with unlimited free players and a user who is not a manager yields Edit, Test,
        // Managers, Player list, Organize, Export, Archive, Cancel. Sales history is left out
        // because hasPermissionToManageEvent returns false.
        List<String> list = new ArrayList<>();
        list.add(EDIT);
        if (isSustainedEvent) {
            list.add(DISPLAY);
        } else {
            list.add(TEST);
        }
        if ((! CommonUtils.isItadakiApp()) && (! hasGroupId())) {
            list.add(MANAGERS);
        }
        if (event.isEntryRequired()) {
            list.add(PLAYER_LIST);
        }
        if (! isSustainedEvent) {
            list.add(ORGANIZE);
        }
        list.add(EXPORT_OPT);
        // Purchase and sales history are never offered in the Itadaki app. Sales history needs the
        // same permission that pushSalesHistoryFragment checks again.
        if (! CommonUtils.isItadakiApp()) {
            if (EventUtils.isNumFreePlayersLimited(event)) {
                list.add(PURCHASE_HISTORY);
            }
            if (hasPermissionToManageEvent(eventSnap)) {
                list.add(SALES_HISTORY);
            }
        }
        list.add(ARCHIVE);
        list.add(cancel);
        // Cancel matches no branch in the listener, so choosing it only closes the dialog.
        final String[] items = list.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(eventSnap.getString("name"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items[which];
                        if (EDIT.equals(item)) {
                            showEditEventOptions(eventSnap);
                        } else if (TEST.equals(item)) {
                            showTestEventActivity(eventSnap);
                        } else if (DISPLAY.equals(item)) {
                            showEventActivity(eventSnap);
                        } else if (PURCHASE_HISTORY.equals(item)) {
                            showEventPurchaseHistoryActivity(eventSnap);
                        } else if (MANAGERS.equals(item)) {
                            showManagerListActivity(eventSnap);
                        } else if (PLAYER_LIST.equals(item)) {
                            showEntryListActivity(eventSnap);
                        } else if (ORGANIZE.equals(item)) {
                            showAdminEventActivity(eventSnap);
                        } else if (EXPORT_OPT.equals(item)) {
                            showExportOptions(eventSnap);
                        } else if (ARCHIVE.equals(item)) {
                            archiveEvent(eventSnap);
                        } else if (SALES_HISTORY.equals(item)) {
                            pushSalesHistoryFragment(eventSnap);
                        }
                    }
                })
                .show();
    }

    private void pushCreateEventFragment() {
        // Clearing the current event means the create screen does not start from a previously
        // selected event.
        mAdminActivity.setCurrentEvent(null);
        pushFragment(new CreateEventFragment());
    }

    private void showEditEventOptions(final DocumentSnapshot event) {
        // Edit appears in every event menu, so permission is checked here, before the sub-options
        // are offered.
        if (! hasPermissionToManageEvent(event)) {
            UiUtils.showAlertDialog(getActivity(), R.string.no_permission_to_manage_event);
            return;
        }

        final String EVENT = getString(R.string.event_setup);
        final String CATEGORY = getString(R.string.category_setup);
        final String SPOT = getString(R.string.all_spots);
        final String QUIZ = getString(R.string.quiz_setup);
        final String cancel = getString(R.string.cancel);

        List<String> list = new ArrayList<>();
        list.add(EVENT);
        list.add(CATEGORY);
        list.add(SPOT);
        list.add(QUIZ);
        list.add(cancel);
        final String[] items = list.toArray(new String[0]);
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(event.getString("name"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items[which];
                        if (EVENT.equals(item)) {
                            pushEditEventFragment(event);
                        } else if (CATEGORY.equals(item)) {
                            pushEditCategoryFragment(event);
                        } else if (SPOT.equals(item)) {
                            pushAllSpotMapFragment(event);
                        } else if (QUIZ.equals(item)) {
                            pushQuizListFragment(event);
                        }
                    }
                })
                .show();
    }

    private void pushEditEventFragment(DocumentSnapshot event) {
        mAdminActivity.setCurrentEvent(event);
        // This is the one push here that passes a fragment tag; the others use the untagged
        // overload.
        pushFragment(new EditEventFragment(), "EditEventFragment");
    }

    private void pushEditCategoryFragment(final DocumentSnapshot eventSnap) {
        Event event = Event.toObject(eventSnap);
        // The paid-feature check is asynchronous. The current event is set and the fragment pushed
        // only inside the callback on success; on error neither happens and an alert is shown. The
        // result reaches the fragment as "key_paid_feature_available".
        EventUtils.checkPaidFeatureAvailable(event, new BooleanCallback() {
            @Override
            public void done(boolean paidFeatureAvailable, Exception e) {
                if (e != null) {
                    UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    return;
                }

                mAdminActivity.setCurrentEvent(eventSnap);
                Bundle args = new Bundle();
                args.putBoolean("key_paid_feature_available", paidFeatureAvailable);
                Fragment fragment = new AdminCategoryListFragment();
                fragment.setArguments(args);
                pushFragment(fragment);
            }
        });
    }

    private void pushAllSpotMapFragment(final DocumentSnapshot eventSnap) {
        Event event = Event.toObject(eventSnap);
        // Same flow as pushEditCategoryFragment, ending with AllSpotsMapFragment instead.
        EventUtils.checkPaidFeatureAvailable(event, new BooleanCallback() {
            @Override
            public void done(boolean paidFeatureAvailable, Exception e) {
                if (e != null) {
                    UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    return;
                }

                mAdminActivity.setCurrentEvent(eventSnap);
                Bundle args = new Bundle();
                args.putBoolean("key_paid_feature_available", paidFeatureAvailable);
                Fragment fragment = new AllSpotsMapFragment();
                fragment.setArguments(args);
                pushFragment(fragment);
            }
        });
    }

    /**
     * The quiz list receives the event id as an argument and does not change mAdminActivity's
     * current event.
     */
    private void pushQuizListFragment(final DocumentSnapshot snapshot) {
        Bundle args = new Bundle();
        args.putString("key_event_id", snapshot.getId());
        Fragment fragment = new QuizListFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    private void showEventActivity(final DocumentSnapshot snapshot) {
        UiUtils.showEventActivity(getActivity(), snapshot);
    }

    private void showTestEventActivity(final DocumentSnapshot snapshot) {
        final Intent intent = new Intent(getActivity(), EventActivity.class);
        intent.putExtra("key_event_id", snapshot.getId());
        // EventActivity runs in test mode through "key_is_test"; showAdminEventActivity opens the
        // same activity with "key_is_admin" instead.
        intent.putExtra("key_is_test", true);
        startActivity(intent);

        // The slide transition is overridden only from Android Q upward; older versions keep the
        // default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void showEventPurchaseHistoryActivity(final DocumentSnapshot snapshot) {
        final Intent intent = new Intent(getActivity(), EventPurchaseHistoryActivity.class);
        intent.putExtra("key_event_id", snapshot.getId());
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void showManagerListActivity(final DocumentSnapshot snapshot) {
        final Intent intent = new Intent(getActivity(), ManagerListActivity.class);
        intent.putExtra("key_event_id", snapshot.getId());
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void showEntryListActivity(final DocumentSnapshot snapshot) {
        final Intent intent = new Intent(getContext(), EntryListActivity.class);
        intent.putExtra("key_event_id", snapshot.getId());
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void showAdminEventActivity(final DocumentSnapshot snapshot) {
        final Intent intent = new Intent(getActivity(), EventActivity.class);
        intent.putExtra("key_event_id", snapshot.getId());
        intent.putExtra("key_is_admin", true);
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void showExportOptions(final DocumentSnapshot snapshot) {
        // Dispatch below goes by index, so this array's order must match the which checks. Index
        // 4, cancel, leaves intent null and does nothing.
        final String[] items = {
                getString(R.string.export_pdf_map),
                getString(R.string.export_pdf_spot_sheet),
                getString(R.string.export_lap_data),
                getString(R.string.generate_qr_code),
                getString(R.string.cancel)
        };
        UiUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.export)
                .setItems(items, (dialog, which) -> {
                    Intent intent = null;
                    if (which == 0) {
                        intent = new Intent(getActivity(), ExportAdminPdfMapActivity.class);
                    } else if (which == 1) {
                        intent = new Intent(getActivity(), ExportAdminPdfSpotSheetActivity.class);
                    } else if (which == 2) {
                        // Lap export and QR code push fragments and leave intent null, so the
                        // activity-starting block below is skipped for them.
                        pushExportLapFragment(snapshot);
                    } else if (which == 3) {
                        pushQrCodeFragment(snapshot);
                    }

                    if (intent != null) {
                        intent.putExtra("key_event_id", snapshot.getId());
                        startActivity(intent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                        }
                    }
                })
                .show();
    }

    private void pushMapListFragment() {
        mAdminActivity.setCurrentEvent(null);
        pushFragment(new AdminMapListFragment());
    }

    private void pushExportLapFragment(final DocumentSnapshot event) {
        // Choice 0 sends format 0 and choice 1 sends format 1, both to ExportEventLapFragment;
        // choice 2, cancel, leaves fragment null and nothing is pushed.
        final String[] items = {
                "IOF XML 3.0",
                "Lap Center (Japanese site)",
                getString(R.string.cancel)
        };
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(getString(R.string.export_lap_data))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int format = 0;
                        Fragment fragment = null;
                        if (which == 0) {
                            fragment = new ExportEventLapFragment();
                        } else if (which == 1) {
                            fragment = new ExportEventLapFragment();
                            format = 1;
                        }
                        if (fragment != null) {
                            // The current event is set only once a format is chosen, so cancelling
                            // leaves it unchanged.
                            mAdminActivity.setCurrentEvent(event);
                            Bundle args = new Bundle();
                            args.putInt("format", format);
                            fragment.setArguments(args);
                            pushFragment(fragment);
                        }
                    }
                })
                .show();
    }

    private void pushQrCodeFragment(final DocumentSnapshot snapshot) {
        // The QR fragment gets everything through its arguments: the event name, a string built
        // from a fixed prefix and the event id, and a note. The current event is cleared.
        mAdminActivity.setCurrentEvent(null);
        Fragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putString("key_title", snapshot.getString("name"));
        args.putString("key_qr_string", "https://app.eventmaps.example/events/" + snapshot.getId());
        args.putString("key_note", getString(R.string.read_qr_code_to_display_event));
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    private void pushArchivedEventListFragment() {
        mAdminActivity.setCurrentEvent(null);
        pushFragment(new ArchivedEventListFragment());
    }

    private void pushSalesHistoryFragment(final DocumentSnapshot eventSnap) {
        // The event menu already offers this item only when permitted, but the check is repeated
        // here before the current event is changed.
        if (! hasPermissionToManageEvent(eventSnap)) {
            UiUtils.showAlertDialog(getActivity(), R.string.no_permission_to_manage_event);
            return;
        }

        mAdminActivity.setCurrentEvent(eventSnap);
        pushFragment(new SalesHistoryFragment());
    }

    private void archiveEvent(final DocumentSnapshot eventSnap) {
        if (! hasPermissionToManageEvent(eventSnap)) {
            UiUtils.showAlertDialog(getActivity(), R.string.no_permission_to_manage_event);
            return;
        }

        // Published events are refused with an info dialog; only events whose "public" field is
        // missing or false can be archived.
        Boolean isPublic = eventSnap.getBoolean("public");
        if (isPublic != null && isPublic) {
            UiUtils.showInfoDialog(getContext(), R.string.info, R.string.published_events_not_archived);
            return;
        }

        Map<String, Object> updates = new HashMap<>();
        updates.put("archived", true);
        // Only the "archived" field is written. The write is not awaited, and the requery below
        // starts at once without waiting for it to finish.
        eventSnap.getReference().update(updates);

        queryData();
    }

    // Group events are always manageable; otherwise the current user needs a positive manager role.
    private boolean hasPermissionToManageEvent(DocumentSnapshot event) {
        if (hasGroupId()) {
            return true;
        }
        String uid = FirebaseAuth.getInstance().getUid();
        // "managers" is read as a map from user id to numeric role; if the event has no such
        // field, permission is denied.
        Map<String, ?> managers = (Map<String, ?>) event.get("managers");
        if (managers == null) {
            return false;
        }
        // Casting to Number accepts either integer or floating values from Firestore. A role of 1
        // grants permission; a role of 0, a negative role or no entry for the user denies it.
        Number role = (Number) managers.get(uid);

        return role != null && role.longValue() > 0;
    }
}
