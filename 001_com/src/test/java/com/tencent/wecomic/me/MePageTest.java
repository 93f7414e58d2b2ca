/*
 * With the tok-alice user logged in, the Me tab must show the name, balances, an inbox count of 4
 * and a feedback count of 1 in one text run. Check-in opens an InnerH5Fragment on the server's
 * activity page. Opening the feedback entry starts a page whose link carries user id 10001. It
 * also clears that user's feedback unread count on the server and drops the badge from the tab.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.InnerH5Fragment;

import org.junit.Test;

/** The Me tab shows the server's profile, balances and badges; check-in and feedback open their pages. */
public class MePageTest extends MeTestBase {

    @Test
    public void meTabShowsAccountAndOpensItsEntries() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        View me = main.findViewById(R.id.main_frame_layout);
        assertTrue(texts(me), texts(me).contains("Alice | 500 | Coins | 37 | Points | Inbox | 4 | Settings | Feedback | 1 |"));

        main.findViewById(R.id.tv_check_in).performClick();
        Activity checkIn = next(main);
        assertEquals(InnerH5Fragment.class, page(checkIn).getClass());
        assertEquals(server.baseUrl() + "h5/activity/2.html", page(checkIn).getArguments().getString("_page_link"));

        openMeEntry(main, 2);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertTrue(feedback.getBundleExtra("_fragment_args").getString("_page_link")
                .startsWith(server.baseUrl() + "h5/feedback.html?user=10001"));
        // Opening feedback must zero the server's unread count, and the tab's "Feedback | 1" text
        // must go with it.
        assertEquals(0, server.store().userByToken("tok-alice").aiseeUnread);
        assertFalse(texts(me), texts(me).contains("Feedback | 1"));
    }
}
