/*
 * Binds reward ranking entries: an avatar with a default placeholder, an avatar frame, the
 * nickname, the formatted coin total and a rank padded to two digits. Implementing LoadMoreModule
 * lets the list library attach its load-more paging to this adapter.
 */
package com.tencent.wecomic.reward.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.reward.bean.RewardRankingInfo;
import com.tencent.wecomic.util2.AppUtils;

import com.chad.library.adapter.base.module.LoadMoreModule;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * 打赏排行榜adapter
 */
public final class RewardRankingAdapter extends BaseQuickAdapter<RewardRankingInfo.RankingItemInfo, BaseViewHolder> implements LoadMoreModule {
    public RewardRankingAdapter(int layoutId, List<RewardRankingInfo.RankingItemInfo> data){
        super(layoutId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RewardRankingInfo.RankingItemInfo item) {
        Intrinsics.checkNotNullParameter(helper, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        ImageView imageView = helper.getView(R.id.avatar);
        Context context = imageView.getContext();
        // The listener puts the loaded bitmap into the same ImageView once Glide delivers it.
        GlideImageLoader.loadWithSource(imageView,
                item.avatar, R.drawable.ic_default_avatar, new RankingAvatarListener(imageView));

        ImageView avatarFrameView = helper.getView(R.id.avatar_frame);
        GlideImageLoader.load(avatarFrameView, item.avatar_frame,false);

        helper.setText(R.id.user_name, item.nickname);

        helper.setText(R.id.reward_coins,
                context.getString(R.string.fmt_coins_amount2, AppUtils.formatNumber(item.reward_coins)));

        // Ranks below 10 get a leading zero, so 3 shows as "03" and 12 shows as "12". A rank of 0
        // shows as "00", and a negative rank such as -1 shows as "0-1".
        if (item.rank >= 10) {
            helper.setText(R.id.rank, String.valueOf(item.rank));
        } else {
            helper.setText(R.id.rank, "0" + item.rank);
        }
    }
}
