/*
 * Shows the signed-in user's points balance, a list of point-earning activities and a rewarded-ad
 * row, and runs the flow that credits a watched ad. View setup starts three independent loads: the
 * balance (answered later through EventManager events tagged with queryTag), the activity list
 * (result code 1) and the reward-ad status (result code 2). Results come back through
 * onPostResult, which fills the adapter, refreshes the ad row and shows a one-time first-reward
 * dialog only once both list and status are present. Ad lifecycle callbacks arrive as EventBus
 * AdItem events; a completed ad posts a signed callback (result code 3), and the reward granted by
 * it updates the cached ad counters and forces a balance reload.
 */
package com.tencent.wecomic.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.ad.AdItem;
import com.tencent.wecomic.ad.RewardAdManager;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.SafeDialogFragment;
import com.tencent.wecomic.comic.data.ActivityList;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.ShellInfo;
import com.tencent.wecomic.comic.data.WatchStatusResponse;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PointsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Text size for the login prompt only: 17 when the locale tag is exactly "id_ID", otherwise
     * 22; every balance or placeholder state uses 35 instead.
     */
    private final int loginTextSize = WeComicsApp.getInstance().getLocaleTag().equals("id_ID") ? 17 : 22;

    private TextView pointsCountView;
    private TextView expiringSoonView;
    private RecyclerView activitiesView;
    private ActivityAdapter adapter;
    /**
     * Stays null until the first list request succeeds; showFirstRewardDialog waits until both
     * this and rewardAdInfo are non-null.
     */
    private ActivityList activityList;
    /**
     * Cached reward-ad status; after a credited ad, onPostResult copies the new counters into it
     * so the ad row redraws without a new request.
     */
    private WatchStatusResponse rewardAdInfo;
    /**
     * When true, a non-forced loadPoints returns without querying, so placeholder text is not
     * overwritten while the prompt shows.
     */
    private boolean showLoginPrompt;
    /**
     * Per-instance tag sent with the coin query and matched against CoinBalance.extraTag, so
     * balances answering another query are ignored.
     */
    private String queryTag;
    /**
     * 0 before any load, 1 while the list request is running, 2 once a list arrived, 3 when it
     * failed; the adapter shows rows only in state 2.
     */
    private int loadState;
    /**
     * Keeps the first-reward dialog to at most one showing per fragment instance, even though both
     * result paths call showFirstRewardDialog.
     */
    private boolean firstDialogShown;
    /**
     * Tracks onResume/onPause so the reward toast is only shown while the page is in front.
     */
    private boolean resumed;
    /**
     * Reward amount saved when a credit arrives while paused, shown by onResume together with
     * pendingEarnedToast.
     */
    private int earnedCount;
    private boolean pendingEarnedToast;

    /**
     * Registered for codes 100 and 101. Code 100 resets both texts to "--" placeholders and
     * force-reloads the balance and reward status; every other code switches the count view to the
     * login prompt and hides the expiring line.
     */
    private EventManager.Watcher pointsEventWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int msgCode, Object... args) {
            if (msgCode == 100) {
                showLoginPrompt = false;
                pointsCountView.setTextSize(35);
                pointsCountView.setText("--");
                expiringSoonView.setVisibility(View.VISIBLE);
                expiringSoonView.setText(getStringSafe(R.string.fmt_expiring_points, "--"));
                // Forced so the query runs regardless of showLoginPrompt's earlier value.
                loadPoints(true);
                requestRewardInfo();

            } else {
                showLoginPrompt = true;
                pointsCountView.setTextSize(loginTextSize);
                pointsCountView.setText(R.string.login_to_check_points);
                expiringSoonView.setVisibility(View.INVISIBLE);
                expiringSoonView.setText(getStringSafe(R.string.fmt_expiring_points, "0"));
            }
        }
    };
    /**
     * Registered for -99. The activity list reloads only if it is not already in state 2, and the
     * balance is queried (non-forced) only when a user is still present.
     */
    private EventManager.Watcher logoutWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int msgCode, Object... args) {
            loadActivityList(false);
            if (WeComicsApp.getInstance().getCurrentUser() != null) {
                loadPoints(false);
            }
        }
    };
    /**
     * Registered for 350; always forces a balance query, even while the login prompt flag is set.
     */
    private EventManager.Watcher refreshWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int msgCode, Object... args) {
            loadPoints(true);
        }
    };
    /**
     * Registered for 211 and 212; args[0] must be a MidasPayManager.CoinBalance or the cast
     * throws.
     */
    private EventManager.Watcher pointsChangedWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int msgCode, Object... args) {
            MidasPayManager.CoinBalance coinBalance = (MidasPayManager.CoinBalance) args[0];
            // Balances carrying any other tag belong to another query and leave this page
            // unchanged.
            if (queryTag.equals(coinBalance.extraTag)) {
                // Code 211 shows giftCoins as the large count and bonusCoins in the expiring line,
                // both through AppUtils.formatNumber; code 212 shows "--" in both.
                if (msgCode == 211) {
                    showLoginPrompt = true;
                    pointsCountView.setTextSize(35);
                    pointsCountView.setText(AppUtils.formatNumber(coinBalance.giftCoins));
                    expiringSoonView.setVisibility(View.VISIBLE);
                    expiringSoonView.setText(getStringSafe(R.string.fmt_expiring_points, AppUtils.formatNumber(coinBalance.bonusCoins)));

                } else {
                    showLoginPrompt = false;
                    pointsCountView.setTextSize(35);
                    pointsCountView.setText("--");
                    expiringSoonView.setVisibility(View.VISIBLE);
                    expiringSoonView.setText("--");
                }
            }
        }
    };

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Adds referrer and fixed module fields to the page-duration report built by the base
        // monitor.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> extra) {
                extra.put("refer", PointsFragment.this.getPrevPageNameSafe());
                extra.put("mod_id", "10190000");
                extra.put("mod_name", "entire");
            }
        };
    }

    /**
     * Wires clicks and the adapter before any request starts, because onPostResult calls
     * adapter.setItems as soon as the list arrives. With a user present the balance is queried
     * (non-forced); without one the login prompt is shown and showLoginPrompt is set.
     */
    @Override
    protected void onFindViews(View root) {
        pointsCountView = root.findViewById(R.id.tv_points_count);
        pointsCountView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(pointsCountView);

        View recordsView = root.findViewById(R.id.tv_points_records);
        recordsView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(recordsView);

        expiringSoonView = root.findViewById(R.id.tv_points_expiring_soon);

        activitiesView = root.findViewById(R.id.rv_activities);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(mBaseActivity);
        activitiesView.setLayoutManager(lm);
        activitiesView.setHasFixedSize(true);

        adapter = new ActivityAdapter(mBaseActivity);
        activitiesView.setAdapter(adapter);

        if (WeComicsApp.getInstance().getCurrentUser() != null) {
            pointsCountView.setTextSize(35);
            pointsCountView.setText("--");
            expiringSoonView.setVisibility(View.VISIBLE);
            expiringSoonView.setText(getStringSafe(R.string.fmt_expiring_points, "--"));
            loadPoints(false);

        } else {
            showLoginPrompt = true;
            pointsCountView.setTextSize(loginTextSize);
            pointsCountView.setText(R.string.login_to_check_points);
            expiringSoonView.setVisibility(View.INVISIBLE);
            expiringSoonView.setText(getStringSafe(R.string.fmt_expiring_points, "0"));
        }


        // Both requests run whether or not anyone is signed in; requestRewardInfo itself returns
        // at once when there is no user.
        loadActivityList(false);
        requestRewardInfo();
    }

    @Override
    protected void onClearViews() {
    }

    @Override
    protected void onRegisterEventWatchers() {
        // Each register here is paired with an unregister in onUnregisterEventWatchers; adding a
        // code in one place needs the same code in the other.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(101, pointsEventWatcher);
        eventManager.register(100, pointsEventWatcher);
        eventManager.register(-99, logoutWatcher);

        eventManager.register(211, pointsChangedWatcher);
        eventManager.register(212, pointsChangedWatcher);
        eventManager.register(350, refreshWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        // Mirror of onRegisterEventWatchers; the same watcher objects must be passed so
        // EventManager can remove them.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(101, pointsEventWatcher);
        eventManager.unregister(100, pointsEventWatcher);
        eventManager.unregister(-99, logoutWatcher);

        eventManager.unregister(211, pointsChangedWatcher);
        eventManager.unregister(212, pointsChangedWatcher);
        eventManager.unregister(350, refreshWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the pending toast check so later credits toast directly instead of being
        // deferred again.
        resumed = true;
        // Flushes a reward toast that arrived while the page was paused, then clears the flag so
        // it shows once.
        if (pendingEarnedToast) {
            pendingEarnedToast = false;
            showToast(getStringSafe(R.string.rewarded_ad_earned, earnedCount));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        FirebaseAnalyticsWrapper.logCommonEvent("OnShellPage");
    }

    /**
     * The codes here match those given to execBackgroundTask2: 1 for the activity list, 2 for
     * reward status, 3 for the ad callback. A failed task delivers a result that is not the
     * expected type, handled by the else branches.
     */
    @Override
    protected void onPostResult(int msgCode, String carrier, Object result) {
        if (msgCode == 1) {
            if (result instanceof ActivityList) {
                loadState = 2;
                activityList = (ActivityList) result;
                adapter.setItems(activityList.activities);
                // The guide measures the first child row, so it is only attempted when there is at
                // least one activity.
                if (activityList.activities.size() > 0) {
                    showCheckInGuide();
                }
            } else {
                loadState = 3;
            }
            // Called on both outcomes; it returns early unless the list and the reward status are
            // both present, so whichever result arrives second shows the dialog.
            showFirstRewardDialog();

        } else if (msgCode == 2) {
            // A failed status request keeps any earlier rewardAdInfo; the ad row is redrawn either
            // way, showing its buttons only when info exists.
            if (result instanceof WatchStatusResponse) {
                rewardAdInfo = (WatchStatusResponse) result;
            }
            refreshRewardItem();
            showFirstRewardDialog();

        } else if (msgCode == 3) {
            if (result instanceof ShellInfo) {
                ShellInfo shellInfo = (ShellInfo) result;
                // errorCode 2 is the only value treated as a granted reward; any other value just
                // toasts the server message.
                if (shellInfo.errorCode == 2) {
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("page_id", PointsFragment.this.getPageName());
                    extra.put("mod_id", "10190003");
                    extra.put("mod_name", "ad_chances");
                    BeaconWrapper.trackEventWithParams("OnAdSuccess", extra);

                    // Copies the new counters into the cached status so the row text and button
                    // state update at once.
                    if (rewardAdInfo != null) {
                        rewardAdInfo.usableWatch = shellInfo.usableWatch;
                        rewardAdInfo.remainingNum = shellInfo.remainingNum;
                        refreshRewardItem();
                    }

                    // A toast while paused would not be seen, so the amount is kept in earnedCount
                    // and shown by onResume.
                    if (resumed) {
                        showToast(getStringSafe(R.string.rewarded_ad_earned, shellInfo.giveAwayShell));
                    } else {
                        earnedCount = shellInfo.giveAwayShell;
                        pendingEarnedToast = true;
                    }
                    // Forced so the credited points are fetched even if showLoginPrompt is set.
                    loadPoints(true);

                } else {
                    showToast(shellInfo.message);
                }

            } else {
                // Reached when the callback result is not a ShellInfo, such as a null from a
                // failed request; the dialog cannot be cancelled and closes only through its OK
                // button.
                ConfirmDialogFragment dlg = new ConfirmDialogFragment();
                dlg.setMessage(getStringSafe(R.string.dlg_content_ad_reward_not_earning));
                dlg.setRightButtonText(R.string.ok);
                dlg.setCancelable(false);
                dlg.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * The preference flag is written before the guide is posted, so once it is stored later calls
     * skip the guide even if launching it fails.
     */
    private void showCheckInGuide() {
        if (!Prefs.getBoolean("_check_in_shells_gl_showed", false)) {
            Prefs.putBoolean("_check_in_shells_gl_showed", true);

            // The Runnable reposts itself to the view's queue until the first row exists and has a
            // non-zero width, so bounds are read only after layout.
            activitiesView.post(new Runnable() {
                @Override
                public void run() {
                    if (activitiesView.getChildCount() == 0) {
                        activitiesView.post(this);
                        return;
                    }

                    View itemView = activitiesView.getChildAt(0);
                    if (itemView.getWidth() == 0) {
                        activitiesView.post(this);
                        return;
                    }

                    // Bounds are window coordinates of the first row, inset horizontally by
                    // dimen_16dp; with the row at x=0, width 1080 and the inset at 48 px, left is
                    // 48 and right is 1032.
                    int[] bounds = new int[4];
                    int[] location = new int[2];
                    itemView.getLocationInWindow(location);
                    bounds[0] = location[0] + getDimension(R.dimen.dimen_16dp); // left
                    bounds[1] = location[1]; // top
                    bounds[2] = location[0] + itemView.getWidth() - getDimension(R.dimen.dimen_16dp); // right
                    bounds[3] = location[1] + itemView.getHeight(); // bottom

                    Bundle args = new Bundle();
                    args.putIntArray("_params", bounds);
                    // Adds the guide over this page without replacing it, without back stack entry
                    // or transitions, and commits immediately.
                    FragmentLauncher launcher = new FragmentLauncher(PointsFragment.this);
                    launcher.setFragmentClass(FreeShellsGuideFragment.class);
                    launcher.setArguments(args);
                    launcher.setEnterTransition(null);
                    launcher.setExitTransition(null);
                    launcher.setReplace(false);
                    launcher.setAddToBackStack(false);
                    launcher.setCommitNow(true);
                    launcher.build();
                }
            });
        }
    }

    /**
     * Shows the first-reward dialog only when it has not been shown yet, both requests have
     * finished, the list contains an ad activity (type 2) and the status marks the user as new.
     * Each failed check just logs and returns, so a later call can still show it.
     */
    private void showFirstRewardDialog() {
        if (firstDialogShown) {
            logW("checkFirstDialog(), already showed.");
            return;
        }

        if (rewardAdInfo == null || activityList == null) {
            logW("checkFirstDialog(), at least one request is on the fly.");
            return;
        }

        boolean supportRewardedAd = false;
        for (ActivityList.ActivityItem item : activityList.activities) {
            if (item.activityType == 2) {
                supportRewardedAd = true;
                break;
            }
        }
        if (!supportRewardedAd) {
            logW("checkFirstDialog(), no ad activity item found.");
            return;
        }

        if (!rewardAdInfo.isNew) {
            logW("checkFirstDialog(), not first time.");
            return;
        }

        // Set before showing, so a second result arriving meanwhile cannot open another dialog.
        firstDialogShown = true;
        logI("checkFirstDialog(), show now...");
        Bundle args = new Bundle();
        // The dialog reads these two keys in its onCreate; the count is shown as "X n" and the
        // message embeds the same number.
        args.putInt("_watch_count_int", rewardAdInfo.usableWatch);
        args.putString("_watch_msg", getStringSafe(R.string.dlg_content_rewarded_ad_available, rewardAdInfo.usableWatch));
        RewardedAdDialog dlg = new RewardedAdDialog();
        dlg.setArguments(args);
        dlg.setCancelable(false);
        dlg.show(getFragmentManager(), null);

        HashMap<String, String> extra = new HashMap<>();
        extra.put("page_id", PointsFragment.this.getPageName());
        extra.put("mod_id", "10190003");
        extra.put("mod_name", "ad_chances");
        BeaconWrapper.trackEventWithParams("OnPageMod", extra);
    }

    /**
     * Redraws only the first type 2 row; findRewardedAdPosition returns -1 when the list is unset
     * or has no such item, and then nothing is redrawn.
     */
    private void refreshRewardItem() {
        int pos = adapter.findRewardedAdPosition();
        if (pos != -1) {
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate so the bus no longer holds this fragment after
        // destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ThreadMode.MAIN delivers each AdItem on the main thread; its priority value selects which
     * case runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRewardedAdEvent(AdItem item) {
        switch (item.getPriority()) {
            case 4: {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("page_id", getPageName());
                extra.put("mod_id", "10190005");
                extra.put("mod_name", "ad_api");
                BeaconWrapper.trackEventWithParams("OnAdClosed", extra);
                break;
            }

            case 2: {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("page_id", getPageName());
                extra.put("mod_id", "10190005");
                extra.put("mod_name", "ad_api");
                // err_code and err_msg are added only when the item carries a url or title, so the
                // event is still logged without them.
                if (item.getUrl() != null) {
                    extra.put("err_code", item.getUrl());
                }
                if (item.getTitle() != null) {
                    extra.put("err_msg", item.getTitle());
                }
                BeaconWrapper.trackEventWithParams("OnAdFailedToShow", extra);
                break;
            }

            case 1: {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("page_id", getPageName());
                extra.put("mod_id", "10190005");
                extra.put("mod_name", "ad_api");
                BeaconWrapper.trackEventWithParams("OnAdOpened", extra);
                break;
            }

            case 3: {
                // The item's tag is passed on as the "channel" parameter of the signed callback
                // request.
                reportAdCallback(item.getTag());
                break;
            }

            default: {
            }
        }
    }

    /**
     * Fetches the reward-ad status on a background task; only a parsed WatchStatusResponse with
     * errorCode 2 is returned, anything else (non-string response, parse failure, other code)
     * yields null.
     */
    private void requestRewardInfo() {
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            return;
        }

        BackgroundTaskFragment bg = new BackgroundTaskFragment();
        bg.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v3/User/adv/reward");
                builder.setHeaders(CommonHeaders.getInstance());

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object actualResponse = parser.parse();
                if (actualResponse instanceof String) {
                    String response = (String) actualResponse;
                    if (Logger.DEBUG) {
                        logI("Resp(v3/User/adv/reward) = " + response);
                    }
                    WatchStatusResponse result = ServerResponse.fromJson2(response, WatchStatusResponse.class);
                    if (result != null && result.errorCode == 2) {
                        return result;
                    }
                }

                return null;
            }
        });
        bg.execBackgroundTask2(this, 2);
    }

    /**
     * Posts the watched-ad callback and returns the parsed ShellInfo, or null when the response is
     * not a string. It reads remainingNum and randKey from rewardAdInfo when the task runs.
     */
    private void reportAdCallback(String tag) {
        BackgroundTaskFragment bg = new BackgroundTaskFragment();
        bg.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                String now = String.valueOf(System.currentTimeMillis());
                String left = String.valueOf(rewardAdInfo.remainingNum);
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl("api/v1.5.0/adv/callback");
                builder.setHeaders(CommonHeaders.getInstance());

                HashMap<String, String> params = new HashMap<>();
                params.put("timestamp", now);
                params.put("remaining_num", left);
                // The signature is md5 of (md5 of this query-style string plus randKey); with
                // timestamp T and 3 ads left, the inner input is "timestamp=T&remaining_num=3".
                String signScope = "timestamp=" + now + "&remaining_num=" + left;
                params.put("sign", IoUtils.md5(IoUtils.md5(signScope) + rewardAdInfo.randKey));
                params.put("channel", tag);
                builder.setParams(params);

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object actualResponse = parser.parse();
                if (actualResponse instanceof String) {
                    String response = (String) actualResponse;
                    if (Logger.DEBUG) {
                        logI("Resp(v3/User/adv/awards) = " + response);
                    }

                    return ServerResponse.fromJson2(response, ShellInfo.class);
                }

                return null;
            }
        });
        bg.execBackgroundTask2(this, 3);
    }

    /**
     * Starts a coin query tagged with queryTag; the balance is not returned by the task but
     * arrives later through the 211/212 watcher. Non-forced calls are skipped while the login
     * prompt is showing.
     */
    private void loadPoints(boolean force) {
        if (!force && showLoginPrompt) {
            return;
        }

        BackgroundTaskFragment bg = new BackgroundTaskFragment();
        bg.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // The activity may be finishing by the time the background task runs, so the query
                // is only made for a live activity.
                if (mBaseActivity != null && !mBaseActivity.isFinishing()) {
                    MidasPayManager.getInstance(mBaseActivity).queryCoins(queryTag);
                }
                return null;
            }
        });
        // The task always returns null and onPostResult handles no code 0, so nothing comes back
        // through that path.
        bg.execBackgroundTask3(this, null, 0);
    }

    /**
     * Non-forced calls skip the request once a list has loaded; a failed or running load (state 1
     * or 3) does not block a new request.
     */
    private void loadActivityList(boolean force) {
        if (!force && loadState == 2) {
            return;
        }

        // Set before starting so the adapter reports no rows until the new result sets state 2 or
        // 3.
        loadState = 1;
        BackgroundTaskFragment bg = new BackgroundTaskFragment();
        bg.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v3/Point/getPointActivityList");
                builder.setHeaders(CommonHeaders.getInstance());

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object actualResponse = parser.parse();
                if (actualResponse instanceof String) {
                    String response = (String) actualResponse;
                    if (Logger.DEBUG) {
                        Log.i(PointsFragment.this.getLogTag(), "Resp(v3/Point/getPointActivityList) = " + response);
                    }
                    ActivityList result = ServerResponse.fromJson2(response, ActivityList.class);
                    if (result != null) {
                        Log.i("PointsFragment", "" + result.activities.size());
                    }
                    // Only errorCode 2 counts as a usable list; anything else reaches onPostResult
                    // as null and sets state 3.
                    if (result != null && result.errorCode == 2) {
                        return result;
                    }
                }

                return null;
            }
        });
        bg.execBackgroundTask2(this, 1);
    }

    @Override
    public void onClick(View v) {
        // Tapping the count opens login only when nobody is signed in; with a user it does
        // nothing.
        switch (v.getId()) {
            case R.id.tv_points_count: {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                }
                break;
            }

            case R.id.tv_points_records: {
                // Opens the records page over this one with a slide from the end edge, without
                // replacing this fragment.
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(PointRecordsFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.END));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.setCommitNow(true);
                launcher.build();
                break;
            }

            default: {
            }
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "PointsPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is unique per instance through its hash code; a hash code of 255 gives
        // "MyPointsQuery#ff".
        queryTag = "MyPointsQuery#" + Integer.toHexString(hashCode());
        RewardAdManager.INSTANCE.init(mBaseActivity);

        // Registers for AdItem events; unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_my_points;
    }

    @Override
    public String getPageName() {
        return "PointPayPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_points;
    }

    /**
     * Renders one row per activity plus a trailing tips row, all driven by the outer fragment's
     * loadState and rewardAdInfo. Rows pass their own holder as view tag so the shared click
     * handler can look up the adapter position.
     */
    private class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.BaseViewHolder2> implements View.OnClickListener {
        private ArrayList<ActivityList.ActivityItem> activityItems;
        private LayoutInflater inflater;

        ActivityAdapter(Activity host) {
            inflater = LayoutInflater.from(host);
        }

        @Override
        public int getItemCount() {
            // One extra row holds the tips; three activities in state 2 give four rows, and any
            // other state gives none, so activityItems is only read once loaded.
            return loadState == 2 ? activityItems.size() + 1 : 0;
        }

        /**
         * Type 1 is an H5 activity, type 2 the rewarded-ad row; the trailing position and any
         * activity of another type both fall through to the tips view (3).
         */
        @Override
        public int getItemViewType(int position) {
            if (loadState == 2) {
                if (position <= activityItems.size() - 1) {
                    int activityType = activityItems.get(position).activityType;
                    if (activityType == 1) {
                        return 1;

                    } else if (activityType == 2) {
                        return 2;
                    }
                }
            }
            return 3;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cl_point_activity_rewarded_ad_layout:
                case R.id.tv_watch: {
                    // Both the row and its watch button carry the holder as tag; NO_POSITION means
                    // the row is being removed, and the click is ignored.
                    final RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
                    int pos = vh.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // Checks run in order: signed in, status loaded, ads remaining, ad ready.
                        // A missing status silently ignores the tap.
                        if (WeComicsApp.getInstance().getCurrentUser() == null) {
                            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                            break;
                        }

                        if (rewardAdInfo == null) {
                            break;
                        }

                        if (rewardAdInfo.remainingNum > 0) {
                            HashMap<String, String> extra = new HashMap<>();
                            extra.put("page_id", PointsFragment.this.getPageName());
                            extra.put("mod_id", "10190001");
                            extra.put("mod_name", "buttontools");
                            extra.put("button_id", "watch");
                            BeaconWrapper.trackEventWithParams("OnPageClick", extra);

                            // When the ad is not ready the user gets a loading toast and a load
                            // starts; a later tap is needed to show it.
                            if (RewardAdManager.INSTANCE.isRewardReady()) {
                                RewardAdManager.INSTANCE.showRewardedAd(mBaseActivity, getPageName(), "10190005", null);
                                refreshRewardItem();
                            } else {
                                showToast(R.string.ad_is_loading);
                                RewardAdManager.INSTANCE.loadRewardAd(mBaseActivity, getPageName(), "10190005");
                            }

                        } else {
                            showToast(R.string.rewarded_ads_run_out);
                        }
                    }
                    break;
                }

                // Opens the activity's page in the inner H5 fragment, passing its login
                // requirement, url and id, then logs the click.
                case R.id.cl_point_activity_h5_layout: {
                    RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
                    int pos = vh.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        ActivityList.ActivityItem actItem = activityItems.get(pos);
                        InnerH5Fragment.InnerH5Args h5Args = new InnerH5Fragment.InnerH5Args();
                        h5Args.requiredLogin = actItem.preLoginRequired;
                        h5Args.url = actItem.url;
                        h5Args.eventId = actItem.activityId;
                        Bundle args = new Bundle();
                        args.putParcelable("_inner_h5_obj", h5Args);
                        args.putString("_title", actItem.title.trim());
                        args.putString("_page_link", actItem.url.trim());
                        com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), InnerH5Fragment.class, args);

                        HashMap<String, String> extra = new HashMap<>();
                        extra.put("page_id", PointsFragment.this.getPageName());
                        extra.put("mod_id", "10190002");
                        extra.put("mod_name", "activitylist");
                        // Spaces become underscores, so a title " Daily Check In " is logged as
                        // "Daily_Check_In".
                        extra.put("button_id", actItem.title.trim().replace(" ", "_"));
                        extra.put("url", actItem.url.trim());
                        BeaconWrapper.trackEventWithParams("OnPageClick", extra);
                    }
                    break;
                }

                default: {
                }
            }
        }

        /**
         * Keeps the given list as is rather than copying it, then redraws every row.
         */
        public void setItems(ArrayList<ActivityList.ActivityItem> items) {
            this.activityItems = items;
            notifyDataSetChanged();
        }

        /**
         * View types come from getItemViewType, which only returns 1, 2 or 3; any other value
         * throws.
         */
        @Override
        public BaseViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1: {
                    View item = inflater.inflate(R.layout.item_point_activity_h5, parent, false);
                    return new H5ViewHolder(item);
                }

                case 2: {
                    View item = inflater.inflate(R.layout.item_point_activity_rewarded_ad, parent, false);
                    return new RewardedAdViewHolder(item);
                }

                case 3: {
                    View item = inflater.inflate(R.layout.item_point_tips, parent, false);
                    return new TipsViewHolder(item);
                }

                default: {
                    throw new RuntimeException();
                }
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder2 holder, int position) {
            holder.bind(position);
        }

        /**
         * Returns the index of the first type 2 activity, or -1 when the list is unset or holds
         * none.
         */
        public int findRewardedAdPosition() {
            if (activityItems != null) {
                for (int i = 0; i < activityItems.size(); ++i) {
                    if (activityItems.get(i).activityType == 2) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Common holder type so onBindViewHolder can call bind on any row; the default bind does
         * nothing.
         */
        private class BaseViewHolder2 extends RecyclerView.ViewHolder {

            public BaseViewHolder2(View v) {
                super(v);
            }

            void bind(int pos) {
            }
        }

        private class TipsViewHolder extends BaseViewHolder2 {
            private TextView tipsView;

            TipsViewHolder(View v) {
                super(v);
                tipsView = v.findViewById(R.id.tv_points_tips);
            }

            /**
             * Reads "sh_tips_<locale tag>.txt" from assets on each bind, and only while the view
             * is attached; a missing or unreadable file leaves the text unchanged.
             */
            @Override
            void bind(int pos) {
                if (mViewAttached) {
                    try {
                        InputStream in = mBaseActivity.getAssets().open("sh_tips_" + WeComicsApp.getInstance().getLocaleTag() + ".txt");
                        String content = IoUtils.readStreamAsString(in);
                        tipsView.setText(content);
                    } catch (IOException ignored) {}
                }
            }
        }

        private class RewardedAdViewHolder extends BaseViewHolder2 {
            private TextView titleView;
            private TextView watchButton;
            private TextView extraView;

            RewardedAdViewHolder(View v) {
                super(v);
                v.setTag(this);
                v.setOnClickListener(ActivityAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(v);

                titleView = v.findViewById(R.id.tv_point_activity_title);

                watchButton = v.findViewById(R.id.tv_watch);
                watchButton.setTag(this);
                watchButton.setOnClickListener(ActivityAdapter.this);
                watchButton.setActivated(true);
                ViewClickCoolDownSet.setClickCoolDown(watchButton);

                extraView = v.findViewById(R.id.tv_extra);
            }

            /**
             * Without reward status both the button and the counter line are hidden; with it, the
             * button is activated only while remainingNum is above 0 and the text is the same in
             * both cases.
             */
            @Override
            void bind(int pos) {
                ActivityList.ActivityItem item = activityItems.get(pos);
                titleView.setText(item.title);

                if (rewardAdInfo != null) {
                    watchButton.setVisibility(View.VISIBLE);
                    extraView.setVisibility(View.VISIBLE);

                    int left = rewardAdInfo.remainingNum;
                    if (rewardAdInfo.remainingNum > 0) {
                        watchButton.setText(R.string.watch);
                        watchButton.setActivated(true);

                    } else {
                        watchButton.setText(R.string.watch);
                        watchButton.setActivated(false);
                    }

                    // The counter line is formatted from the remaining count and usableWatch.
                    extraView.setText(getStringSafe(R.string.fmt_rewarded_ad_extra, left, rewardAdInfo.usableWatch));

                } else {
                    watchButton.setVisibility(View.INVISIBLE);
                    extraView.setVisibility(View.INVISIBLE);
                }
            }
        }

        private class H5ViewHolder extends BaseViewHolder2 {
            private TextView titleView;

            H5ViewHolder(View v) {
                super(v);
                v.setTag(this);
                v.setOnClickListener(ActivityAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(v);

                titleView = v.findViewById(R.id.tv_point_activity_title);
            }

            /**
             * Binds the activity title only; clicks are handled by the adapter through the holder
             * set as tag.
             */
            @Override
            void bind(int pos) {
                ActivityList.ActivityItem item = activityItems.get(pos);
                titleView.setText(item.title);
            }
        }
    }

    /**
     * Dialog announcing available rewarded ads; its message and count come from arguments read in
     * onCreate, which runs before onCreateDialog builds the view.
     */
    public static class RewardedAdDialog extends SafeDialogFragment implements View.OnClickListener {
        private String message;
        private int rewardCount;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The layout is inflated without a parent because AlertDialog hosts it through
            // setView.
            FragmentActivity host = requireActivity();
            View root = LayoutInflater.from(host).inflate(R.layout.dlg_has_rewarded_ads_layout, null);
            ((TextView) root.findViewById(R.id.tv_msg)).setText(message);
            ((TextView) root.findViewById(R.id.tv_ad_count)).setText(String.format(Locale.US, "X %d", rewardCount));
            View receiveView = root.findViewById(R.id.tv_receive);
            receiveView.setOnClickListener(this);
            ViewClickCoolDownSet.setClickCoolDown(receiveView);

            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setView(root);
            Dialog dlg = builder.create();
            // Drops the title bar and makes the window background transparent so only the inflated
            // layout is drawn.
            Window window = dlg.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            return dlg;
        }

        /**
         * Dismissing after the FragmentManager has saved state would commit a transaction too
         * late, so the call is skipped then, or when no manager is attached.
         */
        @Override
        public void dismiss() {
            FragmentManager fm = getFragmentManager();
            if (fm != null && !fm.isStateSaved()) {
                super.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            // Logs the receive click with the fixed page name, then closes through the guarded
            // dismiss.
            if (v.getId() == R.id.tv_receive) {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("page_id", "PointPayPage");
                extra.put("mod_id", "10190003");
                extra.put("mod_name", "ad_chances");
                extra.put("button_id", "receive");
                BeaconWrapper.trackEventWithParams("OnPageClick", extra);

                dismiss();
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the message stays null and the count 0, so the dialog shows an
            // empty message and "X 0".
            Bundle args = getArguments();
            if (args !=  null) {
                message = args.getString("_watch_msg");
                rewardCount = args.getInt("_watch_count_int");
            }
        }
    }
}
