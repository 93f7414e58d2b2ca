/*
 * Lifecycle callbacks for start, stop and destroy, each given the LifecycleOwner;
 * BannerLifecycleObserverAdapter forwards those events here.
 */
package com.tencent.wecomic.custom.banner.util;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public interface BannerLifecycleObserver extends LifecycleObserver {
    void onStart(LifecycleOwner owner);

    void onStop(LifecycleOwner owner);

    void onDestroy(LifecycleOwner owner);
}
