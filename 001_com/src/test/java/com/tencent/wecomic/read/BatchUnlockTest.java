package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** Batch unlock from the reader's panel: "Unlock more chapters" → pick chapters → one purchase. */
public class BatchUnlockTest extends ReaderTestBase {

    @Test
    public void unlocksTheSelectedChaptersInOnePurchase() {
        login("tok-alice");
        Store.User alice = server.store().userByToken("tok-alice");
        ComicsPreviewActivity reader = openChapter(1, 105).get();
        click(reader, R.id.tv_unlock_more);
        Activity select = followStartedActivity(reader);
        // The chapter list comes from the server, so it must be filled before Select all has
        // anything to select.
        idle(2500);
        // select all: only the two locked chapters (105, 106) count, 104 is already bought
        click(select, R.id.tv_select_or_cancel_all);
        click(select, R.id.tv_do_with_selected_chapters);
        String sheet = texts(select.findViewById(R.id.cl_unlock_chapters_layout));
        // Two chapters at 30 coins each make 60.
        assertTrue(sheet, sheet.contains("2 chapters to unlock") && sheet.contains("60 coins"));
        click(select, R.id.tv_unlock_now);
        idle(1000);

        // 500 - 60 = 440, charged as a single purchase.
        assertEquals(440, server.store().balance(alice.id));
        assertTrue(alice.bought.contains(105L) && alice.bought.contains(106L));
        // the reader learns of the unlock: its panel closes and chapter 5 shows whole
        assertNull(purchasePanel(reader));
        assertFalse(texts(reader.findViewById(R.id.rv_images_list)).contains("Unlock this chapter to read on"));
    }
}
