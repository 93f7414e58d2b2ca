/*
 * Shows a list of home page items in a gallery-style banner. The first bind sets the banner's
 * size, adapter and click and page listeners; later binds only swap the adapter's data. Each page
 * selection reports exposure for the current real item and remembers the banner position.
 * onHolderVisibleChanged restores that position and starts the banner when the holder becomes
 * visible, and stops it when hidden.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.wecomic.R;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.listener.OnPageChangeListener;
import com.tencent.wecomic.feature.homepage.adapter.HomePageBannerAdapter;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class MiniBannerViewHolder extends BaseViewHolder<List<HomePageDataInfo>> {
    Banner mBanner;
    /**
     * Banner position last selected, restored when the holder becomes visible again.
     */
    private int mCurrPos;

    public MiniBannerViewHolder(Context context) {
        this(context, null);
    }

    public MiniBannerViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.component_home_page_banner);
    }

    /**
     * Checks a real position against the current data list size before it is used as an index.
     */
    private boolean isValidPosition(int position) {
        return position >= 0 && position < getHomePageItemData().data.size();
    }

    @Override
    public void onBindView() {
        mBanner = itemView.findViewById(R.id.home_page_banner);
        // A null adapter marks the first bind of this holder's banner.
        if (mBanner.getAdapter() == null) {
            // banner keeps a 339:111 ratio inside the side margins
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(36.0F)) / 339.0F * 111.0F));
            // With 972px of usable width, the height above is 972 / 339 × 111, truncated to 318px;
            // the margins then add 23dp above and 13dp below.
            params.topMargin = ScreenUtils.dpToPx(23.0F);
            params.bottomMargin = ScreenUtils.dpToPx(13.0F);
            mBanner.setLayoutParams(params);
            mBanner.setAdapter(new HomePageBannerAdapter(getHomePageItemData().data));
            mBanner.setBannerGalleryEffect(ScreenUtils.dpToPx(8.0F), ScreenUtils.dpToPx(10.0F), 1.0F);
            mBanner.setOnBannerListener(new OnBannerListener<HomePageDataInfo>() {
                @Override
                public void OnBannerClick(HomePageDataInfo data, int position) {
                    // The click position counts within this banner, so the module's start index is
                    // added to get the overall item index.
                    onItemClicked(data, getHomePageItemData().startIndex + position);
                }
            });
            mBanner.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Exposure is reported for the newly selected page before its position is
                    // stored.
                    reportExposedData();
                    mCurrPos = mBanner.getCurrentItem();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });
        } else {
            // Later binds reuse the existing banner and listeners and replace only the data.
            mBanner.getAdapter().setDatas(getHomePageItemData().data);
            mBanner.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onHolderVisibleChanged(boolean visible) {
        super.onHolderVisibleChanged(visible);
        // mBanner is null until the first bind, so visibility changes before then do nothing.
        if (mBanner != null) {
            if (visible) {
                mBanner.setCurrentItem(mCurrPos, true);
                mBanner.start();
            } else {
                mBanner.stop();
            }
        }
    }

    @Override
    public void reportExposedData() {
        super.reportExposedData();
        // The banner's current item is mapped through the adapter to an index into the data list,
        // and out-of-range results are not reported. The banner must already have its adapter
        // here.
        int realPosition = mBanner.getAdapter().getRealPosition(mBanner.getCurrentItem());
        if (isValidPosition(realPosition)) {
            reportHomePageDataInfo(getHomePageItemData().data.get(realPosition),
                    getHomePageItemData().startIndex + realPosition);
        }
    }
}
