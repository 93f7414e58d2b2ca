/*
 * Sets up Bugly crash reporting and offers thin wrappers that tag the user and post caught or
 * custom exceptions. init builds a UserStrategy with channel, package and version, and registers a
 * crash callback before calling initCrashReport. The callback attaches device id, qimei and user
 * id to each crash report, and also the app memory limit unless crashType is 3.
 */
package com.tencent.wecomic.thirdparty;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.imgloader.utils.CacheUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashHelper {
    public static void init(Context context) {
        CrashReport.setIsDevelopmentDevice(context, false);

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setUploadProcess(true);
        strategy.setAppChannel(WeComicsApp.getInstance().getChannel());
        strategy.setAppPackageName("com.tencent.wecomic");
        strategy.setAppVersion("1.8.0.3");
        // Runs while a crash is being handled. The returned map supplies extra key-value data for
        // the report, and LinkedHashMap keeps the keys in insertion order.
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("device_id", WeComicsApp.getInstance().getAppDeviceId());
                map.put("qimei", BeaconWrapper.getQimei());
                UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
                if (userProfile != null) {
                    map.put("user_id", String.valueOf(userProfile.userId));
                } else {
                    // A logged-out user is recorded as user_id "0", so the key is present on every
                    // report.
                    map.put("user_id", "0");
                }

                if (crashType != 3) {
                    // crashType 3 不附带 app_limited_mem
                    map.put("app_limited_mem", String.valueOf(CacheUtils.getAppLimitMemorySize(WeComicsApp.getInstance())));
                }

                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                return null;
            }
        });

        // The strategy must be fully configured before this call because it is passed in at
        // initialization. The true argument is Bugly's debug flag.
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);
    }

    public static void setUserId(Context context, String userId) {
        CrashReport.setUserId(context, userId);
    }

    public static void reportException(Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }

    /**
     * Posts with category 4 and passes type, message, stack and extraInfo through unchanged.
     */
    public static void reportCustomException(String type, String message, String stacktrace, Map<String, String> extraInfo) {
        CrashReport.postException(4, type, message, stacktrace, extraInfo);
    }
}
