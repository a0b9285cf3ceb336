// Stand-in for FirebaseUI's FirestoreRecyclerAdapter: a RecyclerView adapter that, between
// startListening() and stopListening(), follows a Firestore query and shows its documents mapped
// onto model objects, notifying the RecyclerView item by item as documents change.
package com.firebase.ui.firestore;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = "FirestoreRecyclerAdapter";

    private final FirestoreRecyclerOptions<T> options;
    private final ObservableSnapshotArray<T> snapshots;
    private ListenerRegistration registration;

    public FirestoreRecyclerAdapter(@NonNull FirestoreRecyclerOptions<T> options) {
        this.options = options;
        // Listening starts and stops only through explicit startListening and stopListening calls
        // here, unlike FirebaseUI, whose adapter also follows the lifecycle owner set in its
        // options.
        this.snapshots = new ObservableSnapshotArray<>(options.getModelClass());
    }

    /** Starts following the query; the first result arrives on the main looper. */
    public void startListening() {
        if (registration == null) {
            registration = options.getQuery().addSnapshotListener(this::onSnapshot);
        }
    }

    /** Stops following the query and empties the list. */
    public void stopListening() {
        if (registration != null) {
            registration.remove();
            registration = null;
            snapshots.clearAll();
            notifyDataSetChanged();
        }
    }

    private void onSnapshot(QuerySnapshot value, FirebaseFirestoreException error) {
        if (error != null) {
            onError(error);
            return;
        }
        if (value == null || registration == null) {
            return;
        }
        for (DocumentChange change : value.getDocumentChanges()) {
            switch (change.getType()) {
                case ADDED:
                    snapshots.insert(change.getNewIndex(), change.getDocument());
                    notifyItemInserted(change.getNewIndex());
                    break;
                case REMOVED:
                    snapshots.removeAt(change.getOldIndex());
                    notifyItemRemoved(change.getOldIndex());
                    break;
                case MODIFIED:
                    snapshots.removeAt(change.getOldIndex());
                    snapshots.insert(change.getNewIndex(), change.getDocument());
                    if (change.getOldIndex() == change.getNewIndex()) {
                        notifyItemChanged(change.getNewIndex());
                    } else {
                        notifyItemMoved(change.getOldIndex(), change.getNewIndex());
                        notifyItemChanged(change.getNewIndex());
                    }
                    break;
                default:
                    break;
            }
        }
        onDataChanged();
    }

    /** Called after each snapshot has been applied to the list. */
    public void onDataChanged() {
    }

    /** Called when the query fails. */
    public void onError(@NonNull FirebaseFirestoreException e) {
        Log.w(TAG, "onError", e);
    }

    @NonNull
    public ObservableSnapshotArray<T> getSnapshots() {
        return snapshots;
    }

    @NonNull
    public T getItem(int position) {
        return snapshots.get(position);
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
