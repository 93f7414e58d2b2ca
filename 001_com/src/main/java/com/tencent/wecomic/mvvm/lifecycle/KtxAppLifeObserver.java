/*
 * Tracks whether the app is in the foreground. An ON_START event sets the private BooleanLiveData
 * to true, and ON_STOP sets it to false. The static block creates the live data and one instance
 * when the class is first loaded.
 */
package com.tencent.wecomic.mvvm.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.tencent.wecomic.base2.BooleanLiveData;

/**
 * 本类用于处理app的前后台切换事件
 */
public final class KtxAppLifeObserver implements LifecycleObserver {
    private KtxAppLifeObserver() {
    }

    /**
     * The state of application foreground. If return true, the application is in foreground.
     * 应用处于前台
     */
    private final static BooleanLiveData foregroundState;

    static {
        new KtxAppLifeObserver();
        foregroundState = new BooleanLiveData();
    }

    /**
     * Lifecycle.Event.ON_STOP事件处理
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onBackground() {
        // LiveData.setValue must run on the main thread, which is where lifecycle callbacks
        // arrive.
        foregroundState.setValue(false);
    }

    /**
     * Lifecycle.Event.ON_START事件处理
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onForeground() {
        foregroundState.setValue(true);
    }
}
