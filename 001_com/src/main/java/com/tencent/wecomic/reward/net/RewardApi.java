/*
 * Retrofit endpoints for the reward feature: the list of reward amounts, a comic's base reward
 * info, sending a reward and the paged ranking list. The three reads return Observables of
 * BaseResult. The reward call returns a raw Call, so its JSON body is parsed by the caller, as
 * RewardSubmitter does.
 */
package com.tencent.wecomic.reward.net;

import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.reward.bean.RewardBaseUserInfo;
import com.tencent.wecomic.reward.bean.RewardQuantityInfo;
import com.tencent.wecomic.reward.bean.RewardRankingInfo;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RewardApi {
    /**
     * 获取打赏的数据
     */
    @GET("api/v1.6.0/Reward/getGradeList")
    Observable<BaseResult<RewardQuantityInfo>> getGradeList();

    /**
     * 获取基本信息
     */
    @GET("api/v1.6.0/Reward/getBaseInfo")
    Observable<BaseResult<RewardBaseUserInfo>> getBaseInfo(@Query("comic_id") String num);

    /**
     * 打赏
     */
    @FormUrlEncoded
    @POST("api/v1.6.0/Reward/reward")
    Call<ResponseBody> reward(@Field("comic_id") String comicId,
                        @Field("coins") Integer coinsNum);

    /**
     * 获取排行榜
     */
    @GET("api/v1.6.0/Reward/getRankingList")
    Observable<BaseResult<RewardRankingInfo>> getRankingList(@Query("comic_id") String cid, @Query("page") Integer page);
}
