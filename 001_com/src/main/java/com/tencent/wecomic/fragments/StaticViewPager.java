/*
 * Turns the views inflated inside the pager into its fixed pages. Once inflation finishes, it
 * installs an adapter that hands back the existing children by position, and it refuses any other
 * adapter.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class StaticViewPager extends ViewPager {

    public StaticViewPager(Context context) {
        super(context);
    }

    public StaticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final int count = getChildCount();

        // Keeping count - 1 pages off screen leaves every page attached; with 3 children the limit
        // is 2.
        setOffscreenPageLimit(count - 1);
        // Calls the superclass directly because the overridden setAdapter throws.
        super.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int pos) {
                return container.getChildAt(pos);
            }

            @Override
            public void destroyItem(ViewGroup container, int pos, Object object) {
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        throw new UnsupportedOperationException();
    }
}
