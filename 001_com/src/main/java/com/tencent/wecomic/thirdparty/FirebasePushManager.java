/*
 * Process-wide singleton around the app's push notification channel and notification settings. It
 * keeps the application context and lazily creates a NotificationManagerCompat, registering the
 * "FCMPush" channel on first use. It reports whether notifications are blocked for the whole app,
 * blocked for that channel, or allowed. As a UserInfoManager listener it reacts to login, logout
 * and user switches through the guest bind and unbind paths; those, like openPush and closePush,
 * only write log entries. openNotificationSettings opens the system screen that matches a reported
 * status.
 */
package com.tencent.wecomic.thirdparty;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.config.Logger;

import com.tencent.wecomic.R;
import com.tencent.wecomic.UserInfoManager;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;

public class FirebasePushManager implements UserInfoManager.UserInfoListener {
	/**
	 * Created by the first getInstance call and reused afterwards. Context arguments passed in
	 * later calls are ignored.
	 */
	private static FirebasePushManager instance = null;
	private Context context;
	private NotificationManagerCompat notificationManager;

	private FirebasePushManager(Context context) {
		// The application context is kept so the singleton never holds on to an Activity. The
		// locale receiver registered below stays registered for the life of the process.
		this.context = context.getApplicationContext();
		// Register locale changed broadcast
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The channel is re-registered only when logging is enabled. Re-registering under
				// the same id picks up the channel name for the new locale.
				if (Logger.LOGGABLE) {
					Log.i("FirebasePush", "Locale changed");
					createNotificationChannel();
				}
			}
		}, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26 (O), so older versions return here without
		// doing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		final String channelName = context.getString(R.string.firebase_notification_channel_name);
		// Creating a channel whose id already exists updates its name instead of adding a second
		// channel.
		NotificationChannel channel = new NotificationChannel("FCMPush", channelName, NotificationManager.IMPORTANCE_DEFAULT);
		getNotificationManager().createNotificationChannel(channel);
	}

	public void unbindAccount(String id) {
		Logger.debug("FirebasePush", "unbindAccount()");
	}

	public static FirebasePushManager getInstance(Context context) {
		if (instance == null) {
			instance = new FirebasePushManager(context);
		}
		return instance;
	}

	/**
	 * Package-private so FirebasePushService posts through the same manager. The first call also
	 * creates the channel before any notification targets it.
	 */
	NotificationManagerCompat getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = NotificationManagerCompat.from(context);
			createNotificationChannel();
		}
		return notificationManager;
	}

	public void openPush() {
		Logger.debug("FirebasePush", "openPush()");
	}

	/**
	 * While the guest id is still null, this only logs an info line.
	 */
	public void tryBindGuestAccount() {
		final String guestId = WeComicsApp.getInstance().getGuestId();
		if (guestId != null) {
			logBinding(guestId, true);
		} else {
			if (Logger.LOGGABLE) {
				Log.i("FirebasePush", "tryBindGuestAccount(), guest id not retrieved yet");
			}
		}
	}

	public void tryUnbindGuestAccount() {
		final String guestId = WeComicsApp.getInstance().getGuestId();
		if (guestId != null) {
			unbindAccount(guestId);
		} else {
			if (Logger.LOGGABLE) {
				Log.i("FirebasePush", "tryUnbindGuestAccount(), guest id not retrieved yet");
			}
		}
	}

	@Override
	public void onLogout(UserProfile user) {
		Logger.debug("FirebasePush", "userLoggedOut()");
		// Logout runs the guest binding path. Login and user switch run the unbind path instead.
		tryBindGuestAccount();
	}

	/**
	 * Returns 1 when notifications are off for the whole app, 3 when the FCMPush channel exists
	 * with importance NONE on API 26+, and 2 otherwise. A missing channel counts as enabled.
	 * openNotificationSettings takes the same codes.
	 */
	public int getPushStatus() {
		NotificationManagerCompat notificationManager = getNotificationManager();
		if (!notificationManager.areNotificationsEnabled()) {
			return 1;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = notificationManager.getNotificationChannel("FCMPush");
			if (null != channel && NotificationManager.IMPORTANCE_NONE == channel.getImportance()) {
				return 3;
			}
		}
		return 2;
	}

	public void bindAccount(String id) {
		logBinding(id, false);
	}

	private void logBinding(String id, boolean guest) {
		if (guest) {
			if (Logger.LOGGABLE) {
				Log.i("FirebasePush", "Bound to guest user, id = " + id);
			}
		} else {
			if (Logger.LOGGABLE) {
				Log.i("FirebasePush", "Bound to logged in user, id = " + id);
			}
		}
		Logger.debug("FirebasePush", "bindAccount()");
	}

	public void closePush() {
		Logger.debug("FirebasePush", "closePush()");
	}

	/**
	 * Registration is what makes the onLogin, onLogout and onUserSwitched callbacks here fire.
	 */
	public void registerListener(UserInfoManager manager) {
		manager.addListener(this);
	}

	@Override
	public void onLogin(UserProfile user) {
		Logger.debug("FirebasePush", "userLoggedIn()");
		tryUnbindGuestAccount();
	}

	@Override
	public void onUserSwitched(UserProfile from, UserProfile to) {
		Logger.debug("FirebasePush", "switchToNewUser()");
		tryUnbindGuestAccount();
	}

	/**
	 * Status 3 on API 26+ opens that channel's own settings page. Every other case opens the app
	 * details screen.
	 */
	public void openNotificationSettings(Activity activity, int status) {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (status == 3) {
				intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
				intent.putExtra(Settings.EXTRA_CHANNEL_ID, "FCMPush");
			} else {
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + context.getPackageName()));
			}
		} else {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
		}
		// The intent is started only when some activity resolves it, and any exception from the
		// launch is ignored.
		ResolveInfo minfo = context.getPackageManager().resolveActivity(intent, 0);
		if (minfo != null) {
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

}
