// Stand-in for FirebaseUI's FirestoreRecyclerOptions: the query a FirestoreRecyclerAdapter listens
// to and the class each of its documents is mapped onto.
package com.firebase.ui.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.Query;

/**
 * Keeps only the query and the model class as given; FirebaseUI's options instead wrap them in an
 * observable snapshot array and can also carry a lifecycle owner.
 */
public final class FirestoreRecyclerOptions<T> {

    private final Query query;
    private final Class<T> modelClass;

    private FirestoreRecyclerOptions(Query query, Class<T> modelClass) {
        this.query = query;
        this.modelClass = modelClass;
    }

    @NonNull
    public Query getQuery() {
        return query;
    }

    @NonNull
    public Class<T> getModelClass() {
        return modelClass;
    }

    public static final class Builder<T> {
        private Query query;
        private Class<T> modelClass;

        @NonNull
        public Builder<T> setQuery(@NonNull Query query, @NonNull Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        @NonNull
        public FirestoreRecyclerOptions<T> build() {
            if (query == null || modelClass == null) {
                throw new IllegalStateException("Query must be set: call setQuery() before build()");
            }
            return new FirestoreRecyclerOptions<>(query, modelClass);
        }
    }
}
