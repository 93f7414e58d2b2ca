// Stand-in for the TradPlus SDK's test-device switch.
package com.tradplus.ads.mobileads.util;

public class TestDeviceUtil {
    private static final TestDeviceUtil INSTANCE = new TestDeviceUtil();

    public static TestDeviceUtil getInstance() {
        return INSTANCE;
    }

    public void setNeedTestDevice(boolean need) {
    }
}
