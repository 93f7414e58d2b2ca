package com.tencent.wecomic.api;

import com.tencent.wecomic.bean.ExploreBean;
import com.tencent.wecomic.bean.StartUpBean;
import com.tencent.wecomic.bean.UnlockResult;
import com.tencent.wecomic.net.bean.BaseResult;

import g.a.f_2;

import j.d0;

import java.util.List;

import m.m_2;
import m.s.d_2;
import m.s.e_2;
import m.s.l_2;
import m.s.q;

/**
 * Each method binds a relative path to a request; paths carry their own version segment, so
 * endpoints can move independently.
 */
public interface ComicApi {

    /**
     * APP启动信息
     *
     * @return APP启动信息
     */
    @e_2("api/v1.6.0/Startup/getStartup")
    f_2<BaseResult<StartUpBean>> getStartup();

    /**
     * 获取推荐漫画信息
     *
     * @return 推荐漫画信息
     */
    @e_2("api/v1.2.8/recommend/comic")
    f_2<m_2<BaseResult<ExploreBean>>> getRecommendComics(@q("page") int page);

    /**
     * 通过看广告解锁章节
     */
    @d_2
    @l_2("api/v1.6.0/Pay/chapterBuyByAD")
    f_2<BaseResult<List<UnlockResult>>> buyChapterWithAd(@m.s.b("comic_id") String comic_id, @m.s.b("chapter_id") String chapter_id);

    /**
     * 上报阅读时长
     */
    @d_2
    @l_2("api/v1.5.0/Report/readingTime")
    m.b<d0> reportReadingTime(@m.s.b("comic_id") String comic_id,
                                   @m.s.b("chapter_id") String chapter_id,
                                   @m.s.b("duration") String duration);

    /**
     * This path has no api prefix, and the raw body is returned undecoded for the caller to parse.
     */
    @e_2("v1/UserSwitch/getSwitchList")
    f_2<d0> getSwitchList();
}
