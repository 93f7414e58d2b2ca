package com.tencent.wecomic.feature.homepage.viewmodel;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.j_2;
import androidx.lifecycle.w;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base2.LoadingViewModel;
import com.tencent.wecomic.feature.homepage.data.api.HomePageService;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageModuleData;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageResultData;
import com.tencent.wecomic.net.ann.CachePolicy;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.util2.AppUtils;

import g.a.f_2;
import g.a.q.d_2;

import m.m_2;

public class HomePageViewModel extends LoadingViewModel {

    public final w<HomePageResultData> mRefreshDataList = new w<>();

    public final w<HomePageResultData> mLoadMoreDataList = new w<>();

    public final w<String> mErrorSr = new w<>();

    public final w<HomePageModuleData> mHomePageModuleData = new w<>();

    /**
     * Pages start at 1. loadNetData raises this before a load-more request, and setErrorResult
     * lowers it again on failure.
     */
    int mPageNum = 1;

    int mLastModuleId = 0;

    private int mLastModulePos = 0;

    private void resetPageInfo() {
        mPageNum = 1;
        mLastModuleId = 0;
        mLastModulePos = 0;
    }

    /**
     * When needResetPageInfo is false, meaning a load-more, the page number is stepped back so the
     * same page is requested on the next try. On refresh it stays at 1.
     */
    private void setErrorResult(boolean needResetPageInfo, String errMsg) {
        if (!needResetPageInfo) {
            mPageNum--;
        }
        mErrorSr.a(errMsg);
    }

    @SuppressLint("CheckResult")
    private void subscribeResult(f_2<m_2<BaseResult<HomePageResultData>>> observable, Fragment fragment, boolean isRefresh) {
        // The work runs on io and the result arrives on the main thread. The subscription ends at
        // the fragment's ON_DESTROY, so no result is delivered to a destroyed view.
        observable.b(SchedulerProviders.io()).a(g.a.n.b.a.a()).a(SchedulerProviders.bindUntilEvent(fragment, j_2.b.ON_DESTROY)).a(
                new d_2<m_2<BaseResult<HomePageResultData>>>() {
                    @Override
                    public void accept(m_2<BaseResult<HomePageResultData>> result) {
                        if (result.a() != null) {
                            if (!result.a().isSuccessful() || result.a().data == null) {
                                // A failed or empty body with error code 0 is dropped silently,
                                // without an error message and without rolling the page number
                                // back.
                                if (result.a().error_code != 0) {
                                    setErrorResult(isRefresh, WeComicsApp.v().getResources().getString(R.string.bldl_error_touch_retry));
                                }
                                return;
                            }
                            HomePageResultData mHomePageResultData = result.a().data;
                            // Only a non-empty header changes isFromCache. Any value other than
                            // "true", ignoring case, gives false.
                            String mCacheStatus = result.a().getHeader(result, "wecomics_android_from_cache");
                            if (!TextUtils.isEmpty(mCacheStatus)) {
                                mHomePageResultData.isFromCache = Boolean.valueOf(mCacheStatus);
                            }
                            // The result is posted before the cursor is updated. Observers
                            // therefore see new data while mLastModuleId still holds the previous
                            // page's value.
                            if (isRefresh) {
                                mRefreshDataList.a(mHomePageResultData);
                            } else {
                                mLoadMoreDataList.a(mHomePageResultData);
                            }
                            // An empty or missing module list resets the cursor to 0. For example,
                            // if the last module has id 42 at position 7, the next page sends 42
                            // and 7.
                            mLastModuleId = mHomePageResultData.homePageModuleDataList == null
                                            || mHomePageResultData.homePageModuleDataList.isEmpty() ? 0
                                    : mHomePageResultData.homePageModuleDataList.get(mHomePageResultData.homePageModuleDataList.size() - 1).moduleId;
                            mLastModulePos = mHomePageResultData.homePageModuleDataList == null
                                             || mHomePageResultData.homePageModuleDataList.isEmpty() ? 0
                                    : mHomePageResultData.homePageModuleDataList.get(mHomePageResultData.homePageModuleDataList.size() - 1).position;
                        } else {
                            // A null body, such as from a non-2xx HTTP response, is reported like
                            // a failure.
                            setErrorResult(isRefresh, WeComicsApp.v().getResources().getString(R.string.bldl_error_touch_retry));
                        }
                    }
                }, error -> setErrorResult(isRefresh, error.getMessage()));
    }

    public f_2<m_2<BaseResult<HomePageResultData>>> getDataObservable(@CachePolicy int cacheType) {
        return RetrofitManager.getInstance().createService(HomePageService.class).getHomePageData(WeComicsApp.v().l(), mPageNum, mLastModuleId, mLastModulePos,
                cacheType);
    }

    @SuppressLint("CheckResult")
    public void initData(Fragment fragment, boolean isRefresh) {
        // Without a network this asks for cache type 0; otherwise it asks for 1. The page cursor
        // is not changed here.
        int mCacheType = AppUtils.isNetworkUnavailable(fragment.getContext()) ? 0 : 1;
        subscribeResult(getDataObservable(mCacheType), fragment, isRefresh);
    }

    public void loadNetData(Fragment fragment, boolean isRefresh) {
        if (isRefresh) {
            resetPageInfo();
        } else {
            mPageNum += 1;
        }
        // Network loads always pass cache type 0, whatever the network state.
        subscribeResult(getDataObservable(0), fragment, isRefresh);
    }

    @SuppressLint("CheckResult")
    public void requestModuleData(Fragment fragment, String linkUrl, int moduleId) {
        // Here the ON_DESTROY binding comes before the switch to the main thread, the reverse of
        // subscribeResult.
        RetrofitManager.getInstance().createService(HomePageService.class).requestModuleData(linkUrl, moduleId).b(SchedulerProviders.io()).a(
                SchedulerProviders.bindUntilEvent(fragment, j_2.b.ON_DESTROY)).a(g.a.n.b.a.a()).a(
                new d_2<m_2<BaseResult<HomePageModuleData>>>() {
            @Override
            public void accept(m_2<BaseResult<HomePageModuleData>> result) {
                // Failures and empty bodies are ignored, and errors are only printed. The value is
                // posted with b, so it may come from any thread.
                if (result.a() != null && result.a().isSuccessful() && result.a().data != null) {
                    mHomePageModuleData.b(result.a().data);
                }
            }
        }, Throwable::printStackTrace);
    }
}
