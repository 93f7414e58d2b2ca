/*
 * Hosts the five bottom tabs in one frame, hiding and showing their fragments instead of replacing
 * them. Around the tabs it runs the guest-login, token, red-dot, version, splash, floating-window
 * and read-privilege checks. Background requests run on ThreadPools.executor or through Retrofit,
 * and their results come back to the UI through MainHandler or posted runnables. No tab is shown
 * until the layout first reports the status-bar height; until then currentTab stays -1. Event ids
 * from the app's EventManager trigger re-checks, and the last*Check timestamps throttle the
 * requests that onStart repeats.
 */
package com.tencent.wecomic;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.api.UserApi;
import com.tencent.wecomic.ad.RewardAdManager;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.IALBaseActivity;
import com.tencent.wecomic.base.NetworkAwareActivity;
import com.tencent.wecomic.base.OpenPushChecker;
import com.tencent.wecomic.bean.StartUpBean;
import com.tencent.wecomic.bean.StartUpItemBean;
import com.tencent.wecomic.comic.data.FloatingWindowResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.TimeInfo;
import com.tencent.wecomic.comic.data.UnreadCountResponse;
import com.tencent.wecomic.comic.data.UpdateConfig;
import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.comic.data.WeGroupConfig;
import com.tencent.wecomic.feature.homepage.HomePageFragment;
import com.tencent.wecomic.fragments.DailyFragment;
import com.tencent.wecomic.fragments.ExploreFragment;
import com.tencent.wecomic.fragments.GenresFragment;
import com.tencent.wecomic.fragments.LibraryFragment;
import com.tencent.wecomic.fragments.TokenExpiredFragment;
import com.tencent.wecomic.fragments.WebFragment;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.me.MePageFragment;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;

import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import retrofit2.Response;

public class MainActivity extends BaseActivity {

    /**
     * Counts live instances: incremented in onCreate, decremented in onDestroy, and read through
     * getInstanceCount.
     */
    private static int instanceCount = 0;
    /**
     * Holds the tab the first MainActivity in this process chose from the popup config, before any
     * intent or saved state overrides it. entryRecorded makes it write-once.
     */
    private static int launchEntryIndex = 0;
    private static boolean entryRecorded = false;

    private final String presetKey = "file_preset_place" + WeComicsApp.getInstance().getLocaleTag();
    private MainLayout mainLayout;
    private FrameLayout frameLayout;
    private FrameLayout notificationPanel;
    private ImageView notificationImage;

    /**
     * Stays -1 until the first tab is selected from the status-bar callback. selectTabInternal,
     * onSaveInstanceState and the status-bar listener all branch on that value.
     */
    private int currentTab = -1;
    private ArrayList<TabInfo> tabs = new ArrayList<>();
    private int entryTabIndex;       // 和Bundle中绑定，用于保存状态
    private String entryPage;        // 和Intent中绑定，用于多进程通信
    private int entrySubIndex;       // 和Intent中绑定，用于多进程通信
    /**
     * Cleared when a new intent arrives and set once a tab switch commits, so an intent's sub
     * index is handed to at most one newly shown fragment.
     */
    private boolean subIndexConsumed;
    private long createTime;
    /**
     * Each last*Check field holds the wall-clock millis of the last request of its kind. Starting
     * at -1 makes the first check of each kind pass its throttle, since now minus -1 exceeds every
     * interval used.
     */
    private long lastTokenCheck = -1;
    private long lastRedDotCheck = -1;
    private long lastSplashCheck = -1;
    private long lastVersionCheck = -1;
    MainHandler mainHandler;
    private boolean isStarted;
    /**
     * Holds the latest read-privilege expiry reply. ExpireTimeChecker writes it on a worker thread
     * and event 101 clears it. While it is non-null, unforced checkReadPrivilege calls are
     * skipped.
     */
    TimeInfo expireInfo;
    /**
     * Holds the latest floating-window reply. A non-null value makes unforced loadFloatWindowData
     * calls return early, and it supplies the link data for click and exposure tracking.
     */
    private FloatingWindowResponse floatWindowInfo;
    /**
     * Assigned only by MainHandler on the main thread. It is null until the first red-dot reply
     * with errorCode 2, which is why the badge-clearing methods check it first.
     */
    private UnreadCountResponse redDotInfo;
    /**
     * Becomes true once the floating-window icon has loaded and been bound to the panel.
     * selectTabInternal brings the panel back on tabs 0 and 1 only while this is set.
     */
    private boolean privilegeShown;
    /**
     * Holds the last visibility passed to tracking. updateNotificationVisibility compares against
     * it so that exposure is handled only on changes.
     */
    private boolean privilegeBarVisible;
    View tabMsgIndicator;
    /**
     * scrollThreshold is twice the frame height and is computed lazily. scrollOffset is the last
     * home scroll position that updateHomeIcon saw.
     */
    private int scrollThreshold;
    private int scrollOffset;

    /**
     * Owns the TimeCounter used for the privilege countdown, and the tab fragments registered as
     * its TimerListener pages.
     */
    private UserPrivilegeHelper fragmentSwitcher = new UserPrivilegeHelper();
    /**
     * Event 104 recreates the activity, which rebuilds every tab. Event 351 forces a red-dot
     * request past its 15-second throttle.
     */
    private EventManager.Watcher eventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            if (eventId == 104) {
                Logger.info("MainActivity", "Lan changed");
                recreate();
            } else if(eventId == 351) {
                checkRedDot(true);
            }
        }
    };

    /**
     * Handles several ids, and one event can match more than one block. Ids 100, 102 and 103
     * re-run the MidasPayManager init. Ids 100 and 101 both drop the cached floating window,
     * reload it with refresh and reschedule jobs. Ids 100 and 349 force a new privilege check. Id
     * 105 refetches the user profile.
     */
    private EventManager.Watcher redDotListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            if (eventId == 100
                    || eventId == 103
                    || eventId == 102) {
                MidasPayManager.getInstance(MainActivity.this).init4(MainActivity.this, true);
            }

            if (eventId == 101) {
                // On 101 the countdown stops and expireInfo is cleared, but no new privilege
                // request is started here.
                expireInfo = null;
                TimeCounter privilegeManager = fragmentSwitcher.getPrivilegeManager();
                if (privilegeManager != null) {
                    privilegeManager.stop();
                }

                floatWindowInfo = null;
                privilegeShown = false;
                // Emptying the image and hiding the panel before the reload keeps the previous
                // floating window off screen until the new reply is bound.
                notificationImage.setImageDrawable(null);
                hideNotification();

                loadFloatWindowData(true);
                scheduleJob();
            }

            if (eventId == 100) {
                checkReadPrivilege(true);

                floatWindowInfo = null;
                privilegeShown = false;
                notificationImage.setImageDrawable(null);
                hideNotification();

                loadFloatWindowData(true);
                scheduleJob();
            }

            if (eventId == 349) {
                checkReadPrivilege(true);
            }

            if (eventId == 105) {
                fetchUserInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the framework from restoring the old
        // fragments, so every tab fragment is created again by selectTabInternal. The bundle is
        // still read below, but only for the tab index.
        super.onCreate(null);
        Logger.info("MainActivity", "onCreate()");
        ++instanceCount;
        createTime = System.currentTimeMillis();

        entryTabIndex = 0; // Use [Home] as the default entrance

        // Picks the default tab from the popup config. Only a 'home_page' scene whose testMark is
        // 'home-102' switches to tab 1. Each path marks a group for tracking: the scene's own
        // mark, or 'home-101' when the config or the scene is missing.
        WeGroupConfig config = StaticDataManager.getInstance().getPopupConfig();
        if (config != null) {
            WeGroupConfig.SceneItem item = config.findScene("home_page");
            if (item != null) {
                BeaconWrapper.markWeGroup(item.testMark, "home");
                if ("home-102".equals(item.testMark)) {
                    entryTabIndex = 1; // Use explore page if in group 'home-102'
                }
            } else {
                BeaconWrapper.markWeGroup("home-101", "home");
            }
        } else {
            BeaconWrapper.markWeGroup("home-101", "home");
        }

        // Records the launch tab once per process, from the config choice only. Later instances
        // and intent or saved-state overrides don't change it.
        if (!entryRecorded) {
            entryRecorded = true;
            launchEntryIndex = entryTabIndex;
        }

        // An entry page in the intent overrides the config choice. When resolvePage recognises the
        // page, res[0] becomes the tab and res[1] the sub index.
        entryPage = getIntent().getStringExtra("_entry_page");
        Object[] res = new Object[3];
        if (IALBaseActivity.resolvePage(entryPage, res)) {
            entryTabIndex = (Integer) res[0];
            entrySubIndex =(Integer) res[1];
        }

        // Applied last, so a tab saved by onSaveInstanceState wins over both the config choice and
        // the intent page.
        if (null != savedInstanceState) {
            // Restore previously selected tab index from bundle
            entryTabIndex = savedInstanceState.getInt("_tab_index");
        }

        setContentView(R.layout.activity_main);

        // Must follow setContentView because it looks the views up. It only wires the tab buttons;
        // the first fragment is added later, from the status-bar listener.
        initTabs();

        // Created before the listeners and requests below, because their background tasks post
        // results to it.
        mainHandler = new MainHandler(this);

        NetworkAwareActivity.networkAvailable = AppUtils.isNetworkAvailable(this);
        if (!NetworkAwareActivity.networkAvailable) {
            showNetworkToast();
        }

        // Each registration here has a matching unregister in onDestroy, so the two lists must
        // stay identical.
        EventManager netClient = WeComicsApp.getInstance().getNetClient();
        netClient.register(104, eventListener);
        netClient.register(351, eventListener);
        netClient.register(349, redDotListener);
        netClient.register(100, redDotListener);
        netClient.register(101, redDotListener);
        netClient.register(103, redDotListener);
        netClient.register(102, redDotListener);
        netClient.register(105, redDotListener);

        // Without a stored guest id, the guest login runs first and calls checkHomePopup itself
        // when it finishes. Either way the popup check runs once.
        String guestId = WeComicsApp.getInstance().getGuestId();
        if (null == guestId) {
            guestLogin();
        } else {
            checkHomePopup();
        }

        // Unforced, so this is skipped when expireInfo is already set.
        checkReadPrivilege(false);

        // Uploads the Firebase instance token once the task completes. Failed tasks and null
        // results are dropped without retry.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                InstanceIdResult result = task.getResult();
                if (result == null) {
                    return;
                }

                String token = result.getToken();
                uploadFcmToken(token);
            }
        });

        OpenPushChecker checker = new OpenPushChecker();
        // The push state is requested on both branches; shouldCheckPushState(false) decides only
        // the value of the second argument.
        if (checker.shouldCheckPushState(false)) {
            checker.requestPushState(this, true, true);
        } else {
            checker.requestPushState(this, false, true);
        }

        // 关闭打点
        FireMarkManager.getInstance().disableCollect();

        // 预下载ad
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread half a second after onCreate, through the scheduleDirect
                // call that wraps it.
                RewardAdManager.INSTANCE.preloadAd(MainActivity.this);
            }
        }, 500L, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("MainActivity", "onDestroy()");

        // Unregisters exactly the ids registered in onCreate, then balances onCreate's increment
        // of instanceCount.
        EventManager netClient = WeComicsApp.getInstance().getNetClient();
        netClient.unregister(104, eventListener);
        netClient.unregister(351, eventListener);
        netClient.unregister(349, redDotListener);
        netClient.unregister(100, redDotListener);
        netClient.unregister(101, redDotListener);
        netClient.unregister(103, redDotListener);
        netClient.unregister(102, redDotListener);
        netClient.unregister(105, redDotListener);
        --instanceCount;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("MainActivity", "onNewIntent()");
        // setIntent makes later getIntent calls return the new extras. Clearing subIndexConsumed
        // lets the new sub index be applied by the coming tab switch.
        setIntent(intent);
        subIndexConsumed = false;

        entryPage = intent.getStringExtra("_entry_page");
        Object[] res = new Object[3];
        // Unlike onCreate, a page that doesn't resolve selects the home tab, and entrySubIndex
        // keeps its previous value.
        if (IALBaseActivity.resolvePage(entryPage, res)) {
            entryTabIndex = (Integer) res[0];
            entrySubIndex =(Integer) res[1];
        } else {
            entryTabIndex = 0;
        }
        // Uses the unforced path. If no tab exists yet, this reports a status-bar failure to
        // CrashHelper but still performs the switch.
        selectTab(entryTabIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("MainActivity", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("MainActivity", "onResume()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.info("MainActivity", "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // The index is saved only after a tab has been shown; otherwise onCreate falls back to the
        // intent or config choice.
        if (currentTab != -1) {
            outState.putInt("_tab_index", currentTab);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("MainActivity", "onStart()");
        // Paired with the pause in onStop, so the countdown is resumed each time the activity
        // becomes visible again.
        TimeCounter privilegeManager = fragmentSwitcher.getPrivilegeManager();
        if (privilegeManager != null) {
            privilegeManager.resume();
        }

        // The network checks run only when online. The token, red-dot and version checks each
        // apply their own throttle, so quick stop/start cycles don't repeat the requests.
        if (AppUtils.isNetworkAvailable(this)) {
            checkTokenExpired();
            checkRedDot(false);
            checkVersionUpdate2();
            scheduleJob();
        }

        // isStarted is set before the visibility update, so a panel that is already visible counts
        // as exposed again after each start.
        isStarted = true;
        updateNotificationVisibility();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("MainActivity", "onStop()");
        TimeCounter privilegeManager = fragmentSwitcher.getPrivilegeManager();
        if (privilegeManager != null) {
            privilegeManager.pause();
        }

        // Clearing isStarted before the update makes a visible panel count as hidden while the
        // activity is stopped.
        isStarted = false;
        updateNotificationVisibility();
    }

    @Override
    public boolean handleBackFallback(boolean noFragmentLeft) {
        // When no fragment is left to pop, the task is sent to the back without finishing the
        // activity. Returning true marks the back press as handled.
        moveTaskToBack(true);
        return true;
    }

    public int getStatusBarHeight() {
        // The layout's measured height is used when positive. A value of 0 or less falls back to
        // the default dimension resource.
        int result = mainLayout.getStatusBarHeight();
        if (result > 0) {
            return result;
        }

        return getResources().getDimensionPixelSize(R.dimen.default_status_bar_height);
    }

    public void onScrollChanged(int newY, int dy) {
        // Scroll events go through the unforced path, so the icon changes only when the position
        // crosses the threshold.
        updateHomeIcon(newY, dy, false);
    }

    /**
     * Puts back the status bar set at start (dark icons on the light bar) when a page with a light
     * title bar shows.
     */
    public void refreshTitleStyle() {
        hideNetworkToast();
    }

    public void onEnterBackground(long duration) {
        // The background duration goes to the home fragment only while home is the current tab.
        // Jobs are rescheduled in every case.
        if (currentTab == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("main_tag_home");
            if (fragment instanceof HomePageFragment) {
                ((HomePageFragment) fragment).enterIntoBackground(duration);
            }
        }
        scheduleJob();
    }

    public void updateHomeIcon(int newY, int dy, boolean force) {
        // Computed lazily because the frame has no height before layout. For example, a 900-pixel
        // frame gives 1800. While the height is still 0 the method returns, and the next call
        // tries again.
        if (0 == scrollThreshold) {
            scrollThreshold = frameLayout.getHeight() * 2;
        }

        if (0 == scrollThreshold) {
            return;
        }

        // Forced calls come from tab switches. They set the icon from the stored scrollOffset
        // without changing it, and use the top icon only while home is selected and scrolled at or
        // past the threshold.
        if (force) {
            ImageView homeIcon = tabs.get(0).tabIcon;
            if (currentTab == 0) {
                if (scrollOffset >= scrollThreshold) {
                    homeIcon.setImageResource(R.drawable.tab_home_top);
                } else {
                    homeIcon.setImageResource(R.drawable.tab_home);
                }
            } else {
                homeIcon.setImageResource(R.drawable.tab_home);
            }

            return;
        }

        // With threshold 1800, previous offset 1700, newY 1850 and dy 40, the icon switches to the
        // top icon if home is selected. Scrolling back from 1850 to 1700 with dy -150 restores the
        // normal icon. Moves that don't cross the threshold leave the icon alone.
        if (scrollOffset >= scrollThreshold && newY < scrollThreshold && dy < 0) {
            tabs.get(0).tabIcon.setImageResource(R.drawable.tab_home);
        } else if (scrollOffset < scrollThreshold && newY >= scrollThreshold && dy > 0) {
            ImageView homeIcon = tabs.get(0).tabIcon;
            if (currentTab == 0) {
                homeIcon.setImageResource(R.drawable.tab_home_top);
            } else {
                homeIcon.setImageResource(R.drawable.tab_home);
            }
        }

        // Stored after the comparison so the next call compares against this position.
        scrollOffset = newY;
    }

    void updateReadProgress(TimeInfo oldInfo, TimeInfo newInfo, boolean force) {
        // Any running countdown is stopped first, so a non-positive remaining time leaves no
        // countdown running.
        TimeCounter privilegeManager = fragmentSwitcher.getPrivilegeManager();
        if (privilegeManager != null) {
            privilegeManager.stop();
        }

        // The remaining time is expireAtTime minus nowTime, both taken from the same reply, so the
        // device clock plays no part. For example, 5000 and 2000 give 3000, which is passed with 0
        // to the new counter.
        int remained = (int) (newInfo.expireAtTime - newInfo.nowTime);
        if (remained <= 0) {
            return;
        }

        // Start new time count down
        privilegeManager = fragmentSwitcher.rebuildManager();
        privilegeManager.setValues2(0, remained);
        privilegeManager.start2();
    }

    public void clearMessageBadge() {
        // Does nothing until the first red-dot reply arrives. Otherwise it zeroes the count, and
        // the handler shows or hides the dot from all three counts.
        if (redDotInfo != null) {
            redDotInfo.aiseeUnreadCount = 0;
            mainHandler.sendEmptyMessage(MainHandler.MSG_UPDATE_MSG_INDICATOR);
        }
    }

    public void clearEntryBadge() {
        // Same pattern as clearMessageBadge, for the check-in count.
        if (redDotInfo != null) {
            redDotInfo.checkinCount = 0;
            mainHandler.sendEmptyMessage(MainHandler.MSG_UPDATE_MSG_INDICATOR);
        }
    }

    public static int getInstanceCount() {
        return instanceCount;
    }

    public static int getLaunchEntryIndex() {
        // Logs an error but still returns the static default of 0 when no MainActivity has
        // recorded an entry in this process.
        if (!entryRecorded) {
            Logger.error("MainActivity", "getEntranceIndex() called before any MainActivity shows.");
        }
        return launchEntryIndex;
    }

    public UnreadCountResponse getRedDotInfo() {
        return redDotInfo;
    }

    public void selectTab(int tabIndex) {
        selectTabInternal(tabIndex, false);
    }

    @SuppressLint("CheckResult")
    private void fetchUserInfo() {
        // Bound to the activity lifecycle through SchedulerProviders. A missing or unsuccessful
        // body is ignored, a successful one goes to the account manager's onLogin, and errors are
        // only logged.
        RetrofitManager.getInstance().createService(UserApi.class).getUserInfo()
                .compose(SchedulerProviders.<Response<BaseResult<UserProfile>>>bindToLifecycle(this))
                .subscribe(new Consumer<Response<BaseResult<UserProfile>>>() {
                    @Override
                    public void accept(Response<BaseResult<UserProfile>> response) {
                        if (response.body() == null || !response.body().isSuccessful()) {
                            return;
                        }

                        WeComicsApp.getInstance().getAccountManager().onLogin(response.body().data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.error("MainActivity", "get user info error == " + throwable.getMessage());
                    }
                });
    }

    private void initTabs() {
        // The list position, each view's tag and TabInfo.tabIndex must stay equal (0 to 4). The
        // click listener uses the tag as the list index, and selectTabInternal stores tabIndex as
        // currentTab.
        mainLayout = findViewById(R.id.main_root);
        // The first callback of this listener selects the entry tab.
        mainLayout.setStatusBarListener(statusBarListener2);

        frameLayout = mainLayout.findViewById(R.id.main_frame_layout);
        notificationPanel = mainLayout.findViewById(R.id.main_notification_panel);
        notificationImage = notificationPanel.findViewById(R.id.tiv_main_notification_img);

        ImageView homeView = mainLayout.findViewById(R.id.btn_main_tab_home);
        tabs.add(new TabInfo(
                homeView,
                "main_tag_home",
                0,
                HomePageFragment.class,
                "HomePage",
                "10010015",
                "buttontools",
                "home"));
        homeView.setTag(0);
        homeView.setOnClickListener(tabClickListener);

        homeView = mainLayout.findViewById(R.id.btn_main_tab_explore);
        tabs.add(new TabInfo(
                homeView,
                "main_tag_explore",
                1,
                ExploreFragment.class,
                "ExplorePage",
                "10310001",
                "buttontools",
                "explore"));
        homeView.setTag(1);
        homeView.setOnClickListener(tabClickListener);

        homeView = mainLayout.findViewById(R.id.btn_main_tab_middle);
        // The middle tab depends on the locale: 'id_ID' gets the daily page and every other locale
        // the genres page. Both use tag 'main_tag_middle' and index 2.
        if (WeComicsApp.getInstance().getLocaleTag().equals("id_ID")) {
            homeView.setImageResource(R.drawable.tab_daily);
            tabs.add(new TabInfo(
                    homeView,
                    "main_tag_middle",
                    2,
                    DailyFragment.class,
                    "DailyPage",
                    "10060005",
                    "buttontools",
                    "daily"));
        } else {
            homeView.setImageResource(R.drawable.tab_genres);
            tabs.add(new TabInfo(
                    homeView,
                    "main_tag_middle",
                    2,
                    GenresFragment.class,
                    "GenresPage",
                    "10070002",
                    "buttontools",
                    "Genres"));
        }
        homeView.setTag(2);
        homeView.setOnClickListener(tabClickListener);

        homeView = mainLayout.findViewById(R.id.btn_main_tab_library);
        tabs.add(new TabInfo(
                homeView,
                "main_tag_library",
                3,
                LibraryFragment.class,
                "LibraryPage",
                "10080005",
                "buttontools",
                "library"));
        homeView.setTag(3);
        homeView.setOnClickListener(tabClickListener);

        homeView = mainLayout.findViewById(R.id.btn_main_tab_me);
        tabs.add(new TabInfo(
                homeView,
                "main_tag_me",
                4,
                MePageFragment.class,
                "MePage",
                "10100013",
                "buttontools",
                "me"
                ));
        homeView.setTag(4);
        homeView.setOnClickListener(tabClickListener);

        tabMsgIndicator = mainLayout.findViewById(R.id.iv_me_tab_msg_indicator);
    }

    private void checkHomePopup() {
        // Reuses a cached floating window if one exists. The popup fetch asks the home fragment to
        // check its intercept popup only after the popup image has loaded, and only if the home
        // fragment exists.
        loadFloatWindowData(false);
        StaticDataManager.getInstance().fetchPopupAsync(this,
                new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("main_tag_home");
                if (fragment instanceof HomePageFragment) {
                    ((HomePageFragment) fragment).checkInterceptPopup();
                }
            }
        });
    }

    private void guestLogin() {
        // Runs on the worker pool. checkHomePopup runs at the end whatever the outcome, so a
        // failed guest login doesn't cancel the popup check.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder request = new RequestBuilder();
                request.setUrl("v1/User/guest");
                request.setHeaders(CommonHeaders.getInstance());

                HttpCall call = request.build();
                Object response = new ResponseParser(call.execute2()).parse();

                if (response instanceof String) {
                    String result = (String) response;
                    if (Logger.debugEnabled) {
                        Logger.info("MainActivity", "Resp(v1/User/guest) = " + result);
                    }
                    UserInfo userInfo = ServerResponse.fromJson2(result, UserInfo.class);
                    // The guest id is saved only from a reply that parsed and has errorCode 2.
                    if (userInfo != null && userInfo.errorCode == 2) {
                        WeComicsApp.getInstance().saveGuestId(userInfo.userId);
                    }
                }

                checkHomePopup();
            }
        });
    }

    private void checkTokenExpired() {
        // Skipped without a token, and limited to one request per 60,000 ms. For example, a
        // request at 10,000 ms followed by onStart at 55,000 ms is skipped; lastTokenCheck moves
        // only when a request actually goes out.
        if (null == WeComicsApp.getInstance().getToken()) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastTokenCheck < 60_000L) {
            if (Logger.debugEnabled) {
                long timeGap = now - lastTokenCheck;
                Logger.warn("MainActivity", "checkIfTokenExpired(), skipped, passed only "
                        + AppUtils.formatDuration(timeGap));
            }
            return;
        }
        Logger.info("MainActivity", "checkIfTokenExpired() begins...");
        lastTokenCheck = now;

        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder request = new RequestBuilder();
                request.setUrl("v1/User/getUserInfo");
                request.setHeaders(CommonHeaders.getInstance());

                HttpCall call = request.build();
                Object response = new ResponseParser(call.execute2()).parse();

                if (response instanceof String) {
                    String result = (String) response;
                    if (Logger.debugEnabled) {
                        Logger.info("MainActivity", "Resp(v1/User/getUserInfo) = " + result);
                    }
                    UserInfo userInfo = ServerResponse.fromJson2(result, UserInfo.class);
                    if (userInfo == null) {
                        return;
                    }
                    // errorCode 2 refreshes the stored user info without further flags. 401
                    // reports the reply to BeaconWrapper, clears the token, logs out and opens
                    // TokenExpiredFragment. Other codes are ignored.
                    switch (userInfo.errorCode) {
                        case 2:
                            WeComicsApp.getInstance().getAccountManager().updateUserInfo(userInfo, false);
                            break;
                        case 401:
                            String token = WeComicsApp.getInstance().getToken();
                            // A missing token is sent as an empty string so the tracking map still
                            // gets a value.
                            if (token == null) {
                                token = "";
                            }

                            HashMap<String, String> map = new HashMap<>();
                            map.put("source", "MainActivity");
                            map.put("exception:msg", "Token expired");
                            map.put("body", result);
                            map.put("token", token);
                            map.put("device_id", WeComicsApp.getInstance().getAppDeviceId());
                            map.put("qimei", BeaconWrapper.getQimei());
                            BeaconWrapper.trackEventWithParams("10059", map);

                            WeComicsApp.getInstance().clearToken();
                            WeComicsApp.getInstance().getAccountManager().logout();

                            Intent intent = new Intent(MainActivity.this, BaseActivity.class);
                            intent.putExtra("_single_fragment", true);
                            intent.putExtra("_fragment_name", TokenExpiredFragment.class.getName());
                            startActivity(intent);
                            break;
                    }
                } else if (response == ResponseParser.SSL_ERROR) {
                    // An SSL failure offers exit or cancel. The tag lookup stops a second copy
                    // from being added, and any exception from show is swallowed, so the dialog is
                    // simply not shown.
                    Fragment wdfAlert = getSupportFragmentManager().findFragmentByTag("WDF_SSL_Error");
                    if (wdfAlert != null && wdfAlert.isAdded()) {
                        Logger.warn("MainActivity", "WDF with tag 'WDF_SSL_Error' is already there");
                        return;
                    }

                    final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleResId(R.string.dlg_title_ssl_error);
                    dialog.setMessage(getString(R.string.dlg_content_ssl_error));
                    dialog.setRightButtonText(R.string.exit);
                    dialog.setLeftButtonText(R.string.cancel);
                    dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                        @Override
                        public void onRightButtonClick() {
                            finish();
                        }
                    });
                    try {
                        dialog.show(getSupportFragmentManager(), "WDF_SSL_Error");
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void checkVersionUpdate2() {
        long now = System.currentTimeMillis();
        // At most one update check per 30 minutes (1,800,000 ms) of wall-clock time.
        if (now - lastVersionCheck < 30 * 60_000L) {
            if (Logger.debugEnabled) {
                long timeGap = now - lastVersionCheck;
                Logger.warn("MainActivity", "checkVersionUpdate(), skipped, passed only "
                        + AppUtils.formatDuration(timeGap));
            }
            return;
        }
        Logger.info("MainActivity", "checkVersionUpdate() begins...");
        lastVersionCheck = now;

        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder request = new RequestBuilder();
                request.setUrl("v1/version/checkUpdate");
                request.setHeaders(CommonHeaders.getInstance());

                HttpCall call = request.build();
                Object response = new ResponseParser(call.execute2()).parse();

                if (response instanceof String) {
                    String result = (String) response;
                    if (Logger.debugEnabled) {
                        Logger.info("MainActivity", "Resp(v1/version/checkUpdate) = " + result);
                    }
                    final UpdateConfig updateConfig = ServerResponse.fromJson2(result, UpdateConfig.class);
                    // Stops unless the reply parsed, has errorCode 2 and reports an update.
                    if (updateConfig == null
                            || updateConfig.errorCode != 2
                            || !updateConfig.hasUpdate) {
                        return;
                    }

                    // A non-forced update is shown at most once every 2 days (172,800,000 ms).
                    // With the last show at 0 and now at 100,000,000 it is skipped. Forced updates
                    // ignore the gap, and -1 means it has never been shown.
                    if (!updateConfig.forceUpdate) {
                        long lastShow = Prefs.getLong("_last_non_force_vu_show", -1L);
                        if (lastShow != -1L) {
                            long now = System.currentTimeMillis();
                            long timeGap = now - lastShow;
                            long intervalMin = 2 * 24 * 3600_000L;
                            if (now - lastShow < intervalMin) {
                                if (Logger.debugEnabled) {
                                    Logger.warn("MainActivity",
                                            "Non-forced version update notification should be showed at least every "
                                            + AppUtils.formatDuration(intervalMin)
                                            + ", passed only " + AppUtils.formatDuration(timeGap));
                                }
                                return;
                            }
                        }
                    }

                    // The tag check keeps a second update dialog from being added while one is
                    // already attached.
                    Fragment wdfAlert = getSupportFragmentManager().findFragmentByTag("WDF_Version_Update");
                    if (wdfAlert != null && wdfAlert.isAdded()) {
                        Logger.warn("MainActivity", "WDF with tag 'WDF_Version_Update' is already there");
                        return;
                    }

                    final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitle(updateConfig.title != null ? updateConfig.title : "");
                    dialog.setMessage(updateConfig.content != null ? updateConfig.content : "");
                    // Not cancelable, so only the buttons close it. The left button closes the
                    // activity only for forced updates.
                    dialog.setCancelable(false);
                    dialog.setRightButtonText(R.string.dlg_btn_update);
                    dialog.setLeftButtonText(R.string.cancel);
                    dialog.enableLongText();
                    dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                        @Override
                        public void onLeftButtonClick() {
                            if (!updateConfig.forceUpdate) {
                                return;
                            }
                            finish();
                        }

                        @Override
                        public void onRightButtonClick() {
                            // Opens the store app through its market URI. If no app handles that
                            // scheme, ActivityNotFoundException falls back to the web store page.
                            String packageName = getPackageName();
                            try {
                                Intent gotoPlay = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + packageName));
                                startActivity(gotoPlay);
                            } catch (ActivityNotFoundException anfe) {
                                Intent gotoPlay = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                startActivity(gotoPlay);
                            }

                            // For forced updates the activity finishes 500 ms after the store has
                            // been launched.
                            if (updateConfig.forceUpdate) {
                                mainLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500L);
                            }
                        }
                    });
                    try {
                        // The show time is stored only for non-forced updates, and only after show
                        // returns without throwing, so a failed show doesn't start the 2-day gap.
                        dialog.show(getSupportFragmentManager(), "WDF_Version_Update");
                        if (!updateConfig.forceUpdate) {
                            Prefs.putLong("_last_non_force_vu_show", System.currentTimeMillis());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void checkSplashBanner2() {
        long now = System.currentTimeMillis();
        // At most one request per hour (3,600,000 ms).
        if (now - lastSplashCheck < 3600_000L) {
            if (Logger.debugEnabled) {
                long timeGap = now - lastSplashCheck;
                Logger.warn("MainActivity", "checkSplashBanner() skipped, passed only "
                        + AppUtils.formatDuration(timeGap));
            }
            return;
        }
        Logger.info("MainActivity", "checkSplashBanner() begins...");
        lastSplashCheck = now;

        RetrofitManager.getInstance()
                .createService(ComicApi.class)
                .getStartup()
                .compose(SchedulerProviders.<BaseResult<StartUpBean>>applySchedulers(this))
                .subscribe(new Observer<BaseResult<StartUpBean>>() {
                    @Override
                    public void onNext(BaseResult<StartUpBean> result) {
                        // The reply data is written to a locale-specific file before the emptiness
                        // check. Then each listed cover is preloaded into the image cache.
                        String fileName = "_splash_banner_new_" + WeComicsApp.getInstance().getLocaleTag();
                        IoUtils.writeStringToFile(MainActivity.this.getFileStreamPath(fileName),
                                AppUtils.toJson(result.data));

                        StartUpBean bean = result.data;
                        if (null == bean || AppUtils.isListEmpty(bean.startup_list)) {
                            return;
                        }

                        for (StartUpItemBean item : bean.startup_list) {
                            GlideImageLoader.preload(WeComicsApp.getInstance(), item.cover);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void checkRedDot(boolean force) {
        long now = System.currentTimeMillis();
        // At most one request per 15,000 ms unless forced. A forced call still moves
        // lastRedDotCheck forward, which delays the next unforced one.
        if (!force && now - lastRedDotCheck < 15_000L) {
            if (Logger.debugEnabled) {
                long timeGap = now - lastRedDotCheck;
                Logger.warn("MainActivity", "checkRedDotState() skipped, passed only "
                        + AppUtils.formatDuration(timeGap));
            }
            return;
        }
        Logger.info("MainActivity", "checkRedDotState() begins, force = " + force);
        lastRedDotCheck = now;

        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder request = new RequestBuilder();
                request.setUrl("v2/Reddot/getList");
                request.setHeaders(CommonHeaders.getInstance());

                HttpCall call = request.build();
                Object response = new ResponseParser(call.execute2()).parse();

                if (response instanceof String) {
                    String result = (String) response;
                    if (Logger.debugEnabled) {
                        Logger.info("MainActivity", "Resp(v2/Reddot/getList) = " + result);
                    }

                    UnreadCountResponse rd = ServerResponse.fromJson2(result, UnreadCountResponse.class);
                    if (rd == null
                        || rd.errorCode != 2) {
                        return;
                    }

                    // The reply is passed to the main thread in a message instead of being
                    // assigned here, so redDotInfo is assigned only on the handler's thread.
                    Message updateRedDot = Message.obtain(mainHandler, MainHandler.MSG_UPDATE_RED_DOT);
                    updateRedDot.obj = rd;
                    updateRedDot.sendToTarget();
                }
            }
        });
    }

    private void checkReadPrivilege(boolean force) {
        // Unforced calls run only while no expiry info is cached. Forced calls always start a new
        // ExpireTimeChecker.
        if (!force && null != expireInfo) {
            return;
        }

        ThreadPools.executor.execute(new ExpireTimeChecker(this, force));
    }

    private void uploadFcmToken(final String token) {
        // POSTs the push token with the platform and qimei. The reply is only logged, and failures
        // are not retried.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder request = new RequestBuilder();
                request.setUrl("v3/bind/fcm/token");
                request.setMethod("POST");
                request.setHeaders(CommonHeaders.getInstance());

                HashMap<String, String> map = new HashMap<>();
                map.put("register_token", token);
                map.put("platform", "android");
                map.put("qimei", BeaconWrapper.getQimei());
                request.setParams(map);

                HttpCall call = request.build();
                Object response = new ResponseParser(call.execute2()).parse();

                if (response instanceof String) {
                    String result = (String) response;
                    if (Logger.debugEnabled) {
                        Logger.info("MainActivity", "Resp(v3/bind/fcm/token) = " + result);
                    }
                }
            }
        });
    }

    private void loadFloatWindowData(boolean refresh) {
        // refresh ignores the cache; otherwise a cached reply skips the request entirely.
        if (!refresh && null != floatWindowInfo) {
            return;
        }

        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder request = new RequestBuilder();
                request.setUrl("api/v1.2.9/FloatingWindow/getData");
                request.setHeaders(CommonHeaders.getInstance());

                HttpCall call = request.build();
                Object response = new ResponseParser(call.execute2()).parse();

                FloatingWindowResponse infoNew = null;
                if (response instanceof String) {
                    String result = (String) response;
                    if (Logger.debugEnabled) {
                        Logger.info("MainActivity", "Resp(api/v1.2.9/FloatingWindow/getData) = " + result);
                    }
                    infoNew = ServerResponse.fromJson2(result, FloatingWindowResponse.class);
                }

                // floatWindowInfo is swapped on the worker thread and the UI work is posted to
                // mainHandler. Failed replies and replies with other error codes keep the previous
                // value.
                if (infoNew != null && infoNew.errorCode == 2) {
                    final FloatingWindowResponse infoOld = floatWindowInfo;
                    floatWindowInfo = infoNew;

                    final FloatingWindowResponse newInfo = infoNew;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFloatWindow(infoOld, newInfo);
                        }
                    });
                }
            }
        });
    }

    private void showFloatWindow(FloatingWindowResponse infoOld, final FloatingWindowResponse infoNew) {
        // privilegeShown stays false until the icon has loaded, so tab switches don't show the
        // panel before the new image is bound. Without a floating window the panel is hidden.
        if (infoNew.hasFloatingWindow) {
            privilegeShown = false;

            GlideImageLoader.loadWithCallback(this, infoNew.icon,
                    new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    showFloatImage(bitmap, infoNew);
                }
            });
        } else {
            Logger.info("MainActivity", "No privileges");
            hideNotification();
        }
    }

    private void showFloatImage(Bitmap bitmap, final FloatingWindowResponse info) {
        privilegeShown = true;
        notificationImage.setImageBitmap(bitmap);
        // Each click is tracked first. linkType 2 then opens as a view intent when some activity
        // resolves it, and linkType 3 with a non-empty URL opens in WebFragment. Other types are
        // only tracked.
        notificationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<>();
                map.put("page_id", "NewPrivilegePage");
                map.put("mod_id", "10360001");
                map.put("mod_name", "float_window");

                String[] types = BeaconWrapper.PageRouteParser.parseRoute(info.linkType, info.linkUrl);
                map.put("item_type", types[0]);
                map.put("item_id",  types[1]);

                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                if (info.linkType == 2 && info.linkUrl != null) {
                    Uri uri = Uri.parse(info.linkUrl);

                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // resolveActivity guards startActivity, so an unhandled URI is dropped
                        // instead of throwing ActivityNotFoundException.
                        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            intent.putExtra("_fragment_launch_main_ui", true);
                            startActivity(intent);
                        }
                    }
                } else if (info.linkType == 3 && info.linkUrl != null && info.linkUrl.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("_title", "");
                    bundle.putString("_page_link", info.linkUrl);

                    Intent intent = new Intent(MainActivity.this, BaseActivity.class);
                    intent.putExtra("_fragment_name", WebFragment.class.getName());
                    intent.putExtra("_single_fragment", true);
                    intent.putExtra("_fragment_args", bundle);

                    startActivity(intent);
                }
            }
        });

        // The panel appears at once only on tabs 0 and 1. On other tabs it stays as it was until
        // selectTabInternal shows it on one of those two.
        if (currentTab == 0 || currentTab == 1) {
            showNotification();
        }
    }

    private void hideNotification() {
        // Both helpers change the view first, because updateNotificationVisibility reads the new
        // visibility.
        notificationPanel.setVisibility(View.INVISIBLE);
        updateNotificationVisibility();
    }

    private void showNotification() {
        notificationPanel.setVisibility(View.VISIBLE);
        updateNotificationVisibility();
    }

    private void updateNotificationVisibility() {
        // Visibility counts only while started. For example, a VISIBLE panel in a stopped activity
        // gives false, so the next onStart flips it back to true and reports again.
        boolean visible = isStarted
                && notificationPanel.getVisibility() == View.VISIBLE;
        if (visible != privilegeBarVisible) {
            privilegeBarVisible = visible;
            reportFloatWindowExposure(privilegeBarVisible);
        }
    }

    private void reportFloatWindowExposure(boolean visible) {
        // Only transitions to visible are reported, and only when there is floating-window data to
        // describe the item.
        if (!visible || floatWindowInfo == null) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("page_id", "NewPrivilegePage");
        map.put("mod_id", "10360001");
        map.put("mod_name", "float_window");

        String[] types = BeaconWrapper.PageRouteParser.parseRoute(floatWindowInfo.linkType, floatWindowInfo.linkUrl);
        map.put("item_type", types[0]);
        map.put("item_id",  types[1]);
        BeaconWrapper.trackEventWithParams("OnPageMod", map);
    }

    private void scheduleJob() {
        // From API 21 the jobs go through WeJobService. Older versions run the splash check on the
        // handler 5 seconds later instead, where checkSplashBanner2 applies its own one-hour
        // throttle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WeJobService.scheduleJobs2(this);
        } else {
            mainHandler.postDelayed(this::checkSplashBanner2, 5000L);
        }
    }

    private MainLayout.StatusBarListener statusBarListener2 = new MainLayout.StatusBarListener() {
        @Override
        public void onStatusBarHeightChanged(int height) {
            // The first height callback triggers the first tab selection, forced so that no
            // failure is reported. Later callbacks are reported to CrashHelper as a slow
            // status-bar result.
            if (currentTab == -1) {
                // If we send the wrong status bar height to first fragment, prepare to suffer.
                selectTabInternal(entryTabIndex, true);
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("status_bar_height", String.valueOf(height));
                map.put("start_time", String.valueOf(createTime));
                map.put("end_time", String.valueOf(System.currentTimeMillis()));
                CrashHelper.reportCustomException("StatusBarHeight", "Successful",
                        "Retrieved too slow", map);
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in initTabs is the index into tabs. Each click is tracked before the
            // switch.
            int index = (Integer) view.getTag();
            TabInfo tab = tabs.get(index);

            HashMap<String, String> map = new HashMap<>();
            map.put("page_id", tab.pageId);
            map.put("mod_id", tab.modId);
            map.put("mod_name", tab.modName);
            map.put("button_id", tab.buttonId);
            BeaconWrapper.trackEventWithParams("OnPageClick", map);

            selectTab(index);
        }
    };

    private void handleTabDoubleClick(int tabIndex) {
        boolean isDoubleClick = false;
        // Double clicks are detected only on the home tab, within 500 ms of uptime. The stamp
        // resets to -1 after a hit, so a third quick click starts a new pair. Clicks at 1000 and
        // 1400 ms count as a double; clicks at 1000 and 1600 ms don't.
        if (tabIndex == 0) {
            long now = SystemClock.uptimeMillis();
            if (now - lastTabClickTime <= 500) {
                lastTabClickTime = -1;
                isDoubleClick = true;
                Logger.info("MainActivity", "Home tab button double click detected.");
            } else {
                lastTabClickTime = now;
            }
        }

        if (isDoubleClick) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("main_tag_home");
            if (fragment instanceof HomePageFragment) {
                ((HomePageFragment) fragment).scrollToTop(scrollOffset >= scrollThreshold,
                        scrollThreshold);
            }
        }
    }

    /**
     * Uptime of the last home-tab selection that was not part of a double click, or -1 right after
     * one.
     */
    private long lastTabClickTime = -1;
    private void selectTabInternal(int tabIndex, boolean forced) {
        // Unforced calls before the first tab exists are reported to CrashHelper but still carry
        // on with the switch.
        if (!forced && currentTab == -1) {
            // This key press event comes too early, status bar height is unknown at this moment.
            HashMap<String, String> map = new HashMap<>();
            map.put("target_tab_index", String.valueOf(tabIndex));
            map.put("start_time", String.valueOf(createTime));
            map.put("end_time", String.valueOf(System.currentTimeMillis()));
            CrashHelper.reportCustomException("StatusBarHeight", "Failed",
                    "Can not be calculated", map);
        }

        TabInfo tab = tabs.get(tabIndex);
        int tabIndex2 = tab.tabIndex;

        handleTabDoubleClick(tabIndex2);

        // Selecting the current tab again only passes a pending sub index to the library tab, then
        // returns. subIndexConsumed is not set on this path.
        if (currentTab == tabIndex2) {
            Logger.warn("MainActivity",
                    "Tab index " + tabIndex2 + " already selected, ignore");
            if (!subIndexConsumed && entrySubIndex != -1) {
                if (tabIndex2 == 3) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("main_tag_library");
                    if (fragment instanceof LibraryFragment) {
                        ((LibraryFragment) fragment).switchToIndex(entrySubIndex);
                    }
                }
            }
            return;
        }
        Logger.info("MainActivity", "Switch to new tab index " + tabIndex2);

        // Switching to tab 4 refreshes the red dot, subject to its 15-second throttle.
        if (tabIndex2 == 4) {
            if (AppUtils.isNetworkAvailable(this)) {
                checkRedDot(false);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        TabInfo oldTab = null;
        if (currentTab != -1) {
            oldTab = tabs.get(currentTab);
        }

        // Fragments are hidden, not removed, so each tab keeps its state and is found again by its
        // tag.
        if (oldTab != null) {
            oldTab.tabIcon.setSelected(false);
            Fragment fragment = fm.findFragmentByTag(oldTab.tabTag);
            if (null != fragment) {
                transaction.hide(fragment);
            }
        }

        tab.tabIcon.setSelected(true);
        boolean alreadyAdded = false;
        Fragment fragment = fm.findFragmentByTag(tab.tabTag);

        // A new fragment is created from the tab's class. If it implements TimerListener, it is
        // registered with fragmentSwitcher.
        if (fragment == null) {
            Logger.info("MainActivity",
                    "Instantiate tab fragment " + tab.fragmentClass.getSimpleName());
            fragment = BaseFragment.newInstance(tab.fragmentClass);
            if (fragment instanceof TimeCounter.TimerListener) {
                fragmentSwitcher.registerPage((TimeCounter.TimerListener) fragment);
            }
        } else {
            alreadyAdded = true;
        }

        // A failed instantiation returns before commit, leaving currentTab and subIndexConsumed
        // unchanged.
        if (fragment == null) {
            Logger.error("MainActivity",
                    "Unable to instantiate fragment class " + tab.fragmentClass.getSimpleName());
            return;
        }

        // An existing fragment receives the sub index directly. A new one gets it as the
        // '_tab_sub_index' argument before it is added.
        if (alreadyAdded) { // Existing fragment
            if (!subIndexConsumed && entrySubIndex != -1) {
                if (fragment instanceof LibraryFragment) {
                    ((LibraryFragment) fragment).switchToIndex(entrySubIndex);
                }
            }

            transaction.show(fragment);
        } else {            // New fragment
            if (!subIndexConsumed && entrySubIndex != -1) {
                Bundle bundle = new Bundle();
                bundle.putInt("_tab_sub_index", entrySubIndex);
                fragment.setArguments(bundle);
            }
            transaction.add(R.id.main_frame_layout, fragment, tab.tabTag);
        }

        // commitAllowingStateLoss lets the switch commit even after state has been saved, but then
        // the change is not part of that saved state.
        transaction.commitAllowingStateLoss();
        int oldTabIndex = currentTab;
        currentTab = tabIndex2;
        subIndexConsumed = true;

        // The home icon needs a forced refresh only when home is left or entered.
        if (oldTabIndex == 0 || tabIndex2 == 0) {
            updateHomeIcon(-1, 0, true);
        }

        // Weigh the necessity of showing privileges panel
        if (null != floatWindowInfo && floatWindowInfo.hasFloatingWindow && privilegeShown) {
            // While the floating window is loaded and bound, switching to tab 0 or 1 shows the
            // panel and switching to any other tab hides it.
            if (tabIndex2 == 0 || tabIndex2 == 1) {
                if (notificationPanel.getVisibility() != View.VISIBLE) {
                    showNotification();
                }
            } else {
                hideNotification();
            }
        }
    }

    /**
     * One record per tab: the button view, the fragment tag and class, the index stored as
     * currentTab, and the four values sent to tracking on click.
     */
    private static class TabInfo {

        ImageView tabIcon;
        String tabTag;
        int tabIndex;
        Class<? extends Fragment> fragmentClass;

        String pageId;
        String modId;
        String modName;
        String buttonId;

        TabInfo(ImageView tabIcon, String tabTag,
                int tabIndex, Class<? extends Fragment> fragmentClass,
                String pageId, String modId, String modName, String buttonId) {

            this.tabIcon = tabIcon;
            this.tabTag = tabTag;
            this.tabIndex = tabIndex;
            this.fragmentClass = fragmentClass;

            this.pageId = pageId;
            this.modId = modId;
            this.modName = modName;
            this.buttonId = buttonId;
        }
    }

    /**
     * Uses the looper of the thread that creates it, the main thread in onCreate. It holds the
     * activity weakly so queued messages don't keep a destroyed activity alive, and messages that
     * arrive after collection are dropped.
     */
    static class MainHandler extends Handler {

        static final int MSG_UPDATE_RED_DOT = 1;
        static final int MSG_UPDATE_MSG_INDICATOR = 2;

        private WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (null == activity) {
                Logger.warn("MainActivity", "MainHandler.handleMessage(), activity has been recycled.");
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_MSG_INDICATOR: {
                    // Expects redDotInfo to be set; the badge-clearing methods send this message
                    // only after checking it. The dot shows when any of the three counts is
                    // positive.
                    if (activity.redDotInfo.unreadCount <= 0
                            && activity.redDotInfo.checkinCount <= 0
                            && activity.redDotInfo.aiseeUnreadCount <= 0) {
                        activity.tabMsgIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        activity.tabMsgIndicator.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case MSG_UPDATE_RED_DOT: {
                    // Stores the reply and applies the same dot rule. Then it passes the counts to
                    // the Me page fragment if that fragment has been created.
                    activity.redDotInfo = (UnreadCountResponse) msg.obj;

                    UnreadCountResponse rd = activity.redDotInfo;
                    if (rd.unreadCount <= 0
                            && rd.checkinCount <= 0
                            && rd.aiseeUnreadCount <= 0) {
                        activity.tabMsgIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        activity.tabMsgIndicator.setVisibility(View.VISIBLE);
                    }

                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("main_tag_me");
                    if (fragment instanceof MePageFragment) {
                        ((MePageFragment) fragment).updateBadges(rd);
                    }
                    break;
                }
            }
        }
    }

}
