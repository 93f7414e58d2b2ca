/*
 * Event watcher whose onEvent ignores every event; the ranking fragment registers it for three
 * event codes.
 */
package com.tencent.wecomic.reward.ranking;

import com.tencent.wecomic.EventManager;

public final class RewardEventObserver extends EventManager.Watcher {
    RewardEventObserver() {
    }

    @Override
    public void onEvent(int what, Object... params) {
    }
}
