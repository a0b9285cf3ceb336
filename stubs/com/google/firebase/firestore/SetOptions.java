// Stand-in for Firebase Cloud Firestore's SetOptions: makes set() merge into the stored document
// instead of replacing it.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class SetOptions {

    static final SetOptions DEFAULT_SET = new SetOptions(false);
    private static final SetOptions MERGE = new SetOptions(true);

    private final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** Fields in the data are written (nested maps merged field by field); other fields are kept. */
    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }

    boolean isMerge() {
        return merge;
    }
}
