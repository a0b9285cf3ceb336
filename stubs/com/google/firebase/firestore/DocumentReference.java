// Stand-in for Firebase Cloud Firestore's DocumentReference: names one document by its path and
// reads, writes and watches it in the in-memory store.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        if (FirebaseFirestore.segmentCount(path) % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an "
                    + "even number of segments, but " + path + " has " + FirebaseFirestore.segmentCount(path));
        }
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The slash-separated path from the database root, e.g. "events/e1/categories/c1". */
    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public CollectionReference getParent() {
        return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/')));
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        FirebaseFirestore.checkRelativePath(collectionPath);
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    @NonNull
    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** Every source reads the in-memory store; a missing document gives a snapshot whose exists() is false. */
    @NonNull
    public Task<DocumentSnapshot> get(@NonNull Source source) {
        // The source argument is ignored. In Firestore, Source.CACHE fails when the document is
        // not cached, and Source.SERVER fails while offline.
        return MainThread.succeed(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(firestore, this, firestore.store.get(path));
    }

    /** Replaces the whole document (creating it if needed). */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        return set(data, SetOptions.DEFAULT_SET);
    }

    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        return firestore.write(Collections.singletonList(Mutation.set(this, data, options)));
    }

    /** Changes the given dotted field paths; fails with NOT_FOUND when the document does not exist. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return firestore.write(Collections.singletonList(Mutation.update(this, data)));
    }

    @NonNull
    public Task<Void> update(@NonNull String field, @Nullable Object value, Object... moreFieldsAndValues) {
        return firestore.write(Collections.singletonList(Mutation.update(this, field, value, moreFieldsAndValues)));
    }

    @NonNull
    public Task<Void> delete() {
        return firestore.write(Collections.singletonList(Mutation.delete(this)));
    }

    /**
     * Delivers the document now (on the main looper) and again after each write that changes its
     * data or existence, until remove() is called on the registration.
     */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        DocumentWatch watch = new DocumentWatch(listener);
        firestore.store.addWatch(watch);
        return watch;
    }

    private final class DocumentWatch extends DocumentStore.Watch {
        private final EventListener<DocumentSnapshot> listener;
        private boolean delivered;
        private Map<String, Object> last;

        DocumentWatch(EventListener<DocumentSnapshot> listener) {
            super(firestore.store);
            this.listener = listener;
        }

        @Override
        void check() {
            DocumentSnapshot snapshot = snapshot();
            if (delivered && Objects.equals(last, snapshot.data)) {
                return;
            }
            delivered = true;
            last = snapshot.data;
            if (isActive()) {
                // The error argument is always null here. Firestore can pass an error, such as
                // PERMISSION_DENIED, after which that listener receives no more events.
                listener.onEvent(snapshot, null);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentReference)) {
            return false;
        }
        DocumentReference other = (DocumentReference) o;
        return path.equals(other.path) && firestore == other.firestore;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
