/*
 * Runnable that, when run, has the Midas payment manager query coins with the outer fragment's
 * coinsQueryTag, but only while the network is available.
 */
package com.tencent.wecomic.coins;

import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;

class DeferredTask implements Runnable {
    final CoinsFragment outer;

    DeferredTask(CoinsFragment outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (AppUtils.isNetworkAvailable(outer.getContext())) {
            MidasPayManager.getInstance(outer.getContext()).queryCoins(outer.coinsQueryTag);
        }
    }
}
