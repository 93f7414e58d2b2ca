// Stand-in for the TradPlus ad-mediation SDK's set-up calls: no ad network can be reached here.
package com.tradplus.ads.open;

import android.content.Context;

public class TradPlusSdk {
    public interface TPGDPRListener {
        void success(String msg);

        void failed(String msg);
    }

    public static void setGDPRChild(Context context, boolean child) {
    }

    public static void setCOPPAIsAgeRestrictedUser(Context context, boolean restricted) {
    }

    public static void setCCPADoNotSell(Context context, boolean doNotSell) {
    }

    /** No consent service is asked, so the listener is never called. */
    public static void setGDPRListener(TPGDPRListener listener) {
    }

    public static boolean isEUTraffic(Context context) {
        return false;
    }

    public static void initSdk(Context context, String appId) {
    }

    public static void setIsCNLanguageLog(boolean cn) {
    }
}
