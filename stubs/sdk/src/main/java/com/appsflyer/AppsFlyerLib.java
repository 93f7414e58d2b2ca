// Stand-in for the AppsFlyer attribution SDK: accepts the calls; there is no attribution service here.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/** No attribution data ever arrives, so conversion listeners are never called. */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void setCustomerUserId(String id) {
    }

    public void startTracking(Application application) {
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public void updateServerUninstallToken(Context context, String token) {
    }
}
