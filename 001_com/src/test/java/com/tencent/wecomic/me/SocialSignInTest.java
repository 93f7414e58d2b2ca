/*
 * Checks that the Google and Facebook buttons on the login page each end in the login_canceled
 * toast and leave no current user. The Google path starts an activity for result, which the test
 * answers with RESULT_CANCELED. The Facebook toast follows from the click alone.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Google and Facebook sign-in through their stand-ins end cancelled: the login page says so, nobody is logged in. */
public class SocialSignInTest extends MeTestBase {

    @Test
    public void googleAndFacebookSignInEndCancelled() {
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.tv_account_name).performClick();
        Activity login = next(main);

        click(login, R.id.tv_login_google);
        // This takes the intent the login page launched for Google and feeds it back as cancelled
        // with no data.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(str(R.string.login_canceled), toast());

        // Clearing the toasts keeps the Facebook assertion from passing on the toast Google left.
        ShadowToast.reset();
        click(login, R.id.tv_login_facebook);
        assertEquals(str(R.string.login_canceled), toast());
        assertNull(WeComicsApp.getInstance().getCurrentUser());
    }
}
