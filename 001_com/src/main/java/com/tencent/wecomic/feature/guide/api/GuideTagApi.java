package com.tencent.wecomic.feature.guide.api;

import com.tencent.wecomic.feature.guide.model.bean.RecommendDataResult;
import com.tencent.wecomic.net.bean.BaseResult;

import g.a.f_2;

import m.m_2;
import m.s.b;
import m.s.d_2;
import m.s.l_2;

public interface GuideTagApi {

    /**
     * The call sends tag_ids as one form-encoded string, so several tags must be joined by the
     * caller.
     */
    @d_2
    @l_2("/api/v1.8.0/Comic/saveGuideTagList")
    f_2<m_2<BaseResult<RecommendDataResult>>> saveGuideTagList(@b("tag_ids") String tags);
}
