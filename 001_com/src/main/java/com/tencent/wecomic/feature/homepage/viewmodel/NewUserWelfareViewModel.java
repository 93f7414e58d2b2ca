/*
 * Fetches two lists for the new-user page, a recommended-read list and a limit-free list, from the
 * same Retrofit service and publishes each result through its own LiveData field. Each load method
 * has its own busy flag, so a second call is ignored while that request is pending. The two flags
 * are independent, so both lists can load at the same time. Requests run on the io scheduler and
 * results arrive on the main thread. Observers receive the response data on success and null on
 * any failure.
 */
package com.tencent.wecomic.feature.homepage.viewmodel;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.feature.homepage.data.api.NewUserWelfareService;
import com.tencent.wecomic.feature.homepage.data.bean.NewUserResultData;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.base2.LoadingViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class NewUserWelfareViewModel extends LoadingViewModel {

    /**
     * Holds the last recommended-read result. Null means the response body was missing or
     * unsuccessful, or the request failed.
     */
    public final MutableLiveData<NewUserResultData> mRecommendReadData = new MutableLiveData<>();
    public final MutableLiveData<NewUserResultData> mLimitFreeData = new MutableLiveData<>();
    /**
     * Set before a request starts and cleared by both subscriber callbacks and by doFinally.
     */
    boolean mIsRecommendLoading;
    boolean mIsLimitFreeLoading;

    /**
     * Skips the request while one is in flight. The flag is cleared when the request succeeds,
     * fails or is disposed, so a request that never ends keeps later calls blocked.
     */
    public void loadRecommendReadData(Fragment fragment, boolean isLogin) {
        if (mIsRecommendLoading) {
            return;
        }
        mIsRecommendLoading = true;

        RetrofitManager.getInstance()
                .createService(NewUserWelfareService.class)
                .loadRecommendReadData(WeComicsApp.getInstance().getLocaleTag(), WeComicsApp.getInstance().getAccountManager().getUserId(), isLogin ? 0 : 1)
                .subscribeOn(SchedulerProviders.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .doFinally(() -> mIsRecommendLoading = false)
                .subscribe(
                        maDataResponse -> {
                            // setValue can be used here because observeOn has moved this callback
                            // to the main thread. A null body or an unsuccessful result publishes
                            // null.
                            mRecommendReadData.setValue((maDataResponse.body() != null && maDataResponse.body().isSuccessful()) ?
                                    maDataResponse.body().data : null);
                            mIsRecommendLoading = false;
                        }, throwable -> {
                            // Errors also publish null, so observers see the same value for a
                            // network failure and for an unsuccessful response.
                            mRecommendReadData.postValue(null);
                            mIsRecommendLoading = false;
                        });
    }

    /**
     * Same flow as loadRecommendReadData, but against the limit-free endpoint, publishing to
     * mLimitFreeData and guarded by mIsLimitFreeLoading. A call made while that flag is set
     * returns without sending a request.
     */
    public void loadLimitFreeData(Fragment fragment, boolean isLogin) {
        if (mIsLimitFreeLoading) {
            return;
        }
        mIsLimitFreeLoading = true;

        RetrofitManager.getInstance()
                .createService(NewUserWelfareService.class)
                .loadLimitFreeData(WeComicsApp.getInstance().getLocaleTag(), WeComicsApp.getInstance().getAccountManager().getUserId(), isLogin ? 0 : 1)
                .subscribeOn(SchedulerProviders.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .doFinally(() -> mIsLimitFreeLoading = false)
                .subscribe(
                        maDataResponse -> {
                            mLimitFreeData.setValue((maDataResponse.body() != null && maDataResponse.body().isSuccessful()) ?
                                    maDataResponse.body().data : null);
                            mIsLimitFreeLoading = false;
                        }, throwable -> {
                            mLimitFreeData.postValue(null);
                            mIsLimitFreeLoading = false;
                        });
    }
}
