/*
 * Seeds comic 1 with eleven extra comments from another user, signs in and opens its comments
 * page, then works through both order tabs, paging, posting, liking, replying, reporting and
 * deleting. Each action is checked in the stub store, which the test reads directly, and where it
 * shows, in the list. The page field ties the helpers together: list() finds a tab's fragment
 * under it and option() clicks option views in its window.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.CommentListFragment;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A comic's comments page: both orders, paging, posting, liking, replying, reporting and deleting. */
public class CommentsTest extends DetailTestBase {

    private Activity page;

    @Test
    public void commentsPageActsOnTheServersComments() throws Exception {
        Store store = server.store();
        // Ids run 5001 to 5011, texts "Old comment b" to "Old comment l" and times 1001 to 1011,
        // so "Old comment b" is the oldest of these and lands on the second newest-first page.
        for (int i = 1; i <= 11; i++) { // comic 1 gets 13 comments: two pages of ten
            Store.Comment c = new Store.Comment();
            c.id = 5000 + i;
            c.comicId = 1;
            c.userId = 10002;
            c.content = "Old comment " + (char) ('a' + i);
            c.time = 1000 + i;
            store.comments.put(c.id, c);
        }
        signIn("tok-alice");
        Bundle args = new Bundle();
        args.putLong("_comics_id", 1);
        page = openPage(CommentsFragment.class, args);

        // newest first, with the oldest on the second page; hottest puts the most liked first
        RecyclerView newest = list(1);
        assertEquals(0, position(newest, "Great first chapter."));
        assertEquals(1, position(newest, "The parcel is"));
        assertNotNull(row(newest, "Old comment b")); // scrolling to the end loads page 2
        page.findViewById(R.id.tv_comments_hottest).performClick();
        idle(1000);
        RecyclerView hottest = list(2);
        assertEquals(0, position(hottest, "The parcel is"));
        assertEquals(1, position(hottest, "Great first chapter."));

        // an empty comment is refused before anything is sent; a posted one shows in the list
        int before = store.comments.size();
        EditText input = openInput(R.id.comment_input_layout, page.getWindow().getDecorView());
        // Whitespace alone counts as empty, so the toast shows and the store size stays the same.
        send(input, "  ");
        assertEquals(page.getString(R.string.comment_must_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, store.comments.size());
        send(input, "First time reading this");
        assertEquals(before + 1, store.comments.size());
        View mine = row(newest, "First time reading this");
        assertNotNull(mine);

        // Alice liked Bob's comment 1: a tap unlikes it on the server, a second tap likes it again
        View bobs = row(newest, "The parcel is");
        // The same row is tapped twice; Alice's liked set is read from the store after each tap.
        bobs.findViewById(R.id.tv_like_status).performClick();
        idle(1000);
        assertFalse(store.userByToken("tok-alice").likedComments.contains(1L));
        bobs.findViewById(R.id.tv_like_status).performClick();
        idle(1000);
        assertTrue(store.userByToken("tok-alice").likedComments.contains(1L));

        // options of another's comment: reply and report
        option(bobs, R.id.tv_option1);
        // Option 1 on another's comment opens a reply input; the reply sent from it is stored with
        // Bob's comment 1 as its parent.
        send(openedInput(), "Replying from the list");
        assertEquals(1L, byContent(store, "Replying from the list").parentId);
        // Option 3 on another's comment reports it once the dialog's right button confirms; on
        // one's own comment the same option deletes it.
        option(row(newest, "Great first chapter."), R.id.tv_option3);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_right_button).performClick();
        idle(1000);
        assertTrue(store.comments.get(4L).reporters.contains(10001L));

        // options of one's own comment: delete, after which the reloaded list no longer has it
        option(row(newest, "First time reading this"), R.id.tv_option3);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_right_button).performClick();
        idle(1500);
        assertNull(byContent(store, "First time reading this"));
        assertEquals(-1, position(newest, "First time reading this"));
    }

    /**
     * Looks among the first top-level fragment's children for the CommentListFragment whose _page
     * argument equals order; throws if none is attached.
     */
    private RecyclerView list(int order) {
        Fragment comments = ((FragmentActivity) page).getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : comments.getChildFragmentManager().getFragments()) {
            if (f instanceof CommentListFragment && f.getArguments().getInt("_page") == order) {
                return f.getView().findViewById(R.id.ibldl_list);
            }
        }
        throw new AssertionError("no list " + order);
    }

    private static EditText openInput(int id, View root) {
        root.findViewById(id).performClick();
        idle(200);
        return openedInput();
    }

    private static EditText openedInput() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.et_comment);
    }

    /**
     * The send button is found through the input's root view because it sits in the popup, not in
     * the page; the idle gives the request time before the caller checks the store.
     */
    private static void send(EditText input, String text) {
        input.setText(text);
        ((View) input.getParent()).getRootView().findViewById(R.id.tv_comment_send).performClick();
        idle(1500);
    }

    /**
     * A long click on the row's comment layout brings up the options, which are then found from
     * the page's decor view.
     */
    private void option(View row, int option) {
        row.findViewById(R.id.cl_comment_layout).performLongClick();
        idle(300);
        page.getWindow().getDecorView().findViewById(option).performClick();
        idle(300);
    }

    /**
     * Returns the first stored comment with exactly this text, or null, which is how a deleted
     * comment is detected.
     */
    private static Store.Comment byContent(Store store, String content) {
        for (Store.Comment c : store.comments.values()) {
            if (c.content.equals(content)) {
                return c;
            }
        }
        return null;
    }
}
