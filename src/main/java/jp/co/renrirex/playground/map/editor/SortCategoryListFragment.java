/*
 * The fragment copies the activity's current categories into mItems once and shows them through a
 * CategoryDragItemAdapter in a DragListView. A drag that ends in a new place flags the screen as
 * changed. The save menu item calls saveOrder, which renumbers every category in one Firestore
 * batch and returns to the category list.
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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Reorders the current event's categories by dragging. Saving writes each category's
 * "displayOrder" as its 1-based position, the field the category lists are ordered by.
 */
public class SortCategoryListFragment extends BaseAdminFragment {

    private DragListView mDragListView;
    private CategoryDragItemAdapter mAdapter;
    private ArrayList<Pair<Long, DocumentSnapshot>> mItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so mItems is built once per instance and not read again from the activity
        // after a configuration change.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The list is taken once, in the order the category list showed it. Each row's id is its
        // starting position, which stays unique while rows move.
        mItems = new ArrayList<>();
        List<DocumentSnapshot> categories = mAdminActivity.getCurrentCategories();
        if (categories != null) {
            for (DocumentSnapshot category : categories) {
                if (category != null) {
                    // Null categories are skipped and ids come from mItems.size(), so they have no
                    // gaps: [A, null, B] gives (0, A) and (1, B).
                    mItems.add(new Pair<>((long) mItems.size(), category));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sort_list, container, false);
        mAdminActivity.getSupportActionBar().setTitle(R.string.reorder_categories);

        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new CategoryDragItemAdapter(mItems,
                R.layout.item_drag_category, R.id.drag_handle, false);
        mDragListView.setAdapter(mAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A row dropped where it started leaves nothing to save.
                if (fromPosition != toPosition) {
                    setValueUpdated();
                }
            }
        });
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
     * Writes the order shown (the adapter's list, which dragging rearranges) in one batch, then
     * goes back to the category list. On failure the screen stays so the user can retry.
     */
    private void saveOrder() {
        // The adapter's list holds the dragged order once a view exists; mItems is used before any
        // view was created.
        List<Pair<Long, DocumentSnapshot>> items = mAdapter != null ? mAdapter.getItemList() : mItems;
        if (items.isEmpty()) {
            // With no categories there is nothing to renumber, so the screen just closes without a
            // write.
            mAdminActivity.getSupportFragmentManager().popBackStack();
            return;
        }
        WriteBatch batch = FirebaseFirestore.getInstance().batch();
        for (int i = 0; i < items.size(); i++) {
            DocumentSnapshot category = items.get(i).second;
            // Positions count from 1, so the third row gets displayOrder 3; every category is
            // rewritten, not only the moved ones.
            batch.update(category.getReference(), "displayOrder", i + 1);
        }

        showProgressHud();
        // The batch is applied all or nothing, so a failure leaves the stored order as it was.
        batch.commit()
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
                        UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    }
                });
    }
}
