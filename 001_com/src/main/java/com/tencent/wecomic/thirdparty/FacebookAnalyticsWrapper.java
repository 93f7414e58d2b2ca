/*
 * Logs events through one shared AppEventsLogger created lazily. Both public entry points first
 * create the logger from the supplied context if none exists yet, then forward the event name and
 * optional Bundle to it.
 */
package com.tencent.wecomic.thirdparty;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalyticsWrapper {
	private static AppEventsLogger analytics;

	public static void logEvent(Context context, String eventName) {
		ensureInitialized(context);
		logEventInternal(eventName, null);
	}

	public static void logEventWithParams(Context context, String eventName, Bundle params) {
		ensureInitialized(context);
		logEventInternal(eventName, params);
	}

	private static void ensureInitialized(Context context) {
		if (analytics == null) {
			// Only the first context is used. Contexts passed in later calls are ignored once the
			// logger exists.
			analytics = AppEventsLogger.newLogger(context);
		}
	}

	private static void logEventInternal(String eventName, Bundle params) {
		analytics.logEvent(eventName, params);
	}
}
