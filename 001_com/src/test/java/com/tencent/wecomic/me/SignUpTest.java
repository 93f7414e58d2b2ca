/*
 * Drives email sign-up from the Me tab through one login activity, in stages that must run in
 * order. A malformed address is rejected before the server issues a code. The issued code is read
 * back from the server's store. A wrong code is refused, then the right code logs in. A mismatched
 * password confirmation is refused before the password is stored. Each stage types into fields of
 * the same activity and taps continue.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.ProfileEditFragment;

import org.junit.Test;

/** Sign-up by a code the server mails (read from its store), then the password is set. */
public class SignUpTest extends MeTestBase {

    @Test
    public void signUpByCode() {
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.riv_user_avatar).performClick();
        Activity login = next(main);
        click(login, R.id.tv_login_email);

        type(login, R.id.et_email_address, "dora@example");
        click(login, R.id.tv_continue);
        assertEquals(str(R.string.invalid_email), toast());
        // The malformed address never reaches the server, so the store holds no code for it.
        assertNull(server.store().issuedCode("dora@example"));
        type(login, R.id.et_email_address, "dora@example.com");
        click(login, R.id.tv_continue);
        // The test cannot read mail, so it takes the code straight from the store that issued it.
        String code = server.store().issuedCode("dora@example.com");

        type(login, R.id.et_code, "12345");
        click(login, R.id.tv_continue);
        assertEquals(str(R.string.invalid_verification_code), toast());
        type(login, R.id.et_code, code);
        click(login, R.id.tv_continue);
        // An accepted code saves a token in the app, and the store maps that token to the new
        // user.
        String token = WeComicsApp.getInstance().getToken();
        assertEquals("dora@example.com", server.store().userByToken(token).email);

        type(login, R.id.et_new_password, "dora-pass");
        // The confirmation differs from the password by one trailing character.
        type(login, R.id.et_new_password_again, "dora-pas");
        click(login, R.id.tv_continue);
        assertEquals(str(R.string.err_passwords_do_not_match), toast());
        type(login, R.id.et_new_password_again, "dora-pass");
        click(login, R.id.tv_continue);
        // The password is stored only once both entries match.
        assertEquals("dora-pass", server.store().userByToken(token).password);
        // an incomplete profile is asked for next
        assertEquals(ProfileEditFragment.class, page(login).getClass());
    }
}
