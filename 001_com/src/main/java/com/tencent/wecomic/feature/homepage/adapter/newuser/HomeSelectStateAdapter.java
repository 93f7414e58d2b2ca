/*
 * Runs a two-page ViewPager2: position 0 builds a welfare fragment and every other position builds
 * a home-page fragment, and each one is flagged as a pager page. The adapter keeps the latest
 * fragment it created for each slot, so the host can forward title-style and visibility changes to
 * it. Until createFragment has run for a slot, forwards to that slot do nothing.
 */
package com.tencent.wecomic.feature.homepage.adapter.newuser;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.tencent.wecomic.feature.homepage.HomePageFragment;
import com.tencent.wecomic.feature.homepage.NewUserWelfareFragment;

public class HomeSelectStateAdapter extends FragmentStateAdapter {

    /**
     * Set only in createFragment; if the pager creates the page again, this points to the newest
     * instance.
     */
    private NewUserWelfareFragment mWelfareFragment;
    private HomePageFragment mHomePageFragment;

    public HomeSelectStateAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        // 两个页面：福利页（NewUserWelfareFragment）和首页（HomePageFragment）
        return 2;
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            mWelfareFragment = new NewUserWelfareFragment();
            mWelfareFragment.setIsPageOfViewPager(true);
            return mWelfareFragment;
        } else {
            mHomePageFragment = HomePageFragment.getInstance(true);
            mHomePageFragment.setIsPageOfViewPager(true);
            return mHomePageFragment;
        }
    }

    /**
     * When position is 0 but the welfare fragment does not exist yet, the condition fails and the
     * else branch forwards to the home fragment if that one exists.
     */
    public void changeTitleStyleIfNeed(int position, boolean isBlack) {
        if (position == 0 && mWelfareFragment != null) {
            mWelfareFragment.onChangeTitleStyleIfNeed(isBlack);
        } else {
            if (mHomePageFragment != null) {
                mHomePageFragment.onChangeTitleStyleIfNeed(isBlack);
            }
        }
    }

    /**
     * Routes the same way as changeTitleStyleIfNeed, including the fall-through to the home
     * fragment when position is 0 and the welfare fragment is null.
     */
    public void onPageVisible(int position, boolean isVisible) {
        if (position == 0 && mWelfareFragment != null) {
            mWelfareFragment.onPageVisibleChanged(isVisible);
        } else {
            if (mHomePageFragment != null) {
                mHomePageFragment.onPageVisibleChanged(isVisible);
            }
        }
    }
}
