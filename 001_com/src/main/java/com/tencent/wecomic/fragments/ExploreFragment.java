/*
 * Shows the explore list of recommended comics, with pull-to-refresh, load-more paging, a
 * countdown banner, and exposure, click and launch-path tracking. onFindViews builds the
 * ExploreAdapter, whose loadPage fetches pages over the network. It also attaches a top pull
 * behaviour and a bottom over-scroll behaviour to the coordinator layout. Adapter callbacks
 * (onLoadStateChanged, onLoadDone) feed back into the fragment's isLoading flag, its refresh
 * indicator and its end layout. Visibility changes pause, resume, report and clear per-item
 * exposure. The pending launch-path logs set in onCreate are sent once by logLaunchPath, when the
 * page is visible and loading has stopped.
 */
package com.tencent.wecomic.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.TrackableImageView;
import com.tencent.wecomic.bean.ExploreBean;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ExploreFragment extends BaseFragment implements View.OnClickListener, TimeCounter.TimerListener {

    private View indicatorLayout;

    private PullRefreshState pullListener;
    private TopPullToRefreshBehaviour topPullBehaviour;
    private BottomOverScrollBehaviour bottomBehaviour;

    /**
     * True only from the adapter entering STATE_LOADING_MORE until onLoadDone; while it is true, a
     * pull-to-refresh is refused.
     */
    private boolean isLoading;

    private TextView countDownText;
    private TextView dateText;
    private LottieAnimationView dragAnimation;
    private LottieAnimationView loadingAnimation;
    private LottieAnimationView loadDoneAnimation;
    private View endLayout;
    private View topLayout;

    /**
     * Tracks whether the title bar elevation is applied, so elevateTitleBar and resetTitleBar
     * touch the view only when the state actually changes.
     */
    private boolean isElevated;

    /**
     * Reacts to event -99 from the net client, but only once the first load has finished, so it
     * never starts a reload on top of the initial load. Over-scroll is turned off first, so the
     * end layout stays hidden until the reloaded data again reports no more data.
     */
    private EventManager.Watcher eventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int event, Object... args) {
            if (event == -99) {
                if (adapter != null && adapter.hasLoadedOnce()) {
                    bottomBehaviour.setOverScrollEnabled(false);
                    adapter.reload();
                }
            }
        }
    };

    private ExploreAdapter adapter;
    private SimpleDateFormat dateFormat;

    /**
     * Set together with both pending flags in onCreate when the launch entry index is 1.
     */
    private boolean isFromLaunch;
    /**
     * Each pending flag is cleared after its launch-path event is sent, so each event goes out at
     * most once per fragment instance.
     */
    private boolean pendingAppearLog;
    private boolean pendingExposureLog;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_explore;
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Adds a fixed module id and name to every page-duration report of this page.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("mod_id", "10310000");
                params.put("mod_name", "entire");
            }
        };
    }

    @Override
    protected void onFindViews(View root) {
        topLayout = root.findViewById(R.id.cl_daily_top_layout);
        topLayout.findViewById(R.id.iv_search).setOnClickListener(this);

        dateText = topLayout.findViewById(R.id.tv_home_daily);

        final View statusBarPlaceHolder = topLayout.findViewById(R.id.app_reserved_s_b);
        // The placeholder takes the status bar height so the top layout's content starts below the
        // status bar.
        ViewGroup.LayoutParams lp = statusBarPlaceHolder.getLayoutParams();
        lp.height = ((MainActivity)mBaseActivity).getStatusBarHeight();
        statusBarPlaceHolder.setLayoutParams(lp);

        countDownText = root.findViewById(R.id.tv_noti_counter_down);

        View mContentChild = root.findViewById(R.id.cdl_root);
        View mListRoot = mContentChild.findViewById(R.id.daily_comics_list);
        // The adapter owns the RecyclerView under mListRoot and fills it through loadPage.
        adapter = new ExploreAdapter(this, mListRoot);
        adapter.setLoadMoreEnabled(true);

        RecyclerView recyclerView = adapter.getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // Keeps up to six recycled holders of view type 0, the only type registered in
        // registerLayouts.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 6);

        adapter.setVisibleRangeTracking(true);
        // Starts the first page load; when it ends, the adapter calls onLoadDone.
        adapter.startLoading();
        // ---- List View is set up completely ----

        indicatorLayout = mContentChild.findViewById(R.id.p2r_indicating_layout);
        dragAnimation = indicatorLayout.findViewById(R.id.lav_drag);
        loadingAnimation = indicatorLayout.findViewById(R.id.lav_list_loading);
        // Both status animations read their images from the lt_images asset folder; the loading
        // animation repeats without end while shown.
        loadingAnimation.setImageAssetsFolder("lt_images/");
        loadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        loadDoneAnimation = indicatorLayout.findViewById(R.id.lav_list_load_done);
        loadDoneAnimation.setImageAssetsFolder("lt_images/");

        // ---- Listeners ----
        pullListener = new PullRefreshState() {
            @Override
            public void onStateChanged(int newState, int oldState) {
                // Each state change of the pull behaviour maps directly to one indicator set-up in
                // setLoadState.
                setLoadState(newState);
            }

            @Override
            public void onStateDispatched(int offset) {
                // Drag progress is the pull offset as a fraction of the refresh height. For
                // example, an offset of 60 with a refresh height of 120 gives 0.5. It updates only
                // in state 2, where setLoadState shows the drag animation.
                if (offset > 0) {
                    int status = getState();
                    if (status == 2) {
                        dragAnimation.setProgress((float) offset / topPullBehaviour.getRefreshHeight());
                    }
                }
            }

            @Override
            public boolean canRefresh() {
                // Returning false turns down a new refresh while a load is running. isLoading is
                // set while a next page loads and cleared in onLoadDone.
                if (isLoading) {
                    return false;
                } else {
                    bottomBehaviour.setOverScrollEnabled(false);
                    adapter.reload();
                    return true;
                }
            }
        };
        // The top behaviour drives the indicator layout and reports back through pullListener.
        topPullBehaviour = new TopPullToRefreshBehaviour();
        topPullBehaviour.setRefreshListener(pullListener);
        CoordinatorLayout.LayoutParams lp2 = (CoordinatorLayout.LayoutParams) indicatorLayout.getLayoutParams();
        lp2.setBehavior(topPullBehaviour);

        endLayout = mContentChild.findViewById(R.id.fl_daily_end_layout);
        bottomBehaviour = new BottomOverScrollBehaviour();
        // Over-scroll stays off until showNoMoreData, so the end layout can only be pulled into
        // view after the adapter reports the last page.
        bottomBehaviour.setOverScrollEnabled(false);
        CoordinatorLayout.LayoutParams lp3 = (CoordinatorLayout.LayoutParams) endLayout.getLayoutParams();
        lp3.setBehavior(bottomBehaviour);
    }

    @Override
    protected void onRegisterEventWatchers() {
        // Registered here and unregistered below with the same id and the same watcher instance,
        // so unregistering removes exactly this listener.
        WeComicsApp.getInstance().getNetClient().register(-99, eventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        WeComicsApp.getInstance().getNetClient().unregister(-99, eventListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Date Format
        String dateFmt = getStringSafe(R.string.daily_date_fmt);
        // The pattern comes from a string resource and uses the app's locale; onResume uses it for
        // the header date.
        dateFormat = new SimpleDateFormat(dateFmt, WeComicsApp.getInstance().getLocale());

        // App launch path
        if (MainActivity.getLaunchEntryIndex() == 1) {
            isFromLaunch = true;
            pendingAppearLog = true;
            pendingExposureLog = true;
        }
        
        if (isFromLaunch) {
            // The init event is sent right away in onCreate, while the appear and exposure events
            // wait for logLaunchPath.
            HashMap<String, String> params = new HashMap<>();
            params.put("path_name", "explore_init");
            params.put("path_name_old", "daily_init");
            params.put("time", String.valueOf(System.currentTimeMillis()));
            params.put("page_state", "1");
            params.put("data_type", "1");
            
            BeaconWrapper.trackEventWithParams("app_launch_path", params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Formatted again on every resume, so the header date follows the current time whenever
        // the page comes back, then upper-cased.
        String updateDate = dateFormat.format(new Date(System.currentTimeMillis())).toUpperCase();
        if (dateText != null) {
            dateText.setText(updateDate);
        }
    }

    @Override
    public void onTimerFinished() {
        // Views are touched only while attached, since countDownText exists only after
        // onFindViews.
        if (mViewAttached) {
            countDownText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTimerStop() {
        if (mViewAttached) {
            countDownText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTimerPaused() {
        
    }

    @Override
    public void onValueUpdated(int type, int newValue) {
        if (mViewAttached) {
            countDownText.setVisibility(View.VISIBLE);
            // Builds the label, a space, and then the formatted countdown. INCLUSIVE_EXCLUSIVE
            // keeps the bold span on the appended countdown text only.
            SpanAppendBuilder builder = new SpanAppendBuilder();
            builder.append(getStringSafe(R.string.user_read_privilege_counter_down));
            builder.append(' ');
            builder.append(formatCountDown(newValue), new StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            countDownText.setText(builder);
        }
    }

    @Override
    protected void onVisibleChanged(boolean isVisible) {
        // Passes 3 to notifyAllItems, the value bindPayloads treats as clearing and reloading the
        // cover. reportExposure then logs items already on screen without waiting for a scroll,
        // and the launch-path logs get a chance to fire.
        if (isVisible) {
            adapter.resumeExposure();
            adapter.reportExposure();
            logLaunchPath();
        } else {
            // Passes 2, which bindPayloads treats as clearing the cover. It then resets the
            // exposed flags, so every item is logged again the next time the page shows.
            adapter.pauseExposure();
            adapter.clearExposure();
        }
    }
    //上报AppLaunchPath
    private void logLaunchPath(){
        // Both events need the page to be visible. This runs from onVisibleChanged and from
        // onLoadDone via refreshExposure, so whichever of "page visible" and "load finished"
        // happens last sends the exposure event.
        if(mIsVisibleToUser) {
            //一级路径：app启动后，页面可见
            if ( pendingAppearLog ) {
                HashMap<String, String> params = new HashMap<>();
                params.put("path_name", "explore_appear");
                params.put("path_name_old", "daily_appear");
                params.put("time", String.valueOf(System.currentTimeMillis()));
                params.put("page_state", "1");
                params.put("data_type", "1");
    
                BeaconWrapper.trackEventWithParams("app_launch_path", params);
                pendingAppearLog = false;
            }
            //二级路径：app启动后，内容首次曝光
            if ( adapter.getLoadState() != BaseListAdapter.STATE_LOADING_FIRST && adapter.getLoadState() != BaseListAdapter.STATE_LOADING_MORE && pendingExposureLog ) {
                HashMap<String, String> params = new HashMap<>();
                params.put("path_name", "explore_data_exposure");
                params.put("path_name_old", "daily_data_exposure");
                params.put("time", String.valueOf(System.currentTimeMillis()));
    
                // 判断是否展示内容，此处仅判断至少展示一项Item，未判断所有应展示Item
                if (adapter.getDataCount() > 0) {
                    params.put("page_state", "2");
                }else {
                    params.put("page_state", "1");
                }
                params.put("data_type", "1");
                
                BeaconWrapper.trackEventWithParams("app_launch_path", params);
                pendingExposureLog = false;
            }
        }
    }

    private void elevateTitleBar() {
        if (!isElevated) {
            // setElevation exists only from API 21. On older devices only the flag changes, and
            // the guard still prevents repeated calls.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                topLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
            }
            isElevated = true;
        }
    }

    private void resetTitleBar() {
        if (isElevated) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                topLayout.setElevation(0);
            }
            isElevated = false;
        }
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "ExplorePage";
    }

    @Override
    public String getPageName() {
        return "ExplorePage";
    }

    /**
     * Called by onLoadDone after every page load; it only forwards to logLaunchPath.
     */
    private void refreshExposure() {
        // Send pending exposure log
        logLaunchPath();    
    }

    /**
     * Lets the end layout be pulled into view once the last page is reached; reloads switch it off
     * again.
     */
    void showNoMoreData() {
        bottomBehaviour.setOverScrollEnabled(true);
    }

    /**
     * Shows the load-done animation, then after 1000 ms ends the refresh in the top behaviour,
     * which gives the animation that second to play.
     */
    void showLoadDone() {
        setLoadState(4);
        loadingAnimation.postDelayed(new Runnable() {
            @Override
            public void run() {
                topPullBehaviour.refreshDone();
            }
        }, 1000);
    }

    /**
     * State 1 hides all three animations. State 2 shows only the drag animation, state 3 only the
     * looping loading animation, and state 4 only the load-done animation, played once. Any other
     * value changes nothing.
     */
    private void setLoadState(int mState) {
        switch (mState) {
            case 1:
                dragAnimation.setVisibility(View.INVISIBLE);
                loadingAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.INVISIBLE);
                break;
            case 4:
                dragAnimation.setVisibility(View.INVISIBLE);
                loadingAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.VISIBLE);
                loadDoneAnimation.playAnimation();
                break;
            case 2:
                loadingAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.INVISIBLE);
                dragAnimation.setVisibility(View.VISIBLE);
                break;
            case 3:
                dragAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.INVISIBLE);
                loadingAnimation.setVisibility(View.VISIBLE);
                loadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
                loadingAnimation.playAnimation();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A search click opens SearchFragment, then records a click event, the session module id
        // and a page-click event.
        if (id == R.id.iv_search) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), SearchFragment.class);

            BeaconWrapper.trackEventNoParams("10021");

            SessionMonitor
                    .getInstance()
                    .pageEditor2(getFragmentID())
                    .setModeId("10310002");

            HashMap<String, String> beaconParams = new HashMap<>();
            beaconParams.put("page_id",getPageName());
            beaconParams.put("mod_id","10310001");
            beaconParams.put("mod_name", "buttontools");
            beaconParams.put("button_id", "search");
            BeaconWrapper.trackEventWithParams("OnPageClick", beaconParams);
        }
    }

    /**
     * AppUtils.splitDuration splits the seconds into four fields. When the first field is 0, the
     * three-field format is used; otherwise, the format named with days takes all four.
     * onValueUpdated widens its int to long here.
     */
    private String formatCountDown(long secondsRemaining) {
        int[] timeCd = AppUtils.splitDuration(secondsRemaining);
        if (timeCd[0] == 0) {
            return getStringSafe(R.string.fmt_time_count_down, timeCd[1], timeCd[2], timeCd[3]);
        } else {
            return getStringSafe(R.string.fmt_time_count_down_with_days, timeCd[0], timeCd[1], timeCd[2], timeCd[3]);
        }
    }

    /*
     * Explore List Adapter
     */

    private class ExploreAdapter extends BaseListAdapter<Void, ExploreBean.ComicItem, Void> implements View.OnClickListener {

        /**
         * anchor is the list root found in onFindViews.
         */
        ExploreAdapter(Fragment fragment, View anchor) {
            super(fragment, anchor);
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            // Registers a single view type 0, matching the recycled-pool limit set in onFindViews.
            layouts.put(0, R.layout.item_explore);
        }

        @Override
        protected ArrayList<ExploreBean.ComicItem> loadPage(int page, final int pageSize) {
            if (ExploreFragment.this.getHostActivity() != null) {
                try {
                    Response<BaseResult<ExploreBean>> response = RetrofitManager.getInstance()
                            .createService(ComicApi.class)
                            .getRecommendComics(page)
                            .blockingFirst();
                    if (response != null && response.body() != null) {
                        // The raw cast returns the body's item list as it is.
                        return (ArrayList) response.body().data.data_list;
                    }
                } catch (Exception e) {
                    Log.i("dbg==", "exception:" + e.getMessage(), new Exception());
                }
            }
            return null;
        }

        @Override
        protected void onLoadDone(boolean reload, boolean noMoreData) {
            logI("onLoadDone, isReload=" + reload + ", noMoreData=" + noMoreData);
            isLoading = false;
            if (reload) {
                showLoadDone();
            }
            if (noMoreData) {
                showNoMoreData();
            }

            refreshExposure();
            
        }

        @Override
        protected void onVisibleRangeChanged(int firstItemPos, int lastItemPos) {
            // Toggle top layout's elevation
            int currentOffset = getRecyclerView().computeVerticalScrollOffset();
            if (currentOffset > 0) {
                elevateTitleBar();
            } else {
                resetTitleBar();
            }

            // Exposure logging
            if (mIsVisibleToUser) {
                // Both bounds are inclusive. item_seq is 1-based, so position 0 is reported as
                // "1".
                for (int i = firstItemPos; i <= lastItemPos; i++) {
                    ExploreBean.ComicItem item = getItem(i);
                    if (!item.exposed) {
                        item.exposed = true;

                        // Report
                        HashMap<String, String> params = new HashMap<>();
                        params.put("page_id", getPageName());
                        params.put("mod_name", "recommends");
                        params.put("mod_id", "10310002");
                        params.put("item_type", "comic");
                        params.put("item_id", String.valueOf(item.comic_id));
                        params.put("item_seq", String.valueOf(i + 1));
                        params.put("session_id", "10310002");

                        BeaconWrapper.trackEventWithParams("OnView", params);

                        if (doLogsMatter()) {
                            logI("{" + item.title + "} exposed");
                        }
                    }
                }
            }
        }

        @Override
        protected void onLoadStateChanged(int newState) {
            super.onLoadStateChanged(newState);
            switch (newState) {
                // A load-more in progress; onLoadDone clears it again.
                case STATE_LOADING_MORE:
                    // Cleared again in onLoadDone; a first load or reload leaves it false, so
                    // those states never block pull-to-refresh.
                    isLoading = true;
                    break;
            }
        }

        @Override
        protected ExploreViewHolder createViewHolder(int viewType) {
            return new ExploreViewHolder();
        }

        /**
         * Reports the same exposure as onVisibleRangeChanged, for the first and last positions
         * that getVisibleRange writes into pos when it returns true. Nothing is logged when it
         * returns false.
         */
        public void reportExposure() {
            int pos[] = new int[2];
            if (getVisibleRange(pos)) {
                int first = pos[0];
                int last = pos[1];
                for (int i = first; i <= last; i++) {

                    ExploreBean.ComicItem item = getItem(i);

                    if ( !item.exposed ) { //上报前判断是否已经上报过一次曝光
                        item.exposed = true;
                        // Report
                        HashMap<String, String> params = new HashMap<>();
                        params.put("page_id", getPageName());
                        params.put("mod_name", "recommends");
                        params.put("mod_id", "10310002");
                        params.put("item_type", "comic");
                        params.put("item_id", String.valueOf(item.comic_id));
                        params.put("item_seq", String.valueOf(i + 1));
                        params.put("session_id", "10310002");

                        BeaconWrapper.trackEventWithParams("OnView", params);

                        if (doLogsMatter()) {
                            logI("{" + item.title + "} exposed");
                        }
                    }
                }
            }
        }

        public void pauseExposure() {
            // 2 matches the cover-clearing state in bindPayloads.
            notifyAllItems(2);
        }

        public void resumeExposure() {
            // 3 matches the clear-and-reload state in bindPayloads.
            notifyAllItems(3);
        }

        /**
         * Resets the flag on every loaded item, so the next reportExposure or range change logs
         * them again.
         */
        public void clearExposure() {
            int count = getDataCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    getItem(i).exposed = false;
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.v_fg_item_layout || id == R.id.v_fg_cover) {
                // The holder comes from the view tag set in initViews, and its position selects
                // the item.
                int pos = ((ExploreViewHolder)v.getTag()).getItemPosition();
                ExploreBean.ComicItem item = getItem(pos);
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10310002");
                params.put("mod_name", "recommends");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(item.comic_id));
                params.put("item_url", "");
                params.put("item_seq", String.valueOf(pos + 1));
                params.put("session_id", "10310002");

                // Both click targets log the same click event with the 1-based position before
                // navigating.
                BeaconWrapper.trackEventWithParams("OnClick", params);

                if (id == R.id.v_fg_item_layout) {
                    PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                    editor.setModeId("10310002");
                    editor.setContent(true);

                    Bundle args = new Bundle();
                    // The detail area opens ComicDetailFragment with the item converted to a
                    // ComicCard.
                    args.putParcelable("_item", ComicCard.fromExploreItem(item));

                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(ExploreFragment.this.getContext(), ComicDetailFragment.class, args);

                } else { // id == R.id.v_fg_cover
                    // The cover opens ChapterLoadFragment only when the network is available;
                    // otherwise it only shows a toast.
                    if (AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                        PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                        editor.setModeId("10310002");
                        editor.setContent(true);

                        Bundle args = new Bundle();
                        args.putInt("_mode", 1);
                        args.putLong("_comic_id", item.comic_id);
                        args.putBoolean("_launch_cd", true);

                        // The loader is added without replacing the current page, without a
                        // back-stack entry or transitions, and is committed immediately.
                        FragmentLauncher launcher = new FragmentLauncher(ExploreFragment.this);
                        launcher.setFragmentClass(ChapterLoadFragment.class);
                        launcher.setArguments(args);
                        launcher.setAddToBackStack(false);
                        launcher.setReplace(false);
                        launcher.setEnterTransition(null);
                        launcher.setExitTransition(null);
                        launcher.setCommitNow(true);
                        launcher.build();
                    } else {
                        showToast(R.string.network_down);
                    }
                }
            }
        }

        /**
         * Binds one comic row. bindData does the full bind, while bindPayloads updates only the
         * cover for the integer states sent by the adapter's exposure methods.
         */
        private class ExploreViewHolder extends ItemViewHolder {

            private TrackableImageView coverImage;
            private TextView newOrUpdateLabel;
            private TextView chapterInfo;
            private TextView extraLabel;
            private TextView titleText;
            private TextView tag1;
            private TextView tag2;
            private TextView tag3;

            @Override
            protected void bindPayloads(ExploreBean.ComicItem item, int position, int dataItemCount, List<Object> payloads) {
                if (doLogsMatter()) {
                    logI("onBindViewWithPayloads() at " + position + " [total = " + dataItemCount + "]");
                }
                coverImage.setTrackInfo(item.title);
                for (Object o : payloads) {
                    if (o instanceof Integer) {
                        int state = (int) o;
                        if (state == 1) {
                            if (mIsVisibleToUser) {
                                GlideImageLoader.load(mBaseActivity, coverImage, item.cover_h_url, true);
                            } else {
                                logW("Not visible to user, skip setting bitmap to image view");
                            }
                        } else if (state == 2) {
                            coverImage.setImageDrawable(null);
                        } else if (state == 3) {
                            coverImage.setImageDrawable(null);
                            GlideImageLoader.load(coverImage, item.cover_h_url);
                        }
                    }
                }
            }

            @Override
            public void initViews(View itemView) {
                coverImage = itemView.findViewById(R.id.iv_cover);
                newOrUpdateLabel = itemView.findViewById(R.id.tv_extra_new_or_update);
                extraLabel = itemView.findViewById(R.id.tv_extra_other);
                View listItemLayout = itemView.findViewById(R.id.v_fg_cover);
                // Both click targets carry this holder as their tag, so the adapter's onClick can
                // find the position.
                listItemLayout.setTag(this);
                listItemLayout.setOnClickListener(ExploreAdapter.this);
                // Both targets get a click cooldown.
                ViewClickCoolDownSet.setClickCoolDown(listItemLayout);
                // The cover opens the chapter loader; the area over the name opens the detail page.
                View detailArea = itemView.findViewById(R.id.v_fg_item_layout);
                detailArea.setTag(this);
                detailArea.setOnClickListener(ExploreAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(detailArea);
                chapterInfo = itemView.findViewById(R.id.tv_chapter_update_info);
                titleText = itemView.findViewById(R.id.tv_name);
                LinearLayout tagList = itemView.findViewById(R.id.ll_tags);
                tag1 = tagList.findViewById(R.id.tv_tag1);
                tag2 = tagList.findViewById(R.id.tv_tag2);
                tag3 = tagList.findViewById(R.id.tv_tag3);
            }

            @Override
            protected void onAttached() {
                logI(coverImage + " attached in list view");
                int pos = getItemPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ExploreBean.ComicItem item = (ExploreBean.ComicItem) ExploreAdapter.this.getItem(pos);
                    GlideImageLoader.preload(mBaseActivity, item.cover_h_url);
                } else {
                    logE(coverImage + " onViewAttachedToWindow(), but pos is RecyclerView.NO_POSITION");
                }
            }

            @Override
            protected void bindData(ExploreBean.ComicItem item, int position, int dataItemCount) {
                if (doLogsMatter()) {
                    logI("onBindView() at " + position + " [total = " + dataItemCount + "]");
                }
                coverImage.setTrackInfo(item.title);
                coverImage.setImageDrawable(null);
                GlideImageLoader.load(coverImage, item.cover_h_url);

                // overt_type 3 or 6 shows the new or update label; any other value makes it
                // invisible, which keeps its space in the layout.
                switch (item.overt_info.overt_type) {
                    case 3:
                        newOrUpdateLabel.setVisibility(View.VISIBLE);
                        newOrUpdateLabel.setText(R.string.comic_extra_new);
                        break;
                    case 6:
                        newOrUpdateLabel.setVisibility(View.VISIBLE);
                        newOrUpdateLabel.setText(R.string.comic_extra_update);
                        break;
                    default:
                        newOrUpdateLabel.setVisibility(View.INVISIBLE);
                        break;
                }

                // overt_type 1, 2, 4 or 5 shows the extra label; any other value makes it gone.
                switch (item.overt_info.overt_type) {
                    case 1:
                        extraLabel.setVisibility(View.VISIBLE);
                        Drawable leftDrawable1 = getDrawable(R.drawable.ic_time_white);
                        // setCompoundDrawables uses the drawable's own bounds, so they are set to
                        // the intrinsic size first.
                        leftDrawable1.setBounds(0, 0, leftDrawable1.getIntrinsicWidth(), leftDrawable1.getIntrinsicHeight());
                        extraLabel.setCompoundDrawables(leftDrawable1, null, null, null);
                        extraLabel.setText(R.string.comic_extra_free);
                        break;
                    case 2:
                        extraLabel.setVisibility(View.VISIBLE);
                        Drawable leftDrawable2 = getDrawable(R.drawable.ic_time_white);
                        leftDrawable2.setBounds(0, 0, leftDrawable2.getIntrinsicWidth(), leftDrawable2.getIntrinsicHeight());
                        extraLabel.setCompoundDrawables(leftDrawable2, null, null, null);
                        extraLabel.setText(getStringSafe(R.string.fmt_comic_extra_discount, item.overt_info.discount));
                        break;
                    case 4:
                        extraLabel.setVisibility(View.VISIBLE);
                        // The icon is cleared because the row may be recycled from a case 1 or 2
                        // row that had one.
                        extraLabel.setCompoundDrawables(null, null, null, null);
                        extraLabel.setText(getStringSafe(R.string.fmt_comic_extra_crazy_update, item.overt_info.crazy_update_chp_count));
                        break;
                    case 5:
                        extraLabel.setVisibility(View.VISIBLE);
                        extraLabel.setCompoundDrawables(null, null, null, null);
                        extraLabel.setText(R.string.comic_extra_more_update_to_come);
                        break;
                    default:
                        extraLabel.setVisibility(View.GONE);
                        break;
                }

                // finish_state 2 shows only the end icon with empty text. Otherwise the icon is
                // cleared and the latest chapter number is shown.
                if (item.finish_state == 2) {
                    chapterInfo.setText("");
                    Drawable compDrawable = getDrawable(R.drawable.ic_end);
                    chapterInfo.setCompoundDrawablesWithIntrinsicBounds(compDrawable, null, null, null);
                } else {
                    chapterInfo.setCompoundDrawables(null, null, null, null);
                    chapterInfo.setText(getStringSafe(R.string.fmt_chapter_updated_to, item.lated_seqno));
                }

                titleText.setText(item.title);

                List<ExploreBean.Tag> tags = item.tag;
                if (tags != null) {
                    // default falls into case 3, so a list of more than three tags shows its first
                    // three. Every case sets all three views because rows are recycled.
                    switch (tags.size()) {
                        default:
                        case 3:
                            tag1.setVisibility(View.VISIBLE);
                            tag1.setText(tags.get(0).name);
                            tag2.setVisibility(View.VISIBLE);
                            tag2.setText(tags.get(1).name);
                            tag3.setVisibility(View.VISIBLE);
                            tag3.setText(tags.get(2).name);
                            break;
                        case 2:
                            tag1.setVisibility(View.VISIBLE);
                            tag1.setText(tags.get(0).name);
                            tag2.setVisibility(View.VISIBLE);
                            tag2.setText(tags.get(1).name);
                            tag3.setVisibility(View.GONE);
                            break;
                        case 1:
                            tag1.setVisibility(View.VISIBLE);
                            tag1.setText(tags.get(0).name);
                            tag2.setVisibility(View.GONE);
                            tag3.setVisibility(View.GONE);
                            break;
                        case 0:
                            tag1.setVisibility(View.GONE);
                            tag2.setVisibility(View.GONE);
                            tag3.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    tag1.setVisibility(View.GONE);
                    tag2.setVisibility(View.GONE);
                    tag3.setVisibility(View.GONE);
                }
            }
        }
    }
}
