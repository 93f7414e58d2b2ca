package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ranking.RanksFragment;
import com.tencent.wecomic.ranking.TabsAdapter;
import com.tencent.wecomic.stubserver.Store.Comic;

import java.util.Comparator;

import org.junit.Test;

/** Ranking (rank items): the server's tabs; a tab's comics in its order, paged to the end row; a comic opened. */
public class RanksTest extends DiscoveryTestBase {

    @Test
    public void ranksShowTabsAndTheirComics() {
        // the link of the home page's "Ranking" entry: the first tab
        Activity activity = openLink("toonapp://page/rank?params=%7B%22tab_key%22%3A1%7D");
        // The page is read through the fragment's view, and the wait below is needed because the
        // tabs come from the server after the link opens.
        View page = fragment(activity, RanksFragment.class).getView();
        until(() -> texts(page).contains("Hottest"));
        // The tab titles come back joined by " | " in screen order; the whole page text is the
        // failure message.
        assertTrue(texts(page), texts(page.findViewById(R.id.tab_layout)).contains("Hottest | Girls | Boys | Trending | New | Tips"));

        // "Hottest": all twelve comics, the most read first, then the end row
        assertEquals(serverTitles(c -> true, Comparator.comparingInt(c -> -c.pgv)), titles(tabList(page), R.id.tv_name));
        assertTrue(texts(tabList(page)).contains(activity.getString(R.string.home_footer_no_more_data)));

        // "Boys": the boys' comics
        tap(page.findViewById(R.id.tab_layout), "Boys");
        // After a tab tap the new tab's list fills later, so wait for rows or an empty list gets
        // compared.
        until(() -> tabList(page).getAdapter().getItemCount() > 0);
        assertEquals(serverTitles(c -> c.gender == 1, Comparator.comparingInt(c -> -c.pgv)),
                titles(tabList(page), R.id.tv_name));

        // The most read boys' comic, which is the top row of "Boys".
        Comic first = server.store().comics.values().stream().filter(c -> c.gender == 1)
                .max(Comparator.comparingInt(c -> c.pgv)).get();
        // Back to the top and a pause, so the row is laid out before it is tapped by title.
        tabList(page).scrollToPosition(0);
        idle(300);
        tap(tabList(page), first.title);
        assertOpensComic(activity, first.id);
    }

    /** The list of the tab on screen. */
    private static RecyclerView tabList(View page) {
        // Resolved through the pager's current item on every call, so after a tab switch it yields
        // the new tab's list; don't keep the result.
        ViewPager pager = page.findViewById(R.id.vp_tabs_container);
        return ((TabsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.rv_rank_list);
    }
}
