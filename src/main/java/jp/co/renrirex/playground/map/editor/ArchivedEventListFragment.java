package jp.co.renrirex.playground.map.editor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * A fragment that shows archived events, allowing them to be restored.
 */
public class ArchivedEventListFragment extends BaseAdminEventListFragment
        implements AdminEventAdapter.OnEventSelectedListener {
    /**
     * Tag for log output from this fragment.
     */
    private static final String TAG = "ArchivedEventListFragment";

    /**
     * Instantiates a new instance of the fragment.
     */
    public ArchivedEventListFragment() {
    }

    /**
     * Constructs the fragment, retains the instance and enables the options menu.
     *
     * @param savedInstanceState The saved state of the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mEventSnaps and the other fields across configuration
        // changes instead of rebuilding the fragment.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Creates and binds the view of the fragment.
     *
     * @param inflater           The inflater of the view from the layout.
     * @param container          The container in which the view will be set.
     * @param savedInstanceState The saved state of the bundle.
     * @return The view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_list, container, false);
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    /**
     * Queries the event data to fill up the list with.
     */
    @Override
    protected void queryData() {
        getQuery().get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyListMessage.setVisibility(View.GONE);

                        // The list is cleared before refilling, so repeated queries replace the
                        // contents rather than appending duplicates.
                        mEventSnaps.clear();
                        for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
                            Boolean isArchived = document.getBoolean("archived");
                            // getBoolean returns null when the field is absent, so only documents
                            // whose "archived" field is explicitly true are listed.
                            if (isArchived != null && isArchived) {
                                mEventSnaps.add(document);
                            }
                        }

                        // Sorting runs after the list is rebuilt, so the current sort order also
                        // applies to freshly queried data.
                        sortData();

                        updateActionBarSubtitle();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Sets up the title on the action bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.archived_events);
    }

    /**
     * Inflates the menu onto the activity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_archived_event_list, menu);
    }

    /**
     * The method called when a menu option is selected.
     *
     * @param item The selected menu item.
     * @return Whether the event was consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_button) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listener for when an event in the list is selected.
     *
     * @param eventSnap The snapshot of the event.
     */
    @Override
    public void onEventSelected(final DocumentSnapshot eventSnap) {
        final String[] options = {
                getString(R.string.restore_archived_event),
                getString(R.string.cancel)
        };

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(eventSnap.getString("name"))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the restore option. Choosing cancel (index 1) only closes the
                        // dialog.
                        if (which == 0) {
                            restoreEvent(eventSnap);
                        }
                    }
                })
                .show();
    }

    private void restoreEvent(final DocumentSnapshot eventToRestore) {
        // Firestore update() writes only the listed fields, so the rest of the event document is
        // left as it is.
        Map<String, Object> updatePayload = new HashMap<>();
        updatePayload.put("archived", false);

        eventToRestore.getReference().update(updatePayload);
        // The list is queried again right after the update is issued, without waiting for the
        // write to complete.
        queryData();
    }
}
