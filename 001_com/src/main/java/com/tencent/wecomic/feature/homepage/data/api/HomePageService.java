/*
 * Retrofit interface for the home page: a paged feed request, a fetch of one module's data from a
 * URL given at call time, and two form posts that add or remove a comic from the collection. The
 * two GET calls wrap their results in Response, so callers can read the headers as well as the
 * BaseResult body.
 */
package com.tencent.wecomic.feature.homepage.data.api;

import com.tencent.wecomic.feature.homepage.data.bean.HomePageModuleData;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageResultData;
import com.tencent.wecomic.net.ann.CachePolicy;
import com.tencent.wecomic.net.bean.BaseResult;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface HomePageService {

    /**
     * The caller supplies the paging cursor: the view model sends the page number and the
     * module_id and position of the last module it received, with page 1 and both last-module
     * values 0 on a fresh load.
     */
    @GET("api/v1.6.0/HomePage/getHomePageData")
    Observable<Response<BaseResult<HomePageResultData>>> getHomePageData(@Query("lan") String appLanguageId,
                                                             @Query("page") int pageId, @Query("last_module_id") int lastModuleId,
                                                             @Query("last_module_pos") int lastModulePos,
                                                             @CachePolicy @Query("cache_placeholder") int cacheType);

    @GET
    Observable<Response<BaseResult<HomePageModuleData>>> requestModuleData(@Url String url,
                                                               @Query("module_id") int moduleId);

    /**
     * Subscribing to a new comic adds it to the user's favourites, and cancelling removes it: the
     * rows then report the change as favourite event 2 (ANewComicsViewHolder).
     */
    @FormUrlEncoded
    @POST("v1/Comic/collection/add")
    Observable<BaseResult<Object>> subscribeNewComic(@Field("comic_id") int comicId);

    @FormUrlEncoded
    @POST("v1/Comic/collection/del")
    Observable<BaseResult<Object>> cancelSubscribeNewComic(@Field("comic_id_list") int comicId);
}
