/*
 * The fragment builds mItems from the activity's current controls, skips any whose spot is not
 * loaded and records that in mAllSpotsLoaded, and shows the rest through a SpotDragItemAdapter in
 * a DragListView. A drag that ends in a new place redraws every row and flags a change. The save
 * menu item calls saveOrder, which refuses to write while a spot is missing and otherwise replaces
 * the course's whole control list in one update.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Reorders the controls of the current point course by dragging. Saving writes the spot ids in
 * the new order to the course's "controlList", the same field the course map editor writes when
 * it adds or removes controls. A spot that is visited twice appears, and moves, as two rows.
 */
public class SortCourseSpotListFragment extends BaseAdminFragment {

    private DragListView mDragListView;
    private SpotDragItemAdapter mAdapter;
    private ArrayList<Pair<Long, DocumentSnapshot>> mItems;
    /**
     * Null when no course is open, which makes saveOrder do nothing.
     */
    private DocumentSnapshot mCourseSnapshot;
    /**
     * Starts true and turns false for any null control; it never turns back, so saving stays
     * blocked for this instance.
     */
    private boolean mAllSpotsLoaded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mCourseSnapshot = mAdminActivity.getCurrentCourse();

        // Each row's id is its starting position, unique even for a spot listed twice.
        mItems = new ArrayList<>();
        List<DocumentSnapshot> controls = mAdminActivity.getCurrentControls();
        if (controls != null) {
            for (DocumentSnapshot control : controls) {
                // A null entry is a control whose spot is not loaded: its id is unknown here, so
                // saving would drop it from the course.
                if (control == null) {
                    mAllSpotsLoaded = false;
                    continue;
                }
                // Ids come from mItems.size(), so skipped entries leave no gaps: [A, null, A]
                // gives (0, A) and (1, A) with mAllSpotsLoaded false.
                mItems.add(new Pair<>((long) mItems.size(), control));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sort_list, container, false);
        mAdminActivity.getSupportActionBar().setTitle(R.string.reorder_controls);

        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new SpotDragItemAdapter(mAdminActivity, mItems,
                R.layout.item_drag_spot, R.id.drag_handle, false);
        mDragListView.setAdapter(mAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    // The numbers shown are positions, so every row is redrawn.
                    mAdapter.notifyDataSetChanged();
                    setValueUpdated();
                }
            }
        });

        // Told at once, so no one drags rows that cannot be saved.
        if (!mAllSpotsLoaded && savedInstanceState == null) {
            // Shown only when there is no saved state, so a recreated view does not warn a second
            // time.
            UiUtils.showAlertDialog(mAdminActivity, R.string.spots_of_course_not_loaded);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save_button) {
            saveOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refused while some control's spot is not loaded, so no control is ever lost. On success it
     * goes back to the course map, whose course listener shows the new order.
     */
    private void saveOrder() {
        if (mCourseSnapshot == null) {
            return;
        }
        if (!mAllSpotsLoaded) {
            UiUtils.showAlertDialog(mAdminActivity, R.string.spots_of_course_not_loaded);
            return;
        }

        // The adapter's list holds the dragged order once a view exists; mItems is used before any
        // view was created.
        List<Pair<Long, DocumentSnapshot>> items = mAdapter != null ? mAdapter.getItemList() : mItems;
        List<String> controlList = new ArrayList<>();
        for (Pair<Long, DocumentSnapshot> item : items) {
            // Every row adds its document id, so a spot listed twice is written twice: rows A, B,
            // A give ["A", "B", "A"].
            controlList.add(item.second.getId());
        }

        showProgressHud();
        // The new list replaces the stored one as a whole, and an empty course writes an empty
        // list.
        mCourseSnapshot.getReference().update("controlList", controlList)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressHud();
                        mIsValueUpdated = false;
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        // The rows keep their new order, so saving can be tried again.
                        UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    }
                });
    }
}
