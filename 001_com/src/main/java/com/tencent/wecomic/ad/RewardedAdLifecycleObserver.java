/*
 * Lifecycle observer built from a reward ad and its listener for the destroy event. Both its
 * constructor and its destroy handler have empty bodies.
 */
package com.tencent.wecomic.ad;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.tradplus.ads.open.reward.TPReward;

public final class RewardedAdLifecycleObserver implements LifecycleObserver {
    public RewardedAdLifecycleObserver(TPReward reward, RewardAdListener2 listener) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestory() {
    }
}
