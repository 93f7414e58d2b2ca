/*
 * Shows a horizontally paged banner of rank pages built from the bound list of HomePageDataInfo,
 * with a RankListAdapter rendering each page. The first onBindView call creates and configures the
 * banner and its adapter, and later calls only hand the new list to the existing adapter. Each
 * page selection triggers reportExposedData, which reports the children of the page currently
 * shown.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.wecomic.R;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnPageChangeListener;
import com.tencent.wecomic.feature.homepage.adapter.RankListAdapter;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class RankListViewHolder extends BaseViewHolder<List<HomePageDataInfo>> {
    Banner mBanner;
    private RankListAdapter.OnItemClickListener mOnItemClickListener;

    public RankListViewHolder(final Context context) {
        this(context, null);
    }

    public RankListViewHolder(final Context context, final ViewGroup layout) {
        super(context, layout, R.layout.component_home_page_banner);
    }

    /**
     * Created lazily and then reused, so the adapter always receives the same listener instance,
     * which forwards rank item clicks to onItemClicked.
     */
    private RankListAdapter.OnItemClickListener getOnItemClickListener() {
        if (mOnItemClickListener == null) {
            mOnItemClickListener = new RankListAdapter.OnItemClickListener() {
                @Override
                public void onRankItemClicked(final HomePageDataInfo dataInfo, int position) {
                    onItemClicked(dataInfo, position);
                }
            };
        }

        return mOnItemClickListener;
    }

    /**
     * Bounds check against the bound data list: a position of -1, or one equal to the list size,
     * fails.
     */
    private boolean isValidPosition(int position) {
        return position >= 0 && position < getHomePageItemData().data.size();
    }

    @Override
    public void onBindView() {
        mBanner = (Banner) itemView.findViewById(R.id.home_page_banner);
        // A banner that already has an adapter was set up on an earlier bind, so the else branch
        // only swaps in the new data instead of adding another page change listener.
        if (mBanner.getAdapter() == null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(404.5f)
            );

            layoutParams.bottomMargin = ScreenUtils.dpToPx(13f);
            mBanner.setLayoutParams(layoutParams);
            // Auto looping is turned off, so pages do not advance on their own.
            mBanner.isAutoLoop(false);
            mBanner.setAdapter(new RankListAdapter(getHomePageItemData().data, getOnItemClickListener()), false);
            mBanner.setBannerGalleryEffect(ScreenUtils.dpToPx(9f), ScreenUtils.dpToPx(50f), ScreenUtils.dpToPx(10f), 1f);
            mBanner.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    reportExposedData();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            mBanner.getAdapter().setDatas(getHomePageItemData().data);
            mBanner.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void reportExposedData() {
        super.reportExposedData();

        // getRealPosition turns the banner's current item into an index into the data list, and
        // isValidPosition rejects anything outside that list before get is called.
        int realPosition = mBanner.getAdapter().getRealPosition(mBanner.getCurrentItem());
        if (!isValidPosition(realPosition)) {
            return;
        }

        HomePageDataInfo dataInfo = getHomePageItemData().data.get(realPosition);
        if (dataInfo != null) {
            // Each child of the visible page is reported with its index within that page, so a
            // page holding three children reports positions 0, 1 and 2.
            List<HomePageDataInfo> list = dataInfo.childrenDataInfoList;
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < dataInfo.childrenDataInfoList.size(); ++i) {
                    reportHomePageDataInfo(dataInfo.childrenDataInfoList.get(i), i);
                }
            }
        }
    }
}
