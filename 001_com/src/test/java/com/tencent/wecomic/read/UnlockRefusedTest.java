/*
 * Checks two refused unlocks of chapter 105 in comic 1. A guest who taps pay is sent to
 * LoginFragment. The tok-bob account, with 10 coins, gets the not_enough_coins toast and a
 * PurchaseChapterFragment showing the coin store. The server balance and bought set stay
 * unchanged, and the chapter still shows its preview.
 */
package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.PurchaseChapterFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A paid chapter is not unlocked for a guest (sign-in first) nor on a short balance (bob: coin store). */
public class UnlockRefusedTest extends ReaderTestBase {

    @Test
    public void guestsSignInFirstAndAShortBalanceOpensTheCoinStore() {
        ActivityController<ComicsPreviewActivity> guest = openChapter(1, 105);
        // No token is saved yet, so this tap is a guest's.
        click(guest.get(), R.id.tv_pay_now);
        Intent next = shadowOf(guest.get()).getNextStartedActivity();
        assertEquals(LoginFragment.class.getName(), next.getStringExtra("_fragment_name"));
        // The guest's reader is closed before logging in, so the next opening starts fresh under
        // the tok-bob token.
        guest.pause().stop().destroy();

        login("tok-bob");
        Store.User bob = server.store().userByToken("tok-bob");
        ComicsPreviewActivity reader = openChapter(1, 105).get();
        // The panel shows the balance the server holds for this account.
        assertTrue(texts(purchasePanel(reader)).contains("Balance: 10 coins"));
        click(reader, R.id.tv_pay_now);
        assertEquals(reader.getString(R.string.not_enough_coins), ShadowToast.getTextOfLatestToast());
        // the coin store opens over the panel
        assertTrue(reader.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PurchaseChapterFragment && texts(f).contains("Coin store")));
        // The balance is still 10 and chapter 105 stays unbought, so the server charged nothing.
        assertEquals(10, server.store().balance(bob.id));
        assertFalse(bob.bought.contains(105L));
        assertTrue(texts(reader.findViewById(R.id.rv_images_list)).contains("Unlock this chapter to read on"));
    }
}
