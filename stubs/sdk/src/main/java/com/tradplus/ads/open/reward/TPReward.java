// Stand-in for the TradPlus SDK's rewarded video ad: no ad is ever available here.
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.open.LoadAdEveryLayerListener;

/**
 * Each load reports, on the main thread, that no ad could be filled; the ad is never ready and
 * showing it shows nothing, so the app takes its own no-ad path.
 */
public class TPReward {
    /** Error code of a load that found no ad to show. */
    private static final int NO_FILL = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardAdListener adListener;
    private LoadAdEveryLayerListener allLoadListener;

    public TPReward(Activity activity, String adUnitId, boolean autoLoad) {
    }

    public void setAdListener(RewardAdListener listener) {
        adListener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
        allLoadListener = listener;
    }

    public void loadAd() {
        final RewardAdListener ad = adListener;
        final LoadAdEveryLayerListener all = allLoadListener;
        main.post(() -> {
            if (ad != null) {
                ad.onAdFailed(new TPAdError(NO_FILL, "no ad available"));
            }
            if (all != null) {
                all.onAdAllLoaded(false);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(Activity activity, String sceneId) {
    }

    public void entryAdScenario(String sceneId) {
    }
}
