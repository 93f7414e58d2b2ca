/*
 * RecyclerView for the comment section of the comic detail page, backed by a MultiAdapter<Comment>
 * with three delegates. It has a fixed size and nested scrolling turned off, so scrolling is left
 * to an enclosing parent. The display is changed by replacing the adapter's data: showLoading and
 * showLoadFailed each set one marker Comment, and setComments sets real ones. registerItemTypes
 * configures the two delegates kept in fields. The CommentInfoDelegate is added without a field
 * and is not configured here.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.lib.multi.MultiAdapter;
import com.tencent.lib.multi.MultiRecyclerView;
import com.tencent.wecomic.comicdetail.itemtype.comment.CommentInfoDelegate;
import com.tencent.wecomic.comicdetail.itemtype.comment.CommentLoadFailedDelegate;
import com.tencent.wecomic.detail.comment.CommentNonListDelegate;
import com.tencent.wecomic.detail.bean.Comment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListView extends MultiRecyclerView {

    private final MultiAdapter<Comment> commentAdapter;
    private final CommentNonListDelegate commentItem;
    private final CommentLoadFailedDelegate loadFailedItem;

    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.commentAdapter = new MultiAdapter<>();

        this.commentItem = new CommentNonListDelegate();
        this.loadFailedItem = new CommentLoadFailedDelegate();

        linearLayout().build();

        // setHasFixedSize tells RecyclerView that content changes do not change its own size.
        // Disabling nested scrolling keeps it from taking scroll gestures away from a scrolling
        // parent.
        setHasFixedSize(true);
        setNestedScrollingEnabled(false);

        final MultiAdapter<Comment> adapter = commentAdapter;
        adapter.addItemType(commentItem);
        adapter.addItemType(new CommentInfoDelegate());

        adapter.addItemType(loadFailedItem);

        this.setAdapter(adapter);
    }

    /**
     * Same OnPageMod event shape as the chapter list report, but for the comments module; an id of
     * 0 sends nothing.
     */
    public static void reportCommentModule(long comicId) {
        if (comicId == 0) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicDetailPage");
        params.put("mod_id", "10030003");
        params.put("mod_name", "comments");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        BeaconWrapper.reportEvent("OnPageMod", params);
    }

    /**
     * Replaces every comment with one Comment built from -1; showLoadFailed does the same with 2.
     */
    public void showLoading() {
        List<Comment> comments = new ArrayList<>(1);
        comments.add(new Comment(-1));
        commentAdapter.setDatas(comments);
    }

    public void showLoadFailed() {
        List<Comment> comments = new ArrayList<>(1);
        comments.add(new Comment(2));
        commentAdapter.setDatas(comments);
    }

    /**
     * A null list is ignored, so the current rows stay.
     */
    public void setComments(List<Comment> datas) {
        if (datas != null) {
            commentAdapter.setDatas(datas);
        }
    }

    /**
     * Both delegates share the host and binding id. They differ in item type name and in the first
     * of the four trailing flags, which is true only for the comment delegate.
     */
    public void registerItemTypes(Object data, String viewHolderBindingId) {

        commentItem.configure(data, viewHolderBindingId,
                "CommentInfoItemType", true, true, false, false);
        loadFailedItem.configure(data, viewHolderBindingId,
                "CommentLoadFailedItemType", false, true, false, false);
    }
}
