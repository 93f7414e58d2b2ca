/*
 * Redeems a code as the tok-bob user from settings. "WELCOME10" leaves the submit button disabled.
 * "WELCOME100" adds 100 coins, taking the balance from 10 to 110, and shows the server's message;
 * confirming closes settings and updates the Me tab. Redeeming the same code again shows the
 * server's already-used message and leaves the balance at 110.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A redeem code from settings adds its coins once; the second time the server refuses it. */
public class RedeemCodeTest extends MeTestBase {

    @Test
    public void codeAddsCoinsOnce() {
        WeComicsApp.getInstance().saveToken("tok-bob");
        MainActivity main = startOnMeTab();
        Store.User bob = server.store().userByToken("tok-bob");
        Activity settings = openMeEntry(main, 1);
        click(settings, R.id.tv_redeem);

        type(settings, R.id.et_redeem_code, "WELCOME10");
        // No settle is needed here, since the button's enabled state follows the typed text
        // directly.
        assertFalse(top(settings).findViewById(R.id.tv_redeem_submit).isEnabled());
        type(settings, R.id.et_redeem_code, "WELCOME100");
        click(settings, R.id.tv_redeem_submit);
        assertEquals(110, bob.coins);
        assertEquals("100 coins were added to your balance.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_msg)).getText().toString());
        confirm();
        assertTrue(settings.isFinishing());
        // Settling lets the Me tab reload so it shows the new balance of 110.
        settle();
        assertTrue(texts(main.findViewById(R.id.main_frame_layout)).contains("Bob | 110 | Coins"));

        settings = openMeEntry(main, 1);
        click(settings, R.id.tv_redeem);
        type(settings, R.id.et_redeem_code, "WELCOME100");
        click(settings, R.id.tv_redeem_submit);
        assertEquals("This code has already been used", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_msg)).getText().toString());
        assertEquals(110, bob.coins);
    }
}
