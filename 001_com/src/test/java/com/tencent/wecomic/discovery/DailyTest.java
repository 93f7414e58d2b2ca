/*
 * Switches the app to the Indonesian locale, where the middle tab holds the daily list, scrolls
 * that list through every page and compares its titles with the server's comics that have update
 * days. A tap on the first row must then open that comic's detail page.
 */
package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.DailyFragment;
import com.tencent.wecomic.stubserver.Store.Comic;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Daily: the middle tab for the Indonesian locale lists the server's updating comics, paged. */
public class DailyTest extends DiscoveryTestBase {

    @Test
    public void dailyListsUpdatingComicsPagedAndOpensOne() {
        WeComicsApp.getInstance().setLanguage("id_ID");
        MainActivity main = startMain(R.id.btn_main_tab_middle);
        RecyclerView list = fragment(main, DailyFragment.class).getView().findViewById(R.id.ibldl_list);
        until(() -> list.getAdapter().getItemCount() > 0);

        // both pages: every comic that has update days, once
        List<String> shown = titles(list, R.id.tv_name);
        // Compared as sets because the order on screen is not asserted; the comparator returns 0,
        // so the server list keeps the store's order.
        assertEquals(shown.toString(), new HashSet<>(serverTitles(c -> !c.update.isEmpty(), (a, b) -> 0)),
                new HashSet<>(shown));
        // Equal sizes of the list and its set mean no comic showed up on two pages.
        assertEquals(shown.size(), new HashSet<>(shown).size());
        assertTrue(texts(list), texts(list).contains(main.getString(R.string.core_list_no_more)));

        tapRow(list, 0, R.id.v_fg_item_layout);
        // The expected id is found by title, so titles must be unique in the store.
        Comic first = server.store().comics.values().stream().filter(c -> c.title.equals(shown.get(0))).findFirst().get();
        assertOpensComic(main, first.id);
    }
}
