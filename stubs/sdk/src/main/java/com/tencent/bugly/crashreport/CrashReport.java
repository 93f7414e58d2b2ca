// Stand-in for the Bugly crash-reporting SDK: accepts the calls; reports only go to the log here.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void setIsDevelopmentDevice(Context context, boolean development) {
    }

    /**
     * Does nothing: no crash handler is installed, so the strategy's settings go unused and its
     * CrashHandleCallback is never called, as Bugly would on a crash.
     */
    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
    }

    public static void setUserId(Context context, String userId) {
    }

    public static void postCatchedException(Throwable throwable) {
        Log.w(TAG, "caught exception", throwable);
    }

    public static void postException(int category, String type, String message, String stack, Map<String, String> extra) {
        Log.w(TAG, category + " " + type + ": " + message + " " + extra);
    }

    public static class UserStrategy {
        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean upload) {
        }

        public void setAppChannel(String channel) {
        }

        public void setAppPackageName(String packageName) {
        }

        public void setAppVersion(String version) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
        }
    }

    public abstract static class CrashHandleCallback {
        public abstract Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack);

        public abstract byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack);
    }
}
