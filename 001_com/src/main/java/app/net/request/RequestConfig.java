/*
 * Holds process-wide networking settings: the base URLs read from AppConfigs, and a config object
 * built through RequestConfigBuilder and installed by init. init must run before any OkHttp
 * request class loads, because ApiRequest's static block reads the app context and
 * instance.httpDnsEnabled.
 */
package app.net.request;

import android.content.Context;
import android.os.Build;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.dns.core.HttpDnsManager;

public class RequestConfig {
    public static final String baseUrl = AppConfigs.getString("BaseUrl");
    static final String baseUserUrl = AppConfigs.getString("BaseUserUrl");

    public boolean httpDnsEnabled;
    boolean reportEnabled;
    int reportRate;

    private static Context appContext;

    static Context getAppContext() {
        return appContext;
    }

    public static void init(Context appContext, RequestConfig config) {
        AppConfigs.init(appContext);
        // The application context is kept rather than the one passed in, so an Activity passed
        // here is not retained.
        RequestConfig.appContext = appContext.getApplicationContext();
        instance = config;
        Logger.debug("RequestConfig", "Http dns enabled = " + instance.httpDnsEnabled);
        // HTTP DNS setup runs only when it is enabled and the device is on Lollipop (API 21) or
        // later.
        if (instance.httpDnsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HttpDnsManager.init(RequestConfig.appContext);
        }
    }

    @Override
    public String toString() {
        return "RequestConfig{" +
                "mHttpDnsEnabled=" + httpDnsEnabled +
                ", mReportEnabled=" + reportEnabled +
                ", mReportRate=" + reportRate +
                '}';
    }

    public static class RequestConfigBuilder {
        RequestConfig config;

        public RequestConfigBuilder() {
            config = new RequestConfig();
        }

        public void setHttpDnsEnabled(boolean enabled) {
            config.httpDnsEnabled = enabled;
        }

        public void setReportEnabled(boolean reportEnabled) {
            config.reportEnabled = reportEnabled;
        }

        public void setReportRate(int rate) {
            // The rate is clamped to 0..100, so -5 becomes 0 and 250 becomes 100.
            if (rate < 0) {
                rate = 0;
            } else if (rate > 100) {
                rate = 100;
            }
            config.reportRate = rate;
        }

        /**
         * Returns the same object every time, so setter calls made after build still change a
         * config already built.
         */
        public RequestConfig build() {
            return config;
        }

    }

    public static RequestConfig instance;

    private RequestConfig() {
    }
}
