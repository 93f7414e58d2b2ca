/*
 * Declares one Retrofit call that form-posts the chosen tag ids and emits the full HTTP response
 * as an RxJava Observable.
 */
package com.tencent.wecomic.feature.guide.api;

import com.tencent.wecomic.feature.guide.model.bean.RecommendDataResult;
import com.tencent.wecomic.net.bean.BaseResult;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GuideTagApi {

    /**
     * All tags travel in a single tag_ids form field, so the caller must join them into one string
     * first.
     */
    @FormUrlEncoded
    @POST("/api/v1.8.0/Comic/saveGuideTagList")
    Observable<Response<BaseResult<RecommendDataResult>>> saveGuideTagList(@Field("tag_ids") String tags);
}
