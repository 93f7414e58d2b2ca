/*
 * Hosts two swipeable record tabs, purchases at index 0 and consumption at index 1, under a custom
 * title bar and reports a one-time exposure event per tab. The selected tab comes from the
 * "_tab_index" argument or saved state, is styled in onFindViews and then kept in step by
 * PageChangeListener and onClick. Child pages call onTabReady once their data arrives.
 * reportTabExposure fires only when the current tab is ready, this fragment is visible and nothing
 * has been reported for that tab since it last became visible. Hiding the fragment clears the
 * reported flags so the next showing reports again.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.HashMap;

public class CoinsRecordsFragment extends BaseFragment implements View.OnClickListener {
    private ViewPager viewPager;
    private TextView[] tabTitles;
    private View[] tabIndicators;
    private int currentTab;
    /**
     * Holds the last ViewPager scroll state so onNavBack can tell whether a page swipe is still
     * moving.
     */
    private int scrollState;
    /**
     * Per-tab flag: set once an exposure event is sent, cleared when the fragment is hidden.
     */
    private boolean[] tabLoaded;
    /**
     * Per-tab flag: set by onTabReady and never cleared, so a tab that loaded once stays eligible
     * for later exposures.
     */
    private boolean[] tabReady;

    public CoinsRecordsFragment() {
        currentTab = 0;
        scrollState = ViewPager.SCROLL_STATE_IDLE;
        tabLoaded = new boolean[2];
        tabReady = new boolean[2];
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "CoinsTransactionsPage";
    }

    @Override
    public String getPageName() {
        return "CoinRecordPage";
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.records;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_coins_transactions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentTab = args.getInt("_tab_index", 0);
        } else {
            currentTab = 0;
        }
        // Saved state is read after the arguments, so a restored instance keeps the tab the user
        // last had instead of the one it was launched with.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("_tab_index", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selected tab is written under the same key onCreate reads, so both launch arguments
        // and restores share one path.
        outState.putInt("_tab_index", currentTab);
    }

    @Override
    protected void onFindViews(View root) {
        View titleContainer = root.findViewById(R.id.cl_coins_records_title);
        tabTitles = new TextView[2];
        tabTitles[0] = titleContainer.findViewById(R.id.tv_records_purchased);
        tabTitles[0].setOnClickListener(this);
        tabTitles[1] = titleContainer.findViewById(R.id.tv_records_spent);
        tabTitles[1].setOnClickListener(this);
        // The start tab is styled by hand because setCurrentItem does not call onPageSelected when
        // the item is already current, as it is for tab 0.
        tabTitles[currentTab].setTypeface(Typeface.DEFAULT_BOLD);
        tabIndicators = new View[2];
        tabIndicators[0] = titleContainer.findViewById(R.id.iv_tab_purchase);
        tabIndicators[1] = titleContainer.findViewById(R.id.iv_tab_spent);
        tabIndicators[currentTab].setVisibility(View.VISIBLE);
        viewPager = root.findViewById(R.id.vp_coins_records);
        // Behavior 1 is the androidx BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT mode, so only the
        // visible page is resumed.
        viewPager.setAdapter(new RecordsPagerAdapter(getChildFragmentManager(), 1));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // The listener is added first, so a jump to tab 1 here runs onPageSelected and updates
        // currentTab styling without animation.
        viewPager.setCurrentItem(currentTab, false);
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("mod_id", "10200000");
                params.put("mod_name", "entire");
                params.put("refer", CoinsRecordsFragment.this.getPrevPageNameSafe());
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_records_purchased:
                // Tapping the tab that is already current does nothing; otherwise the jump goes
                // through the pager so onPageSelected does the restyling.
                if (currentTab != 0) {
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.tv_records_spent:
                if (currentTab != 1) {
                    viewPager.setCurrentItem(1, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavBack(boolean withAnimation) {
        if (scrollState != ViewPager.SCROLL_STATE_IDLE) { // intercept when animating
            return true;
        } else {
            return super.onNavBack(withAnimation);
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            reportTabExposure();
        } else {
            // Becoming hidden forgets earlier reports, so each new visible period can send one
            // exposure per tab.
            resetTabLoaded();
        }
    }

    void onTabReady(int tab) {
        tabReady[tab] = true;
        // A tab that becomes ready while it is current and visible is reported at once; a ready
        // tab that is not current waits until it is selected.
        reportTabExposure();
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // The new tab is styled before the old one is cleared; when position equals currentTab
            // only the first two calls run, which leaves the styling as it was.
            tabTitles[position].setTypeface(Typeface.DEFAULT_BOLD);
            tabIndicators[position].setVisibility(View.VISIBLE);
            if (position != currentTab) {
                tabTitles[currentTab].setTypeface(Typeface.DEFAULT);
                tabIndicators[currentTab].setVisibility(View.INVISIBLE);
                currentTab = position;
                // The exposure check runs after currentTab changes, so it tests the newly selected
                // tab's flags.
                reportTabExposure();
            }
        }
    }

    private static class RecordsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        RecordsPagerAdapter(androidx.fragment.app.FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            // Position 0 is the purchase list and any other position the consumption list;
            // getCount keeps positions to 0 and 1.
            if (position == 0) {
                fragment = new CoinsPurchaseFragment();
            } else {
                fragment = new CoinsConsumeFragment();
            }
            // Both pages get the same two flags before they are handed to the pager.
            fragment.setIsPageOfViewPager(true);
            fragment.setDoNotAddToNavBackWatchList(true);
            return fragment;
        }
    }

    private void reportTabExposure() {
        // All three conditions must hold; the call comes from visibility changes, tab readiness
        // and page selection, so whichever happens last sends the event.
        if (!tabLoaded[currentTab] && mIsVisibleToUser && tabReady[currentTab]) {
            tabLoaded[currentTab] = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            // The module id and name depend on the tab, while page_id is always this fragment's
            // page name.
            if (currentTab == 0) {
                params.put("mod_id", "10200001");
                params.put("mod_name", "purchase");
            } else {
                params.put("mod_id", "10200002");
                params.put("mod_name", "spent");
            }
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
        }
    }

    private void resetTabLoaded() {
        // Only the reported flags are cleared; readiness is kept so a later showing can report
        // without reloading.
        for (int i = 0; i < 2; ++i) {
            tabLoaded[i] = false;
        }
    }
}
