/*
 * Lays out two comic tiles side by side, each half of the screen width after 50dp is removed, with
 * the height at width times 81 over 130, truncated to an int.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.util2.ScreenUtils;

public class TwoHorizontalImageViewHolder extends CommonMultiImageHolder {
    public TwoHorizontalImageViewHolder(final Context context) {
        this(context, null);
    }

    public TwoHorizontalImageViewHolder(final Context context, final ViewGroup layout) {
        super(context, layout);

        mComicItemLayoutWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50f)) / 2;
        mComicItemLayoutHeight = (int) (mComicItemLayoutWidth / 130f * 81f);
    }

    @Override
    public void onBindView() {
        super.onBindView();

        // Start margins of 18dp and 14dp use 32dp of the 50dp, leaving 18dp.
        addComicItemLayout(0, ScreenUtils.dpToPx(18f), ScreenUtils.dpToPx(12f), true, true);
        addComicItemLayout(1, ScreenUtils.dpToPx(14f), ScreenUtils.dpToPx(12f), true, true);
    }
}
