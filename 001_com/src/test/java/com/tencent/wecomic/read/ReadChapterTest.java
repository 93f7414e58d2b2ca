package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.R;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;

import org.junit.Test;

/** A chapter opened from the app's link: server pages through Glide, chapter moves, end-of-comic picks. */
public class ReadChapterTest extends ReaderTestBase {

    @Test
    public void readsAChapterAndMovesThroughTheComic() {
        ComicsPreviewActivity reader = openChapter(3, 302).get();
        assertEquals("Chapter 2", title(reader));
        // Null until Glide has decoded the page, which would fail the size checks. openChapter's
        // waits must cover the load.
        Bitmap page = shownPage(reader);
        // the server's page image (360 x 480 placeholder), decoded by Glide
        assertEquals(360, page.getWidth());
        assertEquals(480, page.getHeight());

        click(reader, R.id.iv_nav_next);
        assertEquals("Chapter 3", title(reader));
        click(reader, R.id.iv_nav_prev);
        assertEquals("Chapter 2", title(reader));

        // the chapter list: the last chapter is picked from the drawer
        click(reader, R.id.iv_nav_show_list);
        RecyclerView list = reader.findViewById(R.id.rv_episode_list);
        // Comic 3 has four chapters, so position 3 is the last one.
        assertEquals(4, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // drawer must show all four rows.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.v_fg).performClick();
        idle(2500);
        assertEquals("Chapter 4", title(reader));
        assertTrue(shownPage(reader) != null);

        // after the last chapter come the server's recommendations; one opens its comic's page
        RecyclerView pages = reader.findViewById(R.id.rv_images_list);
        // Jumping to the last row brings the end-of-comic recommendations into view.
        pages.scrollToPosition(pages.getAdapter().getItemCount() - 1);
        idle(1000);
        String end = texts(pages);
        assertTrue(end, end.contains("You may also like") && end.contains("Star Courier"));
        clickText(pages, "Star Courier");
        Intent detail = shadowOf(reader).getNextStartedActivity();
        // The comic page opens in a fragment host; the fragment class and its args travel as
        // intent extras.
        assertEquals(ComicDetailFragment.class.getName(), detail.getStringExtra("_fragment_name"));
        Bundle args = detail.getBundleExtra("_fragment_args");
        // "Star Courier" is comic 1.
        assertEquals(1, ((ComicCard) args.getParcelable("_item")).comicId);
    }
}
