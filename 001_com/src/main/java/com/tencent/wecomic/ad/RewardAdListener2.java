/*
 * Ad listener that also reports whether a reward was granted or failed.
 */
package com.tencent.wecomic.ad;

public interface RewardAdListener2 extends AdEventListener {
    void onRewardFailed(String message);

    void onRewardGranted();
}
