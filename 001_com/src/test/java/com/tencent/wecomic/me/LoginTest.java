/*
 * Steps through the checks of e-mail sign-in. An empty address and one with no dot after the
 * at-sign are refused by toasts from the app's own strings. A wrong password gets the server's
 * message and leaves no user. The right password stores a token the server maps to the alice
 * account, closes login and shows the name, 500 coins and 37 points on the Me tab.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;

/** E-mail sign-in from the Me tab: the app's own checks, a wrong password, then the server's token. */
public class LoginTest extends MeTestBase {

    @Test
    public void signInWithPassword() {
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.tv_account_name).performClick();
        Activity login = next(main);
        click(login, R.id.tv_login_with_account);

        click(login, R.id.tv_continue);
        assertEquals(str(R.string.err_email_empty), toast());
        // "alice@example" has no dot after the at-sign, so it gets the invalid-email string rather
        // than a server reply.
        type(login, R.id.et_email_address, "alice@example");
        click(login, R.id.tv_continue);
        assertEquals(str(R.string.invalid_email), toast());
        type(login, R.id.et_email_address, "alice@example.com");
        type(login, R.id.et_password, "wrong-pass");
        click(login, R.id.tv_continue);
        // This literal text comes from the stub server, not from a string resource.
        assertEquals("Wrong e-mail or password", toast());
        assertNull(WeComicsApp.getInstance().getCurrentUser());

        type(login, R.id.et_password, "alice-pass");
        click(login, R.id.tv_continue);
        String token = WeComicsApp.getInstance().getToken();
        assertEquals("alice@example.com", server.store().userByToken(token).email);
        assertTrue(login.isFinishing());
        settle();
        assertTrue(texts(main.findViewById(R.id.main_frame_layout)), texts(main.findViewById(R.id.main_frame_layout)).contains("Alice | 500 | Coins | 37 | Points"));
    }
}
