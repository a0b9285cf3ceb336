// Stand-in for Firebase Cloud Firestore's EventListener: receives a snapshot, or an error, each
// time the watched document or query changes.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
