// Stand-in for FirebaseUI's ObservableSnapshotArray: the documents a FirestoreRecyclerAdapter
// currently shows, as a read-only list of mapped models with their snapshots.
package com.firebase.ui.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ObservableSnapshotArray<T> extends AbstractList<T> {

    private final Class<T> modelClass;
    private final List<DocumentSnapshot> snapshots = new ArrayList<>();
    private final List<T> models = new ArrayList<>();

    ObservableSnapshotArray(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    /** The model at index, mapped from its document with toObject. */
    @NonNull
    @Override
    public T get(int index) {
        return models.get(index);
    }

    @Override
    public int size() {
        return snapshots.size();
    }

    @NonNull
    public DocumentSnapshot getSnapshot(int index) {
        return snapshots.get(index);
    }

    void insert(int index, DocumentSnapshot snapshot) {
        snapshots.add(index, snapshot);
        // Each document is mapped with toObject as soon as it is inserted, so a mapping failure
        // surfaces while a snapshot is applied; FirebaseUI instead maps it when get is called and
        // caches the result.
        models.add(index, snapshot.toObject(modelClass));
    }

    void removeAt(int index) {
        snapshots.remove(index);
        models.remove(index);
    }

    void clearAll() {
        snapshots.clear();
        models.clear();
    }
}
