/*
 * Hands Glide's configuration to a single RenriRexGlideModule created in the constructor. Glide
 * asks this object first for builder options, then for component registrations and for whether
 * manifest modules are read, and each answer comes straight from the app module. The set of
 * excluded module classes is always empty. The request manager factory it returns builds a
 * GlideRequests for every lifecycle the retriever tracks.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import jp.co.renrirex.playground.storage.GlideRequests;
import jp.co.renrirex.playground.storage.RenriRexGlideModule;

/**
 * What Glide's annotation processor would generate for the app's @GlideModule (this build runs no
 * annotation processor). Glide looks this class up by name and hands every option and registration
 * to RenriRexGlideModule; its request managers are the app's GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final RenriRexGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new RenriRexGlideModule();
        // The discovery message is written only when the Glide log tag is enabled at debug level,
        // so normal builds log nothing here.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: "
                    + "jp.co.renrirex.playground.storage.RenriRexGlideModule");
        }
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no manifest-declared module is left out.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
