package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tencent.wecomic.R;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Unlock rules: temporary unlocks count as bought, the server's refusal and "already bought" answers. */
public class UnlockRulesTest extends ReaderTestBase {

    @Test
    public void temporaryUnlocksOpenAndTheServerDecidesEachPurchase() {
        login("tok-alice");
        Store.User alice = server.store().userByToken("tok-alice");
        // Expiry is in epoch seconds, one hour from now, so it is still valid while the test runs.
        alice.tempUnlocks.put(105L, System.currentTimeMillis() / 1000 + 3600); // unlocked by an ad
        ComicsPreviewActivity reader = openChapter(1, 105).get();
        assertNull(purchasePanel(reader));
        assertFalse(texts(reader.findViewById(R.id.rv_images_list)).contains("Unlock this chapter to read on"));

        click(reader, R.id.iv_nav_next);
        // Chapter 106 has no unlock, so its panel shows.
        assertNotNull(purchasePanel(reader));
        // the coins were spent elsewhere since the panel read the balance: the server refuses (1027)
        alice.coins = 20;
        click(reader, R.id.tv_pay_now);
        // On refusal the panel stays and the 20 coins are untouched.
        assertEquals(reader.getString(R.string.purchase_chapter_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(alice.bought.contains(106L));
        assertEquals(20, alice.coins);
        assertNotNull(purchasePanel(reader));

        // bought meanwhile on another device: the server's "already bought" (1026) unlocks it here
        alice.bought.add(106L);
        click(reader, R.id.tv_pay_now);
        // 6 is the chapter number as shown to the user, for chapter id 106.
        assertEquals(reader.getString(R.string.fmt_chapter_unlocked_already_purchased, 6), ShadowToast.getTextOfLatestToast());
        assertNull(purchasePanel(reader));
        assertEquals(20, alice.coins);
    }
}
