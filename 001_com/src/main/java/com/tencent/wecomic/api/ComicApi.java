/*
 * Retrofit service interface for the comic endpoints: app startup info, a paged recommendation
 * list, unlocking a chapter by watching an ad, reporting reading time, and a switch list. Four of
 * the five methods return RxJava Observables. Those results are decoded as BaseResult, except the
 * switch list, which is a raw body. The recommendation result is wrapped in Response so the caller
 * can also read the HTTP status and headers. The reading-time report returns a plain Call that the
 * caller must execute or enqueue itself.
 */
package com.tencent.wecomic.api;

import com.tencent.wecomic.bean.ExploreBean;
import com.tencent.wecomic.bean.StartUpBean;
import com.tencent.wecomic.bean.UnlockResult;
import com.tencent.wecomic.net.bean.BaseResult;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ComicApi {

    /**
     * APP启动信息
     *
     * @return APP启动信息
     */
    @GET("api/v1.6.0/Startup/getStartup")
    Observable<BaseResult<StartUpBean>> getStartup();

    /**
     * 获取推荐漫画信息
     *
     * @return 推荐漫画信息
     */
    @GET("api/v1.2.8/recommend/comic")
    Observable<Response<BaseResult<ExploreBean>>> getRecommendComics(@Query("page") int page);

    /**
     * 通过看广告解锁章节
     */
    @FormUrlEncoded
    @POST("api/v1.6.0/Pay/chapterBuyByAD")
    Observable<BaseResult<List<UnlockResult>>> buyChapterWithAd(@Field("comic_id") String comic_id, @Field("chapter_id") String chapter_id);

    /**
     * 上报阅读时长
     */
    @FormUrlEncoded
    @POST("api/v1.5.0/Report/readingTime")
    Call<ResponseBody> reportReadingTime(@Field("comic_id") String comic_id,
                                   @Field("chapter_id") String chapter_id,
                                   @Field("duration") String duration);

    /**
     * This path has no api/ version prefix, and its body is handed back undecoded for the caller
     * to parse.
     */
    @GET("v1/UserSwitch/getSwitchList")
    Observable<ResponseBody> getSwitchList();
}
