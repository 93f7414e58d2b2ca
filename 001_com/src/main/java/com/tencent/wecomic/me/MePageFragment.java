/*
 * Builds the root "me" tab: account header, coin and point balances, a check-in entry and a short
 * navigation list, and routes taps on these to other screens. onFindViews wires the views and
 * starts two background loads: the coin balance through MidasPayManager and the check-in activity
 * config through BackgroundTaskFragment. onPostResult receives the config result, while event
 * watchers registered on the app's EventManager refresh the header and balances. The fields
 * queried and checkInState are shared between these paths to avoid repeat requests. Badge counts
 * come from MainActivity's red-dot info, either read during binding or pushed through updateBadges
 * as RecyclerView payloads.
 */
package com.tencent.wecomic.me;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ActivityParser;
import com.tencent.wecomic.comic.data.ActivityResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.StartupInfo;
import com.tencent.wecomic.comic.data.UnreadCountResponse;
import com.tencent.wecomic.fragments.AboutUsFragment;
import com.tencent.wecomic.fragments.CheckInGuideFragment;
import com.tencent.wecomic.fragments.FeedbackCheckFragment;
import com.tencent.wecomic.fragments.InboxFragment;
import com.tencent.wecomic.fragments.InnerH5Fragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.PointsFragment;
import com.tencent.wecomic.fragments.ProfileEditFragment;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.coins.CoinsFragment;
import com.tencent.wecomic.setting.testing.SettingsFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.MediaUtils;

import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MePageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Every branch first sends an "OnPageClick" report through BeaconWrapper and then opens a
     * screen. Header, check-in and balance views are matched by id. Navigation rows are matched in
     * the default branch by the adapter position of the view holder stored in the row's tag.
     */
    @Override
    public void onClick(View v) {
        HashMap<String, String> reportParams;
        switch (v.getId()) {
            // Avatar and name share one action: the profile editor when a user is signed in,
            // otherwise the login screen.
            case R.id.riv_user_avatar:
            case R.id.tv_account_name:
                reportParams = new HashMap<>();
                reportParams.put("page_id", getPageName());
                reportParams.put("mod_id", "10100013");
                reportParams.put("mod_name", "buttontools");
                reportParams.put("button_id", "account");
                BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), ProfileEditFragment.class);
                } else {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                }
                break;
            case R.id.tv_check_in:
                reportParams = new HashMap<>();
                reportParams.put("page_id", getPageName());
                reportParams.put("mod_id", "10100012");
                reportParams.put("sub_mod_id", "101");
                BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    // The check-in page opens only when there is a user, a network connection and
                    // a loaded activityInfo. While the config is still loading, or after it
                    // failed, a tap does nothing.
                    if (AppUtils.isNetworkAvailable(mBaseActivity)) {
                        if (activityInfo != null) {
                            ActivityParser.Activity2 info = activityInfo.activity;
                            InnerH5Fragment.InnerH5Args innerH5Args = new InnerH5Fragment.InnerH5Args();
                            innerH5Args.requiredLogin = info.preLoginRequired;
                            innerH5Args.url = info.url;
                            innerH5Args.eventId = info.activityId;

                            // The activity's URL goes into the bundle twice, once inside
                            // InnerH5Args and once as "_page_link", and its name is passed as the
                            // title.
                            Bundle args = new Bundle();
                            args.putParcelable("_inner_h5_obj", innerH5Args);
                            args.putString("_title", info.name);
                            args.putString("_page_link", info.url);
                            com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), InnerH5Fragment.class, args);
                            ((MainActivity) mBaseActivity).clearMessageBadge();
                        }
                    } else {
                        showToast(R.string.network_down);
                    }
                } else {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                }
                break;
            case R.id.v_me_coins:
                reportParams = new HashMap<>();
                reportParams.put("page_id", getPageName());
                reportParams.put("mod_id", "10100013");
                reportParams.put("mod_name", "buttontools");
                reportParams.put("button_id", "coins");
                BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), CoinsFragment.class);
                break;
            case R.id.v_me_points:
                reportParams = new HashMap<>();
                reportParams.put("page_id", getPageName());
                reportParams.put("mod_id", "10100013");
                reportParams.put("mod_name", "buttontools");
                reportParams.put("button_id", "points");
                BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), PointsFragment.class);
                break;

            default:
                // Rows carry their NavViewHolder as the view tag, set in its constructor, so any
                // other tagged or untagged view falls through here without action.
                Object tag = v.getTag();
                if (tag instanceof MeNavAdapter.NavViewHolder) {
                    // Positions follow the order in which MeNavAdapter adds its items: 0 is inbox,
                    // 1 is settings and 2 is feedback.
                    int pos = ((MeNavAdapter.NavViewHolder)tag).getAdapterPosition();
                    switch (pos) {
                        default:
                            break;
                        case 0:
                            reportParams = new HashMap<>();
                            reportParams.put("page_id", getPageName());
                            reportParams.put("mod_id", "10100013");
                            reportParams.put("mod_name", "buttontools");
                            reportParams.put("button_id", "inbox");
                            BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), InboxFragment.class);
                            break;
                        case 1:
                            reportParams = new HashMap<>();
                            reportParams.put("page_id", getPageName());
                            reportParams.put("mod_id", "10100013");
                            reportParams.put("mod_name", "buttontools");
                            reportParams.put("button_id", "settings");
                            BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), SettingsFragment.class);
                            break;
                        case 2:
                            reportParams = new HashMap<>();
                            reportParams.put("page_id", getPageName());
                            reportParams.put("mod_id", "10100013");
                            reportParams.put("mod_name", "buttontools");
                            reportParams.put("button_id", "feedback");
                            BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                            // The feedback check screen is added over this page rather than
                            // replacing it, it is kept off the back stack, and it runs without
                            // transitions.
                            BaseFragment.FragmentLauncher feedbackBuilder = new BaseFragment.FragmentLauncher(this);
                            feedbackBuilder.setFragmentClass(FeedbackCheckFragment.class);
                            feedbackBuilder.setAddToBackStack(false);
                            feedbackBuilder.setReplace(false);
                            feedbackBuilder.setEnterTransition(null);
                            feedbackBuilder.setExitTransition(null);
                            feedbackBuilder.build();

                            // Payload 1 makes bindItemWithPayload hide the feedback badge straight
                            // away, without waiting for the server to confirm the read.
                            navAdapter.notifyItemChanged(2, 1);

                            // The mark-as-read GET runs on the shared thread pool so the click
                            // handler never blocks on the network. Its reply is only logged.
                            ThreadPools.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // 设置已读
                                    RequestBuilder builder = new RequestBuilder();
                                    builder.setMethod("GET");
                                    builder.setUrl("v3/User/aisee/read_reply");
                                    builder.setHeaders(CommonHeaders.getInstance());
                                    HttpCall httpCall = builder.build();
                                    Object parseResult = new ResponseParser(httpCall.execute2()).parse();
                                    if (parseResult instanceof String) {
                                        String result = (String) parseResult;
                                        logI("Resp(v3/User/aisee/read_reply) = " + result);
                                    }
                                }
                            });

                            ((MainActivity)mBaseActivity).clearEntryBadge();
                            break;
                        case 3:
                            reportParams = new HashMap<>();
                            reportParams.put("page_id", getPageName());
                            reportParams.put("mod_id", "10100013");
                            reportParams.put("mod_name", "buttontools");
                            reportParams.put("button_id", "aboutus");
                            BeaconWrapper.trackEventWithParams("OnPageClick", reportParams);
                            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), AboutUsFragment.class);
                            break;
                    }
                }
                // Also reached for tagged rows at positions that have no case, which then do
                // nothing.
                break;
        }
    }

    /**
     * Obtained in onCreate and used by queryUserInfo to request the coin balance tagged
     * "MePageQuery".
     */
    private MidasPayManager accountManager;
    /**
     * 0 before any load, 1 while the check-in request runs, 2 once an ActivityResponse arrived and
     * 3 when the request ended without one. loadCheckInConfig skips only states 1 and 2, so states
     * 0 and 3 allow a new attempt.
     */
    private int checkInState = 0;
    /**
     * Set only when checkInState becomes 2. The check-in click reads it to build the page
     * arguments.
     */
    private ActivityResponse activityInfo;

    private TextView coinsText;
    private TextView pointsText;
    private TextView activityText;
    /**
     * True once balances are displayed, or when there is no user and zeros are shown.
     * coinsListener clears it when a query this page cares about fails, so the next
     * queryUserInfo(false) tries again.
     */
    private boolean queried;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onFindViews so it exists before any view callback calls
        // queryUserInfo.
        accountManager = MidasPayManager.getInstance(mBaseActivity);
    }

    @Override
    protected BaseFragment.FragmentMonitor onCreateFragmentMonitor() {
        // Page-duration reports for this page add fixed module id and name entries to whatever
        // PageDurationMonitor already sends.
        return new BaseFragment.PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("mod_id", "10100000");
                params.put("mod_name", "entire");
            }
        };
    }

    private ImageView avatarView;
    private ImageView shadeView;
    private TextView checkInView;
    private ImageView checkInNotification;
    private TextView accountNameView;
    private RecyclerView navList;
    private MeNavAdapter navAdapter;
    private View pointsView;

    /**
     * Runs once per root view. It wires click listeners, the click cool-down and the initial
     * texts, then starts the balance and check-in loads.
     */
    @Override
    protected void onFindViews(View rootView) {
        // Navigation entries
        navList = rootView.findViewById(R.id.rv_me_nav_list);
        navList.setLayoutManager(new LinearLayoutManager(mBaseActivity));
        navList.setAdapter(navAdapter = new MeNavAdapter());
        // The list always holds the same fixed items, so a fixed size lets RecyclerView skip
        // re-measuring on item changes.
        navList.setHasFixedSize(true);

        checkInView = rootView.findViewById(R.id.tv_check_in);
        ConstraintLayout.LayoutParams checkInLp = (ConstraintLayout.LayoutParams) checkInView.getLayoutParams();
        // Pushes the check-in entry below the status bar. For example, a 24 px status bar and an 8
        // dp dimension of 21 px give a margin of 24 + 21 * 2 = 66 px.
        checkInLp.topMargin = ((MainActivity) mBaseActivity).getStatusBarHeight() + getDimension(R.dimen.dimen_8dp) * 2;
        checkInView.setLayoutParams(checkInLp);
        checkInView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(checkInView);

        checkInNotification = rootView.findViewById(R.id.iv_check_in_notification);
        // Hidden by default and shown only if MainActivity already holds red-dot info with a
        // positive check-in count. updateBadges and loginPromptListener change it later.
        checkInNotification.setVisibility(View.INVISIBLE);
        UnreadCountResponse unreadInfo = ((MainActivity) mBaseActivity).getRedDotInfo();
        if (unreadInfo != null && unreadInfo.checkinCount > 0) {
            checkInNotification.setVisibility(View.VISIBLE);
        }

        avatarView = rootView.findViewById(R.id.riv_user_avatar);
        shadeView = rootView.findViewById(R.id.shade);
        avatarView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(avatarView);
        accountNameView = rootView.findViewById(R.id.tv_account_name);
        accountNameView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(accountNameView);

        View coinsParent = rootView.findViewById(R.id.cl_cp_parent);
        coinsText = coinsParent.findViewById(R.id.tv_me_coins);
        pointsText = coinsParent.findViewById(R.id.tv_me_points);
        View coinsView = coinsParent.findViewById(R.id.v_me_coins);
        coinsView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(coinsView);
        pointsView = coinsParent.findViewById(R.id.v_me_points);
        pointsView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(pointsView);

        activityText = rootView.findViewById(R.id.tv_me_activity);
        activityText.setVisibility(View.GONE);

        // With a signed-in user the nickname is shown and a balance query runs unless queried is
        // already set. Without a user, balances show "0" and queried is set so no query is made.
        UserProfile currentUser = WeComicsApp.getInstance().getCurrentUser();
        if (currentUser != null) {
            accountNameView.setText(currentUser.nickname);
            queryUserInfo(false);
        } else {
            queried = true;
            coinsText.setText("0");
            pointsText.setText("0");
        }

        onDataRefreshed(false);

        // Runs even when no user is signed in. onVisibleChanged calls it again and it returns
        // early once a load is running or done.
        loadCheckInConfig();
    }

    /**
     * Task id 2 is the check-in config from loadCheckInConfig. Task id 1 controls the activity
     * text, which is shown with the result's title only when the result is a StartupInfo.
     */
    @Override
    protected void onPostResult(int taskId, String tag, Object result) {
        if (taskId == 1) {
            if (result instanceof StartupInfo) {
                StartupInfo info = (StartupInfo) result;
                activityText.setVisibility(View.VISIBLE);
                activityText.setText(info.title);
                activityText.setOnClickListener(this);
                ViewClickCoolDownSet.setClickCoolDown(activityText);
            } else {
                activityText.setVisibility(View.GONE);
            }
        } else if (taskId == 2) {
            // Any result that is not an ActivityResponse, including null, moves the state to 3.
            // This lets the next loadCheckInConfig call retry.
            if (result instanceof ActivityResponse) {
                checkInState = 2;
                activityInfo = (ActivityResponse) result;
            } else {
                checkInState = 3;
            }
        }
    }

    /**
     * Shared by event types 100, 101 and 103. The first two types of the three that refresh the
     * header (100 and 103) expect a UserProfile in args[0]. Type 101 resets the header and
     * balances to their empty defaults.
     */
    private EventManager.Watcher userInfoListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            if (type == 100 || type == 103) {
                UserProfile user = (UserProfile) args[0];
                accountNameView.setText(user.nickname);
                GlideImageLoader.loadWithSource(avatarView, user.avatar, R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        super.onSuccess(bitmap);
                        avatarView.setImageBitmap(bitmap);
                    }
                });

                // Applies the avatar frame and name margin before the forced balance query, so the
                // header reflects the new profile at once.
                bindUser(user);
                queryUserInfo(true);
            } else if (type == 101) {
                // Balances are reset to "0" here, but queried is left as it was.
                avatarView.setImageResource(R.drawable.ic_default_avatar);
                shadeView.setVisibility(View.GONE);
                accountNameView.setText(R.string.me_welcome);
                coinsText.setText("0");
                pointsText.setText("0");
            }
        }
    };

    /**
     * Type 211 expects args[0] to carry a CoinBalance with the new balances. For any other type
     * the balances turn to "--" only when extraTag is "MePageQuery" or "QueryCoinsAsync". Failures
     * of other callers' queries therefore leave the display unchanged.
     */
    private EventManager.Watcher coinsListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            // The cast runs before the type check, so every event routed here must carry a
            // CoinBalance first.
            MidasPayManager.CoinBalance coinBalance = (MidasPayManager.CoinBalance) args[0];
            if (type == 211) {
                coinsText.setText(AppUtils.formatNumber(coinBalance.coins));
                pointsText.setText(AppUtils.formatNumber(coinBalance.giftCoins));
                queried = true;
            } else {
                if ("MePageQuery".equals(coinBalance.extraTag) || "QueryCoinsAsync".equals(coinBalance.extraTag)) {
                    coinsText.setText("--");
                    pointsText.setText("--");
                    queried = false;
                }
            }
        }
    };

    /**
     * Requests the balance only when queried is false; an earlier successful query suppresses this
     * one.
     */
    private EventManager.Watcher logoutListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            queryUserInfo(false);
        }
    };

    /**
     * Always forces a new balance query, hides the check-in dot, and clears the message badge when
     * the host is MainActivity.
     */
    private EventManager.Watcher loginPromptListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            queryUserInfo(true);
            // Hides the check-in dot at once instead of waiting for updateBadges.
            checkInNotification.setVisibility(View.INVISIBLE);
            if (mBaseActivity instanceof MainActivity) {
                ((MainActivity)mBaseActivity).clearMessageBadge();
            }
        }
    };

    /**
     * Each register here is paired with an unregister in onUnregisterEventWatchers using the same
     * type and watcher. Adding a type in only one place would leave a watcher attached, or fail to
     * receive it.
     */
    @Override
    protected void onRegisterEventWatchers() {
        EventManager manager = WeComicsApp.getInstance().getNetClient();
        manager.register(100, userInfoListener);
        manager.register(101, userInfoListener);
        manager.register(103, userInfoListener);
        manager.register(-99, logoutListener);

        manager.register(211, coinsListener);
        manager.register(212, coinsListener);

        manager.register(350, loginPromptListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager manager = WeComicsApp.getInstance().getNetClient();
        manager.unregister(100, userInfoListener);
        manager.unregister(101, userInfoListener);
        manager.unregister(103, userInfoListener);
        manager.unregister(-99, logoutListener);

        manager.unregister(211, coinsListener);
        manager.unregister(212, coinsListener);

        manager.unregister(350, loginPromptListener);
    }

    /**
     * Preference key recording that the check-in guide has already been shown once on this
     * install.
     */
    private static final String CHECK_IN_GUIDE_SHOWED = "_check_in_gl_showed2";

    @Override
    public void onStart() {
        super.onStart();

        // The flag is written before the guide is shown, so the guide appears at most once even if
        // the page stops before the posted runnable runs.
        boolean showed = Prefs.getBoolean(CHECK_IN_GUIDE_SHOWED, false);
        if (!showed) {
            Prefs.putBoolean(CHECK_IN_GUIDE_SHOWED, true);

            // Posts to the points view so the code runs after layout.
            pointsView.post(new Runnable() {
                @Override
                public void run() {
                    // A width of 0 means the view is not laid out yet. The runnable then posts
                    // itself again until the view has a size.
                    if (pointsView.getWidth() == 0) {
                        pointsView.post(this);
                    } else {
                        // The guide receives the points view's bounds in window coordinates as
                        // left, top, right, bottom. For example, a location of (40, 600) with size
                        // 200 by 80 gives [40, 600, 240, 680].
                        int[] dimens = new int[4];
                        int[] arr = new int[2];
                        pointsView.getLocationInWindow(arr);
                        dimens[0] = arr[0];
                        dimens[1] = arr[1];
                        dimens[2] = arr[0] + pointsView.getWidth();
                        dimens[3] = arr[1] + pointsView.getHeight();
                        Bundle args = new Bundle();
                        args.putIntArray("_params", dimens);
                        BaseFragment.FragmentLauncher guideBuilder = new BaseFragment.FragmentLauncher(MePageFragment.this);
                        guideBuilder.setFragmentClass(CheckInGuideFragment.class);
                        guideBuilder.setArguments(args);
                        guideBuilder.setReplace(false);
                        guideBuilder.setEnterTransition(null);
                        guideBuilder.setExitTransition(null);
                        guideBuilder.setAddToBackStack(false);
                        // Committed immediately, with no back stack entry and no transitions, so
                        // the overlay appears over the already laid-out page.
                        guideBuilder.setCommitNow(true);
                        guideBuilder.build();
                    }
                }
            });
        }
    }

    private void onDataRefreshed(boolean hasUserData) {

    }

    /**
     * Guards against repeat loads: a request already running (state 1) or a config already held
     * (state 2) stops it. State 0 or 3 starts a new background request whose result comes back to
     * onPostResult as task id 2.
     */
    private void loadCheckInConfig() {
        if (checkInState == 2 || checkInState == 1) {
            logI("Check in config has been loaded or it is being loaded.");
            return;
        }

        // Set before the task starts, so a second call while it runs returns early.
        checkInState = 1;
        BackgroundTaskFragment fragment = new BackgroundTaskFragment();
        fragment.setTask(() -> {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v2/Activity/getCheckinActivity");
            builder.setHeaders(CommonHeaders.getInstance());
            HttpCall httpCall = builder.build();
            Object parseResult = new ResponseParser(httpCall.execute2()).parse();
            if (parseResult instanceof String) {
                String result = (String) parseResult;
                logI("Resp(v2/Activity/getCheckinActivity) = " + result);
                // A result counts as usable only when it parses and its errorCode equals 2.
                // Anything else returns null, which onPostResult turns into state 3.
                ServerResponse resp = (ActivityResponse) ServerResponse.fromJson2(result, ActivityResponse.class);
                if (resp != null && resp.errorCode == 2) {
                    return resp;
                }
            }
            return null;
        });
        // Task id 2 here must match the taskId == 2 branch in onPostResult.
        fragment.execBackgroundTask3(this, null, 2);
    }

    /**
     * Does nothing if called before onFindViews has found the name view.
     */
    private void setAccountNameTopMargin(int margin) {
        if (accountNameView == null) {
            return;
        }

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) accountNameView.getLayoutParams();
        lp.topMargin = margin;
        accountNameView.setLayoutParams(lp);
    }

    /**
     * Shows the avatar frame overlay, with no extra margin on the name, when the user has a frame
     * that is still valid. Otherwise it hides the overlay and gives the name a 9 dp top margin.
     */
    private void bindUser(UserProfile user) {
        // The expiry is compared in milliseconds after multiplying by 1000, and 0 counts as never
        // expiring. An expiry of 5000 would be valid until currentTimeMillis reaches 5,000,000.
        if (user != null && !TextUtils.isEmpty(user.avatarFrame) && (user.avatarFrameExpire == 0 || System.currentTimeMillis() < user.avatarFrameExpire * 1000)) {
            MediaUtils.loadSquareImage(avatarView, user.avatarFrame, shadeView);
            setAccountNameTopMargin(0);
        } else {
            // Also taken when user is null, for example when the page becomes visible with no one
            // signed in.
            shadeView.setVisibility(View.GONE);
            setAccountNameTopMargin(WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_9dp));
        }
    }

    /**
     * Without force the query is skipped once queried is true. With force it always runs. The
     * balance itself arrives later through coinsListener as event 211 or 212, not through the
     * task's return value.
     */
    private void queryUserInfo(boolean force) {
        if (queried && !force) {
            return;
        }

        BackgroundTaskFragment fragment = new BackgroundTaskFragment();
        fragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                accountManager.queryCoins("MePageQuery");
                return null;
            }
        });
        // The task returns null, so this task id gives onPostResult nothing it acts on.
        fragment.execBackgroundTask2(this, 0);
    }

    /**
     * Marks this page as a root page of the app.
     */
    @Override
    public boolean isRootPage() {
        return true;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "MePage";
    }

    /**
     * Each time the page becomes visible, the avatar is reloaded and the frame rebound from the
     * current user. The check-in config load is retried if no config is held and none is loading.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            UserProfile user = WeComicsApp.getInstance().getCurrentUser();
            if (user != null) {
                GlideImageLoader.loadWithSource(avatarView, user.avatar, R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        super.onSuccess(bitmap);
                        avatarView.setImageBitmap(bitmap);
                    }
                });
            }
            // Called even when user is null, so a signed-out page hides the frame overlay.
            bindUser(user);
            loadCheckInConfig();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_me;
    }

    @Override
    public String getPageName() {
        return "MePage";
    }

    /**
     * Sends badge updates as payloads so only the badge changes in a row. A BadgeCount shows a
     * number on row 0 (inbox) or row 2 (feedback), and payload 1 hides it.
     */
    public void updateBadges(UnreadCountResponse info) {
        int unreadInbox = info.unreadCount;
        if (unreadInbox > 0) {
            // Counts are capped at display time: 150 becomes "99+" and 42 stays "42".
            navAdapter.notifyItemChanged(0, new BadgeCount(unreadInbox));
        } else {
            navAdapter.notifyItemChanged(0, 1);
        }

        int unreadAiSee = info.aiseeUnreadCount;
        if (unreadAiSee > 0) {
            navAdapter.notifyItemChanged(2, new BadgeCount(unreadAiSee));
        } else {
            navAdapter.notifyItemChanged(2, 1);
        }

        int checkIns = info.checkinCount;
        if (checkIns > 0) {
            checkInNotification.setVisibility(View.VISIBLE);
        } else {
            checkInNotification.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Describes one fixed navigation row: title string id, icon drawable id and whether its
     * divider line shows.
     */
    private static class NavItem {
        NavItem(int title, int icon, boolean showBottomLine) {
            this.titleRes = title;
            this.iconRes = icon;
            this.showBottomLine = showBottomLine;
        }

        int titleRes;
        int iconRes;
        boolean showBottomLine;

    }

    /**
     * Payload type for a visible badge, told apart from the Integer payload 1 that hides the
     * badge.
     */
    private static class BadgeCount {
        BadgeCount(int count) {
            this.count = count;
        }
        int count;
    }

    /**
     * Fixed three-row list: inbox, settings and feedback, in that order. onClick and the badge
     * code rely on these positions.
     */
    private class MeNavAdapter extends RecyclerView.Adapter<MeNavAdapter.NavViewHolder> {
        private ArrayList<NavItem> items = new ArrayList<>();
        private LayoutInflater inflater = LayoutInflater.from(mBaseActivity);

        /**
         * Only the last row shows its bottom line.
         */
        MeNavAdapter() {
            items.add(new NavItem(R.string.me_inbox, R.drawable.ic_me_inbox, false));
            items.add(new NavItem(R.string.me_settings, R.drawable.ic_me_settings, false));
            items.add(new NavItem(R.string.me_feedback, R.drawable.ic_me_feedback, true));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public NavViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View component = inflater.inflate(R.layout.item_me_nav, parent, false);
            NavViewHolder holder = new NavViewHolder(component);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MeNavAdapter.NavViewHolder holder, int position) {

        }

        /**
         * RecyclerView calls this overload. An empty payload list means a full bind that reads
         * MainActivity's red-dot info, while payloads from notifyItemChanged only touch the icon,
         * title and badge.
         */
        @Override
        public void onBindViewHolder(@NonNull NavViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.size() == 0) {
                holder.bindItem(items.get(position), position);
            } else {
                holder.bindItemWithPayload(items.get(position), position, payloads);
            }
        }

        /**
         * Holds the row views. The holder stores itself in the row's tag and uses the fragment as
         * click listener, which is how onClick finds the tapped position.
         */
        private class NavViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;
            private View bottomLine;
            private TextView badge;

            NavViewHolder(@NonNull View itemView) {
                super(itemView);
                // onClick reads this tag back to get the adapter position of the tapped row.
                itemView.setTag(this);
                itemView.setOnClickListener(MePageFragment.this);
                ViewClickCoolDownSet.setClickCoolDown(itemView);
                icon = itemView.findViewById(R.id.iv_nav_icon);
                title = itemView.findViewById(R.id.tv_nav_item);
                badge = itemView.findViewById(R.id.tv_notification);
                bottomLine = itemView.findViewById(R.id.v_bottom_edge_line);
            }

            /**
             * A full bind resets the badge to hidden first, so a recycled row never keeps an old
             * count. Row 0 shows the inbox count and row 2 the feedback count from the red-dot
             * info.
             */
            void bindItem(NavItem item, int position) {
                icon.setImageResource(item.iconRes);
                String str = getStringSafe(item.titleRes);
                title.setText(Html.fromHtml(str));
                bottomLine.setVisibility(item.showBottomLine ? View.VISIBLE : View.GONE);

                badge.setVisibility(View.INVISIBLE);
                UnreadCountResponse info = ((MainActivity) mBaseActivity).getRedDotInfo();
                // With no red-dot info yet, every badge stays hidden until updateBadges pushes
                // counts.
                if (info == null) {
                    return;
                }

                if (position == 0) {
                    if (info.unreadCount > 0) {
                        badge.setVisibility(View.VISIBLE);
                        // The same cap applies here: 100 or more shows "99+", so 100 gives "99+"
                        // and 99 gives "99".
                        if (info.unreadCount >= 100) {
                            badge.setText("99+");
                        } else {
                            badge.setText(String.valueOf(info.unreadCount));
                        }
                    }
                } else if (position == 2) {
                    if (info.aiseeUnreadCount > 0) {
                        badge.setVisibility(View.VISIBLE);
                        if (info.aiseeUnreadCount >= 100) {
                            badge.setText("99+");
                        } else {
                            badge.setText(String.valueOf(info.aiseeUnreadCount));
                        }
                    }
                }
            }

            /**
             * Applies payloads in order, so the last one wins when several are merged. An Integer
             * 1 hides the badge and a BadgeCount shows its capped count. The divider line is left
             * as it was.
             */
            void bindItemWithPayload(NavItem item, int position, List<Object> payloads) {
                icon.setImageResource(item.iconRes);
                String str = getStringSafe(item.titleRes);
                title.setText(Html.fromHtml(str));

                // An Integer payload with any value other than 1 changes nothing.
                for (Object obj : payloads) {
                    if (obj instanceof Integer) {
                        if ((Integer) obj == 1) {
                            badge.setVisibility(View.INVISIBLE);
                        }
                    } else if (obj instanceof BadgeCount) {
                        BadgeCount count = (BadgeCount) obj;
                        badge.setVisibility(View.VISIBLE);
                        if (count.count >= 100) {
                            badge.setText("99+");
                        } else {
                            badge.setText(String.valueOf(count.count));
                        }
                    }
                }
            }
        }
    }

}
