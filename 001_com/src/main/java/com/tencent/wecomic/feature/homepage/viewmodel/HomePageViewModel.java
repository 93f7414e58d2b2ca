/*
 * Loads the paged home feed and single-module data, and hands results to the UI through LiveData.
 * Each feed request carries a cursor made of the page number, the last module id and the last
 * module position. subscribeResult moves the cursor forward after a success, loadNetData resets or
 * advances it, and setErrorResult steps the page back after a failed load-more. Results go to
 * mRefreshDataList or mLoadMoreDataList depending on the isRefresh flag, and errors go to mErrorSr
 * as text.
 */
package com.tencent.wecomic.feature.homepage.viewmodel;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import retrofit2.Response;

public class HomePageViewModel extends LoadingViewModel {

    public final MutableLiveData<HomePageResultData> mRefreshDataList = new MutableLiveData<>();

    public final MutableLiveData<HomePageResultData> mLoadMoreDataList = new MutableLiveData<>();

    public final MutableLiveData<String> mErrorSr = new MutableLiveData<>();

    public final MutableLiveData<HomePageModuleData> mHomePageModuleData = new MutableLiveData<>();

    int mPageNum = 1;

    int mLastModuleId = 0;

    private int mLastModulePos = 0;

    private void resetPageInfo() {
        mPageNum = 1;
        mLastModuleId = 0;
        mLastModulePos = 0;
    }

    /**
     * Callers pass isRefresh here. For a load-more (false), this undoes the page step from
     * loadNetData, so a retry asks for the same page. A refresh leaves the reset cursor as it is.
     */
    private void setErrorResult(boolean needResetPageInfo, String errMsg) {
        if (!needResetPageInfo) {
            mPageNum--;
        }
        mErrorSr.postValue(errMsg);
    }

    @SuppressLint("CheckResult")
    private void subscribeResult(Observable<Response<BaseResult<HomePageResultData>>> observable, Fragment fragment, boolean isRefresh) {
        // Work runs on the io scheduler and the result comes back on the main thread. The stream
        // is disposed when the fragment reaches ON_DESTROY, so no result is handled after that.
        observable.subscribeOn(SchedulerProviders.io()).observeOn(AndroidSchedulers.mainThread()).compose(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)).subscribe(
                new Consumer<Response<BaseResult<HomePageResultData>>>() {
                    @Override
                    public void accept(Response<BaseResult<HomePageResultData>> result) {
                        if (result.body() != null) {
                            // A body that is unsuccessful or has no data reports an error only
                            // when error_code is non-zero. Otherwise it returns silently and the
                            // cursor stays unchanged.
                            if (!result.body().isSuccessful() || result.body().data == null) {
                                if (result.body().error_code != 0) {
                                    setErrorResult(isRefresh, WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                                }
                                return;
                            }
                            HomePageResultData mHomePageResultData = result.body().data;
                            String mCacheStatus = result.body().getHeader(result, "wecomics_android_from_cache");
                            if (!TextUtils.isEmpty(mCacheStatus)) {
                                // Boolean.valueOf gives true only for "true" in any letter case;
                                // any other non-empty value sets false.
                                mHomePageResultData.isFromCache = Boolean.valueOf(mCacheStatus);
                            }
                            if (isRefresh) {
                                mRefreshDataList.postValue(mHomePageResultData);
                            } else {
                                mLoadMoreDataList.postValue(mHomePageResultData);
                            }
                            // The cursor for the next page comes from the last module. A list
                            // ending with module_id 12 at position 5 makes the next request send
                            // last_module_id=12 and last_module_pos=5; a null or empty list sets
                            // both to 0.
                            mLastModuleId = mHomePageResultData.homePageModuleDataList == null
                                            || mHomePageResultData.homePageModuleDataList.isEmpty() ? 0
                                    : mHomePageResultData.homePageModuleDataList.get(mHomePageResultData.homePageModuleDataList.size() - 1).moduleId;
                            mLastModulePos = mHomePageResultData.homePageModuleDataList == null
                                             || mHomePageResultData.homePageModuleDataList.isEmpty() ? 0
                                    : mHomePageResultData.homePageModuleDataList.get(mHomePageResultData.homePageModuleDataList.size() - 1).position;
                        } else {
                            // Retrofit gives a null body for non-2xx HTTP responses, which ends up
                            // here.
                            setErrorResult(isRefresh, WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                        }
                    }
                }, error -> setErrorResult(isRefresh, error.getMessage()));
    }

    /**
     * Reads the cursor fields at call time, so they must be set before this is called.
     */
    public Observable<Response<BaseResult<HomePageResultData>>> getDataObservable(@CachePolicy int cacheType) {
        return RetrofitManager.getInstance().createService(HomePageService.class).getHomePageData(WeComicsApp.getInstance().getLocaleTag(), mPageNum, mLastModuleId, mLastModulePos,
                cacheType);
    }

    @SuppressLint("CheckResult")
    public void initData(Fragment fragment, boolean isRefresh) {
        // Chooses cache policy 0 when the network is unavailable and 1 otherwise. Unlike
        // loadNetData, it leaves the cursor untouched.
        int mCacheType = AppUtils.isNetworkUnavailable(fragment.getContext()) ? 0 : 1;
        subscribeResult(getDataObservable(mCacheType), fragment, isRefresh);
    }

    public void loadNetData(Fragment fragment, boolean isRefresh) {
        // A refresh starts over from page 1 with a zero cursor, and a load-more moves to the next
        // page before building the request. Both use cache policy 0.
        if (isRefresh) {
            resetPageInfo();
        } else {
            mPageNum += 1;
        }
        subscribeResult(getDataObservable(0), fragment, isRefresh);
    }

    @SuppressLint("CheckResult")
    public void requestModuleData(Fragment fragment, String linkUrl, int moduleId) {
        // linkUrl becomes the request URL through @Url, with module_id added as a query parameter.
        RetrofitManager.getInstance().createService(HomePageService.class).requestModuleData(linkUrl, moduleId).subscribeOn(SchedulerProviders.io()).compose(
                SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<Response<BaseResult<HomePageModuleData>>>() {
            @Override
            public void accept(Response<BaseResult<HomePageModuleData>> result) {
                // Failures and empty bodies are ignored, and errors are only printed. The value is
                // posted with postValue, so it may come from any thread.
                if (result.body() != null && result.body().isSuccessful() && result.body().data != null) {
                    mHomePageModuleData.postValue(result.body().data);
                }
            }
        }, Throwable::printStackTrace);
    }
}
