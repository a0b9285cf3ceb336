// Stand-in for Firebase Cloud Storage (a server): objects are kept as files on local disk, under
// the folder named by the system property "playground.storage.dir" (default:
// <java.io.tmpdir>/playground-storage), one sub-folder per bucket, then the object path. The
// default bucket is the system property "playground.storage.bucket" (default
// "sample-bucket.example"); gs:// URLs may name any bucket.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    public static final String STORAGE_DIR_PROPERTY = "playground.storage.dir";
    public static final String BUCKET_PROPERTY = "playground.storage.bucket";
    private static final String DEFAULT_BUCKET = "sample-bucket.example";

    private static FirebaseStorage sInstance;

    private FirebaseStorage() {
    }

    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /** The root of the default bucket. */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, System.getProperty(BUCKET_PROPERTY, DEFAULT_BUCKET), "");
    }

    @NonNull
    public StorageReference getReference(@NonNull String location) {
        return getReference().child(location);
    }

    /** Accepts gs://bucket or gs://bucket/path/to/object. */
    @NonNull
    public StorageReference getReferenceFromUrl(@NonNull String fullUrl) {
        if (fullUrl == null || !fullUrl.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        String rest = fullUrl.substring("gs://".length());
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        if (bucket.isEmpty()) {
            throw new IllegalArgumentException("The storage Uri has no bucket: " + fullUrl);
        }
        return new StorageReference(this, bucket, "").child(path);
    }

    /** The local file that holds an object (it may not exist). */
    File fileFor(String bucket, String path) {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        File root = dir != null && !dir.isEmpty()
                ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "playground-storage");
        File file = new File(root, bucket);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                file = new File(file, segment);
            }
        }
        return file;
    }
}
