package com.tencent.wecomic.api;

import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.net.bean.BaseResult;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.GET;

/**
 * The profile comes wrapped in Response so the caller can see the response itself, not just the decoded
 * body.
 */
public interface UserApi {
    /**
     * 获取用户信息
     *
     * @return 用户信息
     */
    @GET("v1/User/getUserInfo")
    Observable<Response<BaseResult<UserProfile>>> getUserInfo();

}
