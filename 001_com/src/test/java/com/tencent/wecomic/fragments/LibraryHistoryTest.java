package com.tencent.wecomic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistoryManager;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;

import org.junit.Test;

/** The History page: a guest's local reads, the server's history after login, delete. */
public class LibraryHistoryTest extends LibraryTestBase {

    @Test
    public void showsLocalThenServerHistoryAndDeletesOnServer() {
        MainActivity main = openLibrary();
        // Nothing read yet, so the title must be absent.
        View history = showPage(main, 0);
        assertFalse(texts(history).contains("Letters to Spring"));

        // The reader records a read the way it does on leaving a chapter: comic 12, chapter 1.
        ReadHistoryResponse.ReadHistoryItem item = new ReadHistoryResponse.ReadHistoryItem();
        item.comicId = 12;
        item.chapterId = 1202;
        item.chapterSeqno = 2;
        // The read pairs the history item with the comic's info; both carry comic 12.
        UserSession read = new UserSession();
        read.userProfile = item;
        read.userAccount = new ComicListResponse2.ComicInfo();
        read.userAccount.comicId = 12;
        read.userAccount.title = "Letters to Spring";
        ReadHistoryManager histories = WeComicsApp.getInstance().getUserSession();
        histories.addHistory(read);
        // Written to the device as leaving the reader would, before the page is told.
        histories.persistHistories();
        WeComicsApp.getInstance().getNetClient().sendEvent(1, read);
        idle(500);
        assertTrue(texts(history).contains("Letters to Spring"));

        // Alice logs in: her guest read is synced, and the page lists the server's history.
        WeComicsApp.getInstance().saveToken("tok-alice");
        // The wait covers syncing the guest read and loading the server's history.
        WeComicsApp.getInstance().getNetClient().send(105);
        idle(3000);
        String shown = texts(history);
        assertTrue(shown, shown.contains("Letters to Spring") && shown.contains("Star Courier")
                && shown.contains("Iron Garden"));
        long alice = server.store().userByToken("tok-alice").id;
        // The server's threads change the store, so it is read under its lock.
        synchronized (server.store()) {
            // Three entries: the synced guest read plus the two the page shows from the server.
            assertEquals(3, server.store().users.get(alice).history.size());
            // The synced entry keeps chapter 1202 as its first value.
            assertEquals(1202, server.store().users.get(alice).history.get(12L)[0]);
        }

        // Manage, select all, delete: the list and the server's history are empty.
        history.findViewById(R.id.tv_manage).performClick();
        idle(500);
        tapEditBar(main, R.id.fl_edit_opt_start);
        tapEditBar(main, R.id.fl_edit_opt_end);
        // An extra wait for the delete to reach the server.
        idle(1500);
        synchronized (server.store()) {
            assertTrue(server.store().users.get(alice).history.isEmpty());
        }
        assertFalse(texts(history).contains("Star Courier"));
    }
}
