package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.AutoPurchaseChapterFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** A paid chapter unlocked with alice's coins; with auto-buy on, the next one unlocks by itself. */
public class UnlockChapterTest extends ReaderTestBase {

    @Test
    public void paysAChapterWithCoinsThenAutoBuysTheNext() {
        login("tok-alice");
        Store.User alice = server.store().userByToken("tok-alice");
        ComicsPreviewActivity reader = openChapter(1, 105).get();
        // the locked chapter shows its preview and the unlock panel (auto-buy is off)
        assertTrue(texts(reader.findViewById(R.id.rv_images_list)).contains("Unlock this chapter to read on"));
        String panel = texts(purchasePanel(reader));
        // 500 is the seeded balance, and the panel shows it as read from the server.
        assertTrue(panel, panel.contains("Unlock Chapter 5") && panel.contains("Balance: 500 coins"));

        ((CheckBox) reader.findViewById(R.id.cb_auto_purchase)).setChecked(true);
        click(reader, R.id.tv_pay_now);
        // One 30-coin chapter: 500 - 30 = 470.
        assertEquals(470, server.store().balance(alice.id));
        assertTrue(alice.bought.contains(105L));
        assertTrue(alice.autoBuy.contains(1L));
        // the panel closes and the whole chapter shows
        assertNull(purchasePanel(reader));
        assertFalse(texts(reader.findViewById(R.id.rv_images_list)).contains("Unlock this chapter to read on"));

        // auto-buy: the next paid chapter is bought without a tap
        click(reader, R.id.iv_nav_next);
        // An extra wait on top of click's own, for the automatic purchase and the page load.
        idle(2000);
        assertEquals("Chapter 6", title(reader));
        // Another 30 coins with no tap: 470 - 30 = 440.
        assertEquals(440, server.store().balance(alice.id));
        assertTrue(alice.bought.contains(106L));
        assertNull(purchasePanel(reader));
        assertTrue(shownPage(reader) != null);
    }
}
