/*
 * Handles incoming push messages. onMessageReceived skips empty payloads and uninstall-tracking
 * pings, takes a push flag from custom_content, reports OnPushReceive through BeaconWrapper and
 * then builds a notification from the data map. The action JSON in the data decides where a tap
 * goes: either a named activity in this package or a URL. buildPushIntent reads the same JSON
 * format for a caller that already has an Activity, returning null when nothing resolves. New
 * tokens are forwarded to AppsFlyer's uninstall tracking.
 */
package com.tencent.wecomic.thirdparty;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.config.Logger;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tencent.wecomic.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePushService extends FirebaseMessagingService {
	/**
	 * Used as the tag for notifications posted without a positive n_id. It is bumped after every
	 * posted notification, so each such notification gets a new tag.
	 */
	private static int notificationId = 10000;

	/**
	 * Returns null for an unknown action_type or any parse failure. Type 1 targets an activity
	 * class by name, taking its intent and PendingIntent flags from the "if" and "pf" fields of
	 * aty_attr. Types 2 and 3 open browser.url as a one-shot ACTION_VIEW intent in a new task.
	 */
	private PendingIntent buildPendingIntent(String action, String pushFlag) {
		PendingIntent pendingIntent = null;
		try {
			JSONObject json = new JSONObject(action);
			int actionType = json.getInt("action_type");
			switch (actionType) {
				case 1:
					String activity = json.getString("activity");
					JSONObject attributes = json.getJSONObject("aty_attr");
					int intentFlags = attributes.getInt("if");
					int pendingIntentFlags = attributes.getInt("pf");
					Intent intent = new Intent();
					intent.setClassName(this, activity);
					intent.addFlags(intentFlags);
					intent.putExtra("com.tencent.wecomic.router.from", 4);
					intent.putExtra("_push_id", pushFlag);
					// Request code 0 is shared by every push. Whether an existing PendingIntent is
					// reused or updated therefore depends on the flags supplied in pf.
					pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags);
					break;
				case 2:
				case 3:
					JSONObject browser = json.getJSONObject("browser");
					String url = browser.getString("url");
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					urlIntent.putExtra("com.tencent.wecomic.router.from", 4);
					urlIntent.putExtra("_push_id", pushFlag);
					pendingIntent = PendingIntent.getActivity(this, 0, urlIntent, PendingIntent.FLAG_ONE_SHOT);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pendingIntent;
	}

	/**
	 * A notification is shown only when title, content and action are all non-empty and the action
	 * yields a PendingIntent. Otherwise the message is dropped, in some cases with an error log.
	 */
	private void showPushNotification(Map<String, String> data, String pushFlag) {
		String title = data.get("title");
		String content = data.get("content");
		String action = data.get("action");
		if (title == null || title.length() <= 0) {
			return;
		}
		if (content == null || content.length() <= 0) {
			return;
		}
		if (action == null || action.length() <= 0) {
			return;
		}
		// Fetching the manager through FirebasePushManager ensures the FCMPush channel exists
		// before the builder targets it.
		NotificationManagerCompat notificationManager = FirebasePushManager.getInstance(this).getNotificationManager();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FCMPush");
		builder.setContentTitle(title);
		builder.setContentText((CharSequence) content);
		PendingIntent pendingIntent = buildPendingIntent(action, pushFlag);
		if (pendingIntent == null) {
			if (Logger.LOGGABLE) {
				Logger.error("FirebasePushService", "Unknown action " + action);
			}
			return;
		}
		builder.setContentIntent(pendingIntent);
		String rawId = null;
		int n_id;
		try {
			rawId = data.get("n_id");
			// A missing n_id means 0. A non-numeric value drops the whole notification.
			n_id = rawId != null ? Integer.parseInt(rawId) : 0;
		} catch (NumberFormatException ex) {
			if (Logger.LOGGABLE) {
				Logger.error("FirebasePushService", "Invalid n_id " + rawId);
			}
			return;
		}
		// Accepted ids are -1, 0 or positive values. Anything below -1 is rejected.
		if (n_id < -1) {
			if (Logger.LOGGABLE) {
				Logger.error("FirebasePushService", "n_id less than -1: " + n_id);
			}
			return;
		}

		builder.setSmallIcon(R.drawable.ic_stat_notification);
		String ring = data.get("ring");
		String vibrate = data.get("vibrate");
		String lights = data.get("lights");
		if (Logger.LOGGABLE) {
			Log.e("FirebasePushService", "ring=" + ring);
			Log.e("FirebasePushService", "vibrate=" + vibrate);
			Log.e("FirebasePushService", "lights=" + lights);
		}
		// Each flag counts only when its value is exactly "1". For example, ring=1 with lights=1
		// gives DEFAULT_SOUND | DEFAULT_LIGHTS and no vibration.
		int defaults = 0;
		if ("1".equals(ring)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if ("1".equals(vibrate)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if ("1".equals(lights)) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		builder.setDefaults(defaults);
		String clearable = data.get("clearable");
		if ("1".equals(clearable)) {
			builder.setAutoCancel(true);
		}
		Notification n = builder.build();
		// A positive n_id posts under that id and replaces any earlier notification with the same
		// id. For 0 and -1, the tag changes with every notification while the numeric id stays
		// fixed, so each one is shown separately.
		if (n_id > 0) {
			notificationManager.notify(n_id, n);
		} else if (n_id == 0) {
			notificationManager.notify(String.valueOf(notificationId), 942634527, n);
		} else {
			// n_id == -1: clear all shown notifications first
			notificationManager.cancelAll();
			notificationManager.notify(String.valueOf(notificationId), 942634527, n);
		}
		notificationId += 1;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (Logger.LOGGABLE) {
			Logger.debug("FirebasePushService", "onMessageReceived()");
		}
		super.onMessageReceived(remoteMessage);
		Map<String, String> data = remoteMessage.getData();
		if (data.size() > 0) {
			if (Logger.LOGGABLE) {
				Logger.debug("FirebasePushService", "Data = " + data);
			}
			// Messages carrying the af-uinstall-tracking key are neither tracked nor shown.
			if (!data.containsKey("af-uinstall-tracking")) {
				final String customContent = data.get("custom_content");
				String pushFlag = null;
				// A missing or malformed custom_content, or one without push_flag, leaves the flag
				// as an empty string rather than null.
				if (customContent != null) {
					try {
						JSONObject json = new JSONObject(customContent);
						pushFlag = json.getString("push_flag");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (pushFlag == null) {
					pushFlag = "";
				}
				Logger.debug("FirebasePushService", "pushID = " + pushFlag);
				HashMap<String, String> map = new HashMap<>();
				map.put("push_id", pushFlag);
				// Receipt is tracked before display, so it is recorded even when the notification
				// is dropped afterwards.
				BeaconWrapper.trackEventWithParams("OnPushReceive", map);
				showPushNotification(data, pushFlag);
			}
		}
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		// Each refreshed token is handed to AppsFlyerLib through updateServerUninstallToken.
		AppsFlyerLib.getInstance().updateServerUninstallToken(this.getApplicationContext(), s);
	}

	/**
	 * Returns null when action is null, when the JSON is malformed, when action_type is not 1 to
	 * 3, or when no activity resolves the intent. Unlike buildPendingIntent, type 1 ignores the
	 * "pf" field, and URL intents get CATEGORY_DEFAULT but no new-task flag.
	 */
	public static Intent buildPushIntent(Activity activity, String action, String custom_content) {
		Intent intent = null;
		if (action == null) {
			return intent;
		}
		String pushFlag = null;
		try {
			if (custom_content != null) {
				// The inner catch keeps a bad custom_content from discarding a valid action. The
				// push flag then defaults to empty.
				try {
					JSONObject json = new JSONObject(custom_content);
					pushFlag = json.getString("push_flag");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (pushFlag == null) {
				pushFlag = "";
			}
			JSONObject json = new JSONObject(action);
			int actionType = json.getInt("action_type");
			switch (actionType) {
				case 1:
					String aty = json.getString("activity");
					JSONObject attr = json.getJSONObject("aty_attr");
					int flags = attr.getInt("if");
					intent = new Intent();
					intent.setClassName(activity, aty);
					intent.addFlags(flags);
					intent.putExtra("com.tencent.wecomic.router.from", 4);
					intent.putExtra("_push_id", pushFlag);
					//Intent的接收者信息
					final ResolveInfo mInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					// A class name that does not resolve to an activity yields null instead of an
					// intent that would fail to start.
					if (mInfo == null) {
						intent = null;
					}
					break;
				case 2:
				case 3:
					JSONObject brow = json.getJSONObject("browser");
					String url = brow.getString("url");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					final ResolveInfo minfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					// Extras are attached only after a handler for the URL has been found.
					// Otherwise null is returned.
					if (minfo != null) {
						intent.putExtra("com.tencent.wecomic.router.from", 4);
						intent.putExtra("_push_id", pushFlag);
					} else {
						intent = null;
					}
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			intent = null;
		}
		return intent;
	}
}
