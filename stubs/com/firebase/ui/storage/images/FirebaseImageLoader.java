// Stand-in for FirebaseUI Storage's Glide loader (com.firebase.ui.storage.images.FirebaseImageLoader,
// not served here): lets Glide load a Cloud Storage StorageReference by reading the object's bytes
// from the Storage stand-in's file on disk.
package com.firebase.ui.storage.images;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    /** Registered through Registry.append(StorageReference.class, InputStream.class, factory). */
    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference reference, int width, int height,
            @NonNull Options options) {
        // The cache key names the object: its bucket and path.
        return new LoadData<>(new ObjectKey(reference.getBucket() + reference.getPath()),
                new StorageFetcher(reference));
    }

    @Override
    public boolean handles(@NonNull StorageReference reference) {
        return true;
    }

    /** Opens the stored object on Glide's fetching thread. */
    private static class StorageFetcher implements DataFetcher<InputStream> {
        private final StorageReference mReference;
        private InputStream mStream;

        StorageFetcher(StorageReference reference) {
            mReference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // The bytes come from the file that getStoredFile returns, not from a stream
                // download from Cloud Storage as in FirebaseUI's loader.
                mStream = new FileInputStream(mReference.getStoredFile());
                callback.onDataReady(mStream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException ignored) {
                }
                mStream = null;
            }
        }

        /**
         * Cancelling does nothing in this stub, whereas FirebaseUI's fetcher cancels its stream
         * download while it is still running.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
