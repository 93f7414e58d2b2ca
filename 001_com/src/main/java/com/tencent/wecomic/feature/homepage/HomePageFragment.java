/*
 * Shows the home page as a pull-to-refresh list of modules and reports what the user sees.
 * HomePageViewModel loads the modules, and this fragment observes them: full refreshes replace the
 * HomePageAdapter contents, load-more results append to them, and single-module updates patch one
 * row. Scrolling switches between a folded and an expanded search bar, tells MainActivity the
 * scroll offset, and after a short delay reports which rows are on screen. TimeCounter callbacks
 * tick or remove the countdown clock row. When the page becomes visible it picks at most one
 * intercept popup from StaticDataManager. It uses SharedPrefs to decide whether each popup may
 * show again.
 */
package com.tencent.wecomic.feature.homepage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.PrivilegeListData;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.event.HistoryRefreshEvent;
import com.tencent.wecomic.event.HomePageRefreshEvent;
import com.tencent.wecomic.event.RefreshLayoutStyleEvent;
import com.tencent.wecomic.util.KeyValuePair;
import com.tencent.wecomic.feature.homepage.adapter.HomePageAdapter;
import com.tencent.wecomic.feature.homepage.components.BaseViewHolder;
import com.tencent.wecomic.feature.homepage.components.CountdownClockViewHolder;
import com.tencent.wecomic.feature.homepage.components.HistoryViewHolder;
import com.tencent.wecomic.feature.homepage.components.newuser.PageVisibleChecker;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageResultData;
import com.tencent.wecomic.feature.homepage.viewmodel.HomePageViewModel;
import com.tencent.wecomic.fragments.InterceptPopupFragment;
import com.tencent.wecomic.fragments.SearchFragment;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.Logger;

/**
 * The TimeCounter callbacks below drive the countdown clock row, and page visibility from the
 * hosting pager arrives through onPageVisibleChanged.
 */
public class HomePageFragment extends BaseFragment implements TimeCounter.TimerListener, PageVisibleChecker {
    private static final String TAG = "HomePageFragment";
    /**
     * The priority 1 keys store the id of the last ONLY_ONCE popup shown and a flag saying one was
     * shown. The priority 2 keys store the id of the last ONCE_A_DAY popup and the day of the
     * month it was shown.
     */
    private static final String POPUP_TIMES_PRIORITY_1 = "popup_times_priority_1";
    private static final String POPUP_TIMES_PRIORITY_2 = "popup_times_priority_2";
    private static final String POPUP_ID_PRIORITY_1 = "popup_id_priority_1";
    private static final String POPUP_ID_PRIORITY_2 = "popup_id_priority_2";

    /**
     * These are the values of PopupItem.popupTimesSetting. isItemCanPopup and the popup image
     * callback both switch on them, and any other value makes an item ineligible.
     */
    private static final int ONLY_ONCE = 1;
    private static final int ONCE_A_DAY = 2;
    private static final int EVERY_TIME = 3;
    private HomePageViewModel mViewModel;

    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private RefreshFooter mRefreshFooter;
    private HomePageAdapter mHomePageAdapter;
    private Handler mMainHandler;
    /**
     * One watcher is registered for several EventManager event ids; any of them reloads the
     * history row from local data.
     */
    private EventManager.Watcher mHistoryWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            refreshHistoryData();
        }
    };
    private ViewGroup mSearchBarFoldedLayout;
    private ViewGroup mSearchBarExpandedLayout;
    private Runnable mGoToSearchRunnable;
    /**
     * Set only when the app was entered through launch entry index 0. It is cleared after the
     * first data-exposure launch events are sent, so those events go out at most once per
     * fragment.
     */
    private boolean mShouldReportAppLaunchExposureEvent;
    /**
     * Kept in a field so the instance posted for cached data is the same one removeCallbacks later
     * cancels.
     */
    private Runnable mDataExposedRunnable;
    /**
     * Uptime captured in onCreate. reportFirstDataExposedEvent subtracts it to get how long the
     * user waited for content.
     */
    private long mEnterTime;
    /**
     * Set before the popup's delayed image load starts, so each fragment instance makes at most
     * one popup attempt.
     */
    private boolean mInterceptPopupShowed;

    /**
     * Cached data is reported after 1000 ms, which gives network data time to replace it. Network
     * data cancels any pending cached report and reports at once. Example: cache arrives at t=0
     * and schedules t=1000; network arrives at t=400, removes the runnable, and sends data_type 1.
     * If network arrives at t=1500 instead, the cached report has already sent data_type 2 and
     * cleared the flag, so only row exposure is reported.
     */
    private void dealWithDataExposed(boolean loadFromCache) {
        if (loadFromCache) {
            getMainHandler().postDelayed(getDataExposedRunnable(), 1000);
        } else {
            getMainHandler().removeCallbacks(getDataExposedRunnable());
            reportFirstDataExposedEvent(false);
            reportExposedData();
        }
    }

    /**
     * Created once and reused, because removeCallbacks only cancels the exact Runnable instance
     * that was posted.
     */
    private Runnable getDataExposedRunnable() {
        if (mDataExposedRunnable == null) {
            mDataExposedRunnable = new Runnable() {
                @Override
                public void run() {
                    reportFirstDataExposedEvent(true);
                    reportExposedData();
                }
            };
        }
        return mDataExposedRunnable;
    }

    /**
     * Both search icons share this action. Each click sends an OnClick analytics event with this
     * page's name and then opens SearchFragment.
     */
    private Runnable getGoToSearchRunnable() {
        if (mGoToSearchRunnable == null) {
            mGoToSearchRunnable = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("data_type", "button");
                    params.put("mod_id", "10010001");
                    BeaconWrapper.trackEventWithParams("OnClick", params);
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), SearchFragment.class);
                }
            };
        }
        return mGoToSearchRunnable;
    }

    /**
     * Created on first use and bound to the main looper. It carries the delayed cached-data
     * exposure report and the 1500 ms popup delay.
     */
    private Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    /**
     * A home page for a pager of pages (HomeSelectStateAdapter), which reports its visibility.
     */
    public static HomePageFragment getInstance(boolean pageOfViewPager) {
        // The pager flag is handed to BaseFragment before the fragment is attached anywhere.
        HomePageFragment fragment = new HomePageFragment();
        fragment.setIsPageOfViewPager(pageOfViewPager);
        return fragment;
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    @Override
    public void onPageVisibleChanged(boolean visible) {
        // Pager visibility is routed into onVisibleChanged, so exposure reporting and the popup
        // check run as the user swipes to and from this page.
        onVisibleChanged(visible);
    }

    /**
     * Shown under HomeSelectFragment's title bar, this page starts with its banner: the bar takes
     * light text over it.
     */
    @Override
    public void onChangeTitleStyleIfNeed(boolean isShow) {
        // The event is posted only when the title is shown, and it always carries false. Hiding
        // posts nothing.
        if (isShow) {
            EventBus.getDefault().post(new RefreshLayoutStyleEvent(false));
        }
    }

    @Override
    protected BaseFragment.FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uptime is not moved by wall-clock changes, which keeps the wait-time metric from
        // jumping.
        mEnterTime = SystemClock.uptimeMillis();
    }

    @Override
    public int getFragmentID() {
        return super.getFragmentID();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_home_page;
    }

    @Override
    protected void onFindViews(View v) {
        // The view model must exist before createObserver and initData use it. setUpRecyclerView
        // creates the adapter, which the observers later touch. setUpSearchLayout looks up its
        // views through getView() rather than v.
        mViewModel = createViewModel(HomePageViewModel.class);
        mRefreshLayout = v.findViewById(R.id.refresh_layout);
        mRecyclerView = v.findViewById(R.id.recyclerview);
        mRefreshFooter = (RefreshFooter) v.findViewById(R.id.refresh_lottie_footer);
        setUpSearchLayout();
        setUpRefreshLayout();
        setUpRecyclerView();
        createObserver();
        initData();
        reportAppEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomePageRefreshEvent(HomePageRefreshEvent event) {
        // An external refresh request runs the same full reload as a pull-down (true means
        // refresh, not append).
        mViewModel.loadNetData(this, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeModuleRefreshEvent(KeyValuePair kv) {
        // Reloads one module, passing the pair's key and value to the view model. The result comes
        // back through mHomePageModuleData and replaces that row in place.
        mViewModel.requestModuleData(this, kv.key, kv.value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryRefreshEvent(HistoryRefreshEvent event) {
        refreshHistoryData();
    }

    private void setUpRefreshLayout() {
        // Pull-down calls loadNetData with true and pull-up calls it with false. The observers in
        // createObserver close the matching header or footer when data or an error arrives.
        mRefreshLayout.setEnableLoadMore(true);
        mRefreshLayout.setRefreshFooter(mRefreshFooter);
        mRefreshLayout.setReboundDuration(200);
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mViewModel.loadNetData(HomePageFragment.this, true);
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                mViewModel.loadNetData(HomePageFragment.this, false);
            }
        });
    }

    private void setUpSearchLayout() {
        // The host is cast to MainActivity, so this fragment only works inside that activity. Both
        // search icons are pushed below the status bar: the folded one by the bar height plus 8dp,
        // the expanded one by the bar height plus 28dp. Example: a 72 px status bar and 8dp = 24
        // px at density 3 give a folded top margin of 96 px.
        int statusBarHeight = ((MainActivity) getActivity()).getStatusBarHeight();
        mSearchBarFoldedLayout = getView().findViewById(R.id.cl_search_bar_parent_folded);
        mSearchBarFoldedLayout.setClickable(true);
        View search = mSearchBarFoldedLayout.findViewById(R.id.v_search_folded);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) search.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dimen_8dp)
                + statusBarHeight;
        search.setLayoutParams(layoutParams);

        mSearchBarExpandedLayout = getView().findViewById(R.id.cl_search_bar_parent_expanded);
        View searchExpanded = mSearchBarExpandedLayout.findViewById(R.id.iv_search_expanded);
        ConstraintLayout.LayoutParams clParams =
                (ConstraintLayout.LayoutParams) searchExpanded.getLayoutParams();
        clParams.topMargin = statusBarHeight +
                getResources().getDimensionPixelSize(R.dimen.dimen_28dp);
        searchExpanded.setLayoutParams(clParams);
        // Each icon gets its own debounce listener with a 1000 ms window, wrapping the same search
        // action.
        search.setOnClickListener(new ClickDebounceListener(1000L,
                getGoToSearchRunnable()));
        searchExpanded.setOnClickListener(new ClickDebounceListener(1000L,
                getGoToSearchRunnable()));
    }

    private void setUpRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mHomePageAdapter = new HomePageAdapter();
        mRecyclerView.setAdapter(mHomePageAdapter);
        // Item animations are switched off before any data arrives, so the first bind and every
        // later countdown tick redraw without animation.
        removeItemAnimator();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // This holds the first at least partly visible position. The expanded search bar
                // shows while it is 0, or -1 for an empty list, and the folded bar shows
                // otherwise.
                int firstCompletelyVisibleItemPosition =
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // MainActivity receives the absolute vertical offset and this step's delta.
                notifyOnScrolled(recyclerView.computeVerticalScrollOffset(), dy);
                setSearchLayoutExpand(firstCompletelyVisibleItemPosition <= 0);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Exposure is reported 500 ms after scrolling stops, once the resting layout
                    // is known. Every idle transition posts its own report.
                    recyclerView.postDelayed(() -> reportExposedData(), 500);
                }
            }
        });
    }

    /**
     * The cast assumes the host is MainActivity, as in setUpSearchLayout.
     */
    private void notifyOnScrolled(int distanceY, int distanceDY) {
        ((MainActivity) getActivity()).onScrollChanged(distanceY, distanceDY);
    }

    /**
     * 屏蔽RecyclerView的item的动画
     */
    private void removeItemAnimator() {
        // Countdown ticks call notifyItemChanged every update, so zero durations and disabled
        // change animations keep that row from flashing on each tick.
        mRecyclerView.getItemAnimator().setAddDuration(0);
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        mRecyclerView.getItemAnimator().setMoveDuration(0);
        mRecyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * The history row is only reloaded when its holder is bound at the module's position;
     * otherwise nothing happens here. After the adapter data is updated, exposure is reported
     * again 500 ms later.
     */
    private void refreshHistoryData() {
        if (mHomePageAdapter != null) {
            RecyclerView.ViewHolder viewHolder = mRecyclerView
                    .findViewHolderForAdapterPosition(
                            mHomePageAdapter.getItemPositionByModuleId(
                                    HistoryViewHolder.sHistoryModuleId));
            if (viewHolder instanceof HistoryViewHolder) {
                mHomePageAdapter.refreshHistoryItemData(
                        ((HistoryViewHolder)viewHolder).loadLocalHistory());
                mRecyclerView.postDelayed(() -> reportExposedData(),500);
            }
        }
    }

    @Override
    public boolean isNeedReceiveEventBusEvents() {
        // Returning true opts this fragment in to the three @Subscribe handlers above.
        return true;
    }

    @Override
    protected void onRegisterEventWatchers() {
        // The same five ids are registered here and unregistered below, so the two lists must
        // change together.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(100, mHistoryWatcher);
        eventManager.register(101, mHistoryWatcher);
        eventManager.register(1, mHistoryWatcher);
        eventManager.register(11, mHistoryWatcher);
        eventManager.register(12, mHistoryWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(100, mHistoryWatcher);
        eventManager.unregister(101, mHistoryWatcher);
        eventManager.unregister(1, mHistoryWatcher);
        eventManager.unregister(11, mHistoryWatcher);
        eventManager.unregister(12, mHistoryWatcher);
    }

    /**
     * With immediately set, the list jumps to position 0 and MainActivity is told the offset is
     * searchLayoutHeight - 1 with a delta of -1. Example: a height of 150 sends
     * onScrollChanged(149, -1). The smooth path sends nothing directly; the scroll listener
     * reports each step.
     */
    public void scrollToTop(boolean immediately, int searchLayoutHeight) {
        if (mRecyclerView != null) {
            if (immediately) {
                ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(0, 0);
                ((MainActivity) getActivity()).onScrollChanged(searchLayoutHeight - 1, -1);
            } else {
                mRecyclerView.smoothScrollToPosition(0);
            }
        } else {
            Logger.warn(TAG, "scrollToTop(), mModuleList = null");
        }
    }

    public void enterIntoBackground(long durationInBackground) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", getPageName());
        params.put("time", String.valueOf(durationInBackground));
        // page_state is "2" when the adapter holds more than one item, and "1" when it holds one
        // item or none.
        params.put("page_state", mHomePageAdapter != null && mHomePageAdapter.getItemCount() > 1 ? "2" : "1");
        BeaconWrapper.trackEventWithParams("app_enter_bg", params);
    }

    private void reportAppEvent() {
        // Only entry index 0 sends the entrance events and arms the first-exposure events; other
        // entry points skip both.
        int launchEntryIndex = MainActivity.getLaunchEntryIndex();
        if (launchEntryIndex == 0) {
            reportEntranceEvent();
            mShouldReportAppLaunchExposureEvent = true;
        }
    }

    private void reportEntranceEvent() {
        // Two app_launch_path events are sent back to back, home_init then home_appear, each with
        // its own wall-clock timestamp.
        HashMap<String, String> params = new HashMap<>();
        params.put("path_name", "home_init");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        params.put("page_state", "1");
        params.put("data_type", "1");
        BeaconWrapper.trackEventWithParams("app_launch_path", params);
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("path_name", "home_appear");
        eventMap.put("time", String.valueOf(System.currentTimeMillis()));
        eventMap.put("page_state", "1");
        eventMap.put("data_type", "1");
        BeaconWrapper.trackEventWithParams("app_launch_path", eventMap);
    }

    /**
     * When visible, the adapter reports the visible range first. Then every adapter position is
     * scanned: bound holders inside the range are marked visible and report themselves, and bound
     * holders outside it are marked hidden. When not visible, only the holders in the range are
     * marked hidden. Example: with 10 items and rows 2..4 on screen, rows 2–4 report, and bound
     * rows such as 1 or 5 are marked hidden. Every holder must extend BaseViewHolder, or the cast
     * throws.
     */
    private void reportExposedData() {
        if (mRecyclerView == null || mHomePageAdapter == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition =
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastCompletelyVisibleItemPosition =
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if (mIsVisibleToUser) {
            mHomePageAdapter.reportModuleExposed(firstCompletelyVisibleItemPosition,
                    lastCompletelyVisibleItemPosition);
            for (int i = 0; i < mHomePageAdapter.getItemCount(); i++) {
                BaseViewHolder holder =
                        (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null && i >= firstCompletelyVisibleItemPosition && i <= lastCompletelyVisibleItemPosition) {
                    holder.onHolderVisibleChanged(true);
                    holder.reportExposedData();
                } else {
                    if (holder != null) {
                        holder.onHolderVisibleChanged(false);
                    }
                }
            }
        } else {
            for (int i = firstCompletelyVisibleItemPosition; i <= lastCompletelyVisibleItemPosition; i++) {
                BaseViewHolder holder =
                        (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holder.onHolderVisibleChanged(false);
                }
            }
        }
    }

    /**
     * Runs once, guarded by the flag. page_state is "2" with more than one adapter item and "1"
     * otherwise. The wait time is the current uptime minus mEnterTime; for example, created at
     * 10000 and exposed at 11250 sends "1250". data_type is "2" for cached data and "1" for
     * network data in the second event, while the first event always sends "1".
     */
    private void reportFirstDataExposedEvent(boolean isCacheData) {
        if (mShouldReportAppLaunchExposureEvent) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("path_name", "home_data_exposure");
            eventMap.put("time", String.valueOf(System.currentTimeMillis()));
            if (mHomePageAdapter.getItemCount() > 1) {
                eventMap.put("page_state", "2");
            } else {
                eventMap.put("page_state", "1");
            }
            eventMap.put("data_type", "1");
            BeaconWrapper.trackEventWithParams("app_launch_path", eventMap);

            long exposedDataTime = SystemClock.uptimeMillis();
            HashMap<String, String> eventMap1 = new HashMap<>();
            eventMap1.put("page_id", getPageName());
            eventMap1.put("time", String.valueOf(exposedDataTime - mEnterTime));
            eventMap1.put("data_type", isCacheData ? "2" : "1");
            BeaconWrapper.trackEventWithParams("page_content_exposure_wait_time", eventMap1);

            mShouldReportAppLaunchExposureEvent = false;
        }
    }

    /**
     * The countdown row is removed only if its holder is currently bound at the clock position. If
     * that row is scrolled away, its data stays in the adapter. onTimerFinished below does the
     * same.
     */
    @Override
    public void onTimerStop() {
        if (mHomePageAdapter != null) {
            final int itemPositionByModuleId = mHomePageAdapter.getCountdownClockItemPosition();
            if (mRecyclerView.findViewHolderForAdapterPosition(itemPositionByModuleId) instanceof CountdownClockViewHolder) {
                mHomePageAdapter.removeCountdownClockData();
                mHomePageAdapter.notifyItemRemoved(itemPositionByModuleId);
                Logger.info(TAG, "countdownClockRemove");
            }
        }
    }

    @Override
    public void onTimerPaused() {

    }

    /**
     * Each tick writes the new value into the bound holder and marks that position changed; the
     * previous value is not used.
     */
    @Override
    public void onValueUpdated(int before, int now) {
        if (mHomePageAdapter != null) {
            final int itemPositionByModuleId = mHomePageAdapter.getCountdownClockItemPosition();
            RecyclerView.ViewHolder viewHolder = mRecyclerView
                    .findViewHolderForAdapterPosition(itemPositionByModuleId);
            if (viewHolder instanceof CountdownClockViewHolder) {
                ((CountdownClockViewHolder)viewHolder).setCountdownClockTime(now);
                mHomePageAdapter.notifyItemChanged(itemPositionByModuleId);
            }
        }
    }

    @Override
    public void onTimerFinished() {
        if (mHomePageAdapter != null) {
            final int itemPositionByModuleId = mHomePageAdapter.getCountdownClockItemPosition();
            if (mRecyclerView.findViewHolderForAdapterPosition(itemPositionByModuleId) instanceof CountdownClockViewHolder) {
                mHomePageAdapter.removeCountdownClockData();
                mHomePageAdapter.notifyItemRemoved(itemPositionByModuleId);
                Logger.info(TAG, "countdownClockRemove");
            }
        }
    }

    /**
     * Exactly one of the two search bars is visible at any time.
     */
    public void setSearchLayoutExpand(boolean isExpand) {
        mSearchBarExpandedLayout.setVisibility(isExpand ? View.VISIBLE : View.GONE);
        mSearchBarFoldedLayout.setVisibility(isExpand ? View.GONE : View.VISIBLE);
    }

    public void createObserver() {
        // A refresh result replaces all adapter data (true) and closes the refresh header as a
        // success. It also re-enables load-more, which an earlier empty page may have turned off.
        // The cache flag decides whether exposure is reported now or after 1000 ms. A result with
        // a null list changes nothing.
        mViewModel.mRefreshDataList.observe(this, new Observer<HomePageResultData>() {
            @Override
            public void onChanged(@Nullable HomePageResultData resultData) {
                if (mRefreshLayout != null && resultData.homePageModuleDataList != null) {
                    mHomePageAdapter.setAdapterData(resultData.homePageModuleDataList, true);
                    mRefreshLayout.finishRefresh(true);
                    mRefreshLayout.setNoMoreData(false);
                    dealWithDataExposed(resultData.isFromCache);
                }
            }
        });
        // A non-empty page is appended (false) and the footer is closed as a success. An empty
        // page turns load-more off and shows a short toast. A null list is ignored.
        mViewModel.mLoadMoreDataList.observe(this, new Observer<HomePageResultData>() {
            @Override
            public void onChanged(@Nullable HomePageResultData resultData) {
                if (mRefreshLayout != null) {
                    if (resultData.homePageModuleDataList != null) {
                        if (resultData.homePageModuleDataList != null &&
                                !resultData.homePageModuleDataList.isEmpty()) {
                            mHomePageAdapter.setAdapterData(resultData.homePageModuleDataList, false);
                            mRefreshLayout.finishLoadMore(true);
                        } else {
                            mRefreshLayout.finishLoadMoreWithNoMoreData();
                            Toast.makeText(getContext(),
                                    R.string.home_footer_no_more_data,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // Both the header and the footer are closed as failed, since the error may come from
        // either kind of load. With items already on screen, a toast appears only when the network
        // is down. An empty list is given the adapter's retry row instead.
        mViewModel.mErrorSr.observe(this, errorData -> {
            mRefreshLayout.finishRefresh(false);
            mRefreshLayout.finishLoadMore(false);
            if (mHomePageAdapter.getItemCount() > 0) {
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    showToast(R.string.network_down);
                }
            } else {
                mHomePageAdapter.setNetErrorRetryData();
            }
        });
        // A single module result replaces the row at the position that matches its moduleId. Row
        // exposure is then reported again 500 ms later.
        mViewModel.mHomePageModuleData.observe(this, moduleData -> {
            if (mHomePageAdapter != null && moduleData != null) {
                final int itemPositionByModuleId =
                        mHomePageAdapter.getItemPositionByModuleId(moduleData.moduleId);
                mHomePageAdapter.resetModuleData(moduleData, itemPositionByModuleId);
                mRecyclerView.postDelayed(() -> reportExposedData(), 500);
            }
        });
    }

    public void initData() {
        // The loading message is set before initData(true) starts the first load, which may show
        // cached data first.
        mViewModel.getLoadingChange().getMessageData().setValue(getString(R.string.loading));
        mViewModel.initData(this, true);

        // 触发阅读某话的动作
        StaticDataManager.getInstance().handlePopupAction("read_target_page");
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        // On becoming visible, the adapter is notified first. Exposure then runs in both
        // directions: showing reports the visible rows, and hiding marks them hidden. Becoming
        // visible also checks for a popup. Hiding flushes usage logs once they reach 2048 in
        // length.
        if (mHomePageAdapter != null) {
            if (isVisibleToUser) {
                mHomePageAdapter.onPageVisible();
            }
        }
        reportExposedData();

        if (isVisibleToUser) {
            checkInterceptPopup();
        } else {
            if (getUsageLogsLength() >= 2048) {
                reportUsageLogsIfNecessary();
            }
        }
    }

    @Override
    protected String getUsageLogsRelatedPageName() {
        return "HomePage";
    }

    /**
     * ONLY_ONCE is blocked only when the shown flag is set and the stored id equals this item's
     * id, so a popup with a new id is allowed again. ONCE_A_DAY compares today's day of the month
     * with the stored one. Its default of 60 never matches Calendar.DATE (1–31), so a popup that
     * was never shown passes. Only one id is remembered for each setting. Any other setting
     * returns false.
     */
    private boolean isItemCanPopup(PopupListConfig.PopupItem item) {
        boolean canDo = false;
        long priority1PopupItemId = SharedPrefs.getLong(POPUP_ID_PRIORITY_1, 0);
        long priority2PopupItemId = SharedPrefs.getLong(POPUP_ID_PRIORITY_2, 0);
        switch (item.popupTimesSetting) {
            case ONLY_ONCE:
                if (SharedPrefs.getBoolean(POPUP_TIMES_PRIORITY_1, false)
                        && item.popupId == priority1PopupItemId) {
                    // 弹过了
                    return false;
                } else {
                    return true;
                }
            case ONCE_A_DAY:
                int nowDay = Calendar.getInstance().get(Calendar.DATE);
                if (nowDay == SharedPrefs.getInt(POPUP_TIMES_PRIORITY_2, 60)
                        && item.popupId == priority2PopupItemId) {
                    // 弹过了
                    return false;
                } else {
                    return true;
                }
            case EVERY_TIME:
                return true;
        }
        return canDo;
    }

    /**
     * The checks run in this order: the per-instance guard, picking an item, the type filters, and
     * the existing-dialog check. Only then is the popup marked as attempted and its image load
     * scheduled 1500 ms later.
     */
    public void checkInterceptPopup() {
        if (doLogsMatter()) {
            logI("checkInterceptPopup() called.");
        }

        if (mInterceptPopupShowed) {
            if (doLogsMatter()) {
                logI("Popup in home page already showed in this session.");
            }

            return;
        }

        final PopupListConfig.PopupItem popup;
        // The selection is made while holding StaticDataManager's lock. Only items with
        // popupPosition 1 that pass isItemCanPopup take part. The lowest popupPriority wins, and
        // because of >= a tie goes to the later item. Example: eligible priorities 3, 1, 1 pick
        // the third item.
        synchronized (StaticDataManager.getInstance().getLock()) {
            PrivilegeListData data = StaticDataManager.getInstance()
                    .getPopupInfo(WeComicsApp.getInstance().getLocaleTag());

            PopupListConfig.PopupItem picked = null;
            if (null != data && null != data.items) {
                for (PopupListConfig.PopupItem item : data.items) {
                    if (item.popupPosition != 1) {
                        continue;
                    }

                    if (isItemCanPopup(item)) {
                        if (picked == null) {
                            picked = item;
                        } else {
                            if (picked.popupPriority >= item.popupPriority) {
                                picked = item;
                            }
                        }
                    }
                }
            }

            popup = picked;
        }

        if (null == popup) {
            if (doLogsMatter()) {
                logI("Can not find popup item for home page.");
            }

            return;
        }

        // A type 2 popup needs the boolean stored under "_ur_maybe_lost" to be true.
        if (popup.popupType == 2
                && !SharedPrefs.getBoolean("_ur_maybe_lost", false)) {
            if (doLogsMatter()) {
                logI("Strategy popup, but not a maybe-lost user.");
            }

            return;
        }

        // A type 3 popup is skipped when its id equals the last one-shot id stored for the current
        // locale tag; the default of -1 means nothing has been recorded yet.
        if (popup.popupType == 3
                && SharedPrefs.getLong("_last_oneshot_pop_"
                + WeComicsApp.getInstance().getLocaleTag(), -1) == popup.popupId) {
            if (doLogsMatter()) {
                logI("Oneshot popup, and it has fired.");
            }

            return;
        }

        FragmentManager mgr = getFragmentManager();
        if (null != mgr) {
            // The tag matches the one showDialog uses, so a popup that is already added blocks a
            // second one.
            Fragment interceptPopupFragment = mgr.findFragmentByTag("HomeInterceptPopup");
            if (null != interceptPopupFragment && interceptPopupFragment.isAdded()) {
                if (doLogsMatter()) {
                    logW("Intercept popup window already there.");
                }

                return;
            }
        }

        if (doLogsMatter()) {
            logI("Bring up popup window.");
        }

        if (doLogsMatter()) {
            logI("Popup item = {id = " + popup.popupId + ", type = " + popup.popupType +
                    ", times = " + popup.popupTimesSetting + "}");
        }

        // Set before the delay, so visibility changes within the next 1500 ms cannot schedule more
        // attempts. It stays set even if the dialog never appears.
        mInterceptPopupShowed = true;

        Handler handler = getMainHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Visibility is checked again after the delay. The dialog appears only after the
                // image loads successfully. The SharedPrefs records are written after showDialog,
                // so only popups that were actually shown count against ONLY_ONCE and ONCE_A_DAY.
                if (mIsVisibleToUser) {
                    GlideImageLoader.loadWithCallback(
                            mBaseActivity,
                            popup.picUrl,
                            new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    switch (popup.popupTimesSetting) {
                                        case ONLY_ONCE:
                                            showDialog(popup);
                                            SharedPrefs.putLong2(POPUP_ID_PRIORITY_1, popup.popupId);
                                            SharedPrefs.putBoolean2(POPUP_TIMES_PRIORITY_1, true);
                                            break;
                                        case ONCE_A_DAY:
                                            int nowDay = Calendar.getInstance().get(Calendar.DATE);
                                            showDialog(popup);
                                            SharedPrefs.putLong2(POPUP_ID_PRIORITY_2, popup.popupId);
                                            SharedPrefs.putInt2(POPUP_TIMES_PRIORITY_2, nowDay);
                                            break;
                                        case EVERY_TIME:
                                            showDialog(popup);
                                            break;
                                    }
                                }
                            });
                }
            }
        }, 1500);
    }

    /**
     * The item is passed to InterceptPopupFragment under "_pp_item". The dialog is added without
     * replacing this page or joining the back stack, and committed at once, so findFragmentByTag
     * can see it right away. Type 3 popups also record their id under the current locale tag.
     */
    private void showDialog(PopupListConfig.PopupItem popup) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("_pp_item", popup);

        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(this);
        launcher.setFragmentClass(InterceptPopupFragment.class);
        launcher.setTag("HomeInterceptPopup");
        launcher.setArguments(bundle);
        launcher.setEnterTransition(null);
        launcher.setExitTransition(null);
        launcher.setAddToBackStack(false);
        launcher.setCover(false);
        launcher.setCommitNow(true);
        launcher.setReplace(false);
        launcher.build();

        if (popup.popupType == 3) {
            SharedPrefs.putLong2("_last_oneshot_pop_"
                    + WeComicsApp.getInstance().getLocaleTag(), popup.popupId);
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        // This name is sent as page_id in the click, background and exposure analytics events
        // above.
        return "HomePage";
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "HomePage";
    }

}
