// Stand-in for Firebase Cloud Storage's upload: stores the bytes as the object's file and reports
// the stored object's metadata.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(StorageReference reference, StorageReference.Work<Long> upload) {
        start(() -> {
            long size = upload.run();
            return new TaskSnapshot(new StorageMetadata(reference, size), size);
        });
    }

    public static class TaskSnapshot {
        private final StorageMetadata mMetadata;
        private final long mBytes;

        TaskSnapshot(StorageMetadata metadata, long bytes) {
            mMetadata = metadata;
            mBytes = bytes;
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        /**
         * Total always equals the transferred count here; in Firebase it can exceed it partway
         * through an upload.
         */
        public long getTotalByteCount() {
            return mBytes;
        }

        @NonNull
        public StorageMetadata getMetadata() {
            return mMetadata;
        }
    }
}
