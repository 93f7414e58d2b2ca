/*
 * Supplies the two tabs of the chapter pager, with titles read from string resources when the
 * adapter is built. Position 0 creates a ChapterTabFragment and position 1 a CommentTabFragment.
 * getCount follows the title list, so it returns 2.
 */
package com.tencent.wecomic.detail.chapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.chapter.ChapterTabFragment;
import com.tencent.wecomic.chapter.CommentTabFragment;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class ChapterPagerAdapter extends s {
    
    private final ArrayList<String> titles;
    
    public ChapterPagerAdapter(FragmentManager fm) {
        super(fm);
        ArrayList<String> pageTitles = CollectionsKt.arrayListOf(
            WeComicsApp.get().getResources().getString(R.string.chapters),
            WeComicsApp.get().getResources().getString(R.string.comments)
        );
        titles = pageTitles;
    }
    
    public int getCount() {
        return titles.size();
    }
    
    public Fragment getItem(int position) {
        if (position == 0) {
            return new ChapterTabFragment();
        } else if (position == 1) {
            return new CommentTabFragment();
        }
        // Any other position gets an empty Fragment; this cannot happen while getCount returns 2.
        return new Fragment();
    }
    
    /**
     * Positions outside 0 to 1 throw from ArrayList.get.
     */
    public String getPageTitle(int position) {
        String str = titles.get(position);
        return str;
    }
}
