/*
 * Drives an account's whole lifecycle with the tok-bob user in one run. Deleting from settings
 * marks the server user deleted, clears the current user and closes settings. Signing in again
 * with the same e-mail and password does not log in until recovery is chosen; recovery undeletes
 * the user and stores a token that maps back to it. Logging out afterwards leaves a token the
 * server no longer resolves and puts the Me tab back to its welcome text.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** Delete the account from settings; signing in again offers its recovery, which logs in; then log out. */
public class DeleteAccountTest extends MeTestBase {

    @Test
    public void deleteRecoverLogout() {
        WeComicsApp.getInstance().saveToken("tok-bob");
        MainActivity main = startOnMeTab();
        Store.User bob = server.store().userByToken("tok-bob");
        Activity settings = openMeEntry(main, 1);
        click(settings, R.id.tv_delete_account);
        // Deletion shows two dialogs in a row, and both must be confirmed before the server user
        // is marked deleted.
        confirm();
        confirm();
        assertTrue(bob.deleted);
        assertNull(WeComicsApp.getInstance().getCurrentUser());
        assertTrue(settings.isFinishing());

        main.findViewById(R.id.tv_account_name).performClick();
        Activity login = next(main);
        click(login, R.id.tv_login_with_account);
        type(login, R.id.et_email_address, "bob@example.com");
        type(login, R.id.et_password, "bob-pass");
        click(login, R.id.tv_continue);
        // A sign-in to a deleted account stops short of setting a current user; only the recover
        // button completes it.
        assertNull(WeComicsApp.getInstance().getCurrentUser());
        click(login, R.id.tv_recover);
        assertFalse(bob.deleted);
        assertEquals(bob, server.store().userByToken(WeComicsApp.getInstance().getToken()));
        assertTrue(login.isFinishing());

        settings = openMeEntry(main, 1);
        click(settings, R.id.tv_logout);
        confirm();
        assertNull(server.store().userByToken(WeComicsApp.getInstance().getToken()));
        assertNull(WeComicsApp.getInstance().getCurrentUser());
        assertTrue(settings.isFinishing());
        assertEquals(str(R.string.me_welcome), ((TextView) main.findViewById(R.id.tv_account_name)).getText().toString());
    }
}
