/*
 * Callbacks an ad host fires for clicks, closing, errors, and rendering into a container.
 */
package com.tencent.wecomic.ad;

import android.view.ViewGroup;

public interface AdEventListener {
    void onAdClicked();

    void onAdClosed();

    void onAdError(String code, String message);

    void renderAd(ViewGroup container);
}
