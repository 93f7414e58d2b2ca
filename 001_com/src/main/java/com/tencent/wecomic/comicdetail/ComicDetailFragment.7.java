package com.tencent.wecomic.comicdetail;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.CommentReplyResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.MediaUtils;

import d.t.q;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ComicsDetailsOldFragment";

    private static final String KEY_COMIC_ITEM = "_item";

    static final String BUTTON_ID_CHAPTER_SELECT = "chapter_select";

    private static final String MODULE_TYPE_CHAPTER = "chapters";
    private static final String MOD_NAME_CHAPTER_RECOMMEND = "chapter_recommends";
    private static final String BUTTON_ID_CHAPTER_MORE = "chapter_more";
    private static final String BUTTON_ID_CHAPTER_DESC = "chapter_desc";
    private static final String BUTTON_ID_CHAPTER_ASC = "chapter_asc";
    private static final String BUTTON_ID_CHAPTER_TOP = "chapter_top";

    /**
     * This is read once when the class loads. Config changes made afterwards do not affect the
     * folded line count.
     */
    private static final int collapsedLineCount = AppConfigs.getInt("CommentLineCountNotFolded");

    private ComicCard comicInfo;
    private ArrayList<ChapterGroup2> comments;
    private TextView commentCount;
    private TextView subtitleView;
    private int currentTab = 0;
    private int lastScrollY = 0;
    private boolean hasLoaded;
    private boolean detailLoaded;
    private boolean commentsLoaded;
    private boolean hasMoreComments = false;
    private boolean isFirstLoad = true;

    private boolean hasMoreChapters = true;
    private boolean chaptersCollapsed = true;
    /**
     * -1 means no chapter to continue and no chapter read yet.
     */
    private long continueChapterId = -1L;
    private int lastReadSeqNo = -1;
    private boolean isAscending;
    private ArrayList<ChapterListResponse.Chapter> chapterItems;
    private ArrayList<ComicListResponse2.ComicInfo> chapterList2;

    private RecyclerView chapterList;
    private ChapterAdapter chapterAdapter;
    private TextView backToTopView;

    private boolean chaptersExposed;

    private LinearLayout contentLayout;
    private View headerView;
    private View coverLayout;
    private GlideImageView coverImage;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private int headerHeight;
    /**
     * MIN_VALUE marks "not yet measured", so real offsets, including 0 and negatives, can be told
     * apart from it.
     */
    private int lastScrollOffset = Integer.MIN_VALUE;
    private int descriptionTop = Integer.MIN_VALUE;
    private int itemViewType = 2;

    private boolean hasRecommendations;
    private boolean chapterRecommendExposed;
    private boolean chapterOpened;

    private class TabBehaviour extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowDesc(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            Log.e("TabBehavior", "onLayoutChild()");
            layoutBelowDesc(parent, child);
            return true;
        }

        /**
         * The child is laid out over the parent and then shifted down to descLayout's bottom, so
         * it follows the description as that moves.
         */
        private void layoutBelowDesc(CoordinatorLayout parent, View child) {
            parent.c(child, d.h.n.w.p(parent));
            d.h.n.w.e(child, descLayout.getBottom());
        }
    }

    private class CoverLayoutBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowCover(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            Log.e("NotificationBehavior", "onLayoutChild()");
            layoutBelowCover(parent, child);
            return true;
        }

        /**
         * This works the same way as layoutBelowDesc, but it follows coverLayout's bottom.
         */
        private void layoutBelowCover(CoordinatorLayout parent, View child) {
            parent.c(child, d.h.n.w.p(parent));
            d.h.n.w.e(child, coverLayout.getBottom());
        }
    }

    private static class ChapterState {
        long commentId;
        boolean expanded;
        boolean hasReplies;
    }

    private static class ChapterGroup {
        ChapterListResponse chapterInfo;
        ComicInfoResponse comic;
        int chapterId;
        boolean fromCache;
        String message;
    }

    private static class ChapterGroup2 {
        CommentListResponse.Comment comment;
        boolean expanded;

        LikeStateResponse2.LikeState chapterStatus;
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.BaseViewHolder2>
            implements View.OnClickListener {

        private int pendingIndex;
        private int itemCount;

        private class CommentHolder extends BaseViewHolder2 {

            private View iconContainer;
            private ImageView avatar;
            private ImageView shadeView;
            private TextView nameView;
            private TextView timeView;
            private TextView contentView;
            private TextView actionView;
            private View repliesStub;
            private TextView sourceView;
            private TextView repliesStatusView;
            private TextView likeStatusView;
            private View dividerView;

            CommentHolder(View view) {
                super(view);

                // The holder is stored as the view's tag so that the shared click listener can
                // find the holder and its adapter position.
                view.setTag(this);
                view.setOnClickListener(CommentAdapter.this);
                // A click cool-down is applied to each tappable view to limit repeated taps.
                ViewClickCoolDownSet.setClickCoolDown(view);

                this.iconContainer = view.findViewById(R.id.riv_icon_container);
                this.avatar = view.findViewById(R.id.riv_icon);
                this.shadeView = view.findViewById(R.id.shade);
                this.nameView = view.findViewById(R.id.tv_name);
                this.timeView = view.findViewById(R.id.tv_time);

                this.contentView = view.findViewById(R.id.tv_content);

                this.actionView = view.findViewById(R.id.tv_content_action);
                this.actionView.setTag(this);
                this.actionView.setOnClickListener(CommentAdapter.this);

                this.repliesStub = view.findViewById(R.id.vs_replies_layout);
                this.sourceView = view.findViewById(R.id.tv_source_chapter);
                this.sourceView.setTag(this);
                this.sourceView.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(sourceView);
                this.repliesStatusView = view.findViewById(R.id.tv_replies_status);
                this.repliesStatusView.setTag(this);
                this.repliesStatusView.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(repliesStatusView);
                this.likeStatusView = view.findViewById(R.id.tv_like_status);
                this.likeStatusView.setTag(this);
                this.likeStatusView.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(likeStatusView);
                this.dividerView = view.findViewById(R.id.v_divider);
            }

            @Override
            void bind(int position) {
                ChapterGroup2 commentGroup = comments.get(position);
                CommentListResponse.Comment comment = commentGroup.comment;

                GlideImageLoader.loadWithSource(avatar, comment.avatar, R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener(){
                    @Override
                    public void onSuccess(Bitmap resource) {
                        super.onSuccess(resource);
                        avatar.setImageBitmap(resource);
                    }
                });

                MediaUtils.loadSquareImage(avatar, comment.avatarFrame, shadeView);

                // A comment with an avatar frame gets a smaller left inset and larger top margins,
                // so the frame's extra size does not shift the text block. An empty or null frame
                // uses the plain layout.
                MediaUtils.setLeftMargin(iconContainer, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_16dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp));
                MediaUtils.setTopMargin(nameView, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentView,TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);

                nameView.setText(comment.nickname);
                timeView.setText(AppUtils.formatDateTime(comment.createTime));
                contentView.setText(comment.content);

                if (commentGroup.expanded) {
                    contentView.setMaxLines(Integer.MAX_VALUE);
                } else {
                    contentView.setMaxLines(collapsedLineCount);
                }

                // Wait until the content is laid out to know whether it is truncated
                actionView.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = contentView.getLayout();
                        if (layout != null) {
                            int lines = layout.getLineCount();
                            int maxLines = contentView.getMaxLines();
                            // The text fits when it has fewer lines than the limit, or exactly the
                            // limit with no ellipsis on the last line. Example: limit 3, 3 lines,
                            // last line not ellipsized, so it fits. Limit 3 with an ellipsis on
                            // line 3 does not fit, so "full text" is shown.
                            if (lines <= maxLines
                                    && (lines != maxLines
                                    || layout.getEllipsisCount(lines - 1) <= 0)) {
                                // Fitting with no line limit means the comment is expanded, so
                                // offer "collapse". Fitting under the folded limit means it is
                                // already complete, so the action is hidden.
                                if (maxLines == Integer.MAX_VALUE) {
                                    actionView.setVisibility(View.VISIBLE);
                                    actionView.setText(R.string.collapse);
                                } else {
                                    actionView.setVisibility(View.GONE);
                                }
                            } else {
                                actionView.setVisibility(View.VISIBLE);
                                actionView.setText(R.string.full_text);
                            }
                        } else {
                            // The layout is null until the TextView has been measured. Posting
                            // this same runnable again retries on a later frame until a layout
                            // exists.
                            actionView.post(this);
                        }
                    }
                });

                if (comment.lastReplies != null) {
                    int size = comment.lastReplies.size();
                    if (size > 0) {
                        // The stub is inflated only on the first bind that has replies. After that
                        // the field holds the inflated view, so recycled holders reuse it instead
                        // of inflating twice.
                        if (repliesStub instanceof ViewStub) {
                            View view = ((ViewStub) repliesStub).inflate();
                            repliesStub = view;
                        }

                        TextView firstReply = repliesStub.findViewById(R.id.tv_first_reply);
                        TextView secondReply = repliesStub.findViewById(R.id.tv_second_reply);
                        TextView moreReplies = repliesStub.findViewById(R.id.tv_more_replies);

                        // Both replies are reset first because the holder may be recycled from a
                        // comment with two replies. The second reply becomes visible again only
                        // when size >= 2.
                        firstReply.setVisibility(View.GONE);
                        secondReply.setVisibility(View.GONE);
                        firstReply.setVisibility(View.VISIBLE);
                        CommentReplyResponse.CommentReply reply = comment.lastReplies.get(0);
                        SpanAppendBuilder builder = new SpanAppendBuilder();

                        builder.append(reply.nickname + ": ", new StyleSpan(Typeface.BOLD),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        // The span ends one character before the end, so it covers "name:" but not
                        // the trailing space. Example: "Al: " has length 4, so the span covers
                        // 0..3, which is "Al:".
                        builder.setSpan(new ForegroundColorSpan(getColor(R.color.app_main_text_color_blue)), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        // This covers the same range as the colour span, so the nickname prefix is
                        // drawn at 80% size and the reply content is not.
                        builder.setSpan(new RelativeSizeSpan(0.8f), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        // The content is appended after the spans are set, so it falls outside
                        // their fixed ranges.
                        builder.append(reply.content);
                        firstReply.setText(builder);

                        if (size >= 2) {
                            secondReply.setVisibility(View.VISIBLE);
                            reply = comment.lastReplies.get(1);
                            builder = new SpanAppendBuilder();
                            builder.append(reply.nickname + ": ", new StyleSpan(Typeface.BOLD),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            builder.setSpan(new ForegroundColorSpan(getColor(R.color.app_main_text_color_blue)), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            builder.setSpan(new RelativeSizeSpan(0.8f), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            builder.append(reply.content);
                            secondReply.setText(builder);
                        }

                        int replies = comment.replyCount;
                        // Counts of 0 and 1 both fall into the "one reply" text. Only 2 or more
                        // use the formatted plural with the count.
                        if (replies > 1) {
                            moreReplies.setText(getStringSafe(R.string.fmt_more_replies, replies));
                        } else {
                            moreReplies.setText(R.string.one_reply);
                        }
                    } else {
                        // The stub or view is hidden when replies are empty. Nothing sets it back
                        // to visible when a recycled holder later binds a comment with replies.
                        repliesStub.setVisibility(View.GONE);
                    }
                } else {
                    repliesStub.setVisibility(View.GONE);
                }

                // A positive chapterId marks a comment left on a chapter, which is labelled by its
                // seqNo. Zero or negative counts as a review comment.
                if (comment.chapterId > 0) {
                    sourceView.setText(getStringSafe(R.string.fmt_from_chapter, comment.seqNo));
                } else {
                    sourceView.setText(R.string.comment_from_reviews);
                }

                repliesStatusView.setText(AppUtils.formatCount(comment.replyCount));
                likeStatusView.setText(AppUtils.formatCount(comment.goodCount));

                Drawable drawable;
                // Only state 2 shows the liked icon; every other value shows not-liked.
                // chapterStatus must be non-null for every comment in the list.
                if (commentGroup.chapterStatus.state == 2) {
                    drawable = getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = getDrawable(R.drawable.ic_comment_not_liked);
                }

                // setCompoundDrawables draws nothing unless bounds are set, so they are set to the
                // drawable's intrinsic size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                likeStatusView.setCompoundDrawables(drawable, null, null, null);

                // The last comment hides its divider. INVISIBLE keeps the row height the same as
                // the other rows.
                dividerView.setVisibility(position == comments.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }

        }

        private class EmptyCommentHolder extends BaseViewHolder2 {

            EmptyCommentHolder(View view) {
                super(view);
            }
        }

        private class BaseViewHolder2 extends RecyclerView.ViewHolder {

            BaseViewHolder2(View view) {
                super(view);
            }

            void bind(int position) {
                // No-op
            }
        }
    }

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder>
            implements View.OnClickListener {

        private int viewType;
        private int itemCount;
        private int chapterIndex;
        private int recommendIndex;
        private LayoutInflater inflater;
        private UserSession comicSource;

        ChapterAdapter() {
            this.inflater = LayoutInflater.from(mBaseActivity);
            this.comicSource = WeComicsApp.getInstance().getUserSession().get(comicInfo.comicId);
        }

        /**
         * prepareItem sets viewType, chapterIndex and recommendIndex as side effects. Those fields
         * are valid only right after a call for the position being handled.
         */
        @Override
        public int getItemViewType(final int adapterPosition) {
            prepareItem(adapterPosition);
            return this.viewType;
        }

        @Override
        public int getItemCount() {
            // Integer.MAX_VALUE is passed as a position past every item, so prepareItem walks the
            // whole list and leaves itemCount as the total.
            prepareItem(Integer.MAX_VALUE);
            return this.itemCount;
        }

        @Override
        public void onClick(View v) {
            HashMap<String, String> params;
            switch (v.getId()) {
                // Retry reloads chapters, the comic detail and the recommendations together,
                // because the error row stands for the whole page.
                case R.id.tv_home_error_retry:
                    refreshChapters();
                    loadComicDetail(false);
                    loadComicRecommendations(false);
                    break;
                case R.id.tv_chp_info:
                    // The tip text comes from an asset file chosen by locale tag. If the asset is
                    // missing or unreadable, the exception is only printed and no dialog is shown.
                    try {
                        String message = IoUtils.readStreamAsString(mBaseActivity.getAssets()
                                .open("fast_pass_tips_"
                                        + WeComicsApp.getInstance().getLocaleTag() + ".txt"));

                        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                        fragment.enableLongText();
                        fragment.setMessage(message);
                        fragment.setRightButtonText(R.string.ok);
                        fragment.show(getFragmentManager(), null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.tv_see_all:
                    params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10030002");
                    params.put("mod_name", MODULE_TYPE_CHAPTER);
                    params.put("button_id", BUTTON_ID_CHAPTER_MORE);
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comicInfo.comicId));
                    params.put("context_type", "comic");
                    params.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);

                    // The list is expanded first so that the rows exist before scrolling to the
                    // last read chapter.
                    chaptersCollapsed = false;
                    notifyDataSetChanged();

                    int scrollRow = getScrollToPos();
                    scrollToChapter(scrollRow);
                    Logger.log(TAG, "ChapterItemViewHolder onClickSeeAll scroll pos = " + scrollRow);

                    showBackToTop();
                    break;
                case R.id.iv_sort:
                    params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10030002");
                    params.put("mod_name", MODULE_TYPE_CHAPTER);
                    // The reported button id reflects the order in effect before
                    // onSortOrderChanged toggles it.
                    if (isAscending) {
                        params.put("button_id", BUTTON_ID_CHAPTER_ASC);
                    } else {
                        params.put("button_id", BUTTON_ID_CHAPTER_DESC);
                    }
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comicInfo.comicId));
                    params.put("context_type", "comic");
                    params.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);

                    onSortOrderChanged();
                    break;
                case R.id.tv_back_to_top:
                    params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10030002");
                    params.put("mod_name", MODULE_TYPE_CHAPTER);
                    params.put("button_id", BUTTON_ID_CHAPTER_TOP);
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comicInfo.comicId));
                    params.put("context_type", "comic");
                    params.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);

                    // Collapsing and scrolling to the top go together, and the button hides itself
                    // because the list is no longer expanded.
                    chaptersCollapsed = true;
                    notifyDataSetChanged();
                    chapterList.smoothScrollToPosition(0);
                    v.setVisibility(View.INVISIBLE);
                    break;
                case R.id.v_fg_item_layout:
                    // prepareItem must run before chapterIndex is read, because the field still
                    // holds whatever position was prepared last.
                    int position = ((ChapterAdapter.CommentViewHolder) v.getTag()).getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        prepareItem(position);
                        position = chapterIndex;
                        // In ascending order the chapter index is mirrored. Example: with 10
                        // chapters, index 0 maps to chapterItems[9].
                        ChapterListResponse.Chapter chapter = isAscending ? chapterItems.get(chapterItems.size() - 1 - position) : chapterItems.get(position);
                        params = new HashMap<>();
                        params.put("page_id", getPageName());
                        params.put("mod_id", "10030002");
                        params.put("mod_name", MODULE_TYPE_CHAPTER);
                        params.put("button_id", BUTTON_ID_CHAPTER_SELECT);
                        params.put("item_type", "comic");
                        params.put("item_id", String.valueOf(comicInfo.comicId));
                        params.put("context_type", "comic");
                        params.put("context_id", String.valueOf(comicInfo.comicId));
                        params.put("chapter_id", String.valueOf(chapter.chapterId));

                        BeaconWrapper.trackEventWithParams("OnPageClick", params);

                        Bundle bundle = new Bundle();
                        bundle.putString("page_id", getPageName());
                        bundle.putString("comic_id", String.valueOf(comicInfo.comicId));
                        bundle.putString("button_id", BUTTON_ID_CHAPTER_SELECT);
                        FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity,"Read_comics", bundle);
                        FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Read_comics", bundle);

                        openChapter(chapter.chapterId, chapter.seqNo);
                    }
                    break;
                case R.id.v_fg_cover:
                    position = ((ChapterAdapter.ChapterItemHolder) v.getTag()).getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Same pattern as chapters: recommendIndex is valid only after prepareItem
                        // for this position.
                        prepareItem(position);
                        position = recommendIndex;

                        d.t.o slideRight = new d.t.n(Gravity.START);
                        // The exit transition is set before the new detail page is launched so
                        // that it applies to this fragment leaving.
                        slideRight.a(sheetTransitionListener);
                        setExitTransition(slideRight);

                        new d.t.n(Gravity.END);

                        ComicListResponse2.ComicInfo info = chapterList2.get(position);

                        Bundle bundle2 = new Bundle();
                        bundle2.putParcelable(KEY_COMIC_ITEM, ComicCard.fromComicInfo(info));
                        launchActivityWithFragment(ComicDetailFragment.class, bundle2);

                        PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                        pageEditor.setModeId("10030004");
                        pageEditor.setContent(true);

                        params = new HashMap<>();
                        params.put("page_id", getPageName());
                        params.put("context_type", "comic");
                        params.put("context_id", String.valueOf(comicInfo.comicId));
                        params.put("mod_name", MOD_NAME_CHAPTER_RECOMMEND);
                        params.put("mod_id", "10030004");
                        params.put("item_type", "comic");
                        params.put("item_id", String.valueOf(info.comicId));
                        // item_seq is 1-based, while position is the 0-based index into
                        // chapterList2.
                        params.put("item_seq", String.valueOf(position + 1));
                        params.put("session_id", "10030004");
                        params.put("recommend_type", "chapters");

                        BeaconWrapper.trackEventWithParams("OnClick", params);
                    }
                    break;
            }
        }

        /**
         * The exposure flags are cleared so that exposure reporting can fire again for the
         * reloaded list. computeViewType is then run across the full range.
         */
        private void resetAndLoad() {
            chaptersExposed = false;
            chapterRecommendExposed = false;

            computeViewType(Integer.MAX_VALUE, true);
        }

        private void restoreScrollPosition() {
            // The scroll position is restored only when the list is expanded and a chapter has
            // been opened from it, which sends the user back near the last read chapter.
            if (!chaptersCollapsed && chapterOpened) {
                int row = chapterAdapter.getScrollToPos();
                chapterAdapter.scrollToChapter(row);
            }
        }

        /**
         * Returns the row to scroll to so that the last read chapter appears with rows above it.
         * Example: descending, lastReadSeqNo 10 gives 9, then 6, then returns 7. Ascending with 20
         * chapters, seqNo 10 gives 9, mirrored to 10, then 7, then returns 8. When lastReadSeqNo
         * is -1 the result is clamped to 0.
         */
        private int getScrollToPos() {
            int row = lastReadSeqNo - 1;

            Logger.log(TAG, "getScrollToPos lastReadSeqNo = " + row);

            // Ascending order mirrors the row, the same way chapters are looked up on click.
            if (isAscending) {
                row = chapterItems.size() - 1 - row;
            }

            // Leave a few rows above the last read chapter
            row = row - 3;

            return Math.max(row + 1, 0);
        }

        private void showBackToTop() {
            // The visibility check keeps the show transition from running again while the button
            // is already visible. It appears only when more chapters exist and the list is
            // expanded.
            if (hasMoreChapters && !chaptersCollapsed && backToTopView.getVisibility() == View.INVISIBLE) {
                d.t.s transitionSet = new d.t.s();
                d.t.d_2 fade = new d.t.d_2(1);
                d.t.n slide = new d.t.n(Gravity.END);
                transitionSet.a(fade);
                transitionSet.a(slide);
                transitionSet.a(backToTopView);
                q.a((ViewGroup) backToTopView.getParent(), transitionSet);

                backToTopView.setVisibility(View.VISIBLE);
                // View elevation exists only from Lollipop on. Older devices show the button
                // without a shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backToTopView.setElevation(getDimension(R.dimen.dimen_4dp));
                }
            }
        }

        private void hideBackToTop() {
            // This mirrors showBackToTop: it runs only while the button is visible, and the
            // elevation is dropped together with it.
            if (hasMoreChapters && !chaptersCollapsed && backToTopView.getVisibility() == View.VISIBLE) {
                d.t.s transitionSet = new d.t.s();
                d.t.d_2 fade = new d.t.d_2(2);
                d.t.n slide = new d.t.n(Gravity.END);
                transitionSet.a(fade);
                transitionSet.a(slide);
                transitionSet.a(backToTopView);
                q.a((ViewGroup) backToTopView.getParent(), transitionSet);

                backToTopView.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backToTopView.setElevation(0);
                }
            }
        }

        private class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(View view) {
                super(view);
            }

            void bind(int position) {
                // No-op
            }
        }

        private class EmptyViewHolder extends ChapterAdapter.BaseChapterHolder {

            EmptyViewHolder(View view) {
                super(view);
            }
        }

        private class SeeAllHolder extends ChapterAdapter.BaseChapterHolder {

            SeeAllHolder(View view) {
                super(view);

                View seeAllTv = view.findViewById(R.id.tv_see_all);
                seeAllTv.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(seeAllTv);

            }

        }

        private class ErrorRetryHolder extends BaseChapterHolder {

            ErrorRetryHolder(View view) {
                super(view);
                View retryView = view.findViewById(R.id.tv_home_error_retry);
                retryView.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(retryView);
            }
        }

    }

}
