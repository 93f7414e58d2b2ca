/*
 * Drives a started MainActivity through the Library and Explore tab buttons and reads the
 * notification panel's visibility after each switch. It then taps the panel's image and follows
 * each activity launched in turn until one starts nothing, so the page checked is wherever that
 * chain ends.
 */
package com.tencent.wecomic.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.PointsFragment;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;

/**
 * The server's floating icon shows over the Home and Explore tabs only; a tap opens its link
 * (toonapp://page/shells, the points page).
 */
public class FloatingIconTest extends AppTestBase {

    @Test
    public void theIconShowsOnHomeAndOpensItsLink() {
        MainActivity main = startApp();
        assertTrue(main.findViewById(R.id.main_notification_panel).isShown());
        main.findViewById(R.id.btn_main_tab_library).performClick();
        // Half a second on the main looper lets the tab's fragment transaction and layout run
        // before isShown is read.
        idle(500);
        assertFalse(main.findViewById(R.id.main_notification_panel).isShown());
        main.findViewById(R.id.btn_main_tab_explore).performClick();
        idle(500);
        assertTrue(main.findViewById(R.id.main_notification_panel).isShown());

        main.findViewById(R.id.tiv_main_notification_img).performClick();
        Activity page = followStartedActivity(main);
        // followStartedActivity returns null once an activity starts nothing, so page keeps the
        // last non-null one; the one-second idle lets each activity start its successor.
        for (Activity next = page; next != null; next = followStartedActivity(next)) {
            page = next;
            idle(1000);
        }
        // Only the first fragment in the final activity's manager is checked.
        assertTrue(((FragmentActivity) page).getSupportFragmentManager().getFragments().get(0) instanceof PointsFragment);
    }
}
