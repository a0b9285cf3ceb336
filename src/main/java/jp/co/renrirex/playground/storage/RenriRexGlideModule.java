/*
 * Configures Glide for the app: the annotated module registers a loader that turns a Firebase
 * Storage reference into an image stream.
 */
package jp.co.renrirex.playground.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/**
 * The app's Glide module: lets Glide load Firebase Storage references. Glide finds it through
 * com.bumptech.glide.GeneratedAppGlideModuleImpl, which also makes GlideRequests its request managers.
 */
@GlideModule
public final class RenriRexGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append puts this loader after Glide's default loaders, so a StorageReference model is
        // read through the factory from FirebaseImageLoader.
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide then skips looking for modules declared in the manifest.
        return false;
    }
}
