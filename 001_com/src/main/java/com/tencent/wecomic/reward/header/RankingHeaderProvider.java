package com.tencent.wecomic.reward.header;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.loadmore.BaseLoadMoreView;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.wecomic.R;

/**
 * The row at the end of the reward ranking list: loading, loaded, no more entries, or failed
 * (a tap on the failed row loads the page again).
 */
public class RankingHeaderProvider extends BaseLoadMoreView {

    @Override
    public View getRootView(ViewGroup parent) {
        // The row is not attached here, because the list adds it itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_load_more, parent, false);
    }

    @Override
    public View getLoadingView(BaseViewHolder holder) {
        // All four state views must be in item_ranking_load_more, the layout getRootView inflates.
        return holder.getView(R.id.load_more_loading);
    }

    @Override
    public View getLoadComplete(BaseViewHolder holder) {
        return holder.getView(R.id.load_more_complete);
    }

    @Override
    public View getLoadEndView(BaseViewHolder holder) {
        return holder.getView(R.id.load_more_end);
    }

    @Override
    public View getLoadFailView(BaseViewHolder holder) {
        return holder.getView(R.id.load_more_fail);
    }
}
