/*
 * Checks that auto-buy is kept on the server for comic 1. While the comic is in the user's autoBuy
 * set, opening paid chapter 105 charges coins and unlocks it with no panel. After the comic is
 * removed from the auto-paying list in settings, chapter 106 opens with ChapterUnlockFragment and
 * nothing is charged.
 */
package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.AutoPayingComicsFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Auto-buy as the server keeps it: on, a paid chapter is bought on opening; turned off, the unlock panel asks. */
public class AutoBuyTest extends ReaderTestBase {

    @Test
    public void autoBuyOnBuysOnOpeningAndOffLeavesTheChoice() {
        login("tok-alice");
        Store.User alice = server.store().userByToken("tok-alice");
        // Setting this in the store before the reader opens means the app can only learn it from
        // the server.
        alice.autoBuy.add(1L); // turned on in an earlier session
        ActivityController<ComicsPreviewActivity> reader = openChapter(1, 105);
        idle(1500);
        // A balance of 470 is the seeded 500 minus one 30-coin chapter.
        assertEquals(470, alice.coins);
        assertTrue(alice.bought.contains(105L));
        assertNull(purchasePanel(reader.get()));
        // The first reader is torn down, so chapter 106 later opens in a fresh reader.
        reader.pause().stop().destroy();

        // Settings → auto-paying comics: comic 1 is listed and removed
        Activity list = openPage(AutoPayingComicsFragment.class, null);
        RecyclerView rows = list.findViewById(R.id.ibldl_list);
        assertTrue(texts(rows).contains(server.store().comics.get(1L).title));
        // Tapping the first row selects comic 1, and the remove button then clears it on the
        // server.
        rows.getChildAt(0).findViewById(R.id.v_fg_item_layout).performClick();
        click(list, R.id.tv_auto_pay_remove);
        assertFalse(alice.autoBuy.contains(1L));

        ComicsPreviewActivity next = openChapter(1, 106).get();
        assertTrue(purchasePanel(next) instanceof ChapterUnlockFragment);
        // Still 470, since no purchase happened without auto-buy.
        assertEquals(470, alice.coins);
        assertFalse(alice.bought.contains(106L));
    }
}
