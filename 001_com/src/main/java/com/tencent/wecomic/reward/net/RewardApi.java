package com.tencent.wecomic.reward.net;

import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.reward.bean.RewardBaseUserInfo;
import com.tencent.wecomic.reward.bean.RewardQuantityInfo;
import com.tencent.wecomic.reward.bean.RewardRankingInfo;

import g.a.f_2;

import j.d0;

import m.s.d_2;
import m.s.e_2;
import m.s.l_2;
import m.s.q;

/**
 * Reward endpoints, all fixed to the v1.6.0 path.
 */
public interface RewardApi {
    /**
     * 获取打赏的数据
     */
    @e_2("api/v1.6.0/Reward/getGradeList")
    f_2<BaseResult<RewardQuantityInfo>> getGradeList();

    /**
     * 获取基本信息
     */
    @e_2("api/v1.6.0/Reward/getBaseInfo")
    f_2<BaseResult<RewardBaseUserInfo>> getBaseInfo(@q("comic_id") String num);

    /**
     * 打赏
     */
    @d_2
    @l_2("api/v1.6.0/Reward/reward")
    m.b<d0> reward(@m.s.b("comic_id") String comicId,
                        @m.s.b("coins") Integer coinsNum);

    /**
     * 获取排行榜
     */
    @e_2("api/v1.6.0/Reward/getRankingList")
    f_2<BaseResult<RewardRankingInfo>> getRankingList(@q("comic_id") String cid, @q("page") Integer page);
}
