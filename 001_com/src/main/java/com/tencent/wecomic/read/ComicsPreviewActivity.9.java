package com.tencent.wecomic.read;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfigs;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.comic.data.Comment;
import com.tencent.wecomic.model.like.LikeInfo;
import com.tencent.wecomic.model.reply.Reply;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static boolean flagShown;
    /**
     * Read once when the class loads, so a later config change does not resize holders that
     * already exist.
     */
    private static final int commentCountInNestedPage = AppConfigs.getInt("CommentCountInNestedPage");
    /**
     * Number of lines a comment shows while folded; 3 unless configured otherwise.
     */
    private static final int commentLineCountNotFolded = AppConfigs.getIntOrDefault("CommentLineCountNotFolded", 3);

    private static int fragmentId = 999;

    private ViewGroup contentContainer;

    private boolean isFavorite;

    private Resources resources;

    private long startTime;

    private int lastPosition = -1;

    private int commentPage = 0;

    private long lastChapterId = -1L;

    private int currentChapterIndex = -1;

    /**
     * Mutable holder for a row number, used as a payload so a single comment row can be refreshed
     * without rebinding the whole holder.
     */
    static class ChapterIndex {
        int i;
    }

    private static class ChapterItem2 {
        boolean expanded;
        Comment chapterInfo;
        LikeInfo likeInfo;
    }

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {
        private long chapterId;

        private abstract class BaseChapterHolder extends RecyclerView.ViewHolder {
            BaseChapterHolder(View view) {
                super(view);
            }

            /**
             * Both bind paths look up the entry by adapter position and forward the adapter's
             * chapterIndex and currentPageCount to the subclass hook.
             */
            final void bind(int position) {
                ChapterItem entry = findChapterByPosition(position, null);
                onBind(position, entry, chapterIndex, currentPageCount);
            }

            final void bindPositionWithPayloads(int position, List<Object> payloads) {
                ChapterItem entry = findChapterByPosition(position, null);
                onBindWithPayloads(position, entry, chapterIndex, currentPageCount, payloads);
            }

            /**
             * The default hooks do nothing, so holders that do not override them render nothing on
             * bind.
             */
            protected void onBind(int position, ChapterItem entry, int chapterCount, int pageCount) {}

            protected void onBindWithPayloads(int position, ChapterItem entry, int chapterCount, int pageCount, List<Object> payloads) {}
        }

        private class EmptyViewHolder extends BaseChapterHolder {
            EmptyViewHolder(View view) {
                super(view);
            }

            @Override
            protected void onBind(int position, ChapterItem entry, int chapterCount, int pageCount) {
            }
        }

        private class LoadingViewHolder extends BaseChapterHolder {
            private TextView loadingText;

            LoadingViewHolder(View view) {
                super(view);
                loadingText = view.findViewById(R.id.tv_chapter_loading_text);
            }

            @Override
            protected void onBind(int position, ChapterItem entry, int chapterCount, int pageCount) {
                loadingText.setText(getString(R.string.fmt_loading_chapter, entry.chapter.enabled));
            }
        }

        private class CommentViewHolder extends BaseChapterHolder {
            private TextView likeButton;
            private TextView favoriteButton;
            private TextView rewardButton;
            private TextView shareButton;
            private View commentsStarter;
            private View commentsFrame;
            private View commentsLoadingParent;
            private View commentsEmptyParent;
            private View commentsErrorParent;
            private LinearLayout commentsListContainer;
            /**
             * Both arrays are sized from the config value read at class load and are indexed by
             * row, in step with the children of commentsListContainer.
             */
            private TextView[] commentContentViews = new TextView[commentCountInNestedPage];
            private TextView[] commentActionViews = new TextView[commentCountInNestedPage];

            CommentViewHolder(View view) {
                super(view);

                View endActionsParent = view.findViewById(R.id.cl_end_actions_parent);
                likeButton = endActionsParent.findViewById(R.id.tv_chapter_end_liked);
                likeButton.setTag(this);
                likeButton.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(likeButton);
                favoriteButton = endActionsParent.findViewById(R.id.tv_chapter_end_favorite);
                favoriteButton.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(favoriteButton);
                shareButton = endActionsParent.findViewById(R.id.tv_chapter_end_share);
                shareButton.setTag(this);
                shareButton.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(shareButton);
                rewardButton = endActionsParent.findViewById(R.id.tv_chapter_end_reward);
                rewardButton.setTag(this);
                rewardButton.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(rewardButton);

                commentsStarter = view.findViewById(R.id.cl_end_comments_starter);
                View viewMoreComments = commentsStarter.findViewById(R.id.tv_more_comments);
                viewMoreComments.setTag(this);
                viewMoreComments.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(viewMoreComments);

                commentsFrame = view.findViewById(R.id.cl_end_comments_frame);
                commentsLoadingParent = commentsFrame.findViewById(R.id.cl_end_comments_loading_parent);
                commentsListContainer = commentsFrame.findViewById(R.id.ll_end_comments_parent);

                LayoutInflater inflater = LayoutInflater.from(ComicsPreviewActivity.this);
                // The fixed set of comment rows is inflated once per holder and then only rebound.
                // Each clickable child carries this holder as its tag and its row number under
                // R.id.index, which the shared click listener uses to find the comment.
                for (int index = 0; index < commentCountInNestedPage; index++) {
                    View commentItemView =
                            inflater.inflate(R.layout.item_comment_non_list, commentsListContainer, false);
                    commentItemView.setTag(this);
                    commentItemView.setTag(R.id.index, index);
                    commentItemView.setOnClickListener(ChapterAdapter.this);
                    commentContentViews[index] = commentItemView.findViewById(R.id.tv_content);
                    final TextView commentActionView = commentItemView.findViewById(R.id.tv_content_action);
                    commentActionView.setTag(this);
                    commentActionView.setTag(R.id.index, index);
                    commentActionView.setOnClickListener(ChapterAdapter.this);
                    commentActionViews[index] = commentActionView;
                    // replies
                    View repliesStatusView = commentItemView.findViewById(R.id.tv_replies_status);
                    repliesStatusView.setTag(this);
                    repliesStatusView.setTag(R.id.index, index);
                    repliesStatusView.setOnClickListener(ChapterAdapter.this);
                    ViewClickCoolDownSet.setClickCoolDown(repliesStatusView);
                    // likes
                    View likesStatusView = commentItemView.findViewById(R.id.tv_like_status);
                    likesStatusView.setTag(this);
                    likesStatusView.setTag(R.id.index, index);
                    likesStatusView.setOnClickListener(ChapterAdapter.this);

                    commentsListContainer.addView(commentItemView);
                }
                commentsEmptyParent = commentsFrame.findViewById(R.id.cl_end_comments_empty_parent);
                commentsErrorParent = commentsFrame.findViewById(R.id.fl_end_comments_error_parent);
                commentsErrorParent.setTag(this);
                commentsErrorParent.setOnClickListener(ChapterAdapter.this);
            }

            @Override
            protected void onBind(int position, ChapterItem entry, int chapterCount, int pageCount) {
                likeButton.setText(AppUtils.formatCount(entry.imageCount));
                // A likeState of 2 is treated as liked; a missing loadState, or any other value,
                // shows the not-liked icon.
                if (entry.loadState != null && entry.loadState.likeState == 2) {
                    Drawable drawable = resources.getDrawable(R.drawable.ic_like_liked);
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so each
                    // icon is given its intrinsic size first.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    likeButton.setCompoundDrawables(null, drawable, null, null);
                } else {
                    Drawable drawable = resources.getDrawable(R.drawable.ic_like_not_liked);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    likeButton.setCompoundDrawables(null, drawable, null, null);
                }
                if (ComicsPreviewActivity.this.isFavorite) {
                    favoriteButton.setText(R.string.favorited);
                    Drawable drawable = resources.getDrawable(R.drawable.ic_add_to_fav_added);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    favoriteButton.setCompoundDrawables(null, drawable, null, null);
                } else {
                    favoriteButton.setText(R.string.favorite);
                    Drawable drawable = resources.getDrawable(R.drawable.ic_add_to_fav_not_added);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    favoriteButton.setCompoundDrawables(null, drawable, null, null);
                }
                updateListState(entry);
                // A shared preference hides both the comments starter and the comments frame. The
                // same check is repeated for payload -6, so a change to the setting can be applied
                // without a full rebind.
                if (SharedPrefs.getBoolean("_preview_comment_close", false)) {
                    commentsStarter.setVisibility(View.GONE);
                    commentsFrame.setVisibility(View.GONE);
                } else {
                    commentsStarter.setVisibility(View.VISIBLE);
                    commentsFrame.setVisibility(View.VISIBLE);
                }
            }

            /**
             * retryCount selects the panel: 1 shows loading, 2 shows the error panel, and any
             * other value shows either the empty panel or the list depending on whether pageItems
             * is empty. The list is set INVISIBLE rather than GONE in the non-list states.
             */
            private void updateListState(ChapterItem entry) {
                if (entry.retryCount == 1) {
                    commentsLoadingParent.setVisibility(View.VISIBLE);
                    commentsErrorParent.setVisibility(View.GONE);
                    commentsEmptyParent.setVisibility(View.GONE);
                    commentsListContainer.setVisibility(View.INVISIBLE);
                } else if (entry.retryCount == 2) {
                    commentsLoadingParent.setVisibility(View.GONE);
                    commentsErrorParent.setVisibility(View.VISIBLE);
                    commentsEmptyParent.setVisibility(View.GONE);
                    commentsListContainer.setVisibility(View.INVISIBLE);
                } else {
                    // pageItems must not be null here, because size() is called on it directly.
                    if (entry.pageItems.size() == 0) {
                        commentsLoadingParent.setVisibility(View.GONE);
                        commentsErrorParent.setVisibility(View.GONE);
                        commentsEmptyParent.setVisibility(View.VISIBLE);
                        commentsListContainer.setVisibility(View.INVISIBLE);
                    } else {
                        commentsLoadingParent.setVisibility(View.GONE);
                        commentsErrorParent.setVisibility(View.GONE);
                        commentsEmptyParent.setVisibility(View.GONE);
                        commentsListContainer.setVisibility(View.VISIBLE);
                        bindComments(entry.pageItems);
                    }
                }
            }

            private void bindComments(ArrayList<ChapterItem2> pageItems) {
                // Only the first commentCountInNestedPage rows exist, all inflated in the
                // constructor; extra page items are never shown, and rows beyond the page size are
                // hidden instead of removed so they can be reused.
                for (int index = 0; index < commentCountInNestedPage; index++) {
                    View commentItemView = commentsListContainer.getChildAt(index);
                    if (pageItems.size() > index) {
                        commentItemView.setVisibility(View.VISIBLE);
                        bindCommentItem(pageItems.get(index), commentItemView, index);
                    } else {
                        commentItemView.setVisibility(View.GONE);
                    }
                }
            }
            private void bindCommentItem(
                    final ChapterItem2 entry, final View commentItemView, final int index) {
                final Comment chapterInfo = entry.chapterInfo;
                TextView nicknameView = commentItemView.findViewById(R.id.tv_name);
                nicknameView.setText(chapterInfo.nickname);
                TextView timeView = commentItemView.findViewById(R.id.tv_time);
                timeView.setText(AppUtils.formatDateTime(chapterInfo.createTime));
                TextView contentView = commentItemView.findViewById(R.id.tv_content);
                contentView.setText(chapterInfo.content);
                final ImageView avatarView = commentItemView.findViewById(R.id.riv_icon);
                final ImageView avatarShadeView = commentItemView.findViewById(R.id.shade);
                GlideImageLoader.loadWithSource(avatarView, chapterInfo.avatar,
                        R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                super.onSuccess(bitmap);
                                avatarView.setImageBitmap(bitmap);
                            }
                        });
                MediaUtils.loadSquareImage(avatarView, chapterInfo.avatarFrame, avatarShadeView);
                // The avatar container's margin and the text offsets depend on whether a frame URL
                // is present, so that a framed avatar and a plain one line up alike.
                MediaUtils.setLeftMargin((ViewGroup) commentItemView.findViewById(R.id.riv_icon_container),
                        TextUtils.isEmpty(chapterInfo.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_16dp) : WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp));
                MediaUtils.setTopMargin(nicknameView,
                        TextUtils.isEmpty(chapterInfo.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) : WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentView,
                        TextUtils.isEmpty(chapterInfo.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);
                if (entry.expanded) {
                    // Integer.MAX_VALUE is the marker the deferred check uses to recognise the
                    // expanded state, so any other "unlimited" value would stop the collapse
                    // action from appearing.
                    commentContentViews[index].setMaxLines(Integer.MAX_VALUE);
                } else {
                    commentContentViews[index].setMaxLines(commentLineCountNotFolded);
                }
                // The item's text is only laid out after this bind, so the fold check waits for a
                // later frame; until a layout exists the runnable reposts itself every frame.
                commentActionViews[index].post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = commentContentViews[index].getLayout();
                        if (layout != null) {
                            int lineCount = layout.getLineCount();
                            int maxLines = commentContentViews[index].getMaxLines();

                            boolean textTrimmed = false;
                            // Text counts as trimmed if it needs more lines than allowed, or fills
                            // exactly the allowed lines with the last one ellipsized. Example:
                            // with a limit of 3 and a layout of 3 lines whose third line has an
                            // ellipsis count above zero, the "full text" action is shown.
                            if (lineCount > maxLines) {
                                textTrimmed = true;
                            } else if (lineCount == maxLines &&
                                    (layout.getEllipsisCount(lineCount - 1) > 0)) {
                                textTrimmed = true;
                            }

                            if (textTrimmed) {
                                commentActionViews[index].setVisibility(View.VISIBLE);
                                commentActionViews[index].setText(R.string.full_text);
                            } else {
                                // Not trimmed with no line limit means the comment is expanded, so
                                // the action offers to collapse it; a short comment under the fold
                                // limit hides the action.
                                if (maxLines == Integer.MAX_VALUE) {
                                    commentActionViews[index].setVisibility(View.VISIBLE);
                                    commentActionViews[index].setText(R.string.collapse);
                                } else {
                                    commentActionViews[index].setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // text not laid out yet, retry on the next frame
                            commentActionViews[index].post(this);
                        }
                    }
                });

                // hot replies
                View repliesLayout = commentItemView.findViewById(R.id.vs_replies_layout);
                ArrayList<Reply> lastReplies = chapterInfo.lastReplies;
                if (lastReplies != null) {
                    int numReplies = lastReplies.size();
                    if (numReplies > 0) {
                        // The replies area starts as a ViewStub and replaces itself with the real
                        // layout on its first inflate. Later binds of a recycled row find the
                        // inflated view under the same id, so the inflate only happens once.
                        if (repliesLayout instanceof ViewStub) {
                            repliesLayout = ((ViewStub) repliesLayout).inflate();
                        }
                        repliesLayout.setTag(R.id.index, index);
                        repliesLayout.setTag(this);
                        repliesLayout.setOnClickListener(ChapterAdapter.this);
                        ViewClickCoolDownSet.setClickCoolDown(repliesLayout);
                        TextView firstReplyView = repliesLayout.findViewById(R.id.tv_first_reply);
                        TextView secondReplyView = repliesLayout.findViewById(R.id.tv_second_reply);
                        TextView moreRepliesView = repliesLayout.findViewById(R.id.tv_more_replies);
                        firstReplyView.setVisibility(View.GONE);
                        secondReplyView.setVisibility(View.GONE);
                        // At least one reply exists at this point, so the first line is always
                        // shown; the second line is shown only when there are two or more replies.
                        firstReplyView.setVisibility(View.VISIBLE);
                        Reply reply = chapterInfo.lastReplies.get(0);
                        SpanAppendBuilder spanAppendBuilder = new SpanAppendBuilder();
                        // The span end is length() - 1, so colour and size cover the nickname and
                        // colon but not the trailing space.
                        spanAppendBuilder.append(reply.nickname + ": ", new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        spanAppendBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.app_main_text_color_blue)), 0, spanAppendBuilder.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        spanAppendBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, spanAppendBuilder.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        spanAppendBuilder.append(reply.content);
                        firstReplyView.setText(spanAppendBuilder);
                        if (numReplies >= 2) {
                            secondReplyView.setVisibility(View.VISIBLE);
                            reply = chapterInfo.lastReplies.get(1);
                            spanAppendBuilder = new SpanAppendBuilder();
                            spanAppendBuilder.append(reply.nickname + ": ", new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spanAppendBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.app_main_text_color_blue)), 0, spanAppendBuilder.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanAppendBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, spanAppendBuilder.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanAppendBuilder.append(reply.content);
                            secondReplyView.setText(spanAppendBuilder);
                        }
                        // A count of one uses a singular string; any larger count is formatted
                        // into the plural text.
                        if (chapterInfo.replyCount > 1) {
                            moreRepliesView.setText(resources.getString(R.string.fmt_more_replies, chapterInfo.replyCount));
                        } else {
                            moreRepliesView.setText(R.string.one_reply);
                        }
                    } else {
                        repliesLayout.setVisibility(View.GONE);
                    }
                } else {
                    repliesLayout.setVisibility(View.GONE);
                }

                // 评论来源
                TextView chapterIdView = commentItemView.findViewById(R.id.tv_source_chapter);
                if (chapterInfo.chapterId > 0) {
                    chapterIdView.setVisibility(View.VISIBLE);
                    chapterIdView.setText(getString(R.string.fmt_from_chapter, chapterInfo.seqNo));
                } else {
                    chapterIdView.setText(R.string.comment_from_reviews);
                }

                chapterIdView.setVisibility(View.GONE);

                TextView repliesStatusView = commentItemView.findViewById(R.id.tv_replies_status);
                repliesStatusView.setText(AppUtils.formatCount(chapterInfo.replyCount));

                TextView goodsStatusView = commentItemView.findViewById(R.id.tv_like_status);
                goodsStatusView.setText(AppUtils.formatCount(chapterInfo.goodCount));
                Drawable drawable;
                // Per-comment like state follows the same rule: state 2 shows the liked icon.
                // likeInfo is read without a null check.
                if (entry.likeInfo.state == 2) {
                    drawable = resources.getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = resources.getDrawable(R.drawable.ic_comment_not_liked);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                goodsStatusView.setCompoundDrawables(drawable, null, null, null);
            }

            @Override
            protected void onBindWithPayloads(int position, ChapterItem entry, int chapterCount, int pageCount, List<Object> payloads) {
                // Integer payloads are partial updates to the end actions: -2 and -3 set the
                // chapter like icon and count, -4 refreshes the favourite button, -5 redraws the
                // comment list state, and -6 reapplies the comments visibility setting. A
                // ChapterIndex payload refreshes only one comment's like count and icon.
                for (Object payload : payloads) {
                    if (payload instanceof Integer) {
                        if (((Integer) payload) == -2) {
                            Drawable drawable = resources.getDrawable(R.drawable.ic_like_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeButton.setCompoundDrawables(null, drawable, null, null);
                            likeButton.setText(AppUtils.formatCount(entry.imageCount));
                        } else if (((Integer) payload) == -3) {
                            Drawable drawable = resources.getDrawable(R.drawable.ic_like_not_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeButton.setCompoundDrawables(null, drawable, null, null);
                            likeButton.setText(AppUtils.formatCount(entry.imageCount));
                        } else if (((Integer) payload) == -4) {
                            if (ComicsPreviewActivity.this.isFavorite) {
                                favoriteButton.setText(R.string.favorited);
                                Drawable drawable = resources.getDrawable(R.drawable.ic_add_to_fav_added);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                favoriteButton.setCompoundDrawables(null, drawable, null, null);
                            } else {
                                favoriteButton.setText(R.string.favorite);
                                Drawable drawable = resources.getDrawable(R.drawable.ic_add_to_fav_not_added);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                favoriteButton.setCompoundDrawables(null, drawable, null, null);
                            }
                        } else if (((Integer) payload) == -5) {
                            updateListState(entry);
                        } else if (((Integer) payload) == -6) {
                            if (SharedPrefs.getBoolean("_preview_comment_close", false)) {
                                commentsStarter.setVisibility(View.GONE);
                                commentsFrame.setVisibility(View.GONE);
                            } else {
                                commentsStarter.setVisibility(View.VISIBLE);
                                commentsFrame.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (payload instanceof ChapterIndex) {
                        ChapterIndex index = (ChapterIndex) payload;
                        // index.i must be a valid row both in pageItems and among the inflated
                        // children, otherwise get or getChildAt fails.
                        ChapterItem2 entry2 = entry.pageItems.get(index.i);
                        View commentItemView = commentsListContainer.getChildAt(index.i);
                        TextView gtc = commentItemView.findViewById(R.id.tv_like_status);
                        gtc.setText(AppUtils.formatCount(entry2.chapterInfo.goodCount));
                        Drawable drawable;
                        if (entry2.likeInfo.state == 2) {
                            drawable = resources.getDrawable(R.drawable.ic_comment_liked);
                        } else {
                            drawable = resources.getDrawable(R.drawable.ic_comment_not_liked);
                        }
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        gtc.setCompoundDrawables(drawable, null, null, null);
                    }
                }
            }
        }
    }

}
