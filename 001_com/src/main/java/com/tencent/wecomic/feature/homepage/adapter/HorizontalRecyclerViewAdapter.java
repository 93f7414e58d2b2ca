/*
 * Feeds a horizontal strip of comic cards, turning each HomePageDataInfo into a
 * HomePageComicItemLayout. Size, text padding, background and title line mode come from the
 * constructor and apply to every card alike. The data arrives later through
 * setHomePageDataInfoList, which redraws the whole strip, and until then the strip is empty.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.feature.homepage.components.HomePageComicItemLayout;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;

import java.util.List;

public class HorizontalRecyclerViewAdapter extends RecyclerView.Adapter<HorizontalRecyclerViewAdapter.RecyclerViewItemHolder> {

    private List<HomePageDataInfo> mHomePageDataInfoList;
    /**
     * Fixed for the adapter's lifetime and passed unchanged to every card.
     */
    private int mItemLayoutWidth, mItemLayoutHeight, mTextPadding;
    private boolean mIsNeedBackground;
    private boolean mIsSingleLine;

    public HorizontalRecyclerViewAdapter(int itemLayoutWidth, int itemLayoutHeight, int textPadding, boolean isNeedBackground, boolean isSingleLine) {
        mItemLayoutWidth = itemLayoutWidth;
        mItemLayoutHeight = itemLayoutHeight;
        mTextPadding = textPadding;
        mIsNeedBackground = isNeedBackground;
        mIsSingleLine = isSingleLine;
    }

    @NonNull
    @Override
    public RecyclerViewItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        HomePageComicItemLayout itemLayout = new HomePageComicItemLayout(parent.getContext());
        return new RecyclerViewItemHolder(itemLayout);
    }

    /**
     * True only for an index inside a non-null list. getItemData returns null otherwise instead of
     * throwing.
     */
    private boolean isValidPosition(int position) {
        return mHomePageDataInfoList != null
                && position < mHomePageDataInfoList.size()
                && position >= 0;
    }

    public HomePageDataInfo getItemData(int position) {
        return isValidPosition(position) ? mHomePageDataInfoList.get(position) : null;
    }

    /**
     * Keeps the caller's list reference and re-notifies everything, so any size change shows at
     * once.
     */
    public void setHomePageDataInfoList(List<HomePageDataInfo> homePageDataInfoList) {
        mHomePageDataInfoList = homePageDataInfoList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewItemHolder holder, int position) {
        // Needs a non-null list here, which getItemCount ensures by reporting 0 for a null list.
        HomePageDataInfo dataInfo = mHomePageDataInfoList.get(position);
        HomePageComicItemLayout itemLayout = ((HomePageComicItemLayout) holder.itemView);

        // Every setter runs on each bind because recycled holders may still carry another item's
        // values. With no viewInfo, each text and image setter receives null.
        itemLayout.refreshImageViewSize(mItemLayoutWidth, mItemLayoutHeight);
        itemLayout.setTitle(dataInfo.viewInfo != null ? dataInfo.viewInfo.title : null);
        itemLayout.setDescription(dataInfo.viewInfo != null ? dataInfo.viewInfo.getSubTitle() : null);
        itemLayout.setExtraInfo(dataInfo.viewInfo != null ? dataInfo.viewInfo.mOperationInfo : null);
        itemLayout.setImage(dataInfo.viewInfo != null ? dataInfo.viewInfo.imageUrl : null);
        itemLayout.setTextPadding(mTextPadding);
        itemLayout.setUpBackground(mIsNeedBackground);
        itemLayout.setTitleLines(mIsSingleLine);
    }

    @Override
    public int getItemCount() {
        return mHomePageDataInfoList != null ? mHomePageDataInfoList.size() : 0;
    }

    public static class RecyclerViewItemHolder extends RecyclerView.ViewHolder {

        public RecyclerViewItemHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
