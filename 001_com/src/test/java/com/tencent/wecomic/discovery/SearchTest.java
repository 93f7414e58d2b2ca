package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.SearchFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** Search: hot keywords, the empty-keyword rule, paged results, history on the device, the click report. */
public class SearchTest extends DiscoveryTestBase {

    @Test
    public void searchFindsPagesRemembersAndReports() throws Exception {
        MainActivity main = startMain(R.id.btn_main_tab_home);
        until(() -> texts(main.findViewById(R.id.recyclerview)).contains("Popular now"));
        main.findViewById(R.id.iv_search_expanded).performClick();
        // The search icon starts a new activity; the search page lives there.
        Activity activity = followStartedActivity(main);
        View page = fragment(activity, SearchFragment.class).getView();
        // The hot keywords arrive from the server after the page opens.
        until(() -> texts(page).contains("detective"));
        assertTrue(texts(page), texts(page.findViewById(R.id.ll_popular_keyword_searches))
                .contains("Iron Garden | Fox Bride | detective"));
        assertEquals(10, ((RecyclerView) page.findViewById(R.id.rv_popular_comic_list)).getAdapter().getItemCount());

        // the search key on an empty box searches the server's suggestion, shown as the hint
        EditText input = page.findViewById(R.id.et_search_keyword);
        assertBelowStatusBar(input);
        assertEquals("Moonlit", input.getHint().toString());
        // The box is empty, so the search runs on the hint text.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = page.findViewById(R.id.search_result_list).findViewById(R.id.ibldl_list);
        until(() -> texts(results).contains("Moonlit Bakery"));
        assertEquals(Collections.singletonList("Moonlit Bakery"), titles(results, R.id.tv_name));

        // typing searches once the typing pauses; the results come a page at a time, the most read first
        input.setText("e");
        // The wait must cover the typing pause and further pages, since more than ten rows are
        // expected.
        idle(2500);
        List<String> shown = titles(results, R.id.tv_name);
        assertTrue(shown.toString(), shown.size() > 10);
        // The filter picks only the shown titles, so this checks their order by reads, not which
        // comics matched.
        assertEquals(serverTitles(c -> shown.contains(c.title), Comparator.comparingInt(c -> -c.pgv)), shown);

        // opening a result reports the click and keeps the keyword on the device
        tapRow(results, 0, R.id.v_fg_item_layout);
        assertOpensComic(activity, 3);
        // The click report lands on the server later; once it does, it must count exactly one
        // click.
        until(() -> server.store().searchClicks.containsKey(3L));
        assertEquals(Integer.valueOf(1), server.store().searchClicks.get(3L));
        assertEquals("e", Files.readAllLines(new File(activity.getFilesDir(), "_recent_searches").toPath()).get(0));
        // Cancel, then a tap on the box, brings back the recent searches list.
        page.findViewById(R.id.tv_search_cancel).performClick();
        input.performClick();
        idle(500);
        assertTrue(texts(page), texts(page.findViewById(R.id.rv_recent_search_list)).contains("e"));

        // a hot keyword of a comic opens that comic
        tap(page.findViewById(R.id.ll_popular_keyword_searches), "Fox Bride");
        assertOpensComic(activity, 10);
    }
}
