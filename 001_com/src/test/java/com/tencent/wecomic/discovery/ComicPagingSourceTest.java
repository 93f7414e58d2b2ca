package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.paging.PagingSource;
import androidx.paging.PagingSource.LoadResult;

import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.ranking.data.ComicPagingSource;
import com.tencent.wecomic.testing.AppTestBase;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;

/** The ranking tabs' paging rules: next-page keys, each comic's rank change, the end row, a failed page. */
public class ComicPagingSourceTest extends AppTestBase {

    @Test
    public void pagesARankingToItsEndRowAndFailsOnAnError() throws Exception {
        ComicPagingSource hottest = new ComicPagingSource(6);
        // A null key asks for the first page. With a load size of 10, the next key is page 2.
        LoadResult.Page<Integer, Comic> first = (LoadResult.Page<Integer, Comic>) load(hottest, null);
        assertEquals(10, first.getData().size());
        assertEquals(Integer.valueOf(2), first.getNextKey());
        Comic top = first.getData().get(0);
        // Each comic's rank change is the server's trend for that comic.
        assertEquals(server.store().comics.get(top.id).trend, top.rankChanged);

        // the last page: the rest of the comics, then the end row, and no next key
        LoadResult.Page<Integer, Comic> last = (LoadResult.Page<Integer, Comic>) load(hottest, 2);
        // 12 comics minus the 10 on page 1 leaves 2 comics, plus the end row, which makes 3 rows.
        assertEquals(3, last.getData().size());
        assertEquals(Comic.VIEW_TYPE_END, last.getData().get(2).viewType);
        assertNull(last.getNextKey());

        // a ranking the server does not know: the page fails, no rows
        assertTrue(load(new ComicPagingSource(99), null) instanceof LoadResult.Error);
    }

    private static LoadResult<Integer, Comic> load(ComicPagingSource source, Integer key) throws Exception {
        // runBlocking drives the suspend load from Java. The lambda hands the load its
        // continuation; every page asks for 10 rows.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> source.load(new PagingSource.LoadParams<>(key, 10), continuation));
    }
}
