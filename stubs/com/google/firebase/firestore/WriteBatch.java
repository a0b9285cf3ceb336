// Stand-in for Firebase Cloud Firestore's WriteBatch: writes collected and then applied to the
// in-memory store all together, or not at all when one of them fails.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<Mutation> mutations = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference documentRef, @NonNull Object data) {
        return add(Mutation.set(documentRef, data, SetOptions.DEFAULT_SET));
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference documentRef, @NonNull Object data, @NonNull SetOptions options) {
        return add(Mutation.set(documentRef, data, options));
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull Map<String, Object> data) {
        return add(Mutation.update(documentRef, data));
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull String field, @Nullable Object value,
                             Object... moreFieldsAndValues) {
        return add(Mutation.update(documentRef, field, value, moreFieldsAndValues));
    }

    @NonNull
    public WriteBatch delete(@NonNull DocumentReference documentRef) {
        return add(Mutation.delete(documentRef));
    }

    /** Applies every write; an update of a missing document fails the whole batch with NOT_FOUND. */
    @NonNull
    public Task<Void> commit() {
        checkNotCommitted();
        committed = true;
        return firestore.write(mutations);
    }

    private WriteBatch add(Mutation mutation) {
        checkNotCommitted();
        mutations.add(mutation);
        return this;
    }

    private void checkNotCommitted() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }
}
