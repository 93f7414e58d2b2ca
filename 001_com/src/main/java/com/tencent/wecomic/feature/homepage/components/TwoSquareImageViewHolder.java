/*
 * Lays out two square comic tiles side by side, each half of the screen width after 50dp is
 * removed, with the height equal to the width.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.util2.ScreenUtils;

public class TwoSquareImageViewHolder extends CommonMultiImageHolder {
    public TwoSquareImageViewHolder(final Context context) {
        this(context, null);
    }

    public TwoSquareImageViewHolder(final Context context, final ViewGroup layout) {
        super(context, layout);

        mComicItemLayoutWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50f)) / 2;
        mComicItemLayoutHeight = mComicItemLayoutWidth;
    }

    @Override
    public void onBindView() {
        super.onBindView();

        // Start margins of 18dp and 14dp use 32dp of the 50dp removed in the constructor, leaving
        // 18dp.
        addComicItemLayout(0, ScreenUtils.dpToPx(18f), ScreenUtils.dpToPx(12f), true, false);
        addComicItemLayout(1, ScreenUtils.dpToPx(14f), ScreenUtils.dpToPx(12f), true, false);
    }
}
