/*
 * Logs in as the tok-alice user, whose Me tab shows an inbox badge of 4, and opens the inbox. The
 * first pager tab lists replies. The second lists three notices plus a footer row, with their
 * titles in server order. Once the notices have been shown, the badge leaves the Me tab. Clicking
 * the second notice opens NotificationDetailsFragment on that notice's page on the stub server.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.NotificationDetailsFragment;

import org.junit.Test;

/** The inbox: replies and notices by type from the server, each marked read once seen; a notice opens its page. */
public class InboxTest extends MeTestBase {

    @Test
    public void inboxShowsMessagesByTypeAndMarksThemRead() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        View me = main.findViewById(R.id.main_frame_layout);
        assertTrue(texts(me), texts(me).contains("Inbox | 4 |"));
        Activity inbox = openMeEntry(main, 0);

        ViewPager pager = top(inbox).findViewById(R.id.vp_inbox);
        String replies = texts(pager.getChildAt(0));
        assertTrue(replies, replies.contains("Bob") && replies.contains("Agreed, the colours are lovely."));
        click(inbox, R.id.tv_inbox_notification);
        RecyclerView notices = pager.getChildAt(1).findViewById(R.id.ibldl_list);
        assertEquals(3 + 1, notices.getAdapter().getItemCount()); // and the end-of-list row
        String[] titles = {"Weekend event", "Reading tips"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) notices.getChildAt(i).findViewById(R.id.tv_msg_title)).getText().toString());
        }
        // After settling, "Inbox" must be followed directly by "Settings", meaning the count has
        // gone once the notices were seen.
        settle();
        assertTrue(texts(me), texts(me).contains("Inbox | Settings"));

        // Child 1, "Reading tips", is expected to open h5/notice/1.html on the stub server.
        notices.getChildAt(1).performClick();
        Activity notice = next(inbox);
        assertEquals(NotificationDetailsFragment.class, page(notice).getClass());
        assertEquals(server.baseUrl() + "h5/notice/1.html", page(notice).getArguments().getString("_page_link"));
    }
}
