/*
 * Resets a password without logging in first. The alice e-mail gets a code, read here straight
 * from the stub server's store, that moves the flow to the new-password step. There an empty
 * password is refused by toast, and a matching pair is saved on the server and logs the app in.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** A forgotten password: a mailed code logs in, and a new password is set whatever the account's state. */
public class ForgotPasswordTest extends MeTestBase {

    @Test
    public void resetPasswordByMailedCode() {
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.tv_account_name).performClick();
        Activity login = next(main);
        click(login, R.id.tv_login_with_account);
        click(login, R.id.tv_forget_password);
        type(login, R.id.et_email_address, "alice@example.com");
        click(login, R.id.tv_continue);
        type(login, R.id.et_code, server.store().issuedCode("alice@example.com"));
        click(login, R.id.tv_continue);

        // Continue with both new-password fields still blank must give the empty-password toast
        // instead of submitting.
        click(login, R.id.tv_continue);
        assertEquals(str(R.string.err_password_empty), toast());
        type(login, R.id.et_new_password, "alice-pass-2");
        type(login, R.id.et_new_password_again, "alice-pass-2");
        click(login, R.id.tv_continue);
        Store.User alice = server.store().userByToken(WeComicsApp.getInstance().getToken());
        assertEquals("alice@example.com", alice.email);
        assertEquals("alice-pass-2", alice.password);
        assertTrue(login.isFinishing());
    }
}
