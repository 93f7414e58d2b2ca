/*
 * Wraps the static UserAction analytics API. init must run before anything is tracked or a device
 * id is read, because both paths check the initialized flag. Each tracked event is filled in with
 * user id, gender, language, timestamp, the accumulated group markers and a shared sequence number
 * before it is passed to UserAction. The QIMEI id can be read synchronously, with caching in
 * memory and SharedPrefs, or asynchronously with a timeout raced against the SDK callback under
 * the class lock. PageRouteParser separately splits a source code and URI into a type, id and URI
 * triple.
 */
package com.tencent.wecomic.thirdparty;

import android.content.Context;
import android.os.Handler;

import app.config.Logger;

import com.tencent.beacon.event.UserAction;
import com.tencent.beacon.qimei.IAsyncQimeiListener;
import com.tencent.beacon.qimei.Qimei;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BeaconWrapper {
	/**
	 * Set once by init and never cleared. It gates event tracking and both QIMEI lookups.
	 */
	private static boolean initialized;
	/**
	 * Holds the result of the synchronous lookup. Once it is non-null, getQimei returns it without
	 * asking the SDK again.
	 */
	private static String qimei;
	/**
	 * Holds the value delivered by the async lookup. getQimei consults it only while qimei is
	 * still null.
	 */
	private static String asyncQimei;

	public static void markWeGroup(String param) {
		markWeGroup(param, null);
	}

	public static void setUserId(String userId) {
		UserAction.setUserID(userId);
	}

	public static void init(Context context) {
		if (initialized) {
			return;
		}
		// The flag is set before the SDK is configured, so any later call returns at the check
		// above.
		initialized = true;
		UserAction.setLogAble(false, false);
		UserAction.setAppKey("YOUR_BEACON_APP_KEY");
		UserAction.setChannelID(WeComicsApp.getInstance().getChannel());
		UserAction.initUserAction(context);
	}

	public static void trackEventNoParams(String eventName) {
		trackEventWithParams(eventName, null);
	}

	/**
	 * Categories already merged into sWeGroupBuilder. A repeated category is rejected so its
	 * marker is not appended twice.
	 */
	private static final HashSet<String> weGroupCategories = new HashSet<>();
	/**
	 * Holds the comma-separated group markers. Every Beacon event sends it as we_group, and
	 * FirebaseAnalyticsWrapper reads it directly.
	 */
	public static StringBuilder sWeGroupBuilder = new StringBuilder();

	/**
	 * A null category never counts as a duplicate, so uncategorised markers can repeat. Example:
	 * markWeGroup("a","x") then markWeGroup("b","y") leaves "a,b". A later call with category "x"
	 * only logs a warning.
	 */
	public static void markWeGroup(String param, String category) {
		if (category != null && weGroupCategories.contains(category)) {
			Logger.warn("TXBeaconWrapper", "installMarkForWeGroup(), category '" + category + "' already marked.");
		} else {
			if (category != null) {
				weGroupCategories.add(category);
			}
			// A null or empty param still registers the category but adds nothing to the builder.
			if (param != null && param.length() > 0) {
				if (sWeGroupBuilder.length() > 0) {
					sWeGroupBuilder.append(",");
				}
				sWeGroupBuilder.append(param);
			}
			Logger.debug("TXBeaconWrapper", "sWeGroupBuilder = " + sWeGroupBuilder.toString());
		}
	}

	public static void setAdditionalInfo(Map<String, String> properties) {
		UserAction.setAdditionalInfo(properties);
	}

	/**
	 * Incremented here under the class lock and also by FirebaseAnalyticsWrapper, so both
	 * analytics streams draw numbers from this one counter.
	 */
	public static int eventSeq = 0;

	/**
	 * Events are dropped without notice when the feature is disabled or init has not run. The
	 * caller's map is filled in place, so the common keys overwrite any values the caller set for
	 * them.
	 */
	public static void trackEventWithParams(String eventName, HashMap<String, String> params) {
		if (featureEnabled && initialized) {
			if (params == null) {
				params = new HashMap<>();
			}
			// A logged-in user reports their user id and gender. A guest falls back to the guest
			// id, or "0" while none is known, and gender "0".
			UserProfile current = WeComicsApp.getInstance().getCurrentUser();
			if (current != null) {
				params.put("we_uin", String.valueOf(current.userId));
				params.put("gender", String.valueOf(current.gender));
			} else {
				String guestId = WeComicsApp.getInstance().getGuestId();
				if (guestId != null) {
					params.put("we_uin", guestId);
				} else {
					params.put("we_uin", "0");
				}
				params.put("gender", "0");
			}
			String locale = WeComicsApp.getInstance().getLocaleTag();
			// Only these three locale tags map to names. Any other tag, including null, becomes
			// "Unknown".
			final String language =
					"en_US".equals(locale) ? "English" :
							"zh_TW".equals(locale) ? "Chinese" :
									"id_ID".equals(locale) ? "Indonesia" : "Unknown";
			params.put("we_language", language);
			params.put("we_time", String.valueOf(System.currentTimeMillis()));
			params.put("we_group", sWeGroupBuilder.toString());
			final int count;
			// The pre-increment under the class lock gives concurrent callers of this method
			// distinct, increasing ids.
			synchronized (BeaconWrapper.class) {
				count = ++eventSeq;
			}
			params.put("event_seq_id", String.valueOf(count));
			UserAction.onUserAction(eventName, true, -1, -1, params, false, false);
		}
	}

	/**
	 * Returns "" before init or while the SDK has no id, so callers cannot tell those two cases
	 * apart. A successful synchronous read is cached in qimei and persisted under "_qimei", so
	 * later calls skip the SDK.
	 */
	public static String getQimei() {
		if (!initialized) {
			return "";
		}
		if (qimei != null) {
			return qimei;
		}
		if (asyncQimei != null) {
			return asyncQimei;
		}
		// The SDK query and the cache writes run under the same class lock the async path uses.
		synchronized (BeaconWrapper.class) {
			String realQimei = UserAction.getQIMEI();
			if (realQimei != null) {
				realQimei = realQimei.trim();
				if (realQimei.length() > 0) {
					String oldQimei = SharedPrefs.getString("_qimei", null);
					// The stored copy is rewritten only when it differs, which avoids a preference
					// write on every fresh lookup.
					if (!realQimei.equals(oldQimei)) {
						if (Logger.LOGGABLE) {
							Logger.debug("TXBeaconWrapper", "Update locale qimei from " + oldQimei + " to " + realQimei);
						}
						SharedPrefs.putString2("_qimei", realQimei);
					}
					qimei = realQimei;
					return qimei;
				}
			}
		}
		return "";
	}

	/**
	 * Package-private setter that also returns the stored value. The async listener below writes
	 * through it.
	 */
	static String setAsyncQimei(String qimei) {
		asyncQimei = qimei;
		return asyncQimei;
	}

	private static boolean featureEnabled = true;

	public static void setFeatureEnabled(boolean enabled) {
		Logger.debug("TXBeaconWrapper", "setFeatureEnabled() " + enabled);
		featureEnabled = enabled;
	}

	public interface QimeiCallback {
		void onQimeiResult(String result);
	}

	/**
	 * The callback runs exactly once, with either the id or null. Whichever of the timeout
	 * runnable and the SDK listener takes the class lock first decides the outcome, and the other
	 * backs off. Before init, the callback runs immediately with null on the caller's thread.
	 */
	public static void getQimeiAsync(Handler handler, long timeout, final QimeiCallback callback) {
		if (!initialized) {
			callback.onQimeiResult(null);
			return;
		}
		// Single-element arrays let both anonymous classes change shared flags. Every read and
		// write of these flags happens under the class lock.
		final boolean[] done = new boolean[1];
		final boolean[] timedOut = new boolean[1];
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (BeaconWrapper.class) {
					timedOut[0] = true;
					if (done[0]) {
						if (Logger.LOGGABLE) {
							Logger.debug("TXBeaconWrapper", "getQimeiAsync(), async query has already finished.");
						}
						return;
					}

				}
				// Reached only when the SDK has not answered yet. The null result is delivered
				// outside the lock, on the handler's thread.
				callback.onQimeiResult(null);
			}
		}, timeout);
		UserAction.getQimei(new IAsyncQimeiListener() {
			@Override
			public void onQimeiDispatch(Qimei q) {
				// done is set before timedOut is checked. A dispatch that arrives after the
				// timeout, or a repeated dispatch, therefore marks completion and never calls back
				// a second time.
				synchronized (BeaconWrapper.class) {
					if (done[0]) {
						return;
					}
					done[0] = true;
					if (timedOut[0]) {
						if (Logger.LOGGABLE) {
							Logger.debug("TXBeaconWrapper", "getQimeiAsync(), timeout.");
						}
						return;
					}
				}
				// Only getQimeiOld() is used. A null, empty or whitespace-only value leaves the
				// cache untouched, and the callback then receives whatever asyncQimei already
				// held, which may be null.
				if (q != null) {
					String realQimei = q.getQimeiOld();
					if (realQimei != null) {
						realQimei = realQimei.trim();
						if (realQimei.length() > 0) {
							SharedPrefs.putString2("_qimei", realQimei);
							setAsyncQimei(realQimei);
						}
					}
				}
				callback.onQimeiResult(asyncQimei);
			}
		});
	}

	public static class PageRouteParser {
		/**
		 * Returns {type, id, uri}, with a null uri replaced by "" and always placed third. Codes 3
		 * and 4 give webview routes, code 2 is parsed by path, and any other code gives an empty
		 * type and id.
		 */
		public static String[] parseRoute(int from, String uri) {
			if (uri == null) {
				uri = "";
			}
			String[] route = new String[3];
			if (from == 3) {
				route[0] = "webview";
				route[1] = "";
				route[2] = uri;
			} else if (from == 2) {
				if (uri.contains("page/comic") && uri.contains("id=")) {
					route[0] = "comic";
					// The id is everything after the last "id=", including any later parameters.
					// For example, "page/comic?id=42" gives "42", while "page/comic?id=42&x=1"
					// gives "42&x=1".
					route[1] = uri.substring(uri.lastIndexOf("id=") + 3);
					route[2] = uri;
				} else if (uri.contains("page/reader") && uri.contains("comicId=")) {
					route[0] = "comic";
					// 8 is the length of "comicId=", so "page/reader?comicId=7" yields "7".
					route[1] = uri.substring(uri.lastIndexOf("comicId=") + 8);
					route[2] = uri;
				} else if (uri.contains("page/h5activity") && uri.contains("id=")) {
					route[0] = "webview";
					route[1] = uri.substring(uri.lastIndexOf("id=") + 3);
					route[2] = uri;
				} else {
					route[0] = "pagelink";
					route[1] = "";
					route[2] = uri;
				}
			} else if (from == 4) {
				route[0] = "webview";
				// 12 skips past "activity_id=". Without that key the id is empty.
				route[1] = uri.contains("activity_id=") ? uri.substring(uri.lastIndexOf("activity_id=") + 12) : "";
				route[2] = uri;
			} else {
				route[0] = "";
				route[1] = "";
				route[2] = uri;
			}
			return route;
		}
	}
}
