package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.GenresFragment;
import com.tencent.wecomic.stubserver.Store.Comic;

import java.util.Comparator;

import org.junit.Test;

/** Genres: the server's genres and labels; comics by genre and label, sorted, paged. */
public class GenresTest extends DiscoveryTestBase {

    /**
     * The negated key gives descending order: the highest pgv, the most read, comes first.
     */
    private static final Comparator<Comic> HOT = Comparator.comparingInt(c -> -c.pgv);
    /**
     * Negated as well: the newest created comic comes first.
     */
    private static final Comparator<Comic> NEW = Comparator.comparingLong(c -> -c.created);

    @Test
    public void genresFilterSortAndPage() {
        MainActivity main = startMain(R.id.btn_main_tab_middle);
        View page = fragment(main, GenresFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.comics_list).findViewById(R.id.ibldl_list);
        until(() -> list.getAdapter().getItemCount() > 0);
        // The genres show in the server's order.
        assertTrue(texts(page), texts(page.findViewById(R.id.rv_genre_list)).contains("Action | Romance | Mystery"));
        assertBelowStatusBar(page.findViewById(R.id.tv_sort));

        // "All", the most read first: both pages of the server's twelve comics
        assertEquals(serverTitles(c -> true, HOT), titles(list, R.id.tv_name));

        // sorted by "Newest" from the sort menu
        tap(page, "Sort");
        chooseFromMenu("Newest");
        assertEquals(serverTitles(c -> true, NEW), titles(list, R.id.tv_name));

        // a genre, then one of its labels
        tap(page.findViewById(R.id.rv_genre_list), "Romance");
        // The Newest sort chosen before still holds after a genre is picked.
        assertEquals(serverTitles(c -> c.tags.contains(2L), NEW), titles(list, R.id.tv_name));
        // the grid and the labels lie beside the genre list, not over it
        for (int id : new int[] {R.id.comics_list, R.id.hsv_label}) {
            assertTrue(page.findViewById(id).getLeft() >= page.findViewById(R.id.rv_genre_list).getRight());
        }
        tap(page.findViewById(R.id.hsv_label), "Sweet");
        // The label narrows the list further, still sorted Newest.
        assertEquals(serverTitles(c -> c.labels.contains(21L), NEW), titles(list, R.id.tv_name));

        tapRow(list, 0, R.id.v_fg_cover);
        // Comic 12 is first among the label's comics by newest.
        assertOpensComic(main, 12);
    }
}
