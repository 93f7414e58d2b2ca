/*
 * Drives alice's account settings from the Me tab through two changes, each behind the verify
 * page: first the e-mail, then the password. The e-mail change must come first, because the
 * password's verify step is given the new address. Each flow checks the toast for bad input, then
 * the stub server's user record. Each flow also checks that the screen returns to
 * AccountSettingsFragment.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.AccountSettingsFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** Account security: change the e-mail, then the password, each after verifying the e-mail by a mailed code. */
public class AccountSecurityTest extends MeTestBase {

    @Test
    public void changeEmailThenPassword() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        // This is the server's record the later assertions read, found by the same token the app
        // was given.
        Store.User alice = server.store().userByToken("tok-alice");
        Activity settings = openMeEntry(main, 1);
        click(settings, R.id.tv_account_security);

        click(settings, R.id.tv_change_email);
        verify(settings, "alice@example.com");
        // An address with no top-level domain is refused with the invalid-email toast; the full
        // address then gets a code, read back with issuedCode.
        type(settings, R.id.et_email, "alice.new@example");
        click(settings, R.id.tv_send_verify_code);
        assertEquals(str(R.string.invalid_email), toast());
        type(settings, R.id.et_email, "alice.new@example.com");
        click(settings, R.id.tv_send_verify_code);
        type(settings, R.id.et_code, server.store().issuedCode("alice.new@example.com"));
        click(settings, R.id.tv_confirm_change);
        assertEquals("alice.new@example.com", alice.email);
        assertEquals(AccountSettingsFragment.class, page(settings).getClass());

        click(settings, R.id.tv_change_password);
        verify(settings, "alice.new@example.com");
        // Five characters is refused as too short; the longer password is then stored on alice's
        // record.
        type(settings, R.id.et_new_password, "12345");
        type(settings, R.id.et_new_password_again, "12345");
        click(settings, R.id.tv_confirm_change);
        assertEquals(str(R.string.err_password_too_short), toast());
        type(settings, R.id.et_new_password, "alice-new-pass");
        type(settings, R.id.et_new_password_again, "alice-new-pass");
        click(settings, R.id.tv_confirm_change);
        assertEquals("alice-new-pass", alice.password);
        assertEquals(AccountSettingsFragment.class, page(settings).getClass());
    }

    /** The verify page: a code sent to the account's e-mail, a short code refused by the page itself. */
    private static void verify(Activity a, String email) {
        type(a, R.id.et_email, email);
        click(a, R.id.tv_send_verify_code);
        type(a, R.id.et_code, "123");
        click(a, R.id.tv_continue);
        assertEquals(str(R.string.invalid_verification_code), toast());
        // The issued code is looked up by the address typed above, so the two must match.
        type(a, R.id.et_code, server.store().issuedCode(email));
        click(a, R.id.tv_continue);
    }
}
