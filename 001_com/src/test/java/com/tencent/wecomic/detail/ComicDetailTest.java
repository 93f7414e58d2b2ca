package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** The comic detail page as a signed-in reader opens it from a link: data, marks, recommendations, share. */
public class ComicDetailTest extends DetailTestBase {

    @Test
    public void detailShowsTheServersComicAndActsOnIt() throws Exception {
        Store store = server.store();
        store.users.get(10001L).seen.put(1L, 1); // comic 1 has updates Alice has not seen
        // Signed in before opening, so the page loads with Alice's purchases and unseen updates.
        signIn("tok-alice");
        Activity page = openComic(1);
        View root = page.getWindow().getDecorView();

        // details and chapters: free chapter 1 open, bought chapter 4 unlocked, chapter 5 locked
        assertTrue(texts(root).contains(store.comics.get(1L).title));
        assertBelowStatusBar(root.findViewById(R.id.app_back));
        RecyclerView chapters = root.findViewById(R.id.rv_chapter_list);
        View free = row(chapters, "Chapter 1");
        // A free chapter's lock icon is INVISIBLE, not GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, free.findViewById(R.id.iv_chapter_locked).getVisibility());
        assertEquals(View.VISIBLE, row(chapters, "Chapter 4").findViewById(R.id.iv_chapter_unlocked).getVisibility());
        assertEquals(View.VISIBLE, row(chapters, "Chapter 5").findViewById(R.id.iv_chapter_locked).getVisibility());

        // opening the page clears the comic's updated mark on the server
        assertEquals(6, (int) store.users.get(10001L).seen.get(1L));

        // similar comics close the chapter list; recommended comics close the comments
        assertNotNull(row(chapters, "Iron Garden"));
        root.findViewById(R.id.tv_tab_comments).performClick();
        // Lets the comments tab lay out its list before it is searched.
        idle(300);
        assertNotNull(row(root.findViewById(R.id.rv_comment_list), "The Tea House Detective"));

        // share hands the app's share text to the system chooser
        root.findViewById(R.id.iv_share_comic).performClick();
        // The share intent is wrapped in the chooser's EXTRA_INTENT, not started directly.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
