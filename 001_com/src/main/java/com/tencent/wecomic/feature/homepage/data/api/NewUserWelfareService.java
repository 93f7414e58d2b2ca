package com.tencent.wecomic.feature.homepage.data.api;

import com.tencent.wecomic.feature.homepage.data.bean.NewUserResultData;
import com.tencent.wecomic.net.ann.CachePolicy;
import com.tencent.wecomic.net.bean.BaseResult;

import http.HttpResponse;
import http.annotation.HttpGet;
import http.annotation.QueryParam;
import reactive.stream.RxSource;

/**
 * Calls for the new-user reading privilege feature; both return the same result shape.
 */
public interface NewUserWelfareService {
    @HttpGet("/api/Get/v1.9.0/newUserReadPrivilege/getNewUserTopic")
    RxSource<HttpResponse<BaseResult<NewUserResultData>>> loadRecommendReadData(@QueryParam("lan") String language, @QueryParam("userId") long userId, @CachePolicy @QueryParam("cache_placeholder") int cachePolicy);

    @HttpGet("/api/Set/v1.9.0/newUserReadPrivilege/getPrivilegeInfo")
    RxSource<HttpResponse<BaseResult<NewUserResultData>>> loadLimitFreeData(@QueryParam("lan") String language, @QueryParam("userId") long userId, @CachePolicy @QueryParam("cache_placeholder") int cachePolicy);
}
