/*
 * Shows a horizontally scrolling row of icon tabs that follows a ViewPager2 whose adapter
 * implements IconPagerAdapter2. setViewPager keeps that adapter, moves the page-change callback
 * onto the new pager and rebuilds one ImageView per icon in populateTabs. Each selection, whether
 * from the pager's callback or from setCurrentItem, maps the page to a tab, marks that tab
 * selected and posts a deferred scroll that centers it. At most one scroll is queued at a time; it
 * is reposted on attach and removed on detach. setViewPager must be called first, or selection and
 * populateTabs throw IllegalStateException.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class IconPageIndicator2 extends HorizontalScrollView {
    private final TabStrip tabStrip;
    private ViewPager2 pager;
    private IconPagerAdapter2 adapter;
    /**
     * Page index in the pager, which can exceed the number of icons.
     */
    private int itemIndex;
    /**
     * Tab index is itemIndex modulo the icon count, so pages wrap onto the icons: with 4 icons,
     * page 6 selects tab 2.
     */
    private int tabIndex;

    /**
     * Holds only the latest queued scroll; each new scrollToTab replaces it.
     */
    private Runnable pendingScroll;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    public IconPageIndicator2(Context context) {
        this(context, null);
    }

    public IconPageIndicator2(Context context, AttributeSet attr) {
        super(context, attr);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new TabStrip(context, R.attr.vpiIconPageIndicatorStyle);
        addView(tabStrip, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private void scrollToTab(int tabIndex) {
        final View tabView = tabStrip.getChildAt(tabIndex);
        // Cancelling the older runnable makes only the most recent selection scroll the strip.
        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
        pendingScroll = new Runnable() {
            @Override public void run() {
                // Runs after posting so layout positions are known, and centers the tab. For
                // example, with view width 400 and a tab at left 500 and width 100, the strip
                // scrolls to 500 - 150 = 350.
                int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                pendingScroll = null;
            }
        };
        post(pendingScroll);
    }

    private void checkAttached() {
        if (pager == null) {
            throw new IllegalStateException(
                    "Not attached to any ViewPager2 instance");
        }
    }

    private void selectItem(int pos, boolean updatePager,
                            boolean smoothScroll) {
        checkAttached();

        final int itemCount = adapter.getPageCount();
        final int tabCount = adapter.getIconCount();
        // An empty adapter returns quietly and leaves both indices unchanged.
        if (itemCount <= 0 || tabCount <= 0) {
            // just give up.
            return;
        }

        if (pos < 0 || pos >= itemCount) {
            throw new IllegalStateException(
                    "Invalid pos " + pos + ", item count = " + itemCount);
        }

        this.itemIndex = pos;
        this.tabIndex = pos % tabCount;
        // The pager callback passes false here, so a page change doesn't call setCurrentItem back
        // into the pager.
        if (updatePager) {
            pager.setCurrentItem(pos, smoothScroll);
        }

        for (int i = 0; i < tabCount; ++i) {
            View tab = tabStrip.getChildAt(i);
            final boolean isSelected = i == this.tabIndex;
            tab.setSelected(isSelected);
            if (isSelected) {
                scrollToTab(this.tabIndex);
            }
        }
    }


    public int getItemIndex() {
        return itemIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reposts a scroll that onDetachedFromWindow removed before it could run.
        if (pendingScroll != null) {
            post(pendingScroll);
        }
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
    }

    public void setCurrentItem(int item) {
        selectItem(item, true, true);
    }


    public void setCurrentItemWithoutSmoothScroll(int item) {
        selectItem(item, true, false);
    }


    public void setViewPager(ViewPager2 view) {
        if (view == null) {
            throw new NullPointerException("Can not attach with null");
        }

        // Attaching the same pager again returns without repopulating the tabs.
        if (pager == view) {
            return;
        }

        final RecyclerView.Adapter pa = view.getAdapter();
        if (! (pa instanceof IconPagerAdapter2)) {
            throw new IllegalStateException(
                    "ViewPager2 does not have adapter or the " +
                    "adapter does not implement IconPagerAdapter2.");
        }
        adapter = (IconPagerAdapter2) pa;
        // Unregistering the old callback stops a previously attached pager from still driving this
        // indicator.
        if (pager != null && pageChangeCallback != null) {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectItem(position, false, false);
            }
        };
        view.registerOnPageChangeCallback(pageChangeCallback);

        this.pager = view;
        populateTabs();
    }

    public void populateTabs() {
        checkAttached();

        // Tabs are cleared first, so an empty adapter leaves the strip empty.
        tabStrip.removeAllViews();

        final int tabCount = adapter.getIconCount();
        final int itemCount = adapter.getPageCount();
        if (tabCount <= 0 || itemCount <= 0) {
            // sorry no icons, nothing to do.
            return;
        }

        for (int i = 0; i < tabCount; ++i) {
            ImageView tabView = new ImageView(getContext(), null,
                    R.attr.vpiIconPageIndicatorStyle);
            int iconId = adapter.getIconResId(i);
            tabView.setImageResource(iconId);
            tabStrip.addView(tabView);
        }

        // Clamps the old index when the adapter has shrunk: itemIndex 7 with 5 pages becomes 4.
        if (itemIndex >= itemCount) {
            itemIndex = itemCount - 1;
        }
        // Restores the tab selection without moving the pager.
        selectItem(itemIndex, false, false);
    }
}
