/*
 * Adapter for the nested ranking list: renders each HomePageDataInfo as a row with a rank marker,
 * image, title and subtitle. It gives callers bounds-checked access to the bean at a position. The
 * list reference is held as given and can be replaced wholesale through setDatas, which refreshes
 * every row.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;
import com.tencent.wecomic.imgloader.GlideImageLoader;

import java.util.List;

/**
 * @Description rank列表的adapter
 */
public class RankListItemAdapter extends RecyclerView.Adapter<RankListItemAdapter.RankListItemHolder> {
    private List<HomePageDataInfo> mDataInfoList;

    public RankListItemAdapter(List<HomePageDataInfo> list) {
        mDataInfoList = list;
    }

    /**
     * True only for an index inside a non-null list, so getItemData returns null instead of
     * throwing for -1 or past-the-end positions.
     */
    private boolean isValidPosition(int position) {
        return mDataInfoList != null && position < mDataInfoList.size() && position >= 0;
    }

    /**
     * The first row shows only the first-place drawable with empty text. Every other row shows its
     * one-based rank and clears the background, e.g. position 2 shows "3". Clearing matters
     * because rows are recycled: a view that once held position 0 would otherwise keep the
     * drawable.
     */
    private void setRankSymbolView(RankListItemHolder holder, int position) {
        if (position == 0) {
            holder.mRankNumView.setText("");
            holder.mRankNumView.setBackgroundResource(R.drawable.ic_rank_first);
        } else {
            holder.mRankNumView.setText(String.valueOf(position + 1));
            holder.mRankNumView.setBackground(null);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked to read from it.
        return mDataInfoList != null ? mDataInfoList.size() : 0;
    }


    public HomePageDataInfo getItemData(int position) {
        return isValidPosition(position) ? mDataInfoList.get(position) : null;
    }

    public void setDatas(List<HomePageDataInfo> list) {
        mDataInfoList = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RankListItemHolder holder, int position) {
        HomePageDataInfo itemData = mDataInfoList.get(position);
        setRankSymbolView(holder, position);
        // A missing viewInfo yields empty title and subtitle, and the image load is still called
        // with a null URL.
        holder.mTitleView.setText(itemData.viewInfo != null ? itemData.viewInfo.title : "");
        holder.mDescriptionView.setText(itemData.viewInfo != null ? itemData.viewInfo.getSubTitle() : "");
        GlideImageLoader.load(holder.mItemImageView, itemData.viewInfo != null ? itemData.viewInfo.imageUrl : null);
    }


    @Override
    public RankListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_item, null);
        return new RankListItemHolder(root);
    }


    public static class RankListItemHolder extends RecyclerView.ViewHolder {
        TextView mRankNumView;
        ImageView mItemImageView;
        TextView mTitleView;
        TextView mDescriptionView;

        public RankListItemHolder(View view) {
            super(view);
            mRankNumView = view.findViewById(R.id.rank_num);
            mItemImageView = view.findViewById(R.id.item_image);
            mTitleView = view.findViewById(R.id.item_title);
            mDescriptionView = view.findViewById(R.id.item_description);
        }
    }
}
