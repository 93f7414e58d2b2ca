// Stand-in for the TradPlus SDK's native ad view.
package com.tradplus.ads.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class TradPlusView extends FrameLayout {
    public TradPlusView(Context context) {
        super(context);
    }

    public void destroy() {
        removeAllViews();
    }
}
