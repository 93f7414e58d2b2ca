/*
 * Renders a horizontally scrolling list of HomePageDataInfo items whose tile size, text padding,
 * background and line mode depend on the item's view type 9, 10 or 11. onBindView builds the
 * layout manager, adapter, click and scroll listeners and spacing decoration only while the
 * RecyclerView has no adapter, and every bind then pushes the current data list into the adapter.
 * Exposure reporting runs half a second after scrolling stops and covers the visible items.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.custom.decoration.SpaceItemDecoration2;
import com.tencent.wecomic.custom.recyclerview.RecyclerItemClickListener;
import com.tencent.wecomic.feature.homepage.adapter.HorizontalRecyclerViewAdapter;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class RecyclerViewHolder extends BaseViewHolder<List<HomePageDataInfo>> {
    private HorizontalRecyclerViewAdapter mAdapter;

    private RecyclerView mRecyclerView;

    /**
     * Pixel sizes and flags filled by setUpStyleData and read only when the adapter is
     * constructed.
     */
    private int mItemLayoutWidth;
    private int mItemLayoutHeight;
    private int mTextPadding;

    private boolean mIsNeedBackground;

    private boolean mIsSingleLine;

    public RecyclerViewHolder(final Context context) {
        this(context, null);
    }

    public RecyclerViewHolder(final Context context, final ViewGroup layout) {
        super(context, layout, R.layout.component_home_page_recycler);
    }

    private void setUpDecoration() {
        SpaceItemDecoration2 spaceItemDecoration = null;
        // Spacing is chosen per view type, with all dp values converted to pixels; for example,
        // type 10 passes 12dp, 0, 22dp and 22dp.
        switch (getHomePageItemData().homePageItemViewType) {
            case 9:
                spaceItemDecoration = new SpaceItemDecoration2(ScreenUtils.dpToPx(12f), 0, ScreenUtils.dpToPx(18f), ScreenUtils.dpToPx(18f));
                break;

            case 10:
                spaceItemDecoration = new SpaceItemDecoration2(ScreenUtils.dpToPx(12f), 0, ScreenUtils.dpToPx(22f), ScreenUtils.dpToPx(22f));
                break;

            case 11:
                spaceItemDecoration = new SpaceItemDecoration2(ScreenUtils.dpToPx(13.5f), 0, ScreenUtils.dpToPx(21f), ScreenUtils.dpToPx(21f));
                break;

            default:
                // do nothing.
        }
        mRecyclerView.addItemDecoration(spaceItemDecoration);
    }

    /**
     * Converts the dp arguments to pixels and stores them with the two flags; type 9, for
     * instance, yields a 130 by 81 dp tile with 12dp padding, a background and single-line text.
     */
    private void setUpStyleData(int itemLayoutWidth, int itemLayoutHeight, int textPadding, boolean needBackground, boolean isSingleLine) {
        mItemLayoutWidth = ScreenUtils.dpToPx(itemLayoutWidth);
        mItemLayoutHeight = ScreenUtils.dpToPx(itemLayoutHeight);
        mTextPadding = ScreenUtils.dpToPx(textPadding);
        mIsNeedBackground = needBackground;
        mIsSingleLine = isSingleLine;
    }

    private void setUpStyleDataByViewType() {
        switch (getHomePageItemData().homePageItemViewType) {
            case 9:
                setUpStyleData(130, 81, 12, true, true);
                break;

            case 10:
                setUpStyleData(127, 127, 11, true, false);
                break;

            case 11:
                setUpStyleData(127, 170, 0, false, false);
                break;

            default:
                // do nothing
        }
    }

    @Override
    public void onBindView() {
        // Runs on every bind, but the stored values only reach HorizontalRecyclerViewAdapter when
        // it is first created below, so later binds do not change an existing adapter's style.
        setUpStyleDataByViewType();
        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.item_recyclerview);

        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));

            mAdapter = new HorizontalRecyclerViewAdapter(mItemLayoutWidth, mItemLayoutHeight, mTextPadding,
                    mIsNeedBackground, mIsSingleLine);

            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mRecyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh) {
                    // The adapter position of the tapped holder selects both the data item and the
                    // position passed to onItemClicked.
                    int position = vh.getAdapterPosition();
                    onItemClicked(mAdapter.getItemData(position), position);
                }

                @Override
                public void onLongClick(RecyclerView.ViewHolder vh) {
                }
            });

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Reporting waits 500 ms after the list becomes idle and then reads the
                        // visible range as it is at that time.
                        recyclerView.postDelayed(() -> reportExposedData(), 500L);
                    }
                }
            });

            setUpDecoration();
        }

        // Runs on each bind, including the first, so the adapter holds the latest list.
        mAdapter.setHomePageDataInfoList(getHomePageItemData().data);
    }

    @Override
    public void reportExposedData() {
        super.reportExposedData();
        if (mRecyclerView != null && mAdapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisibleItem; i <= lastVisibleItem; ++i) {
                HomePageDataInfo dataInfo = mAdapter.getItemData(i);
                // Positions are offset by startIndex; with startIndex 4 and items 1 to 3 visible,
                // the reported positions are 5, 6 and 7.
                reportHomePageDataInfo(dataInfo, getHomePageItemData().startIndex + i);
            }
        }
    }
}
