// Stand-in for Firebase Cloud Storage's object reference: a bucket and a path, read and written
// as a file under the FirebaseStorage stand-in's folder. Work runs on the main looper.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StorageReference {
    private final FirebaseStorage mStorage;
    private final String mBucket;
    /** Segments joined by '/', no leading or trailing slash; "" for the bucket root. */
    private final String mPath;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        mStorage = storage;
        mBucket = bucket;
        mPath = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        if (pathString == null) {
            throw new IllegalArgumentException("childName cannot be null");
        }
        List<String> segments = new ArrayList<>();
        if (!mPath.isEmpty()) {
            for (String s : mPath.split("/")) {
                segments.add(s);
            }
        }
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) {
                continue;
            }
            if (s.equals(".") || s.equals("..")) {
                throw new IllegalArgumentException("Invalid path segment: " + s);
            }
            segments.add(s);
        }
        return new StorageReference(mStorage, mBucket, String.join("/", segments));
    }

    @NonNull
    public String getBucket() {
        return mBucket;
    }

    /** The object's path with a leading slash, "/" for the root. */
    @NonNull
    public String getPath() {
        return "/" + mPath;
    }

    @NonNull
    public String getName() {
        int slash = mPath.lastIndexOf('/');
        return slash < 0 ? mPath : mPath.substring(slash + 1);
    }

    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes) {
        final byte[] data = bytes.clone();
        return new UploadTask(this, () -> {
            write(data);
            return (long) data.length;
        });
    }

    /** Reads a file: Uri (the only kind the app hands over) and stores its bytes. */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        // The real putFile also reads content: Uris through the content resolver; here any other
        // scheme fails with a StorageException.
        return new UploadTask(this, () -> {
            if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
                throw new StorageException(StorageException.ERROR_UNKNOWN,
                        "Only file: Uris can be uploaded here: " + uri);
            }
            File source = new File(uri.getPath());
            if (!source.isFile()) {
                throw new StorageException(StorageException.ERROR_UNKNOWN,
                        "No such file to upload: " + source);
            }
            byte[] data = Files.readAllBytes(source.toPath());
            write(data);
            return (long) data.length;
        });
    }

    @NonNull
    public FileDownloadTask getFile(@NonNull File destinationFile) {
        return new FileDownloadTask(() -> {
            File stored = existingFile();
            File parent = destinationFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(stored.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return stored.length();
        });
    }

    /** Fails when the object is larger than maxDownloadSizeBytes. */
    @NonNull
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return runOnMain(() -> {
            File stored = existingFile();
            if (stored.length() > maxDownloadSizeBytes) {
                throw new StorageException(StorageException.ERROR_UNKNOWN,
                        "The object is larger than " + maxDownloadSizeBytes + " bytes.");
            }
            return Files.readAllBytes(stored.toPath());
        });
    }

    /**
     * The file that holds the object, found at once on the calling thread. Not part of the real
     * API: it serves the Glide loader (com.firebase.ui.storage.images.FirebaseImageLoader), which
     * runs on Glide's background threads, where waiting for a Task that completes on the main
     * looper would block until the main thread runs it.
     */
    @NonNull
    public File getStoredFile() throws StorageException {
        return existingFile();
    }

    /** A file: Uri of the stored object. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        // The real method gives an https URL served by the storage service, not a local file: Uri.
        return runOnMain(() -> Uri.fromFile(existingFile()));
    }

    @NonNull
    @Override
    public String toString() {
        return "gs://" + mBucket + "/" + mPath;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof StorageReference)) {
            return false;
        }
        StorageReference ref = (StorageReference) other;
        return mBucket.equals(ref.mBucket) && mPath.equals(ref.mPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mBucket, mPath);
    }

    private File existingFile() throws StorageException {
        File file = mStorage.fileFor(mBucket, mPath);
        if (mPath.isEmpty() || !file.isFile()) {
            throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                    "Object does not exist at location: " + this);
        }
        return file;
    }

    /** Writes through a temporary file so that a reader never sees half an object. */
    private void write(byte[] data) throws IOException, StorageException {
        if (mPath.isEmpty()) {
            throw new StorageException(StorageException.ERROR_UNKNOWN,
                    "Cannot upload to the root of a bucket.");
        }
        File file = mStorage.fileFor(mBucket, mPath);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        File temp = new File(parent, "." + file.getName() + ".part");
        Files.write(temp.toPath(), data);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    interface Work<T> {
        T run() throws Exception;
    }

    private static <T> Task<T> runOnMain(Work<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.run());
            } catch (StorageException e) {
                source.setException(e);
            } catch (Exception e) {
                source.setException(new StorageException(StorageException.ERROR_UNKNOWN,
                        String.valueOf(e.getMessage()), e));
            }
        });
        return source.getTask();
    }
}
