/*
 * Hosts the home-page carousel. On first bind it sizes the Banner, installs a
 * HomePageBannerAdapter with the item's data, styles the indicator and wires click and page-change
 * listeners; later binds only swap the data. Each page selection reports exposure for the page now
 * shown and remembers the current item. onHolderVisibleChanged restores that item and restarts
 * autoplay when the holder becomes visible, and stops autoplay when it is hidden. Clicks are
 * forwarded to onItemClicked with the page's bean and position.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.wecomic.R;
import com.youth.banner.Banner;
import com.youth.banner.config.IndicatorConfig;
import com.tencent.wecomic.custom.banner.indicator.PrismaticIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.listener.OnPageChangeListener;
import com.tencent.wecomic.feature.homepage.adapter.HomePageBannerAdapter;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

/**
 * @Description banner的holder
 */
public class BannerViewHolder extends BaseViewHolder<List<HomePageDataInfo>> {
    Banner mBanner;
    private int mWidth;
    /**
     * Holds the value returned by getCurrentItem, which reportExposedData has to map through
     * getRealPosition to reach a data index.
     */
    private int mCurrPos; //当前位置

    public BannerViewHolder(Context context) {
        this(context, null);
    }

    public BannerViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.component_home_page_banner);
    }

    @Override
    public void onBindView() {
        // Looked up on every bind. A null adapter marks the first bind and gates the one-time
        // setup, since listeners added again would fire twice per page.
        mBanner = (Banner) itemView.findViewById(R.id.home_page_banner);
        if (mBanner.getAdapter() == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (ScreenUtils.getScreenWidth() / 375.f * 308));
            mBanner.setLayoutParams(params);
            mBanner.setAdapter(new HomePageBannerAdapter(getHomePageItemData().data));
            mBanner.setIndicator(new PrismaticIndicator(itemView.getContext()));
            mBanner.setIndicatorSpace(ScreenUtils.dpToPx(3));
            mBanner.setIndicatorWidth(ScreenUtils.dpToPx(7), ScreenUtils.dpToPx(7));
            mBanner.setIndicatorHeight(ScreenUtils.dpToPx(5.5f));
            mBanner.setIndicatorNormalColorRes(R.color.color_30_3c3c65);
            mBanner.setIndicatorSelectedColorRes(R.color.color_ff8c75);
            mBanner.setIndicatorGravity(1);
            mBanner.setIndicatorMargins(new IndicatorConfig.Margins(0, 0, ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(12.5f)));
            mBanner.setPageTransformer(null);
            mBanner.setOnBannerListener(new OnBannerListener<HomePageDataInfo>() {
                @Override
                public void OnBannerClick(HomePageDataInfo data, int pos) {
                    onItemClicked(data, pos);
                }
            });
            mBanner.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Runs before mCurrPos is updated, but reportExposedData reads the banner's
                    // current item directly, so it reports the newly selected page.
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
            // Reuses the installed adapter and listeners; only the data list is replaced, followed
            // by a full refresh.
            mBanner.getAdapter().setDatas(getHomePageItemData().data);
            mBanner.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean isValidPosition(int position) {
        // Guards the data index that reportExposedData computes, so an out-of-range mapped
        // position skips reporting.
        return position >= 0 && position < getHomePageItemData().data.size();
    }

    @Override
    public void onHolderVisibleChanged(boolean bVisible) {
        super.onHolderVisibleChanged(bVisible);
        // Null until the first onBindView, so visibility changes before binding do nothing.
        if (mBanner != null) {
            if (bVisible) {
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
        int pos = mBanner.getAdapter().getRealPosition(mBanner.getCurrentItem());
        if (isValidPosition(pos)) {
            // The reported index adds the item's startIndex to the in-banner position, e.g.
            // startIndex 4 and page 2 give 6.
            reportHomePageDataInfo(getHomePageItemData().data.get(pos), getHomePageItemData().startIndex + pos);
        }
    }
}
