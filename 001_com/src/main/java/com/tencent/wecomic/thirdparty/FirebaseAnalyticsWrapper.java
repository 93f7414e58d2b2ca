/*
 * Sends events to Firebase Analytics through one static instance. initialize must create that
 * instance before logEvent or logCommonEvent run, since both use it directly. logCommonEvent
 * builds the same common fields BeaconWrapper adds, plus the stored advertising id, and shares
 * BeaconWrapper's group string and sequence counter. It then converts the map into a Bundle for
 * logging.
 */
package com.tencent.wecomic.thirdparty;

import android.content.Context;
import android.os.Bundle;

import app.config.Logger;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsWrapper {
	private static FirebaseAnalytics analytics;

	public static void initialize(Context context) {
		if (analytics == null) {
			analytics = FirebaseAnalytics.getInstance(context);
		}
	}

	@Deprecated
	public static void logEventWithContext(Context context, String eventName) {
		// This deprecated path, like the one below, creates the instance on demand from the given
		// context, so it works even if initialize was never called.
		logEventWithContextAndParams(context, eventName, null);
	}

	@Deprecated
	public static void logEventWithContextAndParams(Context context, String eventName, Bundle params) {
		initialize(context);
		analytics.logEvent(eventName, params);
	}

	public static void logCommonEvent(String eventName) {
		Map<String, String> eventParam = new HashMap<>();
		UserProfile current = WeComicsApp.getInstance().getCurrentUser();
		// A logged-in user reports their user id and gender. A guest uses the guest id or "0",
		// with gender "0", mirroring BeaconWrapper.
		if (current != null) {
			eventParam.put("we_uin", String.valueOf(current.userId));
			eventParam.put("gender", String.valueOf(current.gender));
		} else {
			String guestId = WeComicsApp.getInstance().getGuestId();
			if (guestId != null) {
				eventParam.put("we_uin", guestId);
			} else {
				eventParam.put("we_uin", "0");
			}
			eventParam.put("gender", "0");
		}
		String locale = WeComicsApp.getInstance().getLocaleTag();
		final String language =
				"en_US".equals(locale) ? "English" :
						"zh_TW".equals(locale) ? "Chinese" :
								"id_ID".equals(locale) ? "Indonesia" : "Unknown";
		eventParam.put("we_language", language);
		eventParam.put("we_time", String.valueOf(System.currentTimeMillis()));
		// Falls back to "" when no advertising id has been stored under "_gg_ad_id".
		eventParam.put("advertising_id", SharedPrefs.getString("_gg_ad_id", ""));
		eventParam.put("we_group", BeaconWrapper.sWeGroupBuilder.toString());
		// The post-increment sends the counter's current value. For example, with the counter at
		// 5, this event sends 5 and leaves 6, and the next Beacon event, which pre-increments,
		// then sends 7.
		eventParam.put("event_seq_id", String.valueOf(BeaconWrapper.eventSeq++));
		logEvent(eventName, toBundle(eventParam));
	}

	public static void logEvent(String event, Bundle param) {
		Logger.debug("FirebaseAnalyticsWrapper", "event:" + event + "  ," + param);
		analytics.logEvent(event, param);
	}

	/**
	 * A null or empty map gives an empty Bundle. Every value is stored as a string.
	 */
	public static Bundle toBundle(Map<String, String> params) {
		final Bundle bundle = new Bundle();
		if (params != null && params.size() > 0) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}
		return bundle;
	}
}
