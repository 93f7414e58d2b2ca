/*
 * Builds a two-page home screen: a ViewPager2 backed by HomeSelectStateAdapter, linked to a
 * TabLayout through TabLayoutMediator, under a title bar with a search button. onFindViews builds
 * the title views first, then the pager, and attaches the mediator last because it needs both.
 * Selecting a tab switches its font between black and heavy weights, and page changes and tab
 * unselection tell the adapter to update the title style. A RefreshLayoutStyleEvent from the event
 * bus recolours the search button, the tab texts and the indicator for a light or dark title.
 */
package com.tencent.wecomic.feature.homepage;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.event.RefreshLayoutStyleEvent;
import com.tencent.wecomic.feature.homepage.adapter.newuser.HomeSelectStateAdapter;
import com.tencent.wecomic.fragments.SearchFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.ScreenUtils;
import com.tencent.wecomic.util.FontUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeSelectFragment extends BaseFragment {

    FrameLayout mTitleLayout;
    TabLayout mTabLayout;
    ViewPager2 mViewPager2;
    ImageView mSearchView;

    /**
     * Built once by getGoToSearchRunnable and then reused, so every call returns the same
     * instance.
     */
    private Runnable mGoToSearchRunnable;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_home_select;
    }

    /**
     * The runnable first logs an OnClick event with the page name, data type and module id, then
     * opens SearchFragment.
     */
    private Runnable getGoToSearchRunnable() {
        if (mGoToSearchRunnable == null) {
            mGoToSearchRunnable = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("data_type", "button");
                    params.put("mod_id", "10010001");
                    BeaconWrapper.trackEventWithParams("OnClick", params);
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), SearchFragment.class);
                }
            };
        }
        return mGoToSearchRunnable;
    }

    private void initTitleLayout(View view) {
        mTabLayout = view.findViewById(R.id.tab_layout);
        mTitleLayout = view.findViewById(R.id.title_layout);
        mSearchView = view.findViewById(R.id.search);

        // Posted so the change runs once the view has layout params; height is status bar plus
        // 48dp, e.g. a 72px status bar and 144px for 48dp at density 3 give 216px.
        mTitleLayout.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTitleLayout.getLayoutParams();
                params.height = ScreenUtils.getStatusBarHeight() + ScreenUtils.dpToPx(48.0F);
                mTitleLayout.setLayoutParams(params);
            }
        });

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setUpTabTextStyle(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setUpTabTextStyle(tab, false);
                // Unselecting passes false for the old position, while onPageSelected passes true
                // for the new one, so the adapter sees both sides of a switch.
                HomeSelectStateAdapter adapter = (HomeSelectStateAdapter) mViewPager2.getAdapter();
                adapter.changeTitleStyleIfNeed(tab.getPosition(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The search button gets a 1000 ms interval and the shared search runnable.
        mSearchView.setOnClickListener(new ClickDebounceListener(1000L, getGoToSearchRunnable()));
    }

    private void initViewPager(View view) {
        mViewPager2 = view.findViewById(R.id.pager);
        // The tab and page callbacks cast getAdapter() back to HomeSelectStateAdapter, so any
        // other adapter type here would throw ClassCastException.
        mViewPager2.setAdapter(new HomeSelectStateAdapter(this));

        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                HomeSelectStateAdapter adapter = (HomeSelectStateAdapter) mViewPager2.getAdapter();
                adapter.changeTitleStyleIfNeed(position, true);
            }
        });
    }

    @Override
    protected void onFindViews(View view) {
        initTitleLayout(view);
        initViewPager(view);

        // Runs after both init methods because the mediator needs the tab layout and the pager;
        // for each tab it inflates item_home_tab, labels position 0 as the new-user tab and any
        // other position as featured, gives tab 0 the selected font, and applies the whiteTheme
        // styling once tab 0 exists.
        new TabLayoutMediator(mTabLayout, mViewPager2,
                (tab, position) -> {
                    // Styling each tab here
                    tab.setCustomView(R.layout.item_home_tab);
                    TextView tabTextView = tab.getCustomView().findViewById(R.id.tab_text);
                    tabTextView.setText(position == 0 ? R.string.tab_for_new_user : R.string.tab_featured);
                    tabTextView.setTextColor(getColor(R.color.color_22242a));
                    setUpTabTextStyle(tab, position == 0);
                    if (position == 0) setUpTitleLayoutThemeColor(true);
                }
        ).attach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        dispatchHiddenChangedEventToChildren();
    }

    @Override
    public boolean isNeedReceiveEventBusEvents() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshLayoutStyleEvent(RefreshLayoutStyleEvent event) {
        // blackStyle true maps to whiteTheme true: dark search icon on the black pill, dark tab
        // text and dark indicator.
        setUpTitleLayoutThemeColor(event.blackStyle);
    }

    private void setUpTabTextColor(TabLayout.Tab tab, boolean whiteTheme) {
        TextView tabTextView = tab.getCustomView().findViewById(R.id.tab_text);
        // Needs the custom view set by the mediator callback; whiteTheme true gives color_22242a
        // text, false gives white.
        tabTextView.setTextColor(getColor(whiteTheme ? R.color.color_22242a : R.color.color_white));
    }

    private void setUpTabTextStyle(TabLayout.Tab tab, boolean isSelected){
        TextView tabTextView = tab.getCustomView().findViewById(R.id.tab_text);
        // FontUtils may return null, and in that case the tab keeps its current typeface.
        Typeface typeface = FontUtils.loadTypeface(getContext(),
                isSelected ? R.font.avenir_black : R.font.avenir_heavy);
        if (typeface != null) {
            tabTextView.setTypeface(typeface);
        }

    }

    private void setUpTitleLayoutThemeColor(boolean whiteTheme) {
        // Set style of search button
        mSearchView.setImageDrawable(getDrawable(whiteTheme ? R.drawable.ic_search : R.drawable.ic_search_white));
        mSearchView.setBackgroundResource(whiteTheme ? R.drawable.bg_home_search_expanded_black : R.drawable.bg_home_search_expanded);

        // Set style of TabLayout
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            setUpTabTextColor(tab, whiteTheme);
        }

        // The indicator's shape and its colour are switched together so they stay matched.
        mTabLayout.setSelectedTabIndicator(whiteTheme ? R.drawable.shape_22242a : R.drawable.shape_white);
        mTabLayout.setSelectedTabIndicatorColor(getColor(whiteTheme ? R.color.color_22242a : R.color.color_white));
    }
}
