/*
 * Supplies the ranking pager with one RanksTabFragment per Rank, titled by the rank's name, and
 * caches built fragments in a map keyed by position and name.
 */
package com.tencent.wecomic.ranking;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tencent.wecomic.ranking.bean.Rank;
import com.tencent.wecomic.ranking.tabs.RanksTabFragment;

import java.util.List;
import java.util.Map;

/**
 * Keeps one fragment per tab and hands back the same instance on repeat requests.
 */
public class TabsAdapter extends FragmentStatePagerAdapter {
private Map<String, Fragment> fragments;
private List<Rank> tabs;

private TabsAdapter(FragmentManager fragmentManager, int behavior) {
super(fragmentManager, behavior);
}

public TabsAdapter(FragmentManager fragmentManager, List<Rank> list) {
// Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT; list must be non-null because its size
// presizes the fragment map.
this(fragmentManager, 1);
this.tabs = list;
this.fragments = new ArrayMap(list.size());
}

@Override
public int getCount() {
List<Rank> list = this.tabs;
if (list == null) {
return 0;
}
return list.size();
}

@Override
public Fragment getItem(int position) {
Rank rank = this.tabs.get(position);
// A null rank or empty name yields a fresh blank Fragment that is not cached; otherwise name "A"
// at position 0 gives the key "0:A".
if (rank == null || TextUtils.isEmpty(rank.name)) {
return new Fragment();
}
// Each tab keeps its own fragment, keyed by position and title.
String key = position + ":" + rank.name;
Fragment fragment = this.fragments.get(key);
if (fragment != null) {
return fragment;
}
Fragment newInstance = RanksTabFragment.newInstance(this.tabs.get(position));
this.fragments.put(key, newInstance);
return newInstance;
}

@Override
public CharSequence getPageTitle(int position) {
List<Rank> list = this.tabs;
if (list == null) {
return "";
}
return list.get(position).name;
}
}
