// Stand-in for Firebase Cloud Storage's download to a local file: copies the object's file there.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(StorageReference.Work<Long> download) {
        // The snapshot is made only after the whole copy, so bytes transferred always equals the
        // total; real downloads also report partial progress.
        start(() -> new TaskSnapshot(download.run()));
    }

    public static class TaskSnapshot {
        private final long mBytes;

        TaskSnapshot(long bytes) {
            mBytes = bytes;
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mBytes;
        }
    }
}
