package com.tencent.wecomic.coins;

import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;

/**
 * Skips the coins query entirely when the network is down; nothing is retried here, so a later run
 * is needed to refresh.
 */
class DeferredTask implements Runnable {
    final CoinsPresenter.Callback callback;

    DeferredTask(CoinsPresenter.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (AppUtils.isNetworkAvailable(callback.outer.getContext())) {
            MidasPayManager.getInstance(callback.outer.getContext()).queryCoins(callback.outer.coinsListener);
        }
    }
}
