package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.wecomic.R;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Leaving the reader records the read history locally and on the server, with reading time and page views. */
public class ReadHistoryTest extends ReaderTestBase {

    @Test
    public void leavingTheReaderRecordsHistoryReadingTimeAndPageViews() {
        login("tok-alice");
        Store store = server.store();
        // Read before opening, so any increase comes from this visit.
        int pageViews = store.comics.get(3L).pgv;
        ActivityController<ComicsPreviewActivity> reader = openChapter(3, 303);
        click(reader.get(), R.id.iv_nav_next);
        // Paused and stopped but not destroyed: leaving the reader is already enough to record
        // history.
        reader.pause().stop();
        idle(2000);

        // local history: the chapter being read and every chapter seen
        UserSession local = WeComicsApp.getInstance().getUserSession().findHistory(3);
        assertEquals(304, local.userProfile.chapterId);
        // collectedIds holds every chapter seen, including the one left.
        assertTrue(local.collectedIds.contains(303L) && local.collectedIds.contains(304L));
        // server history, reading time of the chapter left, page views
        assertEquals(304, store.userByToken("tok-alice").history.get(3L)[0]);
        // Matched by prefix only, because the recorded reading time varies from run to run.
        assertTrue(String.valueOf(store.log), store.log.stream().anyMatch(l -> l.startsWith("reading 3/303 ")));
        assertTrue(store.comics.get(3L).pgv > pageViews);
    }
}
