// Stand-in for the TradPlus SDK's native ad view: no ad ever loads here, so none is ever made and
// there is nothing for destroy() to release.
package com.tradplus.ads.mobileads;

public class TradPlusView {
    public void destroy() {
    }
}
