/*
 * Retrofit interface for two GET endpoints that both return NewUserResultData inside BaseResult
 * and a Retrofit Response, emitted through an RxJava Observable. Each call sends the language, the
 * user id and a cache policy as query parameters. The cache policy parameter is also marked with
 * the CachePolicy annotation.
 */
package com.tencent.wecomic.feature.homepage.data.api;

import com.tencent.wecomic.feature.homepage.data.bean.NewUserResultData;
import com.tencent.wecomic.net.ann.CachePolicy;
import com.tencent.wecomic.net.bean.BaseResult;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NewUserWelfareService {
    @GET("/api/Get/v1.9.0/newUserReadPrivilege/getNewUserTopic")
    Observable<Response<BaseResult<NewUserResultData>>> loadRecommendReadData(@Query("lan") String language, @Query("userId") long userId, @CachePolicy @Query("cache_placeholder") int cachePolicy);

    @GET("/api/Set/v1.9.0/newUserReadPrivilege/getPrivilegeInfo")
    Observable<Response<BaseResult<NewUserResultData>>> loadLimitFreeData(@Query("lan") String language, @Query("userId") long userId, @CachePolicy @Query("cache_placeholder") int cachePolicy);
}
