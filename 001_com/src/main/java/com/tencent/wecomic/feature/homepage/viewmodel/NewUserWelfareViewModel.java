package com.tencent.wecomic.feature.homepage.viewmodel;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.v;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.feature.homepage.data.api.NewUserWelfareService;
import com.tencent.wecomic.feature.homepage.data.bean.NewUserResultData;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.base.viewmodel.BaseViewModel;

public class NewUserWelfareViewModel extends BaseViewModel {

    public final v<NewUserResultData> mRecommendReadData = new v<>();
    public final v<NewUserResultData> mLimitFreeData = new v<>();
    boolean mIsRecommendLoading;
    boolean mIsLimitFreeLoading;

    /**
     * Skips the request while one is in flight. The flag is cleared only in the success or error
     * callback, so a request that never ends keeps later calls blocked.
     */
    public void loadRecommendReadData(Fragment fragment, boolean isLogin) {
        if (mIsRecommendLoading) {
            return;
        }
        mIsRecommendLoading = true;

        RetrofitManager.getInstance()
                .createService(NewUserWelfareService.class)
                .loadRecommendReadData(WeComicsApp.getInstance().getUid(), WeComicsApp.getInstance().getAccountManager().getToken(), isLogin ? 0 : 1)
                .P(f.a.v.a.b())
                .D(f.a.n.b.a.a())
                .l(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .M(
                        maDataResponse -> {
                            // A missing body or an unsuccessful result posts null, so observers
                            // must treat null as "no data" whether the request failed or not.
                            mRecommendReadData.n((maDataResponse.a() != null && maDataResponse.a().isSuccessful()) ?
                                    maDataResponse.a().data : null);
                            mIsRecommendLoading = false;
                        }, throwable -> {
                            mRecommendReadData.l(null);
                            mIsRecommendLoading = false;
                        });
    }

    /**
     * Same in-flight guard as the recommend load, kept with its own flag so both loads can run at
     * the same time.
     */
    public void loadLimitFreeData(Fragment fragment, boolean isLogin) {
        if (mIsLimitFreeLoading) {
            return;
        }
        mIsLimitFreeLoading = true;

        RetrofitManager.getInstance()
                .createService(NewUserWelfareService.class)
                .loadLimitFreeData(WeComicsApp.getInstance().getUid(), WeComicsApp.getInstance().getAccountManager().getToken(), isLogin ? 0 : 1)
                .P(f.a.v.a.b())
                .D(f.a.n.b.a.a())
                .l(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .M(
                        maDataResponse -> {
                            // Null is posted when the body is missing or the result is
                            // unsuccessful.
                            mLimitFreeData.n((maDataResponse.a() != null && maDataResponse.a().isSuccessful()) ?
                                    maDataResponse.a().data : null);
                            mIsLimitFreeLoading = false;
                        }, throwable -> {
                            mLimitFreeData.l(null);
                            mIsLimitFreeLoading = false;
                        });
    }
}
