/*
 * Signs in, opens comment 1 through its id argument and checks that the comment sits first with
 * its replies after it in order, then posts a reply from the popup input. The reply is looked up
 * in the stub store by its text and must hang under comment 1 and show below the three existing
 * rows.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.CommentDetailFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** One comment opened by its link (comment/detail?id=1): the comment, its replies, and a reply to it. */
public class CommentRepliesTest extends DetailTestBase {

    @Test
    public void singleCommentShowsItsRepliesAndTakesAReply() throws Exception {
        signIn("tok-carol");
        Bundle args = new Bundle();
        args.putString("id", "1");
        Activity page = openPage(CommentDetailFragment.class, args);
        idle(1500);
        View root = page.getWindow().getDecorView();
        RecyclerView replies = root.findViewById(R.id.ibldl_list);

        assertEquals(0, position(replies, "The parcel is my favourite character."));
        assertEquals(1, position(replies, "Same here!"));
        assertEquals(2, position(replies, "It should get its own spin-off."));

        root.findViewById(R.id.tv_comment).performClick();
        idle(200);
        // The input lives in a popup window, not in the page, so it is taken from the latest popup
        // the application shows.
        EditText input = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.et_comment);
        input.setText("A spin-off would be great");
        input.getRootView().findViewById(R.id.tv_comment_send).performClick();
        idle(1500);

        // Scans every stored comment; if several match, the last one seen wins, and if none does
        // the next assert fails with a NullPointerException.
        Store.Comment reply = null;
        for (Store.Comment c : server.store().comments.values()) {
            reply = c.content.equals("A spin-off would be great") ? c : reply;
        }
        assertEquals(1L, reply.parentId);
        assertEquals(10003L, reply.userId);
        assertTrue(position(replies, "A spin-off would be great") > 2);
    }
}
