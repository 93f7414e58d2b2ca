/*
 * Abstract ViewPager2 page transformer base that only adds the shared constant DEFAULT_CENTER,
 * 0.5.
 */
package com.tencent.wecomic.custom.banner.transformer;

import androidx.viewpager2.widget.ViewPager2;

public abstract class BasePageTransformer implements ViewPager2.PageTransformer {
    public static final float DEFAULT_CENTER = 0.5f;
}
