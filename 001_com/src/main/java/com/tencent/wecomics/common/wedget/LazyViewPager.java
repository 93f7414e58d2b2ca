package com.tencent.wecomics.common.wedget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that opens on a chosen page when its adapter is set.
 */
public class LazyViewPager extends ViewPager {
    private int defaultItem;

    public LazyViewPager(Context context) {
        super(context);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page shown when the next adapter is set. */
    public void setDefaultItem(int item) {
        defaultItem = item;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // 0 is already ViewPager's first page, and an item outside the adapter is ignored. The
        // value stays for adapters set later.
        if (adapter != null && defaultItem > 0 && defaultItem < adapter.getCount()) {
            // There is no scroll animation from page 0.
            setCurrentItem(defaultItem, false);
        }
    }
}
