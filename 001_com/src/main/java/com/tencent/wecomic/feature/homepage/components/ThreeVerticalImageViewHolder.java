/*
 * Lays out three comic tiles in one row, each a third of the screen width after 52dp is removed,
 * with the height kept at a 107.5:144.5 ratio.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.util2.ScreenUtils;

public class ThreeVerticalImageViewHolder extends CommonMultiImageHolder {

    public ThreeVerticalImageViewHolder(final Context context) {
        this(context, null);
    }

    public ThreeVerticalImageViewHolder(final Context context, final ViewGroup layout) {
        super(context, layout);

        mComicItemLayoutWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(52f)) / 3;
        mComicItemLayoutHeight = (int) (mComicItemLayoutWidth / 107.5f * 144.5f);
    }

    @Override
    public void onBindView() {
        super.onBindView();

        // The start margins add up to 34dp, leaving 18dp of the 52dp.
        addComicItemLayout(0, ScreenUtils.dpToPx(18f));
        addComicItemLayout(1, ScreenUtils.dpToPx(8f));
        addComicItemLayout(2, ScreenUtils.dpToPx(8f));
    }
}
