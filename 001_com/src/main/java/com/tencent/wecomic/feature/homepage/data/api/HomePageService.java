package com.tencent.wecomic.feature.homepage.data.api;

import com.tencent.wecomic.feature.homepage.data.bean.HomePageModuleData;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageResultData;
import com.tencent.wecomic.net.ann.CachePolicy;
import com.tencent.wecomic.net.bean.BaseResult;

import g.a.f_2;

import m.m_2;
import m.s.e_2;
import m.s.q;
import m.s.u;

public interface HomePageService {

    /**
     * Requests one page of home modules; last_module_id and last_module_pos carry the last module
     * of the previous page, and both are zero for the first page.
     */
    @e_2("api/v1.6.0/HomePage/getHomePageData")
    f_2<m_2<BaseResult<HomePageResultData>>> getHomePageData(@q("lan") String appLanguageId,
                                                             @q("page") int pageId, @q("last_module_id") int lastModuleId,
                                                             @q("last_module_pos") int lastModulePos,
                                                             @CachePolicy @q("cache_placeholder") int cacheType);

    /**
     * The full request url comes from the caller, usually a module's link_url, so no fixed path is
     * declared here.
     */
    @e_2
    f_2<m_2<BaseResult<HomePageModuleData>>> requestModuleData(@u String url,
                                                               @q("module_id") int moduleId);
}
