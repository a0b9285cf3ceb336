package jp.co.renrirex.playground.map.firestore;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over the live results of a Firestore query. Between startListening and
 * stopListening it keeps the query's documents in query order, applying each change as it arrives
 * (added, modified or moved, removed) with the matching notifyItem* call, then calls
 * onDataChanged. Subclasses bind rows from getSnapshot(position).
 */
public abstract class FirestoreAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements EventListener<QuerySnapshot> {

    private static final String TAG = "FirestoreAdapter";

    private Query mQuery;
    private ListenerRegistration mRegistration;

    private final List<DocumentSnapshot> mSnapshots = new ArrayList<>();

    public FirestoreAdapter(Query query) {
        mQuery = query;
    }

    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        if (e != null) {
            Log.w(TAG, "onEvent:error", e);
            onError(e);
            return;
        }
        if (documentSnapshots == null) {
            return;
        }

        for (DocumentChange change : documentSnapshots.getDocumentChanges()) {
            switch (change.getType()) {
                case ADDED:
                    onDocumentAdded(change);
                    break;
                case MODIFIED:
                    onDocumentModified(change);
                    break;
                case REMOVED:
                    onDocumentRemoved(change);
                    break;
            }
        }

        onDataChanged();
    }

    private void onDocumentAdded(DocumentChange change) {
        final int index = Math.min(Math.max(change.getNewIndex(), 0), mSnapshots.size());
        mSnapshots.add(index, change.getDocument());
        notifyItemInserted(index);
    }

    private void onDocumentModified(DocumentChange change) {
        final int oldIndex = change.getOldIndex();
        final int newIndex = change.getNewIndex();
        if (oldIndex < 0 || oldIndex >= mSnapshots.size()) {
            onDocumentAdded(change);
            return;
        }
        if (oldIndex == newIndex) {
            // Same place in the results: only the contents changed.
            mSnapshots.set(oldIndex, change.getDocument());
            notifyItemChanged(oldIndex);
        } else {
            // The change moved the document to another place in the results.
            mSnapshots.remove(oldIndex);
            final int index = Math.min(Math.max(newIndex, 0), mSnapshots.size());
            mSnapshots.add(index, change.getDocument());
            notifyItemMoved(oldIndex, index);
            notifyItemChanged(index);
        }
    }

    private void onDocumentRemoved(DocumentChange change) {
        final int index = change.getOldIndex();
        if (index < 0 || index >= mSnapshots.size()) {
            return;
        }
        mSnapshots.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Starts receiving the query's results. Does nothing while already listening or without a
     * query.
     */
    public void startListening() {
        if (mQuery != null && mRegistration == null) {
            mRegistration = mQuery.addSnapshotListener(this);
        }
    }

    /**
     * Stops receiving results and empties the list.
     */
    public void stopListening() {
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }

        mSnapshots.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the query: the list is emptied and, when no longer null, the new query is listened
     * to.
     */
    public void setQuery(Query query) {
        // Stop listening
        stopListening();

        // Clear existing data
        mSnapshots.clear();
        notifyDataSetChanged();

        // Listen to new query
        mQuery = query;
        startListening();
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    protected DocumentSnapshot getSnapshot(int index) {
        return mSnapshots.get(index);
    }

    /** Redraws the rows that show the document with this id, wherever they are now. */
    protected void notifySnapshotChanged(String documentId) {
        for (int i = 0; i < mSnapshots.size(); i++) {
            if (mSnapshots.get(i).getId().equals(documentId)) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * A copy of the current documents in query order.
     */
    public List<DocumentSnapshot> getSnapshots() {
        return new ArrayList<>(mSnapshots);
    }

    /**
     * Called with the error when the query fails; the list keeps what it had.
     */
    protected void onError(FirebaseFirestoreException e) {
    }

    /**
     * Called after each batch of changes has been applied.
     */
    protected void onDataChanged() {
    }
}
