/*
 * With no token saved, taps on favourite, tip and a comment's like on comic 1 must each lead to a
 * login page. The favourite and like counts are captured before any tap, so the final comparison
 * shows that nothing was written.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** A reader who is not signed in is sent to login by favourite, tip and comment like, and nothing changes. */
public class GuestRulesTest extends DetailTestBase {

    @Test
    public void guestActionsOpenLoginInstead() throws Exception {
        Store store = server.store();
        int favourites = store.comics.get(1L).coll;
        int likes = store.comments.get(1L).good;
        Activity page = openComic(1);
        View root = page.getWindow().getDecorView();

        root.findViewById(R.id.tv_favorite_state_container).performClick();
        assertLogin(page);
        root.findViewById(R.id.tv_reward_container).performClick();
        assertLogin(page);
        // The comments tab must be shown and given time to fill before row can find the comment by
        // its text.
        root.findViewById(R.id.tv_tab_comments).performClick();
        idle(300);
        row(root.findViewById(R.id.rv_comment_list), "The parcel is").findViewById(R.id.tv_like_status).performClick();
        assertLogin(page);

        // The pause gives any stray request time to reach the store before the counts are
        // compared.
        idle(500);
        assertEquals(favourites, store.comics.get(1L).coll);
        assertEquals(likes, store.comments.get(1L).good);
    }

    private static void assertLogin(Activity page) {
        // Each call reads the next recorded start, so each check covers only the tap just before
        // it; the login page is told apart by its fragment name extra.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginFragment.class.getName(), next.getStringExtra("_fragment_name"));
    }
}
