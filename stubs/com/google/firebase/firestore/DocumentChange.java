// Stand-in for Firebase Cloud Firestore's DocumentChange: how one document of a query result
// changed since the listener's previous snapshot, with its old and new positions.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * Equality here is identity; Firestore's DocumentChange compares type, document and both indices.
 */
public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    /** The document after the change; for REMOVED, the document as it was last seen. */
    @NonNull
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** Position before the change, counting earlier changes of the same event; -1 for ADDED. */
    public int getOldIndex() {
        return oldIndex;
    }

    /** Position after the change, counting earlier changes of the same event; -1 for REMOVED. */
    public int getNewIndex() {
        return newIndex;
    }
}
