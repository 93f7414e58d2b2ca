/*
 * Shows a comic's reward ranking: a header with the top three entries and the user's own rank,
 * then a paged list of the rest. onFindViews wires the views and calls loadInitialData, which zips
 * the base-info and first-page ranking requests into one CombinedData and fills the header, list
 * and the loading, error and no-data layouts from it. The adapter's load-more module then calls
 * fetchNextRankingPage, which reads the shared page counter that each successful page advances.
 * onCreate and onDestroy register and unregister the same watchers, and the activity density
 * scaled in onCreate is restored in onDestroyView.
 */
package com.tencent.wecomic.reward.ranking;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewIds;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.log.AppLog;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.reward.adapter.RewardRankingAdapter;
import com.tencent.wecomic.reward.bean.RewardBaseUserInfo;
import com.tencent.wecomic.reward.bean.RewardRankingInfo;
import com.tencent.wecomic.reward.header.RankingHeaderProvider;
import com.tencent.wecomic.reward.header.RewardRankingHeaderLayout;
import com.tencent.wecomic.reward.net.RewardApi;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RewardRankingFragment extends com.tencent.wecomic.base.BaseFragment {

    /**
     * Pair built by CombinedDataCombiner: the unwrapped base user info, which is null when the
     * base result carried no data, and the still-wrapped ranking result.
     */
    public static final class CombinedData {
        @Nullable
        private final RewardBaseUserInfo baseInfo;

        @Nullable
        private final BaseResult<RewardRankingInfo> rankingInfo;

        public CombinedData(@Nullable RewardBaseUserInfo baseInfo, @Nullable BaseResult<RewardRankingInfo> rankingInfo) {
            this.baseInfo = baseInfo;
            this.rankingInfo = rankingInfo;
        }

        @Nullable
        public RewardBaseUserInfo getBaseInfo() {
            return this.baseInfo;
        }

        @Nullable
        public BaseResult<RewardRankingInfo> getRankingInfo() {
            return this.rankingInfo;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other instanceof CombinedData) {
                CombinedData that = (CombinedData) other;
                // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so
                // both fields may be null here.
                return Intrinsics.areEqual(this.baseInfo, that.baseInfo) && Intrinsics.areEqual(this.rankingInfo, that.rankingInfo);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Null fields count as 0, which keeps hashCode consistent with the null-tolerant
            // equals above.
            int result = baseInfo != null ? baseInfo.hashCode() : 0;
            result = 31 * result + (rankingInfo != null ? rankingInfo.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "CombinedData(baseInfo=" + baseInfo + ", " +
                    "rankingInfo=" + rankingInfo + ')';
        }
    }

    private final String tag = "RewardRankingListFragment";
    /**
     * Built on the first getAdapter call; building it also creates headerLayout, so the header
     * stays unset until onFindViews first sets the adapter.
     */
    private final Lazy adapter = LazyKt.lazy(new RankingAdapterInitializer());
    /**
     * Holds the entries after the top three; the same list instance is handed to the adapter
     * constructor and to setList.
     */
    private List<RewardRankingInfo.RankingItemInfo> rankingList;
    /**
     * Stays 0 when the fragment has no arguments, and every request sends it as a string.
     */
    private Long comicId = 0L;
    private String comicName = "";
    /**
     * Next page to request: loadInitialData resets it to 1, and each page with has_next_page == 1
     * adds one. For example, a first load that reports a next page leaves 2, which
     * fetchNextRankingPage requests.
     */
    private int page = 1;
    /**
     * Base info from the last onNext; a null value together with an empty rankingList is what lets
     * the error layout appear.
     */
    private RewardBaseUserInfo userInfo;
    /**
     * Both heights are set in the header's post callback; titleHeight is the scroll distance over
     * which the title bar fades in.
     */
    private int titleHeight;
    private int headerHeight;
    @NonNull
    public RewardRankingHeaderLayout headerLayout;
    /**
     * Registered for three event codes, but its onEvent takes no action.
     */
    private RewardEventObserver eventListener = new RewardEventObserver();
    /**
     * Either of the two codes it is registered for triggers a full reload from page 1.
     */
    private EventManager.Watcher eventObserver = new EventManager.Watcher() {
        @Override
        public void onEvent(int what, Object... params) {
            if(what == 1653) {
                loadInitialData();
            } else if (what == 1655) {
                loadInitialData();
            }
        }
    };

    /**
     * Required empty constructor.
     */
    public RewardRankingFragment() {
        super();
        rankingList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Density is only scaled while attached to an activity.
        Activity activity = getActivity();
        if (activity != null) {
            WeComicsApp app = WeComicsApp.getInstance();
            applyDensity(activity, app);
        }

        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            // Bundle.getLong returns 0 when the key is absent.
            comicId = bundle.getLong("comic_id");
            comicName = bundle.getString("comic_name", "");
        }

        // onDestroy fetches the same EventManager and unregisters exactly these code and watcher
        // pairs.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(211, eventListener);
        eventManager.register(212, eventListener);
        eventManager.register(350, eventListener);

        eventManager.register(1653, eventObserver);
        eventManager.register(1655, eventObserver);

        // Start of the visible time that onPause reports.
        enterTime = System.currentTimeMillis();

        // Only a warning: onFindViews still starts the load.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.network_down);
        }
    }

    // Scales the activity so that the screen width spans 360 density units
    private void applyDensity(final Activity activity, final Application application) {
        // This is float division, so the density keeps its fraction. For example, 1080 px gives 3
        // and 1000 px gives 2.78.
        final float targetDensity = application.getResources().getDisplayMetrics().widthPixels / 360f;
        // The new values are written into the DisplayMetrics the activity's resources return, and
        // they stay there until syncDensity copies the system values back.
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        dm.density = targetDensity;
        // 160 dpi corresponds to density 1, so density 3 gives 480 and density 2.78 gives 444
        // after truncation.
        dm.densityDpi = (int) (160 * targetDensity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Must mirror the registrations in onCreate so no watcher outlives the fragment.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(211, eventListener);
        eventManager.unregister(212, eventListener);
        eventManager.unregister(350, eventListener);

        eventManager.unregister(1653, eventObserver);
        eventManager.unregister(1655, eventObserver);
    }

    @Override
    public void onDestroyView() {
        // Density is restored before super.onDestroyView, and the view cache is cleared afterwards
        // so a recreated view never gets views from the old one.
        Activity activity = getActivity();
        if (activity != null) {
            syncDensity(activity);
        }

        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    private void syncDensity(final Activity activity) {
        // Resources.getSystem metrics are not scaled by applyDensity, so they hold the values to
        // restore.
        final DisplayMetrics systemDM = Resources.getSystem().getDisplayMetrics();
        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = systemDM.density;
        activityDisplayMetrics.densityDpi = systemDM.densityDpi;
    }

    @Override
    protected void onFindViews(View view) {
        super.onFindViews(view);
        // Logs a click event, then opens RewardEntryFragment with the comic id and name; square
        // and land are null without arguments and empty strings when only the keys are missing.
        _$_findCachedViewById(ViewIds.do_reward).setOnClickListener(v -> {
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("page_id", getPageName());
            params.put("mod_id","10390001");
            params.put("mod_name","buttontools");
            params.put("button_id","reward");
            BeaconWrapper.trackEventWithParams("OnPageClick",params);
            RewardEntryFragment.Companion.showFromFragment(RewardRankingFragment.this, comicId, comicName,
                    getArguments() != null ? getArguments().getString("square", "") : null,
                    getArguments() != null ? getArguments().getString("land", "") : null, true);
        });

        // The title bar starts fully transparent and the scroll listener fades it in.
        _$_findCachedViewById(ViewIds.title_bar).setAlpha(0);
        ((RecyclerView) _$_findCachedViewById(ViewIds.reward_ranking_list)).addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Summed from dy deltas rather than read from the RecyclerView, so it is only correct
            // if every scroll passes through this listener.
            private int scrollY = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalHeight = getTitleHeight();
                scrollY += dy;
                // Alpha rises linearly with scroll: with titleHeight 198, scrollY 99 gives 0.5 and
                // anything from 198 up gives 1. At exactly 0 it returns before logging.
                if (scrollY == 0) {
                    _$_findCachedViewById(ViewIds.title_bar).setAlpha(0);
                    return;
                } else if (scrollY >= totalHeight) {
                    _$_findCachedViewById(ViewIds.title_bar).setAlpha(1);
                } else {
                    _$_findCachedViewById(ViewIds.title_bar).setAlpha(scrollY/(1.0f*totalHeight));
                }
                AppLog.logi("header:"+getHeaderHeight()+" title:"+getTitleHeight()+" scrollYHeight:"+scrollY+" alpha:"+_$_findCachedViewById(ViewIds.title_bar).getAlpha(),"dev");
            }
        });

        ((RecyclerView) _$_findCachedViewById(ViewIds.reward_ranking_list)).setAdapter(getAdapter());

        // Runs every time the views are found, so a recreated view reloads from page 1.
        loadInitialData();

        // Retry shows the loading layout again and repeats the whole initial load.
        _$_findCachedViewById(ViewIds.ibldl_error_touch_retry_text).setOnClickListener((toRetry) -> {
            View loadingLayout = _$_findCachedViewById(ViewIds.ibldl_loading_layout);
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            loadInitialData();
        });
    }

    /**
     * Both requests must emit before zip produces a CombinedData; with delayError false, an error
     * from either one ends the stream in onError. The doOnError steps only log, so errors still
     * propagate.
     */
    private void loadInitialData() {
        // load base info
        Observable<BaseResult<RewardBaseUserInfo>> rewardBaseInfo = RetrofitManager
                .getInstance()
                .createService(RewardApi.class)
                .getBaseInfo(String.valueOf(comicId))
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable el) {
                        AppLog.logi("rewardBaseInfo " + el.getMessage(), getTAG());
                    }
                });

        // load ranking list
        page = 1;
        Observable<BaseResult<RewardRankingInfo>> rewardRankingList = RetrofitManager
                .getInstance()
                .createService(RewardApi.class)
                .getRankingList(String.valueOf(comicId), page)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable el) {
                        AppLog.logi("rankingList " + el.getMessage(), getTAG());
                    }
                });

        // CombinedDataCombiner pairs one base result with one ranking result.
        Observable.zip(rewardBaseInfo, rewardRankingList, CombinedDataCombiner.INSTANCE, false).
                doOnError(new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable el) {
                        AppLog.logi(String.valueOf(el.getMessage()), getTAG());
                    }
                }).
                compose(SchedulerProviders.applySchedulers(RewardRankingFragment.this)).
                subscribe(new Observer<CombinedData>() {

            @Override
            public void onNext(final CombinedData combinedData) {
                // The loading layout is hidden whatever the result.
                View loadingLayout = _$_findCachedViewById(ViewIds.ibldl_loading_layout);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                AppLog.logi(String.valueOf(combinedData.getBaseInfo()), getTAG());
                AppLog.logi(String.valueOf(combinedData.getRankingInfo()), getTAG());

                // Neither request produced data: the error layout appears only if nothing has been
                // shown yet (no user info and an empty list), so an earlier successful load stays
                // on screen.
                if (combinedData.getBaseInfo() == null &&
                    (combinedData.getRankingInfo() == null || combinedData.getRankingInfo().data == null)) {

                    if (getUserInfo() == null && AppUtils.isListEmpty(getRankingList())) {
                        View errorLayout = _$_findCachedViewById(ViewIds.ibldl_error_layout);
                        if (errorLayout != null) {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    userInfo = combinedData.getBaseInfo();
                    return;
                }

                // At least one request has data, so error and no-data views are hidden before the
                // content is filled in.
                View errorLayout = _$_findCachedViewById(ViewIds.ibldl_error_layout);
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.GONE);
                }
                _$_findCachedViewById(ViewIds.ibldl_no_data_layout).setVisibility(View.GONE);

                // Without base info the previous header user data is left unchanged.
                if (combinedData.getBaseInfo() != null) {
                    updateHeader(combinedData.getBaseInfo());
                }

                if (combinedData.getRankingInfo() != null && combinedData.getRankingInfo().data != null) {
                    // A non-empty rank list replaces the whole list; an empty one leaves the old
                    // content and shows the no-data layout.
                    if (!AppUtils.isListEmpty(combinedData.getRankingInfo().data.rank_list)) {
                        getRankingList().clear();
                        // The first three entries go to the header and the rest to the list: 10
                        // entries give 3 header slots and 7 rows, while 2 entries all go to the
                        // header and leave the list empty.
                        if (combinedData.getRankingInfo().data.rank_list.size() >= 3) {
                            getHeaderLayout().setTopRankings(combinedData.getRankingInfo().data.rank_list.subList(0, 3));
                            getRankingList().addAll(combinedData.getRankingInfo().data.rank_list.subList(3, combinedData.getRankingInfo().data.rank_list.size()));
                        } else {
                            getHeaderLayout().setTopRankings(combinedData.getRankingInfo().data.rank_list);
                        }

                        getAdapter().setList(getRankingList());

                        // The page only advances when the server reports a next page; otherwise
                        // load-more is ended so no further requests are made.
                        if(combinedData.getRankingInfo().data.has_next_page == 1) {
                            page++;
                            getAdapter().getLoadMoreModule().loadMoreComplete();
                        } else {
                            getAdapter().getLoadMoreModule().loadMoreEnd(false);
                        }
                    } else {
                        _$_findCachedViewById(ViewIds.ibldl_no_data_layout).setVisibility(View.VISIBLE);
                    }
                }

                // Remembered even when null, which happens when only the ranking request had data.
                userInfo = combinedData.getBaseInfo();
            }

            @Override
            public void onError(final Throwable ex) {
                // Shows the error layout in place of loading and no-data, and marks load-more as
                // failed.
                View loadingLayout = _$_findCachedViewById(ViewIds.ibldl_loading_layout);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                View noDataLayout = _$_findCachedViewById(ViewIds.ibldl_no_data_layout);
                if (noDataLayout != null) {
                    noDataLayout.setVisibility(View.GONE);
                }
                View errorLayout = _$_findCachedViewById(ViewIds.ibldl_error_layout);
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
                AppLog.logi(String.valueOf(ex.getMessage()), getTAG());
                getAdapter().getLoadMoreModule().loadMoreFail();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    /**
     * Requests the current page and appends it to the list; the top three were already taken by
     * the header, so rows are added unsplit. On failure the page is not advanced, so the next
     * load-more asks for the same page again.
     */
    private void fetchNextRankingPage() {
        RetrofitManager.getInstance()
                .createService(RewardApi.class)
                .getRankingList(String.valueOf(comicId), page)
                .compose(SchedulerProviders.applySchedulers(RewardRankingFragment.this))
                .subscribe(new Observer<BaseResult<RewardRankingInfo>>() {
                    @Override
                    public void onNext(BaseResult<RewardRankingInfo> t) {
                        // A response without data counts as a failed load.
                        if (t.data == null) {
                            getAdapter().getLoadMoreModule().loadMoreFail();
                            return;
                        }
                        getAdapter().addData(t.data.rank_list);
                        if(t.data.has_next_page == 1) {
                            page++;
                            getAdapter().getLoadMoreModule().loadMoreComplete();
                        } else {
                            getAdapter().getLoadMoreModule().loadMoreEnd(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        getAdapter().getLoadMoreModule().loadMoreFail();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });
    }

    private long enterTime;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_reward_ranking;
    }

    @Override
    protected String getPageName() {
        return "RewardRankPage";
    }

    @Override
    public void onPause() {
        super.onPause();

        // du is the time in milliseconds since enterTime; for example, entering at 1000 and
        // pausing at 6000 reports 5000. Resetting enterTime afterwards makes the next pause
        // measure from this one.
        long pauseTime = System.currentTimeMillis();
        long du = pauseTime - enterTime;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page_id", getPageName());
        params.put("mod_id","10390000");
        params.put("mod_name","entire");
        params.put("context_type","comic");
        params.put("context_id",String.valueOf(comicId));
        params.put("item_type","comic");
        params.put("item_id",String.valueOf(comicId));
        params.put("du",String.valueOf(du));
        params.put("button_id", "reward");
        BeaconWrapper.trackEventWithParams("OnPage", params);
        enterTime = System.currentTimeMillis();
    }

    /**
     * The first call runs RankingAdapterInitializer; later calls return the same adapter.
     */
    public RewardRankingAdapter getAdapter() {
        return (RewardRankingAdapter) adapter.getValue();
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getTitleHeight() {
        return titleHeight;
    }

    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
    }

    public String getTAG() {
        return tag;
    }

    public Long getComicId() {
        return comicId;
    }

    public String getComicName() {
        return comicName;
    }

    @NonNull
    public List<RewardRankingInfo.RankingItemInfo> getRankingList() {
        return rankingList;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public RewardBaseUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(RewardBaseUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @NonNull
    public RewardRankingHeaderLayout getHeaderLayout() {
        return headerLayout;
    }

    public void setHeaderLayout(@NonNull RewardRankingHeaderLayout rewardRankingHeaderLayout) {
        headerLayout = rewardRankingHeaderLayout;
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 66 dp at density
     * 2.75 is 181.5, which becomes 182. This uses the density set by applyDensity.
     */
    private final int dpToPx(int dp) {
        Resources r = getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fills the fragment's own user bar, then passes the same info to the header layout, which
     * must already exist.
     */
    private final void updateHeader(RewardBaseUserInfo info) {
        fillUserInfo(info);
        RewardRankingHeaderLayout headerLayout = this.headerLayout;
        headerLayout.setUserInfo(info);
    }

    private final void fillUserInfo(RewardBaseUserInfo info) {

        // Every field is null-guarded, so a null info hides the user container and shade and
        // leaves the texts null.
        RewardBaseUserInfo.UserData userData = info != null ? info.user_data : null;
        String userIconUrl = userData != null ? userData.avatar : null;
        String userFrameUrl = userData != null ? userData.avatar_frame : null;

        _$_findCachedViewById(ViewIds.user_info_container).setVisibility(info != null ? View.VISIBLE : View.GONE);
        _$_findCachedViewById(ViewIds.bottom_shade).setVisibility(info != null ? View.VISIBLE : View.GONE);

        // The default avatar is shown until loading finishes, and the listener puts the loaded
        // bitmap into the same view.
        GlideImageLoader.loadWithSource((RoundedImageView) _$_findCachedViewById(ViewIds.riv_icon), userIconUrl,
                R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        super.onSuccess(bitmap);
                        ((RoundedImageView) _$_findCachedViewById(ViewIds.riv_icon)).setImageBitmap(bitmap);
                    }
                });

        GlideImageLoader.load((ImageView) _$_findCachedViewById(ViewIds.shade), userFrameUrl, false);
        ((TextView) _$_findCachedViewById(ViewIds.name)).setText(userData != null ? userData.nickname : null);
        Activity activity = getActivity();
        ((TextView) _$_findCachedViewById(ViewIds.coin_info)).setText(activity != null
                ? activity.getString(R.string.fmt_coins_amount2, userData != null ? userData.reward_coins : null) : null);
        TextView rankingNum = (TextView) _$_findCachedViewById(ViewIds.ranking_num);
        // A rank of -1 shows "NO.99+" in one colour; any other value, including the 0 used when
        // userData is null, goes to the numbered branch.
        if ((userData != null ? userData.rank : 0) == -1) {
            rankingNum.setTextColor(Color.parseColor("#9C9AAC"));
            rankingNum.setText("NO.99+");
        } else {
            rankingNum.setTextColor(Color.parseColor("#FF8C75"));
            rankingNum.setText("NO." + (userData != null ? userData.rank : null));
        }
    }

    /**
     * Factory given to LazyKt.lazy; it runs once, on the first getAdapter call.
     */
    private final class RankingAdapterInitializer extends Lambda<RewardRankingAdapter> implements Function0<RewardRankingAdapter> {

        RankingAdapterInitializer() {
            super(0);
        }

        @Override
        public final RewardRankingAdapter invoke() {
            RewardRankingAdapter rewardRankingAdapter = new RewardRankingAdapter(R.layout.item_reward_ranking,
                    getRankingList());

            rewardRankingAdapter.getLoadMoreModule().setLoadMoreView(new RankingHeaderProvider());
            // load more
            rewardRankingAdapter.getLoadMoreModule().setAutoLoadMore(true);
            // Load-more triggers on its own and also when the first page does not fill the screen.
            rewardRankingAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
            // Each load-more request fetches the page currently stored in page.
            rewardRankingAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public final void onLoadMore() {
                    fetchNextRankingPage();
                }
            });

            // The header is created here, so getHeaderLayout is usable only after the adapter is
            // built.
            setHeaderLayout(new RewardRankingHeaderLayout(getActivity()));
            rewardRankingAdapter.addHeaderView(getHeaderLayout());

            // Posted so it runs after layout, when heights are measured; a height of 0 falls back
            // to 394 dp for the header and 66 dp for the title.
            getHeaderLayout().post(new Runnable() {
                @Override
                public final void run() {
                    setHeaderHeight(getHeaderLayout().getHeight() > 0 ? getHeaderLayout().getHeight() : dpToPx(394));
                    View titleView = RewardRankingFragment.this._$_findCachedViewById(ViewIds.title_bar);
                    setTitleHeight(titleView.getHeight());
                    if (getTitleHeight() == 0)
                        setTitleHeight(dpToPx(66));
                }
            });

            // Clicks on the header's comic info do nothing.
            getHeaderLayout().setComicInfoClickCallback(NoOpRunnable.INSTANCE);
            return rewardRankingAdapter;
        }
    }

    /**
     * Maps view ids to the views found for them; it is created on first lookup.
     */
    private HashMap viewCache;

    /**
     * Empties the cache but keeps the map for the next view.
     */
    public void _$_clearFindViewByIdCache() {
        HashMap _$_hashMap = this.viewCache;
        if (_$_hashMap != null) {
            _$_hashMap.clear();
            return;
        }

    }

    /**
     * Returns the cached view or looks it up under the fragment's root view and caches it. Without
     * a root view it returns null and caches nothing; an id that finds nothing is stored as null
     * and looked up again on the next call.
     */
    public View _$_findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        HashMap _$_hashMap = this.viewCache;
        View view = (View) _$_hashMap.get(i);
        if (view == null) {
            view = getView();
            if (view == null) {
                return null;
            }
            view = view.findViewById(i);
            _$_hashMap.put(i, view);
        }

        return view;
    }
}
