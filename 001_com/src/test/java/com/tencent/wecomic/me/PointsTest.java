/*
 * Opens the points page as the tok-alice user and checks a balance of 37 and the earning entries,
 * including five videos left today. Watching finds no ad to show, so the server balance stays at
 * 37. Each records tab is then checked: gains of +40 and +15, a chapter unlock of -3 and an expiry
 * of -15.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;

/** Points from the Me tab: the server's ways to earn; no rewarded video is available; gain, spent and expired records. */
public class PointsTest extends MeTestBase {

    @Test
    public void pointsPageAndRecords() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.v_me_points).performClick();
        Activity points = next(main);
        settle();
        click(points, R.id.tv_check_in_guide_ok);
        String page = texts(top(points));
        assertTrue(page, page.contains("My points | 37 |") && page.contains("Weekend reading event | Watch a video for points | 5 of 5 left today | Watch | Daily check-in"));

        click(points, R.id.tv_watch);
        assertEquals(str(R.string.ad_is_loading), toast());
        settle();
        // Only the loading toast appears, and no reward reaches the server, so user 10001 still
        // has 37.
        assertEquals(37, server.store().pointBalance(10001));

        click(points, R.id.tv_points_records);
        ViewPager pager = top(points).findViewById(R.id.vp_points_records);
        // Record times vary, so the patterns match them with .* or [-0-9: ]+.
        assertTrue(texts(pager), texts(pager).matches("Welcome points \\| .* \\| \\+40 \\| Weekend reading event \\| .* \\| \\+15 \\| .*"));
        click(points, R.id.tv_records_spent);
        assertTrue(texts(pager), texts(pager).matches(".*The Tea House Detective \\| Chapter 5 \\| [-0-9: ]+ \\| -3 \\| .*"));
        click(points, R.id.tv_records_expired);
        assertTrue(texts(pager), texts(pager).matches(".*Weekend reading event \\| [-0-9: ]+ \\| -15 \\| .*"));
    }
}
