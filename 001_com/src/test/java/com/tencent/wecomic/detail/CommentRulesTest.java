/*
 * Drives the comment popup for comic 2: sending as a guest starts the login page, the typed text
 * survives a dismiss and reopen after signing in, and an overlong comment is refused with a toast.
 * The comment count taken at the start proves nothing reached the store.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The comment input: guests go to login, an unsent text stays as a draft, the server's refusal is shown. */
public class CommentRulesTest extends DetailTestBase {

    @Test
    public void commentInputRules() throws Exception {
        Bundle args = new Bundle();
        args.putLong("_comics_id", 2);
        Activity page = openPage(CommentsFragment.class, args);
        View root = page.getWindow().getDecorView();
        int comments = server.store().comments.size();

        EditText input = open(root);
        input.setText("Nice");
        input.getRootView().findViewById(R.id.tv_comment_send).performClick();
        assertEquals(LoginFragment.class.getName(),
                shadowOf(page).getNextStartedActivity().getStringExtra("_fragment_name"));

        signIn("tok-bob");
        popup().dismiss();
        assertEquals("Nice", open(root).getText().toString()); // the draft comes back

        input = open(root);
        // A new char array holds only NUL characters; replacing them gives 1001 'x' characters,
        // one past the 1000 the toast names.
        input.setText(new String(new char[1001]).replace('\0', 'x'));
        input.getRootView().findViewById(R.id.tv_comment_send).performClick();
        // Waits for a toast naming the limit before its exact text is compared.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("1000"));
        assertEquals("A comment needs 1 to 1000 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(comments, server.store().comments.size());
    }

    /**
     * Each call taps the input bar and returns the edit field of the newest popup, so after a
     * dismiss it picks up the reopened window.
     */
    private static EditText open(View root) {
        root.findViewById(R.id.comment_input_layout).performClick();
        idle(200);
        return popup().getContentView().findViewById(R.id.et_comment);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
