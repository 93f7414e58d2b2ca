/*
 * Binds a single large-image card. Each bind looks up the views and fills the title, subtitle and
 * operation tags from the item's view info. It then sizes the image to the screen width minus the
 * side margins at a fixed aspect ratio, loads the picture and sets a click listener. Exposure
 * reporting adds that one item at the module's start index.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.OperationInfo;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.util2.ScreenUtils;

public class LargeImageViewHolder extends BaseViewHolder<HomePageDataInfo> {
    /**
     * Width-to-height ratio. For example, a 1080px screen minus 36dp (108px at density 3) gives a
     * width of 972px and a height of 972 / 1.7035 = 570px.
     */
    private float mAspectRatio = 1.7035176F; // 基本按照这个比例来
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mDesView;
    private TextView mTopTagView;
    private TextView mBottomInfoView;

    public LargeImageViewHolder(Context context) {
        this(context, null);
    }

    public LargeImageViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.component_home_page_large_image);
    }

    /**
     * Passing null for the background view means only the top tag and the bottom info are
     * configured.
     */
    private void setUpExtraInfo(OperationInfo operationInfo) {
        if (operationInfo != null) {
            operationInfo.setUpOperationInfo(mTopTagView, mBottomInfoView, null);
        } else {
            mTopTagView.setVisibility(View.GONE);
            mBottomInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindView() {
        mImageView = itemView.findViewById(R.id.image);
        mTitleView = itemView.findViewById(R.id.title);
        mDesView = itemView.findViewById(R.id.description);
        mTopTagView = itemView.findViewById(R.id.top_tag);
        mBottomInfoView = itemView.findViewById(R.id.bottom_info);

        // A null view info leaves the title and description empty, hides the tags and passes a
        // null url to the image loader.
        mTitleView.setText(getHomePageItemData().data.viewInfo == null ? null : getHomePageItemData().data.viewInfo.title);
        mDesView.setText(getHomePageItemData().data.viewInfo == null ? null : getHomePageItemData().data.viewInfo.getSubTitle());
        setUpExtraInfo(getHomePageItemData().data.viewInfo == null ? null : getHomePageItemData().data.viewInfo.mOperationInfo);
        refreshImageViewSize();
        GlideImageLoader.load(mImageView, getHomePageItemData().data.viewInfo == null ? null : getHomePageItemData().data.viewInfo.imageUrl);
        // The click runnable is wrapped in ClickDebounceListener with a 1000 ms interval and
        // receives the item data and its start index.
        itemView.setOnClickListener(new ClickDebounceListener(1000L, getOnClickedRunnable(getHomePageItemData().data, getHomePageItemData().startIndex)));
    }

    public void refreshImageViewSize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mImageView.getLayoutParams();
        // 36dp of total horizontal margin is taken off; the int cast truncates the height.
        layoutParams.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(36.0F);
        layoutParams.height = (int)(layoutParams.width / mAspectRatio);
        mImageView.setLayoutParams(layoutParams);
    }

    @Override
    public void reportExposedData() {
        super.reportExposedData();
        reportHomePageDataInfo(getHomePageItemData().data, getHomePageItemData().startIndex);
    }
}
