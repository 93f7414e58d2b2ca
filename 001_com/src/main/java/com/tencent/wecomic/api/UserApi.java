package com.tencent.wecomic.api;

import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.net.bean.BaseResult;

import g.a.f_2;

import m.m_2;
import m.s.e_2;

/**
 * The profile comes wrapped in m_2 so the caller can see the response itself, not just the decoded
 * body.
 */
public interface UserApi {
    /**
     * 获取用户信息
     *
     * @return 用户信息
     */
    @e_2("v1/User/getUserInfo")
    f_2<m_2<BaseResult<UserProfile>>> getUserInfo();

}
