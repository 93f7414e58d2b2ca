package com.tencent.wecomic.module.impl;

import android.app.Application;

import com.tencent.wecomic.module.core.ModuleRegistry;
import com.tencent.wecomic.urirouter.scheme.DefaultUriRouter;
import com.tencent.wecomic.urirouter.util.UriRouterHolder;

/**
 * The app's own module: installs the URI router with the app's scheme handlers, which every
 * in-app link (Router) goes through.
 */
public class AppModule implements ModuleRegistry.Module {

    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Override
    public void onRegister() {
        // Each call installs a new router over the previous one, so register this module once.
        UriRouterHolder.setRouter(new DefaultUriRouter(application));
    }
}
