/*
 * Runs as a guest, with no token saved, through each Me-tab feature that needs an account:
 * check-in, buying a coin product, watching a video for points and submitting a redeem code. Each
 * must start the login page. Settings also hides logout, account deletion and account security.
 * The balances read 0, and both of the inbox's lists show the no-data text.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.LoginFragment;

import org.junit.Test;

/** A guest on the Me tab: no balances, an empty inbox; what needs an account (check-in, buying, videos, redeeming) asks to log in. */
public class GuestTest extends MeTestBase {

    @Test
    public void accountActionsAskGuestsToLogIn() {
        MainActivity main = startOnMeTab();
        View me = main.findViewById(R.id.main_frame_layout);
        assertTrue(texts(me), texts(me).contains(str(R.string.me_welcome) + " | 0 | Coins | 0 | Points"));
        main.findViewById(R.id.tv_check_in).performClick();
        assertLoginAsked(main);

        main.findViewById(R.id.v_me_coins).performClick();
        Activity coins = next(main);
        RecyclerView products = top(coins).findViewById(R.id.ibldl_list);
        // The balance header is replaced by a login prompt, but the products are still listed
        // below it.
        assertTrue(texts(products), texts(products).startsWith(str(R.string.login_to_check_coins) + " | 60 coins"));
        products.getChildAt(1).findViewById(R.id.tv_purchase).performClick();
        assertLoginAsked(coins);

        main.findViewById(R.id.v_me_points).performClick();
        Activity points = next(main);
        // The check-in guide is dismissed first, as PointsTest also does, before the watch button
        // is clicked.
        click(points, R.id.tv_check_in_guide_ok);
        click(points, R.id.tv_watch);
        assertLoginAsked(points);

        Activity settings = openMeEntry(main, 1);
        for (int id : new int[] {R.id.tv_logout, R.id.tv_delete_account, R.id.tv_account_security}) {
            assertFalse(top(settings).findViewById(id).isShown());
        }
        click(settings, R.id.tv_redeem);
        type(settings, R.id.et_redeem_code, "WELCOME100");
        click(settings, R.id.tv_redeem_submit);
        assertLoginAsked(settings);

        // the inbox holds nothing for a guest
        Activity inbox = openMeEntry(main, 0);
        String none = str(R.string.core_list_no_data);
        assertTrue(texts(top(inbox)), texts(top(inbox)).contains(none + " | " + none));
    }

    /**
     * Settles so pending background work has finished, then takes the next intent the given
     * activity started and requires its fragment-name extra to be LoginFragment. Reading the
     * intent consumes it, so each call checks the next start in turn.
     */
    private static void assertLoginAsked(Activity from) {
        settle();
        assertEquals(LoginFragment.class.getName(), shadowOf(from).getNextStartedActivity().getStringExtra("_fragment_name"));
    }
}
