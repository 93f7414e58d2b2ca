/*
 * Opens the explore tab, checks the first page of six comics plus the load-more row, swipes until
 * the no-more text appears, then opens the first comic.
 */
package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.ExploreFragment;

import org.junit.Test;

/** Explore: the server's recommendations, six a page, to the end; a comic opened. */
public class ExploreTest extends DiscoveryTestBase {

    @Test
    public void explorePagesToTheEndAndOpensAComic() {
        MainActivity main = startMain(R.id.btn_main_tab_explore);
        RecyclerView list = fragment(main, ExploreFragment.class).getView().findViewById(R.id.ibldl_list);
        until(() -> list.getAdapter().getItemCount() > 0);
        // six comics and the load-more row; the most read comic first
        assertEquals(7, list.getAdapter().getItemCount());
        assertTrue(texts(list), texts(list).contains("Iron Garden"));

        String noMore = main.getString(R.string.core_list_no_more);
        // At most eight swipes, so a list that never reaches its end fails on the count below
        // instead of looping forever.
        for (int i = 0; i < 8 && !texts(list).contains(noMore); i++) {
            swipeUp(list);
        }
        // Thirteen rows: twelve comics over two pages of six, plus the end row.
        assertEquals(13, list.getAdapter().getItemCount());
        assertTrue(texts(list), texts(list).contains(noMore));

        tapRow(list, 0, R.id.v_fg_item_layout);
        assertOpensComic(main, 3);
    }
}
