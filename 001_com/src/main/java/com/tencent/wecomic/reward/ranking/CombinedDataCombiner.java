/*
 * Zip combiner that pairs one base-info result with one ranking result into a single CombinedData,
 * so both requests are handled in one callback.
 */
package com.tencent.wecomic.reward.ranking;

import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.reward.bean.RewardBaseUserInfo;
import com.tencent.wecomic.reward.bean.RewardRankingInfo;

import io.reactivex.functions.BiFunction;

final class CombinedDataCombiner<T1, T2, R> implements BiFunction<BaseResult<RewardBaseUserInfo>, BaseResult<RewardRankingInfo>, RewardRankingFragment.CombinedData> {
    public static final CombinedDataCombiner INSTANCE = new CombinedDataCombiner();

    @Override
    public final RewardRankingFragment.CombinedData apply(BaseResult<RewardBaseUserInfo> t1, BaseResult<RewardRankingInfo> t2) {
        // Only the base info is unwrapped; the ranking result stays wrapped, and onNext checks its
        // data for null.
        return new RewardRankingFragment.CombinedData(t1.data, t2);
    }
}
