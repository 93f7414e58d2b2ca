// Stand-in for FlycoTabLayout's SlidingScaleTabLayout (not served): a tab strip bound to a ViewPager.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/** Material's TabLayout does the work: one tab per page title, selection follows the pager. */
public class SlidingScaleTabLayout extends TabLayout {
    public SlidingScaleTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
    }
}
