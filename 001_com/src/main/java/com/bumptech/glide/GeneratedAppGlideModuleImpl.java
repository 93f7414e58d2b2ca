package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.tencent.wecomic.imgloader.GlideConfiguration;
import com.tencent.wecomic.imgloader.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The glue Glide looks up by this name at start-up; Glide's annotation processor writes it in a
 * normal build. It applies the app's GlideConfiguration (disk and memory caches, the OkHttp client
 * with the progress interceptor, the SharpP decoder) and makes Glide hand out GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideConfiguration appGlideModule;

    /**
     * Glide finds this class by name and calls this Context constructor reflectively, so the
     * signature must stay even though context is unused.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideConfiguration();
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
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty: no manifest module is excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Makes Glide.with(...) hand out GlideRequests instances.
        return GlideRequests::new;
    }
}
