package com.tencent.wecomic.start;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;

/**
 * A user whose token the server no longer knows: MainActivity's token check gets 401, logs the
 * user out and asks to log in again.
 */
public class TokenExpiredTest extends AppTestBase {

    @Test
    public void anExpiredTokenLogsOutAndAsksToLogInAgain() {
        // The app holds a token the server no longer knows, so the token check at start gets 401.
        WeComicsApp.getInstance().saveToken("tok-alice");
        server.store().tokens.remove("tok-alice");

        MainActivity main = startApp();
        // The re-login screen is the activity MainActivity starts after the 401.
        Activity relogin = followStartedActivity(main);

        assertTrue(relogin.findViewById(R.id.relogin_ok).isShown());
        assertNull(WeComicsApp.getInstance().getToken());
        assertNull(WeComicsApp.getInstance().getCurrentUser());
        relogin.findViewById(R.id.relogin_cancel).performClick();
        // Cancel closes the re-login screen.
        assertTrue(relogin.isFinishing());
    }
}
