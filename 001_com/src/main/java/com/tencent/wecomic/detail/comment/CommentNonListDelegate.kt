/*
 * Binds one comment row of view type 1: author avatar, name, time, body text, up to two reply
 * previews, source label and reply and like counts. bindItem does the full bind, while
 * updateLikeStatus refreshes only the like count and liked state from a payload. The body's line
 * limit is set during the bind. A ContentLinesChecker is then posted so the full-text or collapse
 * action is chosen only once the text has a layout. The replies area starts as a ViewStub that is
 * inflated on first use, and its stub's tag keeps the inflated view so later binds of the same
 * holder can reach it.
 */
package com.tencent.wecomic.detail.comment

import android.graphics.Typeface
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.tencent.lib.multi.delegate.ItemDelegate
import com.tencent.lib.multi.delegate.ItemHelper
import com.tencent.lib.multi.delegate.ItemViewHolder
import com.tencent.wecomic.R
import com.tencent.wecomic.WeComicsApp
import com.tencent.wecomic.chapter.ComicDetailFragment
import com.tencent.wecomic.detail.bean.Comment
import com.tencent.wecomic.detail.bean.Like
import com.tencent.wecomic.detail.bean.Reply
import com.tencent.wecomic.detail.view.LikedView
import com.tencent.wecomic.fragments.SpanAppendBuilder
import com.tencent.wecomic.util2.AppUtils
import com.tencent.wecomic.util2.MediaUtils

class CommentNonListDelegate : ItemDelegate<Comment>() {

    /**
     * Only comments whose viewType equals 1 are claimed by this delegate.
     */
    override fun matchesItem(data: Comment, position: Int): Boolean {
        return itemType == data.viewType
    }

    override val layoutId: Int
        get() = R.layout.item_comment_non_list

    override val itemType: Int
        get() = 1;

    /**
     * Each of these five child ids gets its own click registration through the shared helper.
     */
    override fun registerChildClicks(holder: ItemViewHolder, helper: ItemHelper<Comment>) {
        registerChildClick(R.id.tv_source_chapter, holder, helper)
        registerChildClick(R.id.tv_like_status, holder, helper)
        registerChildClick(R.id.tv_replies_status, holder, helper)
        registerChildClick(R.id.cl_comment_layout, holder, helper)
        registerChildClick(R.id.tv_content_action, holder, helper)
    }

    /**
     * The payload list must be non-empty with a Comment first, or the index or cast throws. Only
     * the like count and liked state are touched. When like is null, the view keeps whatever liked
     * state it already had.
     */
    override fun updateLikeStatus(holder: ItemViewHolder, helper: ItemHelper<Comment>, position: Int, payloads: MutableList<Any>) {
        val comment: Comment = payloads[0] as Comment
        val tvLikeCount: LikedView = holder.getView(R.id.tv_like_status) as LikedView
        tvLikeCount.text = AppUtils.formatCount(comment.goodCount)
        comment.like?.let {
            tvLikeCount.setLiked(it.state == 2)
        }
    }

    override fun bindItem(holder: ItemViewHolder, helper: ItemHelper<Comment>, position: Int) {
        // A missing item leaves the recycled views exactly as they were.
        val comment: Comment = helper.getItem(position) ?: return
        val icon: ImageView = holder.getView(R.id.riv_icon) as ImageView
        val shade: ImageView = holder.getView(R.id.shade) as ImageView
        val iconContainer: FrameLayout = holder.getView(R.id.riv_icon_container) as FrameLayout
        val tvName: TextView = holder.getView(R.id.tv_name) as TextView
        val tvContent: TextView = holder.getView(R.id.tv_content) as TextView
        val tvTime: TextView = holder.getView(R.id.tv_time) as TextView
        val tvReplyCount: TextView = holder.getView(R.id.tv_replies_status) as TextView
        val tvContentAction: TextView = holder.getView(R.id.tv_content_action) as TextView
        var vsRepliesLayout: View = holder.getView(R.id.vs_replies_layout)

        val tvLikeCount: LikedView = holder.getView(R.id.tv_like_status) as LikedView
        val tvSourceChapter: TextView = holder.getView(R.id.tv_source_chapter) as TextView
        MediaUtils.loadSquareImage(icon, comment.authorAvatarUrl, shade)
        // The margins depend on whether the avatar URL is null or empty. Without a URL they are
        // 16dp left, 4dp name top and 6dp content top. With a URL they are 6dp, 14dp and 0.
        val leftMarginSize: Int = if (TextUtils.isEmpty(comment.authorAvatarUrl)) {
            WeComicsApp.get().resources.getDimensionPixelSize(R.dimen.dimen_16dp)
        } else {
            WeComicsApp.get().resources.getDimensionPixelSize(R.dimen.dimen_6dp)
        }
        MediaUtils.setLeftMargin(iconContainer, leftMarginSize)
        val topMarginSize: Int = if (TextUtils.isEmpty(comment.authorAvatarUrl)) {
            WeComicsApp.get().resources.getDimensionPixelSize(R.dimen.dimen_4dp)
        } else {
            WeComicsApp.get().resources.getDimensionPixelSize(R.dimen.dimen_14dp)
        }
        MediaUtils.setTopMargin(tvName, topMarginSize)

        val contentTopMarginSize: Int = if (TextUtils.isEmpty(comment.authorAvatarUrl)) {
            WeComicsApp.get().resources.getDimensionPixelSize(R.dimen.dimen_6dp)
        } else {
            0
        }
        MediaUtils.setTopMargin(tvContent, contentTopMarginSize)
        tvName.text = comment.authorName
        tvTime.text = AppUtils.formatDateTime(comment.createTime)
        tvContent.text = comment.content
        // isLiked selects the unfolded state: Int.MAX_VALUE shows every line, otherwise the body
        // is cut to COMMENT_LINE_COUNT_NOT_FOLDED lines.
        if (comment.isLiked) {
            tvContent.maxLines = Int.MAX_VALUE
        } else {
            tvContent.maxLines = ComicDetailFragment.COMMENT_LINE_COUNT_NOT_FOLDED
        }
        // Posting defers the check until after layout, because tvContent has no layout yet while
        // it is being bound.
        tvContentAction.post(ContentLinesChecker(tvContent, tvContentAction))

        // A null or empty reply list hides the replies area.
        comment.towReplies?.let {
            if (it.isNotEmpty()) {
                // A ViewStub with no parent has already been inflated and replaced; in that case
                // the inflated layout kept in the stub's tag is used.
                if (vsRepliesLayout.parent == null) {
                    // If the tag holds no View, the method returns here, and the source label,
                    // counts and like state below are not set for this bind.
                    vsRepliesLayout = (vsRepliesLayout.tag as? View) ?: return
                }
                // On the first bind the holder still refers to the stub. inflate() swaps in the
                // real layout, and the tag stores it for the parent-null branch above.
                if (vsRepliesLayout is ViewStub) {
                    val stub = vsRepliesLayout as ViewStub
                    vsRepliesLayout = stub.inflate()
                    stub.tag = vsRepliesLayout
                }
                vsRepliesLayout.visibility = View.VISIBLE
                val tvFirstReply: TextView = vsRepliesLayout.findViewById(R.id.tv_first_reply)
                val tvSecondReply: TextView = vsRepliesLayout.findViewById(R.id.tv_second_reply)
                val tvMoreReplies: TextView = vsRepliesLayout.findViewById(R.id.tv_more_replies)
                // Both previews are reset to hidden first, so a recycled row that showed two
                // replies drops the stale second one when the list now has one.
                tvFirstReply.visibility = View.GONE
                tvSecondReply.visibility = View.GONE

                tvFirstReply.visibility = View.VISIBLE
                var reply: Reply = it[0]
                var span: SpanAppendBuilder = SpanAppendBuilder()
                // The prefix is the author name followed by ": ". The colour and size spans end
                // one character short of it, so for "Ann: " (length 5) they cover indexes 0 to 4,
                // which is "Ann:" without the trailing space.
                span.append(reply.authorName + ": ", StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(vsRepliesLayout.resources.getColor(R.color.app_main_text_color_blue)), 0, span.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                span.setSpan(RelativeSizeSpan(0.8f), 0, span.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                span.append(reply.content)
                tvFirstReply.text = span
                if (it.size >= 2) {
                    tvSecondReply.visibility = View.VISIBLE
                    reply = it[1]
                    span = SpanAppendBuilder()
                    span.append(reply.authorName + ": ", StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    span.setSpan(ForegroundColorSpan(vsRepliesLayout.resources.getColor(R.color.app_main_text_color_blue)), 0, span.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    span.setSpan(RelativeSizeSpan(0.8f), 0, span.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    span.append(reply.content)
                    tvSecondReply.text = span
                }
                // The label uses replyCount, not the preview list size. Two previews with
                // replyCount 5 show the formatted "more" text with 5, and a count of 0 or 1 shows
                // the one-reply text.
                if (comment.replyCount > 1) {
                    tvMoreReplies.text = vsRepliesLayout.resources.getString(R.string.fmt_more_replies, comment.replyCount)
                } else {
                    tvMoreReplies.setText(R.string.one_reply)
                }
            } else {
                vsRepliesLayout.visibility = View.GONE
            }
        } ?: let {
            vsRepliesLayout.visibility = View.GONE
        }
        // A chapterId of 0 or less marks a comment from the reviews rather than from a chapter,
        // and seqNo is shown only in the chapter case.
        if (comment.chapterId > 0) {
            tvSourceChapter.text = tvSourceChapter.resources.getString(R.string.fmt_from_chapter, comment.seqNo)
        } else {
            tvSourceChapter.setText(R.string.comment_from_reviews)
        }
        tvReplyCount.text = AppUtils.formatCount(comment.replyCount)
        tvLikeCount.text = AppUtils.formatCount(comment.goodCount)
        // As in updateLikeStatus, a null like leaves the view's liked state unchanged.
        comment.like?.let {
            tvLikeCount.setLiked(it.state == 2)
        }

    }

    /**
     * Chooses whether the action under the body offers full text, collapse or nothing, based on
     * the laid-out line count against maxLines.
     */
    class ContentLinesChecker(private val tvContent: TextView, private val tvContentAction: TextView) : Runnable {

        override fun run() {
            val layout = tvContent.layout
            layout?.let {
                val lines = layout.lineCount
                val maxLines = tvContent.maxLines
                // The text counts as cut when it has more lines than allowed, or when the last
                // allowed line is ellipsized. With maxLines 3, three lines and an ellipsis on line
                // index 2, full text is offered.
                if (lines > maxLines || (lines == maxLines && layout.getEllipsisCount(lines - 1) > 0)) {
                    tvContentAction.visibility = View.VISIBLE
                    tvContentAction.setText(R.string.full_text)
                } else {
                    // Untruncated text shows collapse only when it is fully expanded; otherwise it
                    // fits within the limit and the action is hidden.
                    if (maxLines == Int.MAX_VALUE) {
                        tvContentAction.visibility = View.VISIBLE
                        tvContentAction.setText(R.string.collapse)
                    } else {
                        tvContentAction.visibility = View.GONE
                    }
                }
            } ?: tvContentAction.post(this) // not laid out yet, check again later
        }
    }
}
