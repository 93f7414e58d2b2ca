/*
 * Lays out three image tiles in the shared root layout, each sized from the screen width, loaded
 * through GlideImageLoader and opening its item through a click listener. Child views are reused
 * by index and only created when missing. Exposure reporting is switched off for this holder.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.util2.ScreenUtils;

public class ThreeTabViewHolder extends CommonMultiImageHolder {
    public ThreeTabViewHolder(final Context context) {
        this(context, null);
    }

    public ThreeTabViewHolder(final Context context, final ViewGroup layout) {
        super(context, layout);

        // The 66dp is subtracted before the width is split in three, and the height keeps a 103:60
        // ratio; if 66dp were 198px on a 1080px screen, the width is 294 and the height 171.
        mComicItemLayoutWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(66f)) / 3;
        mComicItemLayoutHeight = (int) (mComicItemLayoutWidth / 103f * 60f);
    }

    private void addImageView(int childIndex, int marginStart) {
        ImageView itemView = (ImageView) mRootLayout.getChildAt(childIndex);
        if (itemView == null) {
            itemView = new ImageView(this.itemView.getContext());
            mRootLayout.addView(itemView);
        }
        setUpImageView(itemView, getHomePageDataInfo(childIndex), childIndex, marginStart);
    }

    private void setUpImageView(final ImageView imageView, final HomePageDataInfo dataInfo,
                                int position, int marginStart) {
        // With no data the view is left as it is, keeping any listener or image from a previous
        // bind.
        if (dataInfo == null) {
            return;
        }

        // The click runnable from getOnClickedRunnable is wrapped in ClickDebounceListener with
        // 1000L.
        imageView.setOnClickListener(new ClickDebounceListener(1000L,
                getOnClickedRunnable(dataInfo, position)));

        int top = 0;
        int end = 0;
        int bottom = ScreenUtils.dpToPx(13f);
        setUpMargin(imageView, marginStart, top, end, bottom);
        this.refreshImageViewSize(imageView, mComicItemLayoutWidth, mComicItemLayoutHeight);

        ViewInfo viewInfo = dataInfo.viewInfo;
        String imageUrl = viewInfo != null ? viewInfo.imageUrl : null;
        GlideImageLoader.load(imageView, imageUrl);
    }

    @Override
    public void onBindView() {
        super.onBindView();

        // The start margins total 48dp, leaving 18dp of the 66dp taken off in the constructor.
        addImageView(0, ScreenUtils.dpToPx(18f));
        addImageView(1, ScreenUtils.dpToPx(15f));
        addImageView(2, ScreenUtils.dpToPx(15f));
    }

    public void refreshImageViewSize(final ImageView imageView, int imageWidth, int imageHeight) {
        // Measured sizes are zero before the first layout, so the params are set at least once;
        // afterwards, matching sizes skip setting new layout params.
        if (imageView.getWidth() == imageWidth && imageView.getHeight() == imageHeight) {
            return;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    public void reportExposedData() {
        // do nothing
    }
}
