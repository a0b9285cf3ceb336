/*
 * The fragment holds the choices in two parallel lists, mMapIds and mMapNames, with the two
 * built-in choices fixed at indices 0 and 1 and the managed maps after them. onCreate adds the
 * built-in choices and reads the current selection. onCreateView attaches MapChoiceAdapter and
 * calls loadMaps, which fills in the maps from Firestore. A tap on a row calls selectMap, which
 * writes the event and leaves the screen.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Chooses the background map of the current event: the default map (no "map" field), the plain
 * smartphone map ("none"), or one of the maps the user or group manages (its document id). The
 * choice is saved at once and the event form is refreshed.
 */
public class SelectMapFragment extends BaseAdminFragment {

    /**
     * The empty id marks the default map; it is never written to Firestore, because selectMap
     * deletes the field for it instead.
     */
    private static final String MAP_DEFAULT = "";
    private static final String MAP_NONE = "none";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private DocumentSnapshot mEventSnapshot;
    /**
     * Id of the checked row: the event's "map" value, or MAP_DEFAULT when the field is absent.
     */
    private String mSelectedMapId;
    /**
     * The id and name at the same index describe one row, so both lists are always changed
     * together.
     */
    private final List<String> mMapIds = new ArrayList<>();
    private final List<String> mMapNames = new ArrayList<>();
    private MapChoiceAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being retained, the lists and the selection survive a configuration change without
        // onCreate running again.
        setRetainInstance(true);

        mEventSnapshot = mAdminActivity.getCurrentEvent();
        String mapId = mEventSnapshot != null ? mEventSnapshot.getString("map") : null;
        // A missing "map" field or a missing event gives MAP_DEFAULT, so the default row starts
        // checked.
        mSelectedMapId = mapId != null ? mapId : MAP_DEFAULT;

        // The built-in choices are there even when the managed maps cannot be loaded.
        mMapIds.add(MAP_DEFAULT);
        mMapNames.add(getString(R.string.default_map));
        mMapIds.add(MAP_NONE);
        mMapNames.add(getString(R.string.default_smartphone_map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        mAdminActivity.getSupportActionBar().setTitle(R.string.background_map);

        mRecyclerView = view.findViewById(R.id.list);
        mEmptyListMessage = view.findViewById(R.id.emptyTextView);
        // Never shown, because the list always has at least the two built-in rows.
        mEmptyListMessage.setVisibility(View.GONE);

        mAdapter = new MapChoiceAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        // Runs for every new view; the success handler removes earlier results first, so a
        // retained fragment never lists a map twice.
        loadMaps();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * The two built-in choices come first, then the managed maps, newest first.
     */
    private void loadMaps() {
        // With a group, the group's maps are listed, otherwise those of the signed-in Firebase
        // user.
        String key = hasGroupId() ? getGroupId() : FirebaseAuth.getInstance().getUid();
        String field = "managers." + key;
        showProgressHud();
        // Any map whose managers.<key> value is a number of at least 0 matches; Firestore needs
        // the range field to be the first orderBy, and descending puts the largest values first.
        FirestoreUtils.getRootCollection("maps")
                .whereGreaterThanOrEqualTo(field, 0)
                .orderBy(field, Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        hideProgressHud();
                        // Managed maps replace any loaded before, after the two built-in choices.
                        while (mMapIds.size() > 2) {
                            mMapIds.remove(mMapIds.size() - 1);
                            mMapNames.remove(mMapNames.size() - 1);
                        }
                        for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                            mMapIds.add(snapshot.getId());
                            // getString gives null for a map without a "name", and its row then
                            // shows no text.
                            mMapNames.add(snapshot.getString("name"));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        // The built-in rows stay listed and selectable after a failed load.
                        UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Writes the choice to the event ("map" removed for the default map), then returns to the
     * event form and reloads it.
     */
    private void selectMap(final String mapId) {
        if (mEventSnapshot == null) {
            return;
        }
        // Picking "none" writes "none", while picking the default deletes the field, so the event
        // reads back as MAP_DEFAULT next time.
        Object value = MAP_DEFAULT.equals(mapId) ? FieldValue.delete() : mapId;
        showProgressHud();
        mEventSnapshot.getReference().update("map", value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressHud();
                        mSelectedMapId = mapId;
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                        EditEventFragment editEventFragment = getEditEventFragment();
                        if (editEventFragment != null) {
                            editEventFragment.refresh();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        UiUtils.showAlertDialog(mAdminActivity, "Failed to save the map.\n" + e);
                    }
                });
    }

    /**
     * The adapter reads the fragment's lists directly, so each notifyDataSetChanged shows their
     * current contents.
     */
    private class MapChoiceAdapter extends RecyclerView.Adapter<MapChoiceAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_checked, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final String mapId = mMapIds.get(position);
            holder.mTextView.setText(mMapNames.get(position));
            // The event's current map carries the check mark.
            holder.mTextView.setChecked(mapId.equals(mSelectedMapId));
            // Each bind sets a new listener holding this row's id, so a recycled view never
            // selects the map of an earlier row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMap(mapId);
                }
            });
        }

        @Override
        public int getItemCount() {
            // mMapNames always has the same size, so either list could be counted.
            return mMapIds.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final CheckedTextView mTextView;

            ViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(android.R.id.text1);
            }
        }
    }
}
