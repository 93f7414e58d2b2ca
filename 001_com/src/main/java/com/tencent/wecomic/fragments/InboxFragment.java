/*
 * Hosts a two-page inbox: a ViewPager with two child pages, plus a title bar whose two labels,
 * indicators and red dots follow the selected page. The starting tab comes from the "_tab_index"
 * query parameter of the "uri" argument, and saved state overrides it. Child pages report back
 * through markTabReady and updateRedDot. A page counts as loaded only while the inbox is visible,
 * the page is current and it has reported ready. Hiding the inbox clears those flags. Back
 * navigation is held while the pager is scrolling.
 */
package com.tencent.wecomic.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;

import java.util.HashMap;

public class InboxFragment extends RouterArgsFragment implements View.OnClickListener {
    private ViewPager viewPager;

    private TextView[] tabTitleViews;
    private View[] tabIndicatorViews;
    private View[] redDotViews;

    /**
     * Index of the selected page, 0 or 1. It indexes all three per-tab view arrays, so it must
     * stay in that range.
     */
    private int currentTab = 0;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * tabLoaded is set by loadCurrentTab and cleared on hide. tabVisibleReady is set only by
     * markTabReady and is never cleared here.
     */
    private boolean[] tabLoaded = new boolean[2];
    private boolean[] tabVisibleReady = new boolean[2];

    private void loadCurrentTab() {
        // All three conditions must hold. A page that reports ready while the inbox is hidden, or
        // while the other tab is current, stays unloaded. It is checked again when visibility or
        // selection changes.
        if (!tabLoaded[currentTab] && mIsVisibleToUser && tabVisibleReady[currentTab]) {
            tabLoaded[currentTab] = true;
        }
    }

    private void resetTabLoaded() {
        for (int i = 0; i < tabLoaded.length; i++) {
            tabLoaded[i] = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_inbox_news:
                if (currentTab != 0) {
                    // Switches without animation. The highlight and currentTab are updated by
                    // onPageSelected, not here.
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.tv_inbox_notification:
                if (currentTab != 1) {
                    viewPager.setCurrentItem(1, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("uri")) {
            Uri uri = Uri.parse(arguments.getString("uri"));
            if (uri != null && uri.getQueryParameter("_tab_index") != null) {
                // A non-numeric query value, or a value outside 0..1, is ignored and the default
                // tab is kept.
                try {
                    int tab = Integer.parseInt(uri.getQueryParameter("_tab_index"));
                    // Values outside 0..1 are ignored, so "_tab_index=5" keeps tab 0.
                    if (tab >= 0 && tab <= 1) {
                        currentTab = tab;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Runs after the URI check, so a restored fragment reopens on its saved tab rather than
        // the deep-link tab. It falls back to 0 if the key is absent.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("_tab_index", 0);
        }
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> beaconParams) {
                beaconParams.put("mod_id", "10320000");
                beaconParams.put("mod_name", "entire");
            }
        };
    }

    @Override
    protected void onFindViews(View rootView) {
        // Title bar
        View titleBar = rootView.findViewById(R.id.cl_inbox_title);
        tabTitleViews = new TextView[2];
        tabTitleViews[0] = titleBar.findViewById(R.id.tv_inbox_news);
        tabTitleViews[0].setOnClickListener(this);
        tabTitleViews[1] = titleBar.findViewById(R.id.tv_inbox_notification);
        tabTitleViews[1].setOnClickListener(this);
        // Only the starting tab is highlighted here. The other keeps its layout colour until
        // onPageSelected changes it.
        tabTitleViews[currentTab].setTextColor(getColor(R.color.app_main_text_color));

        tabIndicatorViews = new View[2];
        tabIndicatorViews[0] = titleBar.findViewById(R.id.iv_tab_news);
        tabIndicatorViews[1] = titleBar.findViewById(R.id.iv_tab_notification);
        tabIndicatorViews[currentTab].setVisibility(View.VISIBLE);

        redDotViews = new View[2];
        redDotViews[0] = titleBar.findViewById(R.id.iv_news_red_dot);
        redDotViews[1] = titleBar.findViewById(R.id.iv_notification_red_dot);

        // Inbox content
        viewPager = rootView.findViewById(R.id.vp_inbox);
        // Behavior 1 is FragmentStatePagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
        // the current child page is resumed.
        viewPager.setAdapter(new InboxPagerAdapter(getChildFragmentManager(), 1));
        viewPager.addOnPageChangeListener(new InboxPageChangeListener());
        viewPager.setCurrentItem(currentTab, false);
    }

    @Override
    public boolean onNavBack(boolean useFade) {
        // While a swipe or settle is in progress, back returns true without reaching the base
        // handling.
        if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
            return true;
        } else {
            return super.onNavBack(useFade);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, where it overrides the URI tab.
        outState.putInt("_tab_index", currentTab);
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // Because hiding clears every loaded flag, each return to visibility loads the current
        // page again once it is ready.
        if (visible) {
            loadCurrentTab();
        } else {
            resetTabLoaded();
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "InboxPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_inbox2;
    }

    @Override
    public String getPageName() {
        return "InboxPage";
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_inbox;
    }

    void updateRedDot(int tabIndex, int unreadUpdates) {
        // tabIndex must be 0 or 1. A count of zero or less hides the dot with INVISIBLE, which
        // keeps its space in the layout.
        redDotViews[tabIndex].setVisibility(unreadUpdates > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called with the page's own index, 0 or 1. If that page is already current and the inbox is
     * visible, it is marked loaded at once.
     */
    void markTabReady(int tabIndex) {
        tabVisibleReady[tabIndex] = true;
        loadCurrentTab();
    }

    private static class InboxPagerAdapter extends FragmentStatePagerAdapter {
        InboxPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            // Position 0 matches the first title label and any other position matches the second.
            // getCount limits positions to 0 and 1.
            if (position == 0) {
                fragment = new InboxFragment2();
            } else {
                fragment = new InboxFragment3();
            }

            fragment.setIsPageOfViewPager(true);
            fragment.setDoNotAddToNavBackWatchList(true);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class InboxPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            tabTitleViews[position].setTextColor(getColor(R.color.app_main_text_color));
            tabIndicatorViews[position].setVisibility(View.VISIBLE);

            // Re-selecting the current page only re-applies its highlight. When the page changes,
            // the old tab is greyed before currentTab moves, because its index is needed to find
            // its views. Going from 0 to 1, tab 0 turns grey, currentTab becomes 1, then
            // loadCurrentTab checks page 1.
            if (position != currentTab) {
                tabTitleViews[currentTab].setTextColor(getColor(R.color.app_main_text_color_grey));
                tabIndicatorViews[currentTab].setVisibility(View.INVISIBLE);
                currentTab = position;

                loadCurrentTab();
            }
        }
    }
}
