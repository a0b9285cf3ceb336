// Stand-in for Firebase Cloud Firestore's CollectionReference: names a collection by its path; as
// a Query it matches every document directly in it.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, checkCollectionPath(path));
    }

    private static String checkCollectionPath(String path) {
        if (FirebaseFirestore.segmentCount(path) % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have "
                    + "an odd number of segments, but " + path + " has " + FirebaseFirestore.segmentCount(path));
        }
        return path;
    }

    @NonNull
    public String getId() {
        return collectionId;
    }

    @NonNull
    public String getPath() {
        return collectionPath;
    }

    /** The document that holds this sub-collection, or null for a root collection. */
    @Nullable
    public DocumentReference getParent() {
        int slash = collectionPath.lastIndexOf('/');
        return slash < 0 ? null : new DocumentReference(firestore, collectionPath.substring(0, slash));
    }

    /** A reference to a new document with a generated 20-character id (nothing is written). */
    @NonNull
    public DocumentReference document() {
        return document(newId());
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        FirebaseFirestore.checkRelativePath(documentPath);
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }

    /** Writes data as a new document with a generated id. */
    @NonNull
    public Task<DocumentReference> add(@NonNull Object data) {
        // The store changes at once and the task completes on the main looper; Firestore's add()
        // task waits for the backend to acknowledge.
        DocumentReference ref = document();
        Mutation mutation = Mutation.set(ref, data, SetOptions.DEFAULT_SET);
        return firestore.write(Collections.singletonList(mutation), ref);
    }

    static String newId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }
}
