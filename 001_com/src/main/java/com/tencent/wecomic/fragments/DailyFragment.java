/*
 * Shows the daily comic list page: a header with today's date and a search button, a paged
 * RecyclerView of comic cards, a pull-down refresh indicator at the top and an end-of-list panel
 * at the bottom. onFindViews wires everything. The inner DailyComicsAdapter fetches pages over
 * HTTP in loadPage and reports back through onLoadDone, which drives onReloadDone (finishing the
 * pull refresh) and showEndOfList (enabling bottom over-scroll). Pull refresh and load-more are
 * kept apart by the shared loadingMore flag. Exposure analytics are sent once per item while the
 * page is visible; the per-item extraFlag is reset when the page is hidden.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.TrackableImageView;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.ScreenUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DailyFragment extends RouterArgsFragment implements
        View.OnClickListener,
        TimeCounter.TimerListener {
    private TextView dateView, countDownView;
    private LottieAnimationView dragAnimation;
    private LottieAnimationView loadingAnimation;
    private LottieAnimationView loadDoneAnimation;
    private DailyComicsAdapter adapter;
    private TopPullToRefreshBehaviour topPullBehaviour;
    private PullRefreshState refreshListener;
    /**
     * Set when the adapter enters STATE_LOADING_MORE and cleared in onLoadDone; canRefresh refuses
     * a pull refresh while it is true.
     */
    private boolean loadingMore;
    private BottomOverScrollBehaviour bottomBehaviour;
    private SimpleDateFormat dateFormat;
    /**
     * Remembers whether the header currently has elevation, so raise/clear only touch the view
     * when the state actually changes.
     */
    private boolean titleElevated;
    private View topLayout, pullIndicatorLayout, endLayout;

    /**
     * Listens for event -99 on the net client (registered and unregistered in the watcher
     * callbacks below) and uses it to retry a page load that previously failed.
     */
    private EventManager.Watcher eventWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int event, Object... args) {
            // Retries only when the adapter reports a load error; the bottom over-scroll panel is
            // disabled first so it is not shown while the retry runs.
            if (event == -99
                    && adapter != null
                    && adapter.hasLoadError()) {
                bottomBehaviour.setOverScrollEnabled(false);
                adapter.retryLoad();
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.f_daily2;
    }

    @Override
    protected void onFindViews(View root) {
        topLayout = root.findViewById(R.id.cl_daily_top_layout);

        View searchView = topLayout.findViewById(R.id.iv_search);
        searchView.setOnClickListener(this);
        dateView = topLayout.findViewById(R.id.tv_home_daily);

        // Sizes the reserved view to the status bar height so the header content starts below the
        // system status bar.
        View statusBar = topLayout.findViewById(R.id.app_reserved_s_b);
        ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight();
        statusBar.setLayoutParams(lp);

        countDownView = root.findViewById(R.id.tv_noti_counter_down);

        View recyclerData = root.findViewById(R.id.cdl_root);
        View myCollectionList = recyclerData.findViewById(R.id.daily_comics_list);
        // The adapter takes the list container view and creates the RecyclerView; the list is
        // reached through adapter.getRecyclerView() afterwards.
        adapter = new DailyComicsAdapter(this, myCollectionList);
        adapter.setLoadMoreEnabled(true);

        RecyclerView recyclerView = adapter.getRecyclerView();
        recyclerView.setHasFixedSize(true);
        RecyclerView.RecycledViewPool rvp = recyclerView.getRecycledViewPool();
        // View type 0 is the only layout registered in registerLayouts (item_daily_comics), so the
        // pool keeps up to 6 recycled comic cards.
        rvp.setMaxRecycledViews(0, 6);
        adapter.setLoadMoreEnabled(true);
        // Starts loading the first page as soon as the views exist; results arrive in loadPage and
        // onLoadDone.
        adapter.startLoading();

        pullIndicatorLayout = recyclerData.findViewById(R.id.p2r_indicating_layout);
        dragAnimation = pullIndicatorLayout.findViewById(R.id.lav_drag);
        loadingAnimation = pullIndicatorLayout.findViewById(R.id.lav_list_loading);
        loadingAnimation.setImageAssetsFolder("lt_images/");
        loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);
        loadDoneAnimation = pullIndicatorLayout.findViewById(R.id.lav_list_load_done);
        loadDoneAnimation.setImageAssetsFolder("lt_images/");
        // Connects the top pull behaviour to the indicator animations and to the adapter's reload.
        refreshListener = new PullRefreshState() {
            @Override
            public void onStateChanged(int newState, int prevState) {
                showLoadingState(newState);
            }

            @Override
            public void onStateDispatched(int scrollOffset) {
                // Only in state 2 (dragging) does the drag animation follow the finger: progress
                // is offset over refresh height, e.g. 60 px of pull with a 120 px refresh height
                // gives 0.5.
                if (scrollOffset > 0 && getState() == 2) {
                    dragAnimation.setProgress(
                            (float) scrollOffset / topPullBehaviour.getRefreshHeight());
                }
            }

            @Override
            public boolean canRefresh() {
                // A pull refresh is refused while a load-more is running, so the two loads never
                // overlap.
                if (loadingMore) {
                    return false;
                }
                // Hides the end-of-list panel before reloading; onLoadDone enables it again only
                // if the reloaded list reaches its end.
                bottomBehaviour.setOverScrollEnabled(false);
                adapter.reload();
                return true;
            }
        };
        // The behaviour is attached to the indicator layout through CoordinatorLayout params, so
        // it reacts to the list's nested scrolling.
        topPullBehaviour = new TopPullToRefreshBehaviour();
        topPullBehaviour.setRefreshListener(refreshListener);
        ((CoordinatorLayout.LayoutParams) pullIndicatorLayout.getLayoutParams())
                .setBehavior(topPullBehaviour);

        endLayout = recyclerData.findViewById(R.id.fl_daily_end_layout);
        bottomBehaviour = new BottomOverScrollBehaviour();
        // Starts disabled; showEndOfList enables it once a load reports the end of the list.
        bottomBehaviour.setOverScrollEnabled(false);
        ((CoordinatorLayout.LayoutParams) endLayout.getLayoutParams()).setBehavior(bottomBehaviour);
    }

    @Override
    protected void onRegisterEventWatchers() {
        // Must be paired with the unregister call below using the same event id and watcher
        // instance.
        WeComicsApp.getInstance().getNetClient().register(-99, eventWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        WeComicsApp.getInstance().getNetClient().unregister(-99, eventWatcher);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_search) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), SearchFragment.class);
            BeaconWrapper.trackEventNoParams("10021");
            // Records module id 10060002 on this page's session editor before the click event is
            // tracked.
            SessionMonitor.getInstance().pageEditor2(getFragmentID()).setModeId("10060002");
            HashMap<String, String> dp = new HashMap<>();
            dp.put("page_id", getPageName());
            dp.put("data_type", "button");
            dp.put("mod_id", "10060002");
            BeaconWrapper.trackEventWithParams("OnClick", dp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment from a localized pattern and the app's locale; onResume reuses
        // it.
        String fmt = getStringSafe(R.string.daily_date_fmt);
        dateFormat = new SimpleDateFormat(fmt, WeComicsApp.getInstance().getLocale());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Formatted on every resume, so the header shows the current date when the page returns
        // after the day has changed.
        String dateStr = dateFormat.format(new Date(System.currentTimeMillis())).toUpperCase();
        if (dateView != null) {
            dateView.setText(dateStr);
        }
    }

    /**
     * Called from onLoadDone when the last page has been reached; lets the bottom panel
     * over-scroll into view.
     */
    void showEndOfList() {
        bottomBehaviour.setOverScrollEnabled(true);
    }

    /**
     * Shows the load-done animation (state 4) and waits 1000 ms before telling the top behaviour
     * the refresh is finished, so the animation is visible for about a second before the indicator
     * closes.
     */
    void onReloadDone() {
        showLoadingState(4);
        loadingAnimation.postDelayed(new Runnable() {
            @Override
            public void run() {
                topPullBehaviour.refreshDone();
            }
        }, 1000);
    }

    /**
     * States: 1 hides all three animations, 2 shows only the drag animation, 3 shows and loops the
     * loading animation, 4 shows and plays the load-done animation; any other value leaves the
     * views unchanged.
     */
    private void showLoadingState(int state) {
        switch (state) {
            case 2: {
                loadingAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.INVISIBLE);
                dragAnimation.setVisibility(View.VISIBLE);
                break;
            }

            case 3: {
                dragAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.INVISIBLE);
                loadingAnimation.setVisibility(View.VISIBLE);
                // Repeat count is set again each time, so the loading animation loops even if
                // something changed it since onFindViews.
                loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);
                loadingAnimation.playAnimation();
                break;
            }

            case 4: {
                dragAnimation.setVisibility(View.INVISIBLE);
                loadingAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.VISIBLE);
                loadDoneAnimation.playAnimation();
                break;
            }
            case 1: {
                dragAnimation.setVisibility(View.INVISIBLE);
                loadingAnimation.setVisibility(View.INVISIBLE);
                loadDoneAnimation.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @Override
    protected BaseFragment.FragmentMonitor onCreateFragmentMonitor() {
        return new BaseFragment.PageDurationMonitor(this);
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Sends the payload that bindPayloads handles by reloading covers, then reports
            // exposure for items that are on screen now.
            adapter.startLoadingIndicator();
            adapter.reportExposure();
        } else {
            // Clears covers while hidden and resets the exposure flags so every item is reported
            // again on the next visible period.
            adapter.stopLoadingIndicator();
            adapter.clearExposureFlags();
        }
    }

    @Override
    public void onValueUpdated(int fromValue, int nowValue) {
        // Timer callbacks can arrive when the views are not attached; mViewAttached keeps them
        // from touching countDownView then.
        if (mViewAttached) {
            countDownView.setVisibility(View.VISIBLE);
            SpanAppendBuilder ssb = new SpanAppendBuilder();
            ssb.append(getStringSafe(R.string.user_read_privilege_counter_down));
            ssb.append(' ');
            // Builds "label countdown", with only the countdown part in bold.
            ssb.append(formatCountDown(nowValue), new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            countDownView.setText(ssb);
        }
    }

    @Override
    public void onTimerPaused() {
        // Ignore
    }

    @Override
    public void onTimerFinished() {
        // When the timer ends or is stopped the countdown row is removed from layout with GONE.
        if (mViewAttached) {
            countDownView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTimerStop() {
        if (mViewAttached) {
            countDownView.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the duration into four parts; when the first part is zero the shorter format with
     * three values is used, otherwise the format that also takes the first part.
     */
    private String formatCountDown(long duration) {
        int[] temp = AppUtils.splitDuration(duration);
        if (temp[0] == 0) {
            return
                    getStringSafe(R.string.fmt_time_count_down,
                            temp[1], temp[2], temp[3]);
        } else {
            return
                    getStringSafe(R.string.fmt_time_count_down_with_days,
                            temp[0], temp[1], temp[2], temp[3]);
        }
    }

    @Override
    public String getPageName() {
        return "DailyPage";
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "DailyPage";
    }

    /**
     * Elevation is only applied on Lollipop and later, but the flag is updated on every version so
     * the raise/clear pair stays consistent.
     */
    private void clearTitleElevation() {
        if (titleElevated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                topLayout.setElevation(0);
            }
            titleElevated = false;
        }
    }

    private void raiseTitleElevation() {
        if (!titleElevated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                topLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
            }
            titleElevated = true;
        }
    }

    /**
     * Paged adapter for the daily list with one view type; it loads pages, binds comic cards,
     * reports exposures and handles card clicks.
     */
    private class DailyComicsAdapter extends BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void>
            implements View.OnClickListener {
        DailyComicsAdapter(Fragment fragment, View view) {
            super(fragment, view);
        }

        @Override
        protected BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void>.ViewHolder createViewHolder(int viewType) {
            return new ComicViewHolder();
        }

        /**
         * Both flags can be true for one load: a reload that returns the last page closes the
         * refresh indicator and also enables the end panel.
         */
        @Override
        protected void onLoadDone(boolean pagingReload, boolean reachEndOfList) {
            logI("onLoadDone, isReload=" + pagingReload + ", noMoreData=" + reachEndOfList);
            loadingMore = false;
            if (pagingReload) {
                onReloadDone();
            }
            if (reachEndOfList) {
                showEndOfList();
            }
        }
        @Override
        protected void onVisibleRangeChanged(int fromPos, int toPos) {
            // The header gets elevation whenever the list is scrolled away from its top, and loses
            // it when back at offset 0.
            if (getRecyclerView().computeVerticalScrollOffset() > 0) {
                raiseTitleElevation();
            } else {
                clearTitleElevation();
            }
            // Exposures are tracked only while the page is visible to the user; extraFlag makes
            // each item report once until clearExposureFlags resets it.
            if (mIsVisibleToUser) {
                for (int i = fromPos; i <= toPos; i++) {
                    ComicListResponse2.ComicInfo ci = getItem(i);
                    if (!ci.extraFlag) {
                        ci.extraFlag = true;
                        HashMap<String, String> dimens = new HashMap<>();
                        dimens.put("page_id", getPageName());
                        dimens.put("data_type", "content");
                        dimens.put("mod_id", "10060001");
                        dimens.put("item_type", "comic");
                        dimens.put("item_id", String.valueOf(ci.comicId));
                        // item_seq is one-based: the item at index 0 is reported as "1".
                        dimens.put("item_seq", String.valueOf(i + 1));
                        dimens.put("session_id", "10060001");
                        BeaconWrapper.trackEventWithParams("OnView", dimens);
                        if (doLogsMatter()) {
                            logI("{" + ci.title + "} exposed");
                        }
                    }
                }
            }
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            layouts.put(0, R.layout.item_daily_comics);
        }

        @Override
        protected ArrayList<ComicListResponse2.ComicInfo> loadPage(int pageExpected, int pageSize) {
            RequestBuilder rb = new RequestBuilder();
            rb.setUrl("v2/Comic/getDailyList/page/" + pageExpected);
            rb.setHeaders(CommonHeaders.getInstance());
            rb.putAttribute("_id", 20);
            HttpCall call = rb.build();
            ResponseParser rp = new ResponseParser(call.execute2());
            Object o = rp.parse();
            // Only a String parse result is treated as JSON; any other result falls through to
            // return null.
            if (o instanceof String) {
                String json = (String) o;
                if (Logger.enabled) logI("Resp(v2/Comic/getDailyList) = " + json);
                ComicListResponse2 response2 = ServerResponse.fromJson2(json, ComicListResponse2.class);
                // An errorCode of 2 is the only response accepted; a null response or any other
                // code returns null.
                if (response2 != null && response2.errorCode == 2) {
                    // hasNextPage sets a page limit of 0, otherwise Integer.MAX_VALUE, before the
                    // page's comics are returned.
                    if (response2.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                    return response2.comics;
                }
            }
            return null;
        }

        @Override
        protected void onLoadStateChanged(int nowState) {
            super.onLoadStateChanged(nowState);
            // A load-more in progress blocks pull-to-refresh until onLoadDone.
            if (nowState == STATE_LOADING_MORE) {
                loadingMore = true;
            }
        }

        /**
         * Payload 2 makes bindPayloads drop every cover image.
         */
        public void stopLoadingIndicator() {
            notifyAllItems(2);
        }

        /**
         * Payload 3 makes bindPayloads clear and reload every cover image.
         */
        public void startLoadingIndicator() {
            notifyAllItems(3);
        }

        /**
         * Same exposure reporting as onVisibleRangeChanged, but over the range returned by
         * getVisibleRange; nothing is sent when that call returns false.
         */
        public void reportExposure() {
            int[] range = new int[2];
            if (getVisibleRange(range)) {
                for (int i = range[0], iEnd = range[1]; i <= iEnd; i++) {
                    ComicListResponse2.ComicInfo ci = getItem(i);
                    if (!ci.extraFlag) {
                        ci.extraFlag = true;
                        HashMap<String, String> dimens = new HashMap<>();
                        dimens.put("page_id", getPageName());
                        dimens.put("data_type", "content");
                        dimens.put("mod_id", "10060001");
                        dimens.put("item_type", "comic");
                        dimens.put("item_id", String.valueOf(ci.comicId));
                        dimens.put("item_seq", String.valueOf(i + 1));
                        dimens.put("session_id", "10060001");
                        BeaconWrapper.trackEventWithParams("OnView", dimens);
                        if (doLogsMatter()) {
                            logI("{" + ci.title + "} exposed");
                        }
                    }
                }
            }
        }

        /**
         * Resets extraFlag on every loaded item so they can be reported as exposed again; an empty
         * list is skipped.
         */
        public void clearExposureFlags() {
            int count = getDataCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    getItem(i).extraFlag = false;
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only the cover and the detail area are handled; both views carry their
            // ComicViewHolder as the tag, set in initViews.
            if (id == R.id.v_fg_item_layout || id == R.id.v_fg_cover) {
                ComicViewHolder cvh = (DailyComicsAdapter.ComicViewHolder) v.getTag();
                int pos = cvh.getItemPosition();
                // The holder may no longer be bound to an adapter position, in which case the
                // click is ignored.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                ComicListResponse2.ComicInfo ci = getItem(pos);
                HashMap<String, String> dimen = new HashMap<>();
                dimen.put("page_id", getPageName());
                dimen.put("data_type", "content");
                dimen.put("mod_id", "10060001");
                // sub_mod_id distinguishes the two targets: 101 for the cover, 102 for the detail
                // area.
                if (id == R.id.v_fg_cover) {
                    dimen.put("sub_mod_id", "101");
                } else {
                    dimen.put("sub_mod_id", "102");
                }
                dimen.put("item_type", "comic");
                dimen.put("item_id", String.valueOf(ci.comicId));
                dimen.put("item_seq", String.valueOf(pos + 1));
                dimen.put("session_id", "10060001");
                BeaconWrapper.trackEventWithParams("OnClick", dimen);

                // The detail area opens ComicDetailFragment with a card built from the clicked
                // item.
                if (id == R.id.v_fg_item_layout) {
                    PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                    editor.setModeId("10060001");
                    editor.setContent(true);
                    Bundle args = new Bundle();
                    args.putParcelable("_item", ComicCard.fromCollection(ci));
                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), ComicDetailFragment.class, args);
                } else if (AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                    PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                    editor.setModeId("10060001");
                    editor.setContent(true);
                    Bundle args = new Bundle();
                    args.putInt("_mode", 1);
                    args.putLong("_comic_id", ci.comicId);
                    args.putBoolean("_launch_cd", true);
                    BaseFragment.FragmentLauncher builder = new BaseFragment.FragmentLauncher(DailyFragment.this);
                    builder.setFragmentClass(ChapterLoadFragment.class);
                    builder.setArguments(args);
                    // The chapter loader is added without back stack, replacement or transitions.
                    builder.setAddToBackStack(false);
                    builder.setReplace(false);
                    builder.setEnterTransition(null);
                    builder.setExitTransition(null);
                    builder.build();
                } else {
                    showToast(R.string.network_down);
                }
            }
        }

        private class ComicViewHolder extends BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void>.ItemViewHolder {
            private TrackableImageView coverView;
            private TextView newOrUpdateView, extraView, chapterUpdateView;
            private TextView tag1View, tag2View, tag3View, nameView;

            /**
             * Handles partial rebinds: Integer payload 1 loads the cover with the activity only
             * while the page is visible, 2 clears it, 3 clears and reloads it; other payloads are
             * ignored.
             */
            @Override
            protected void bindPayloads(ComicListResponse2.ComicInfo item, int pos, int total, List<Object> payloads) {
                if (doLogsMatter()) logI("onBindViewWithPayloads() at " + pos + " [total = " + total + "]");
                coverView.setTrackInfo(item.title);
                for (Object payload : payloads) {
                    if (payload instanceof Integer) {
                        int msg = (int) payload;
                        if (msg == 1) {
                            if (mIsVisibleToUser) {
                                GlideImageLoader.load(mBaseActivity, coverView, item.horizontalCoverUrl, true);
                            } else {
                                logW("Not visible to user, skip setting bitmap to image view");
                            }
                        } else if (msg == 2) {
                            coverView.setImageDrawable(null);
                        } else if (msg == 3) {
                            coverView.setImageDrawable(null);
                            GlideImageLoader.load(coverView, item.horizontalCoverUrl);
                        }
                    }
                }
            }

            @Override
            public void initViews(View itemRoot) {
                coverView = itemRoot.findViewById(R.id.iv_cover);
                newOrUpdateView = itemRoot.findViewById(R.id.tv_extra_new_or_update);
                extraView = itemRoot.findViewById(R.id.tv_extra_other);

                View clickCoverView = itemRoot.findViewById(R.id.v_fg_cover);
                // The holder is stored as the tag so the adapter's shared click listener can find
                // the clicked position.
                clickCoverView.setTag(this);
                clickCoverView.setOnClickListener(DailyComicsAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(clickCoverView);

                chapterUpdateView = itemRoot.findViewById(R.id.tv_chapter_update_info);

                View clickNavDetailView = itemRoot.findViewById(R.id.cl_nav_comics_details);
                nameView = clickNavDetailView.findViewById(R.id.tv_name);

                LinearLayout llInnerLayout = clickNavDetailView.findViewById(R.id.ll_tags);
                tag1View = llInnerLayout.findViewById(R.id.tv_tag1);
                tag2View = llInnerLayout.findViewById(R.id.tv_tag2);
                tag3View = llInnerLayout.findViewById(R.id.tv_tag3);

                // The variable is reused: the name and tag views were found under
                // cl_nav_comics_details, and the click target is the inner v_fg_item_layout view.
                clickNavDetailView = clickNavDetailView.findViewById(R.id.v_fg_item_layout);
                clickNavDetailView.setTag(this);
                clickNavDetailView.setOnClickListener(DailyComicsAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(clickNavDetailView);
            }

            @Override
            protected void bindData(ComicListResponse2.ComicInfo item, int pos, int total) {
                if (doLogsMatter()) logI("onBindView() at " + pos + " [total = " + total + "]");
                coverView.setTrackInfo(item.title);
                // The old image is cleared before loading so a recycled card never shows the
                // previous comic's cover.
                coverView.setImageDrawable(null);
                GlideImageLoader.load(coverView, item.horizontalCoverUrl);
                // overtType 3 shows the "new" label and 6 the "update" label; other values hide it
                // with INVISIBLE, so its space is kept.
                int extraType = item.overtInfo.overtType;
                if (extraType == 3) {
                    newOrUpdateView.setVisibility(View.VISIBLE);
                    newOrUpdateView.setText(R.string.comic_extra_new);
                } else if (extraType == 6) {
                    newOrUpdateView.setVisibility(View.VISIBLE);
                    newOrUpdateView.setText(R.string.comic_extra_update);
                } else {
                    newOrUpdateView.setVisibility(View.INVISIBLE);
                }
                // The same overtType picks the second label: 1 free and 2 discount, both with a
                // clock icon; 4 the crazy-update chapter count and 5 more updates to come, both
                // without an icon; other values remove it with GONE.
                extraType = item.overtInfo.overtType;
                if (extraType == 1) {
                    extraView.setVisibility(View.VISIBLE);
                    // setCompoundDrawables uses the drawable's bounds as given, so they are set to
                    // its intrinsic size first.
                    Drawable d = getDrawable(R.drawable.ic_time_white);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    extraView.setCompoundDrawables(d, null, null, null);
                    extraView.setText(R.string.comic_extra_free);
                } else if (extraType == 2) {
                    extraView.setVisibility(View.VISIBLE);
                    Drawable d = getDrawable(R.drawable.ic_time_white);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    extraView.setCompoundDrawables(d, null, null, null);
                    extraView.setText(
                            getStringSafe(R.string.fmt_comic_extra_discount, item.overtInfo.discount));
                } else if (extraType == 4) {
                    extraView.setVisibility(View.VISIBLE);
                    extraView.setCompoundDrawables(null, null, null, null);
                    extraView.setText(
                            getStringSafe(R.string.fmt_comic_extra_crazy_update, item.overtInfo.crazyUpdateChpCount));
                } else if (extraType == 5) {
                    extraView.setVisibility(View.VISIBLE);
                    extraView.setCompoundDrawables(null, null, null, null);
                    extraView.setText(R.string.comic_extra_more_update_to_come);
                } else {
                    extraView.setVisibility(View.GONE);
                }
                chapterUpdateView.setText(
                        getStringSafe(R.string.fmt_chapter_updated_to, item.latedSeqno));

                nameView.setText(item.title);
                ArrayList<ComicListResponse2.ComicInfo.ComicTag> tags = item.tags;
                // Shows up to the first three tags; with five tags only tags 0 to 2 appear, and a
                // null or empty tag list hides all three views.
                if (tags != null) {
                    int n = tags.size();
                    if (n == 0) {
                        tag1View.setVisibility(View.GONE);
                        tag2View.setVisibility(View.GONE);
                        tag3View.setVisibility(View.GONE);
                    } else if (n == 1) {
                        tag1View.setVisibility(View.VISIBLE);
                        tag1View.setText(tags.get(0).name);
                        tag2View.setVisibility(View.GONE);
                        tag3View.setVisibility(View.GONE);
                    } else if (n == 2) {
                        tag1View.setVisibility(View.VISIBLE);
                        tag1View.setText(tags.get(0).name);
                        tag2View.setVisibility(View.VISIBLE);
                        tag2View.setText(tags.get(1).name);
                        tag3View.setVisibility(View.GONE);
                    } else {
                        tag1View.setVisibility(View.VISIBLE);
                        tag1View.setText(tags.get(0).name);
                        tag2View.setVisibility(View.VISIBLE);
                        tag2View.setText(tags.get(1).name);
                        tag3View.setVisibility(View.VISIBLE);
                        tag3View.setText(tags.get(2).name);
                    }
                } else {
                    tag1View.setVisibility(View.GONE);
                    tag2View.setVisibility(View.GONE);
                    tag3View.setVisibility(View.GONE);
                }
            }

            /**
             * Preloads the cover URL when the card is attached to the window; a holder without a
             * valid position is only logged.
             */
            @Override
            protected void onAttached() {
                logI(coverView + " attached in list view");
                int pos = getItemPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ComicListResponse2.ComicInfo c = DailyComicsAdapter.this.getItem(pos);
                    GlideImageLoader.preload(mBaseActivity, c.horizontalCoverUrl);
                } else {
                    logE(coverView + " onViewAttachedToWindow(), but pos is RecyclerView.NO_POSITION");
                }
            }
        }
    }
}
