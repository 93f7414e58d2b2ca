/*
 * Maps short route keys to the fragment class that shows a page and a page name for it. A lazily
 * built singleton fills the table once in its constructor and only reads it afterwards.
 */
package com.tencent.wecomic.base;

import com.tencent.wecomic.fragments.ActivityDetailFragment;
import com.tencent.wecomic.fragments.ComicDetailFragment;
import com.tencent.wecomic.fragments.ComicReadFragment;
import com.tencent.wecomic.fragments.CommentDetailFragment;
import com.tencent.wecomic.fragments.InboxFragment;
import com.tencent.wecomic.fragments.RouterArgsFragment;
import com.tencent.wecomic.coins.CoinsFragment;

import java.util.HashMap;

public class PageRouter {
    /**
     * Keyed by route key; each entry pairs a RouterArgsFragment subclass with its page name.
     */
    private HashMap<String, PageEntry> pageMap = new HashMap<>();
    private static PageRouter instance;

    private PageRouter() {
        pageMap.put("comment"     , new PageEntry(CommentDetailFragment.class     ,"RepliesPage"));
        pageMap.put("comic"       , new PageEntry(ComicDetailFragment.class       , "ComicDetailPage"));
        pageMap.put("inbox"       , new PageEntry(InboxFragment.class             , "InboxPage"));
        pageMap.put("h5activity"  , new PageEntry(ActivityDetailFragment.class    , "H5ActivityPage"));
        pageMap.put("myCoins"     , new PageEntry(CoinsFragment.class             , "CoinPayPage"));
        pageMap.put("reader"      , new PageEntry(ComicReadFragment.class         , "ComicReadPage"));
        // Aliases: "detail" repeats "comic" and "read" repeats "reader", so both keys of a pair
        // give the same class and name.
        pageMap.put("detail"      , new PageEntry(ComicDetailFragment.class       , "ComicDetailPage"));
        pageMap.put("read"        , new PageEntry(ComicReadFragment.class         , "ComicReadPage"));
    }

    /**
     * Builds the single instance on the first call and returns that same one afterwards.
     */
    public static PageRouter getInstance() {
        if (instance == null) {
            instance = new PageRouter();
        }
        return instance;
    }

    public String getPageName(String key) {
        PageEntry pe = pageMap.get(key);
        // An unregistered key gives an empty name here, while getPageClass gives null for it.
        return pe != null ? pe.pageName : "";
    }

    public Class<? extends RouterArgsFragment> getPageClass(String key) {
        PageEntry pe = pageMap.get(key);
        return pe != null ? pe.pageClass : null;
    }

    private static class PageEntry {
        Class<? extends RouterArgsFragment> pageClass;
        String pageName;

        public PageEntry(Class<? extends RouterArgsFragment> pageClass, String pageName) {
            this.pageClass = pageClass;
            this.pageName = pageName;
        }
    }
}
