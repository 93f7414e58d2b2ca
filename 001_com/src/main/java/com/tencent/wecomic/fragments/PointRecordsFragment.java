/*
 * Records screen with three tabs (purchased, spent and expired) backed by a ViewPager of child
 * fragments. Both the tab titles and the pager drive currentTab: a title click moves the pager,
 * and the page listener restyles titles and icons and updates currentTab. Each tab is reported
 * once per visible period through trackTabView, which needs the page visible to the user and the
 * tab marked ready by markTabReady. Hiding the page clears the reported flags, so the next visible
 * period reports again. The selected tab survives recreation through "_tab_index".
 */
package com.tencent.wecomic.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.HashMap;

public class PointRecordsFragment extends BaseFragment implements View.OnClickListener {
	private TextView[] tabTitles;
	private View[] tabIcons;
	private ViewPager pager;
	/**
	 * Index of the selected tab. It must be 0 to 2, because it indexes the three-element arrays
	 * directly.
	 */
	private int currentTab;
	/**
	 * Latest scroll state reported by the pager; onNavBack reads it.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * loadedTab tells whether a tab was reported in the current visible period. visibleTab tells
	 * whether a tab was marked ready, and it is never cleared.
	 */
	private boolean[] loadedTab = new boolean[3];
	private boolean[] visibleTab = new boolean[3];

	@Override
	protected int getLayoutResource() {
		return R.layout.f_points_transactions;
	}

    @Override
    public String getPageName() {
        return "PointRecordPage";
    }

    @Override
   	protected int getTitleResourceID() {
   		return R.string.records;
   	}

    @Override
   	public String getEnterOrLeavePageName() {
   		return "PointsTransactionsPage";
   	}

    private void trackTabView() {
        // For example, opening on tab 1 while visible reports nothing until markTabReady(1) is
        // called. Then "spent" is reported once, and later calls do nothing until resetTrackedTabs
        // runs.
        if (!loadedTab[currentTab] && mIsVisibleToUser && visibleTab[currentTab]) {
            loadedTab[currentTab] = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            if (currentTab == 0) {
                params.put("mod_id", "10210001");
                params.put("mod_name", "purchase");
            } else if (currentTab == 1) {
                params.put("mod_id", "10210002");
                params.put("mod_name", "spent");
            } else {
                params.put("mod_id", "10210003");
                params.put("mod_name", "expired");
            }
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
        }
    }

    private void resetTrackedTabs() {
        for (int i = 0; i < loadedTab.length; i++) {
            loadedTab[i] = false;
        }
    }

	@Override
	protected FragmentMonitor onCreateFragmentMonitor() {
		// Adds fixed mod fields, plus the previous page name as "refer", to the page duration
		// report.
		return new PageDurationMonitor(this) {
			@Override
			protected void appendReportParams(HashMap<String, String> params) {
				params.put("mod_id", "10210000");
				params.put("mod_name", "entire");
				params.put("refer", PointRecordsFragment.this.getPrevPageNameSafe());
			}
		};
	}

	@Override
	protected void onFindViews(View root) {
		View vTab = root.findViewById(R.id.cl_points_records_title);
		tabTitles = new TextView[3];
		tabTitles[0] = (TextView)vTab.findViewById(R.id.tv_records_purchased);
		tabTitles[0].setOnClickListener(this);
		tabTitles[1] = (TextView)vTab.findViewById(R.id.tv_records_spent);
		tabTitles[1].setOnClickListener(this);
		tabTitles[2] = (TextView)vTab.findViewById(R.id.tv_records_expired);
		tabTitles[2].setOnClickListener(this);

		// The starting tab is styled here because onPageSelected changes the previous tab only
		// when the position differs from currentTab.
		tabTitles[currentTab].setTypeface(Typeface.DEFAULT_BOLD);
		tabIcons = new View[3];
		tabIcons[0] = vTab.findViewById(R.id.iv_tab_purchase);
		tabIcons[1] = vTab.findViewById(R.id.iv_tab_spent);
		tabIcons[2] = vTab.findViewById(R.id.iv_tab_expired);
		tabIcons[currentTab].setVisibility(View.VISIBLE);

		pager = (ViewPager)root.findViewById(R.id.vp_points_records);
		// Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the child page on screen is
		// resumed.
		pager.setAdapter(new RecordsPagerAdapter(getChildFragmentManager(), 1));
		pager.addOnPageChangeListener(new TabPageChangeListener());

		pager.setCurrentItem(currentTab, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_records_purchased: {
				// Only moves the pager; onPageSelected then updates the titles, the icons and
				// currentTab.
				if (currentTab != 0) {
					pager.setCurrentItem(0, false);
				}
				break;
			}
			case R.id.tv_records_spent: {
				if (currentTab != 1) {
					pager.setCurrentItem(1, false);
				}
				break;
			}
			case R.id.tv_records_expired: {
				if (currentTab != 2) {
					pager.setCurrentItem(2, false);
				}
				break;
			}
		}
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
		// Saved state takes precedence over the "_tab_index" argument, so a recreated page returns
		// to the last selected tab.
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt("_tab_index", 0);
		}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt("_tab_index", currentTab);
    }

    @Override
	public boolean onNavBack(boolean uiAction) {
		// Back is consumed while the pager is dragging or settling, so navigation cannot start in
		// the middle of a swipe.
		if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
			return true;
		}
		return super.onNavBack(uiAction);
	}

    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            trackTabView();
        } else {
            resetTrackedTabs();
        }
    }

    /**
     * Marks a tab's page as ready and reports it if it is the selected tab. The index must be 0 to
     * 2.
     */
    void markTabReady(int index) {
        visibleTab[index] = true;
        trackTabView();
    }

	private static class RecordsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		RecordsPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Positions map to purchased, spent and expired in the same order as tabTitles; any
			// other position gets the expired page.
			if (position == 0) {
				fragment = new PointsGainFragment();
			} else if (position == 1) {
				fragment = new PointsSpentFragment();
			} else {
				fragment = new PointsExpiredFragment();
			}
			((BaseFragment)fragment).setIsPageOfViewPager(true);
			((BaseFragment)fragment).setDoNotAddToNavBackWatchList(true);
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	private class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// The new tab is styled every time, but the old tab is cleared and tracking runs only
			// on a real change. For example, moving from 0 to 2 unbolds title 0, hides icon 0,
			// sets currentTab to 2 and may report "expired".
			tabTitles[position].setTypeface(Typeface.DEFAULT_BOLD);
			tabIcons[position].setVisibility(View.VISIBLE);

			if (position != currentTab) {
				tabTitles[currentTab].setTypeface(Typeface.DEFAULT);
				tabIcons[currentTab].setVisibility(View.INVISIBLE);
                currentTab = position;
                trackTabView();
			}
		}
	}
}
