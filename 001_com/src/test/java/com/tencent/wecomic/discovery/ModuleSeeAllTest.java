/*
 * From the home tab, taps a module's "See all" and checks the list that opens: its header starts
 * with the module name, Iron Garden comes first, each server comic appears exactly once across the
 * pages, and the list ends with the no-more row. The first row must open comic 3.
 */
package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.ModuleFragment;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** A home module's "See all": the module's comics first, then the rest, paged; a comic opened. */
public class ModuleSeeAllTest extends DiscoveryTestBase {

    @Test
    public void seeAllListsTheModulePagedAndOpensAComic() {
        MainActivity main = startMain(R.id.btn_main_tab_home);
        until(() -> texts(main.findViewById(R.id.recyclerview)).contains("Popular now"));
        // tap picks the first visible "See all" in the home list, which this test expects to
        // belong to Popular now.
        tap(main.findViewById(R.id.recyclerview), "See all");
        Activity seeAll = followStartedActivity(main);
        ModuleFragment module = fragment(seeAll, ModuleFragment.class);
        RecyclerView list = module.getView().findViewById(R.id.ibldl_list);
        until(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(texts(module.getView()), texts(module.getView()).startsWith("Popular now"));

        List<String> shown = titles(list, R.id.tv_name);
        assertEquals("Iron Garden", shown.get(0));
        assertEquals(shown.size(), new HashSet<>(shown).size());
        // The zero comparator keeps the store's order; only membership is compared, since the
        // module's own comics lead the list.
        assertEquals(new HashSet<>(serverTitles(c -> true, (a, b) -> 0)), new HashSet<>(shown));
        assertTrue(texts(list), texts(list).contains(main.getString(R.string.core_list_no_more)));

        tapRow(list, 0, R.id.v_fg_item_layout);
        assertOpensComic(seeAll, 3);
    }
}
