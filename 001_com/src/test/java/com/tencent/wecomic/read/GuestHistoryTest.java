package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistoryManager;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** History rule: a guest's reading stays local, then joins the account's history at login and goes to the server. */
public class GuestHistoryTest extends ReaderTestBase {

    @Test
    public void guestHistoryIsKeptLocallyAndMergedIntoTheAccountAtLogin() {
        // Cloned because the store may update the array in place. The copy keeps the seeded
        // chapter to compare against.
        long[] before = server.store().userByToken("tok-alice").history.get(3L).clone();
        ActivityController<ComicsPreviewActivity> reader = openChapter(3, 301);
        // Moving to 302 makes local history differ from the server's seeded 301.
        click(reader.get(), R.id.iv_nav_next);
        reader.pause().stop().destroy();
        // Destroying the reader records history. The wait lets any upload happen before the server
        // check.
        idle(1500);

        ReadHistoryManager histories = WeComicsApp.getInstance().getUserSession();
        assertEquals(302, histories.findHistory(3).userProfile.chapterId);
        // a guest sends nothing: alice's server history is as seeded (comic 3 at chapter 301)
        assertEquals(before[0], server.store().userByToken("tok-alice").history.get(3L)[0]);

        login("tok-alice");
        idle(2000);
        assertEquals(302, histories.findHistory(3).userProfile.chapterId);
        // The merged guest entry for comic 3 comes first.
        assertEquals(3, histories.getHistories().get(0).userProfile.comicId);
        // The merge is sent after login, so the server now holds 302.
        assertEquals(302, server.store().userByToken("tok-alice").history.get(3L)[0]);
    }
}
