/*
 * Ties a native ad view to a lifecycle owner so the view is handed to
 * RewardAdManager.releaseAdView when that owner is destroyed.
 */
package com.tencent.wecomic.ad;

import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.tencent.wecomic.log.AppLog;

public final class AdLifecycleObserver implements LifecycleObserver {
    private final ViewGroup adView;

    public AdLifecycleObserver(ViewGroup viewGroup) {
        this.adView = viewGroup;
    }

    /**
     * Runs only when the observer has been added to a Lifecycle; before that, nothing releases the
     * view.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestory() {
        AppLog.logInfo("destory native ad", "TradPlus");
        RewardAdManager.releaseAdView(this.adView);
    }
}
