/*
 * Calls onLazyLoad on a host resume only while the loaded flag is clear, then sets it, so loads
 * happen once until reset clears it.
 */
package com.tencent.wecomic.base;

import app.config.Logger;

public abstract class LazyLoadHelper {
    private boolean loaded;

    protected abstract void onLazyLoad();

    private void loadIfNeeded() {
        if (!loaded) {
            loaded = true;
            Logger.i("LazyHelper2", "===> onLazyLoad");
            onLazyLoad();
        }
    }

    public void reset() {
        loaded = false;
    }

    public void onHostResumed() {
        loadIfNeeded();
    }
}
