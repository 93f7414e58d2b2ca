package com.tencent.wecomic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** The hot comments under each chapter's end, whose rows the reader's list binds again as it scrolls. */
public class ChapterEndCommentsTest extends ReaderTestBase {

    @Test
    public void aRowShowsItsRepliesAfterBindingACommentWithout() {
        // chapters 1 and 2 end with a comment that has a reply, chapters 3 and 4 with one that has none
        comment(9001, 301, 0);
        comment(9002, 301, 9001);
        comment(9003, 302, 0);
        comment(9004, 302, 9003);
        comment(9005, 303, 0);
        comment(9006, 304, 0);
        ComicsPreviewActivity reader = openChapter(3, 301).get();
        for (int i = 0; i < 3; i++) {
            click(reader, R.id.iv_nav_next);
        }
        RecyclerView pages = reader.findViewById(R.id.rv_images_list);
        // each chapter is its 3 pages and its end: the list is scrolled down to the last end and back
        for (int position = 0; position <= 16; position++) {
            pages.scrollToPosition(position);
            idle(1000);
        }
        for (int position = 16; position > 7; position--) {
            pages.scrollToPosition(position);
            idle(1000);
        }
        View row = firstRow(pages, 7);
        View replies = row.findViewById(R.id.vs_replies_layout);
        assertEquals(View.VISIBLE, replies.getVisibility());
        assertTrue(texts(row), texts(replies).contains("comment 9004"));
    }

    private static void comment(long id, long chapterId, long parentId) {
        Store.Comment c = new Store.Comment();
        c.id = id;
        c.comicId = 3;
        c.chapterId = chapterId;
        c.userId = 10001;
        c.parentId = parentId;
        c.content = "comment " + id;
        c.time = System.currentTimeMillis() / 1000;
        server.store().comments.put(id, c);
    }

    /** Scrolls to the chapter end at the given position and returns its first comment row. */
    private static View firstRow(RecyclerView pages, int position) {
        pages.scrollToPosition(position);
        idle(3000);
        View end = pages.findViewHolderForAdapterPosition(position).itemView;
        return ((ViewGroup) end.findViewById(R.id.ll_end_comments_parent)).getChildAt(0);
    }
}
