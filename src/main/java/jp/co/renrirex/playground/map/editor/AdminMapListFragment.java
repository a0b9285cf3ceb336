/*
 * Lists the background maps managed by the signed-in user, or by the current group in group mode.
 * A live query on the "maps" collection feeds MapAdapter, and each data change re-runs
 * updateEmptyMessage to switch between the list and the empty message. The fragment is retained,
 * so the same adapter and its listener survive re-creation of the view, and listening runs only
 * between onStart and onStop. The menu starts a KMZ file pick, whose result goes to KmzUtils.
 * Tapping a row stores the map in AdminActivity and pushes a preview or settings screen.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.KmzUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * The background maps the user (or, in group mode, the group) manages, kept live from the "maps"
 * collection. A KMZ file imported from the menu becomes a new map; tapping a map offers its
 * preview and its settings.
 */
public class AdminMapListFragment extends BaseAdminFragment {

    /**
     * Tells the file picker's result apart from other results in onActivityResult.
     */
    private static final int REQUEST_OPEN_KMZ_FILE = 1001;

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private MapAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mAdapter across configuration changes, which is why
        // onCreateView builds it only once.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the category list layout, which supplies the list and emptyTextView ids used
        // here.
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        mRecyclerView = view.findViewById(R.id.list);
        mEmptyListMessage = view.findViewById(R.id.emptyTextView);
        mEmptyListMessage.setText(R.string.no_maps);

        if (mAdapter == null) {
            mAdapter = new MapAdapter(getQuery());
        }
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
        // Sets the visibility before the first query result arrives; a new adapter has 0 items, so
        // the empty message shows at first.
        updateEmptyMessage();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopListening in onStop, so the query listens only while the fragment is
        // started.
        mAdapter.startListening();
    }

    @Override
    public void onStop() {
        mAdapter.stopListening();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdminActivity.getSupportActionBar().setTitle(R.string.menu_map);
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // The retained adapter outlives this view, so detaching it stops the old RecyclerView
            // from staying registered with it.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_map_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.add_button) {
            importButtonAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps carry their managers in "managers", keyed by user id, or by group id for a group's
     * maps (as KmzUtils writes them), newest first.
     */
    private Query getQuery() {
        // Group mode keys the lookup on the group id instead of the user id, matching how KmzUtils
        // records a group's maps.
        String key = hasGroupId() ? getGroupId() : FirebaseAuth.getInstance().getUid();
        String field = "managers." + key;
        // The range filter from 0 keeps only maps whose managers entry for this key is a number of
        // at least 0. Firestore requires the first orderBy to be on the same field as such a range
        // filter.
        return FirestoreUtils.getRootCollection("maps")
                .whereGreaterThanOrEqualTo(field, 0)
                .orderBy(field, Query.Direction.DESCENDING);
    }

    private void updateEmptyMessage() {
        // Data changes can arrive before onCreateView has set the views, so the method returns
        // early when either view is missing.
        if (mRecyclerView == null || mEmptyListMessage == null) {
            return;
        }
        boolean empty = mAdapter.getItemCount() == 0;
        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyListMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void importButtonAction() {
        LovelyStandardDialog dialog = new LovelyStandardDialog(getActivity())
                .setIcon(R.drawable.ic_info_outline_white_36dp)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setTitle(R.string.import_kmz_raster)
                .setMessage(R.string.import_kmz_note);
        dialog.setPositiveButton(R.string.select_kmz_file, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Every MIME type is offered, so the choice is not limited to files that a
                // provider labels with one particular type.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under REQUEST_OPEN_KMZ_FILE.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_kmz_file)),
                        REQUEST_OPEN_KMZ_FILE);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a result with no data, or a result for another request is ignored.
        if (requestCode != REQUEST_OPEN_KMZ_FILE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri != null) {
            // No document reference: KmzUtils creates a new map owned by the user or the group,
            // which then appears in this list through the query.
            KmzUtils.uploadKmz(this, null, uri);
        }
    }

    private void onMapSelected(final DocumentSnapshot mapSnapshot) {
        // The order of these items fixes the indices tested in onClick below.
        final String[] items = {
                getString(R.string.preview),
                getString(R.string.edit_info),
                getString(R.string.cancel)
        };
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(mapSnapshot.getString("name"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 previews, 1 edits, 2 (cancel) only closes the dialog.
                        if (which == 0) {
                            // Stored before the push because the next fragment reads the map from
                            // the activity, not from arguments.
                            mAdminActivity.setCurrentMap(mapSnapshot);
                            pushFragment(new PreviewMapFragment());
                        } else if (which == 1) {
                            mAdminActivity.setCurrentMap(mapSnapshot);
                            pushFragment(new EditMapFragment());
                        }
                    }
                })
                .show();
    }

    private class MapAdapter extends FirestoreAdapter<MapAdapter.ViewHolder> {

        MapAdapter(Query query) {
            super(query);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final DocumentSnapshot snapshot = getSnapshot(position);
            // May be null for a malformed document; the title is still read from the raw snapshot,
            // and the subtitle then stays empty.
            RasterMapOverlay map = RasterMapOverlay.toObject(snapshot);
            holder.mTitleView.setText(snapshot.getString("name"));
            // The subtitle names the kind of map and its copyright line, when set.
            StringBuilder subtitle = new StringBuilder();
            if (map != null) {
                if (map.isKmzType()) {
                    subtitle.append("KMZ");
                } else if (map.isTmsType()) {
                    subtitle.append("TMS");
                }
                if (!TextUtils.isEmpty(map.getCopyright())) {
                    if (subtitle.length() > 0) {
                        subtitle.append("  ");
                    }
                    subtitle.append(map.getCopyright());
                }
            }
            holder.mSubtitleView.setText(subtitle.toString());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMapSelected(snapshot);
                }
            });
        }

        @Override
        protected void onDataChanged() {
            // Runs after each query update, so the empty message follows maps being added or
            // removed elsewhere.
            updateEmptyMessage();
        }

        @Override
        protected void onError(FirebaseFirestoreException e) {
            Toast.makeText(getActivity(), "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mTitleView;
            final TextView mSubtitleView;

            ViewHolder(View itemView) {
                super(itemView);
                mTitleView = itemView.findViewById(android.R.id.text1);
                mSubtitleView = itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
