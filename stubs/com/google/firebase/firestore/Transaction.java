// Stand-in for Firebase Cloud Firestore's Transaction: reads documents, then collects writes that
// the store applies together only if nothing read has changed meanwhile.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {

    /** The work of a transaction; it may be run more than once if the data it read changes. */
    public interface Function<TResult> {
        @Nullable
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<Mutation> mutations = new ArrayList<>();
    /** Path -> stored data seen by get() (null for a missing document). */
    final Map<String, Map<String, Object>> reads = new HashMap<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    @NonNull
    public DocumentSnapshot get(@NonNull DocumentReference documentRef) throws FirebaseFirestoreException {
        if (!mutations.isEmpty()) {
            throw new FirebaseFirestoreException("Firestore transactions require all reads to be executed before all writes.",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        }
        DocumentSnapshot snapshot = documentRef.snapshot();
        reads.put(documentRef.getPath(), snapshot.data);
        return snapshot;
    }

    @NonNull
    public Transaction set(@NonNull DocumentReference documentRef, @NonNull Object data) {
        mutations.add(Mutation.set(documentRef, data, SetOptions.DEFAULT_SET));
        return this;
    }

    @NonNull
    public Transaction set(@NonNull DocumentReference documentRef, @NonNull Object data, @NonNull SetOptions options) {
        mutations.add(Mutation.set(documentRef, data, options));
        return this;
    }

    @NonNull
    public Transaction update(@NonNull DocumentReference documentRef, @NonNull Map<String, Object> data) {
        mutations.add(Mutation.update(documentRef, data));
        return this;
    }

    @NonNull
    public Transaction update(@NonNull DocumentReference documentRef, @NonNull String field, @Nullable Object value,
                              Object... moreFieldsAndValues) {
        mutations.add(Mutation.update(documentRef, field, value, moreFieldsAndValues));
        return this;
    }

    @NonNull
    public Transaction delete(@NonNull DocumentReference documentRef) {
        mutations.add(Mutation.delete(documentRef));
        return this;
    }
}
