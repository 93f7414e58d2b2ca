/*
 * Clicks each tab button in turn, ending on Home. After each click it looks up all five fragments
 * by tag and requires the tag for that button to be visible and every other tag to be absent or
 * hidden. The Home fragment captured before the loop must still be the one under its tag at the
 * end.
 */
package com.tencent.wecomic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;

/** Each tab of MainActivity shows its own page, and only that one; a tab keeps its page when left. */
public class TabSwitchTest extends AppTestBase {

    @Test
    public void eachTabShowsItsPage() {
        MainActivity main = startApp();
        // buttons and tags are parallel arrays: the button at index i must bring up the fragment
        // tagged tags[i]. Home comes last, so the loop ends on it.
        int[] buttons = {R.id.btn_main_tab_explore, R.id.btn_main_tab_middle, R.id.btn_main_tab_library,
                R.id.btn_main_tab_me, R.id.btn_main_tab_home};
        String[] tags = {"main_tag_explore", "main_tag_middle", "main_tag_library", "main_tag_me", "main_tag_home"};
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("main_tag_home");
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // An idle of 1.5 seconds lets each switch's transaction and any page loading finish
            // before visibility is read.
            idle(1500);
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(tags[i], shown != null && shown.isVisible());
            for (String other : tags) {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(other);
                // This passes when f is the shown fragment, was never added (null), or is hidden.
                assertFalse(other, f != shown && f != null && f.isVisible());
            }
        }
        // Fragment's equals is Object's identity, so Home must keep its instance across the round
        // trip and not be recreated.
        assertEquals(home, main.getSupportFragmentManager().findFragmentByTag("main_tag_home"));
        assertTrue(main.findViewById(R.id.btn_main_tab_home).isSelected());
    }
}
