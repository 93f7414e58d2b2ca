/*
 * Decides whether to check the server-side notification switch, fetches it, and shows
 * OpenPushDialogFragment when the switch is not enabled; it can also send a one-time analytics
 * event with the push state. Progress is kept in SharedPrefs under KEY_PUSH_ALLOWED_STATE.
 * requestPushState marks it interrupted before the request and sets it to enabled only when the
 * server reports enabled, so shouldCheckPushState repeats the check after any run that did not end
 * enabled. The static reported flag limits the event to one per process.
 */
package com.tencent.wecomic.base;

import android.content.Context;

import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.fragments.OpenPushDialogFragment;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebasePushManager;

import app.config.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

import java.util.HashMap;

import org.json.JSONObject;

public class OpenPushChecker {
    private static final String TAG = "TutorialOpenPush";

    private static final String KEY_PUSH_ALLOWED_STATE = "_tt_open_push_state";

    /**
     * Values stored under KEY_PUSH_ALLOWED_STATE; PUSH_ENABLED is also compared against the
     * server's notification_state.
     */
    private static final int PUSH_UNKNOWN = 0;
    private static final int PUSH_INTERRUPTED = 1;
    private static final int PUSH_ENABLED = 2;

    /**
     * Inputs to reportPushState only; these are never stored.
     */
    private static final int PUSH_STATE_ENABLED = 1;
    private static final int PUSH_STATE_DISABLED = 2;
    private static final int PUSH_STATE_UNKNOWN = 3;
    private static boolean reported;

    private static void reportPushState(int pushState) {
        if (reported) {
            Logger.debug(TAG, "Push state already reported.");
            return;
        }
        // Statuses 1 and 3 from the push manager force a report of state 0 whatever the server
        // said; any other status uses pushState.
        int permission = FirebasePushManager.getInstance((Context) null).getPushStatus();
        boolean report;
        int state;
        switch (permission) {
            case 1:
            case 3:
                report = true;
                state = 0;
                break;

            default:
                // Skipping leaves reported false, so a later call can still send the event.
                if (pushState == PUSH_STATE_UNKNOWN) {
                    report = false;
                    state = 0;
                    Logger.warn(TAG, "We can not determine the final push state at the right moment, skip reporting then.");
                } else {
                    report = true;
                    state = pushState == PUSH_STATE_ENABLED ? 1 : 0;
                }
        }
        if (report) {
            reported = true;
            HashMap<String, String> map = new HashMap<>();
            // State 1 is sent as "2" and state 0 as "1"; for example, a status other than 1 or 3
            // with PUSH_STATE_ENABLED sends "2".
            map.put("status", state != 0 ? "2" : "1");
            BeaconWrapper.trackEventWithParams("OnPushState", map);
        }
    }

    public boolean shouldCheckPushState(boolean newUser) {
        // A missing key reads as PUSH_UNKNOWN, which falls through to the version test below.
        int state = SharedPrefs.getInt(KEY_PUSH_ALLOWED_STATE, PUSH_UNKNOWN);
        if (state == PUSH_INTERRUPTED) {
            if (Logger.DEBUG) Logger.debug(TAG, "The last checking process was interrupted, do it again.");
            return true;
        }
        if (state == PUSH_ENABLED) {
            if (Logger.DEBUG) Logger.debug(TAG, "The last checking process successfully finished.");
            return false;
        }

        String generatedVersion = SharedPrefs.getString("_device_id_generated_v", null);
        if (Logger.DEBUG) Logger.debug(TAG, "Device id was generated at app version: " + generatedVersion);
        boolean generatedAtCheckedVersion = "1.8.0.3".equals(generatedVersion);

        // Check new users whose device id comes from 1.8.0.3, and old users whose does not.
        if (newUser == generatedAtCheckedVersion) {
            if (Logger.DEBUG) Logger.debug(TAG, "Should check!!! newUser = " + newUser);
            return true;
        }

        return false;
    }

    public void checkPushState(BaseActivity activity) {
        // Runs the stored interrupted/enabled bookkeeping and the tutorial dialog, without the
        // analytics event.
        requestPushState(activity, true, false);
    }

    public void requestPushState(BaseActivity activity, boolean onlyIfNeeded, boolean reportPushState) {
        // Written before the request so that a failure, an error callback or a process death
        // leaves PUSH_INTERRUPTED, and the next shouldCheckPushState returns true.
        if (onlyIfNeeded) SharedPrefs.putInt2(KEY_PUSH_ALLOWED_STATE, PUSH_INTERRUPTED);
        RetrofitManager.getInstance().createService(ComicApi.class).getSwitchList()
                .compose(SchedulerProviders.applySchedulers(activity))
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(ResponseBody response) {
                        try {
                            String jsonString = response.string();
                            JSONObject root = new JSONObject(jsonString);
                            Logger.debug(TAG, jsonString);
                            // A missing data or switch_list object makes optJSONObject return null
                            // and this line throw, which the outer catch turns into an unknown
                            // report. A missing notification_state reads as 0 and is treated as
                            // not enabled.
                            int notificationState = root.optJSONObject("data").optJSONObject("switch_list").optInt("notification_state");
                            if (onlyIfNeeded) {
                                if (notificationState != PUSH_ENABLED) {
                                    // Show tutorial dialog.
                                    try {
                                        // Wrapped separately so an exception from show still lets
                                        // the report below run.
                                        new OpenPushDialogFragment().show(activity.getSupportFragmentManager(), null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // This is the only place the enabled state is stored; every
                                    // other outcome leaves PUSH_INTERRUPTED.
                                    SharedPrefs.putInt2(KEY_PUSH_ALLOWED_STATE, PUSH_ENABLED);
                                }
                            }
                            if (reportPushState) {
                                reportPushState(notificationState == PUSH_ENABLED ? PUSH_STATE_ENABLED : PUSH_STATE_DISABLED);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            if (reportPushState) {
                                reportPushState(PUSH_STATE_UNKNOWN);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a network error the stored state stays interrupted when onlyIfNeeded
                        // was set.
                        if (reportPushState) {
                            reportPushState(PUSH_STATE_UNKNOWN);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
