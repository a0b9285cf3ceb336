// Stand-in for Firebase Cloud Storage's object metadata: which object an upload wrote, and its size.
package com.google.firebase.storage;

import androidx.annotation.Nullable;

public class StorageMetadata {
    private final StorageReference mReference;
    private final long mSizeBytes;

    StorageMetadata(StorageReference reference, long sizeBytes) {
        mReference = reference;
        mSizeBytes = sizeBytes;
    }

    @Nullable
    public StorageReference getReference() {
        return mReference;
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }
}
