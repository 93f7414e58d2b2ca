package com.tencent.wecomic.custom.banner.transformer;

import android.view.View;

/**
 * 类描述：
 * 缩放转换器，即常见的缩小效果
 */
public class DepthPageTransformer extends BasePageTransformer {
    /**
     * 默认缩放的最小比例
     */
    private static final float DEFAULT_MIN_SCALE = 0.75f;
    /**
     * 缩放的最小比例
     */
    private float mMinScale = DEFAULT_MIN_SCALE;

    public DepthPageTransformer() {
    }

    public DepthPageTransformer(float minScale) {
        mMinScale = minScale;
    }

    /**
     * Pages left of center slide normally; pages right of center stay put, fade and shrink, so the
     * incoming page appears to rise from behind.
     */
    @Override
    public void transformPage(View page, float position) {
        float pageWidth = page.getWidth();
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(0F);
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            page.setVisibility(View.VISIBLE);
            page.setAlpha(1F);
            // Reset here because a recycled page may still carry the translation and scale set in
            // the (0,1] branch.
            page.setTranslationX(0F);
            page.setScaleX(1F);
            page.setScaleY(1F);
        } else if (position <= 1) { // (0,1]
            // Restore visibility, since a page that reached position 1 was hidden below.
            page.setVisibility(View.VISIBLE);
            // Fade the page out.
            page.setAlpha(1 - position);
            // Counteract the default slide transition
            page.setTranslationX(pageWidth * -position);
            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = mMinScale + (1 - mMinScale) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            // At exactly 1 the page is fully transparent yet still stacked over the center page,
            // so hiding it keeps it from catching touches.
            if (position == 1) {
                page.setVisibility(View.INVISIBLE);
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(0F);
        }
    }
}
