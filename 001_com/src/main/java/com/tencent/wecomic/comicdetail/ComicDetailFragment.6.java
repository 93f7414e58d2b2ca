package com.tencent.wecomic.comicdetail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;

import app.config.AppConfigs;
import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.fragments.ChapterLoadFragment;
import com.tencent.wecomic.fragments.CommentRepliesFragment;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Line limit for a folded comment body, read once from app config when the class loads.
     * Collapsing a comment in the click handler sets its text view back to this many lines.
     */
    private static final int COMMENT_LINE_COUNT_NOT_FOLDED = AppConfigs.getInt("CommentLineCountNotFolded");
    private TextView titleText;
    private TextView subtitleText;
    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;
    private ComicCard comicInfo;
    private int columnCount;
    private int[] locationBuffer;
    private boolean isCoverCollapsed;
    private boolean hasLoaded;
    private boolean isAscending;
    private boolean isDescExpanded;
    private View headerView;
    private int commentLoadState;
    private TextView buildAuthorText;
    private ArrayList<ChapterGroup2> comments;
    private ArrayList<ComicListResponse2.ComicInfo> commentList;
    private TextView noteText;
    private ImageView downloadButton;
    private boolean commentsLoaded;
    private boolean hasMoreComments;
    private boolean recommendsLoaded;
    private int lastVerticalOffset = Integer.MIN_VALUE;
    private int selectedTab = 0;
    private int scrollState = 0;
    private boolean isFavorite = false;
    private long selectedChapterId = -1L;
    private boolean isFirstVisible = true;

    /**
     * Keeps the tab view pinned below the comic description layout. It does this on every layout
     * pass and whenever that layout moves or resizes.
     */
    private class TabBehavior extends CoordinatorLayout.Behavior<View> {
        // Lays the view out normally, then moves it down below the description layout.
        private void layoutBelowDescription(CoordinatorLayout layout, View view) {
            // The coordinator must lay the child out first. The offset below then shifts it from
            // its normal top, so running this twice without a layout in between would shift it
            // twice.
            layout.onLayoutChild(view, ViewCompat.getLayoutDirection(layout));
            ViewCompat.offsetTopAndBottom(view, ComicDetailFragment.this.descLayout.getBottom());
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout layout, View view, View dependency) {
            // Only the description layout is a dependency, so only its changes call
            // onDependentViewChanged.
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout layout, View view, View dependency) {
            this.layoutBelowDescription(layout, view);
            // Returning true reports that the view's position changed.
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout layout, View view, int layoutDirection) {
            Log.e("TabBehavior", "onLayoutChild()");
            this.layoutBelowDescription(layout, view);
            // Returning true tells the coordinator the child is already laid out, so it does not
            // lay it out again.
            return true;
        }
    }

    private static class ChapterState {
        boolean expanded;
        boolean hasReplies;
        long commentId;
    }

    private static class ComicTabState {
        boolean hasChanged;
        boolean fromCache;
        ComicListResponse2 comics;
    }

    private static class ChapterGroup {
        int chapterId;
        String message;
        ComicInfoResponse comic;
        ChapterListResponse chapterInfo;
        boolean fromCache;
    }

    private static class ChapterGroup2 {
        boolean expanded;
        CommentListResponse.Comment comment;
        LikeStateResponse2.LikeState chapterStatus;
    }

    /**
     * Backs the comment list. One list shows comments, a "see all" row, a recommendation title and
     * recommended comics, or a single loading, error or empty row. computeItemState works out
     * which rows are shown.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.BaseViewHolder2> implements View.OnClickListener {
        private int pos;
        private int itemType;
        private int itemSize;

        private class BaseViewHolder2 extends RecyclerView.ViewHolder {
            BaseViewHolder2(View view) {
                super(view);
            }

            void bind(int position) {
            }
        }

        /**
         * Every row view that can be clicked carries its holder as its tag, which lets the handler
         * find the adapter position.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cl_comment_layout:
                case R.id.tv_replies_status: {
                    int adapterPosition = ((CommentHolder) view.getTag()).getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION, returned while the holder has no settled
                    // position (for example, during removal or a pending layout). Clicks then are
                    // only logged.
                    if (adapterPosition != -1) {
                        CommentListResponse.Comment comment = ComicDetailFragment.this.commentAdapter.getComment(adapterPosition);
                        LikeStateResponse2.LikeState likeState = ComicDetailFragment.this.commentAdapter.getLikeInfo(adapterPosition);
                        if (comment != null && likeState != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("page_id", ComicDetailFragment.this.getPageName());
                            map.put("mod_id", "10030003");
                            map.put("mod_name", "comments");
                            map.put("button_id", "comment_reply");
                            map.put("item_type", "comment");
                            map.put("item_id", String.valueOf(comment.commentId));
                            map.put("context_type", "comic");
                            map.put("context_id", String.valueOf(ComicDetailFragment.this.comicInfo.comicId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", map);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("_comment_item", comment);
                            // State 2 means the viewer has liked the comment, matching
                            // updateLikeState.
                            bundle.putBoolean("_liked", likeState.state == 2);
                            BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(ComicDetailFragment.this);
                            launcher.setFragmentClass(CommentRepliesFragment.class);
                            // 8388613 is Gravity.END, so the replies page slides in from the end
                            // edge.
                            launcher.setEnterTransition(new Slide(8388613));
                            launcher.setArguments(bundle);
                            launcher.setCover(true);
                            launcher.setReplace(false);
                            launcher.build();
                        }
                        break;
                    }
                    ComicDetailFragment.this.logE("No adapter pos for " + view);
                    break;
                }

                case R.id.tv_content_action: {
                    CommentHolder holder = (CommentHolder) view.getTag();
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != -1) {
                        CommentAdapter adapter = (CommentAdapter) ComicDetailFragment.this.commentRecycler.getAdapter();
                        if (adapter != null) {
                            ChapterGroup2 item = adapter.getCommentItem(adapterPosition);
                            if (item != null) {
                                // Toggles between folded and full text. The break keeps a collapse
                                // from falling through into the expand lines below.
                                if (item.expanded) {
                                    holder.contentView.setMaxLines(ComicDetailFragment.COMMENT_LINE_COUNT_NOT_FOLDED);
                                    holder.actionView.setText(R.string.full_text);
                                    item.expanded = false;
                                    break;
                                }
                                // Integer.MAX_VALUE lines means the text is never clipped.
                                holder.contentView.setMaxLines(Integer.MAX_VALUE);
                                holder.actionView.setText(R.string.collapse);
                                item.expanded = true;
                            }
                        }
                        break;
                    }
                    ComicDetailFragment.this.logE("No adapter pos for " + holder);
                    break;
                }

                // The error row covers both the comment and the recommendation requests, so retry
                // reloads both.
                case R.id.tv_home_error_retry:
                    ComicDetailFragment.this.loadComments(false);
                    ComicDetailFragment.this.loadCommentRecommendations(false);
                    break;

                case R.id.tv_like_status: {
                    int adapterPosition = ((CommentHolder) view.getTag()).getAdapterPosition();
                    if (adapterPosition != -1) {
                        CommentListResponse.Comment comment = ComicDetailFragment.this.commentAdapter.getComment(adapterPosition);
                        LikeStateResponse2.LikeState likeState = ComicDetailFragment.this.commentAdapter.getLikeInfo(adapterPosition);
                        if (comment != null && likeState != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("page_id", ComicDetailFragment.this.getPageName());
                            map.put("mod_id", "10030003");
                            map.put("mod_name", "comments");
                            boolean like;
                            // State 1 means not yet liked, so a tap sends a like. Any other state
                            // sends an unlike.
                            if (likeState.state == 1) {
                                like = true;
                            } else {
                                like = false;
                            }

                            if (like) {
                                map.put("button_id", "comment_like");
                            } else {
                                map.put("button_id", "comment_unlike");
                            }

                            map.put("item_type", "comment");
                            map.put("item_id", String.valueOf(comment.commentId));
                            map.put("context_type", "comic");
                            map.put("context_id", String.valueOf(ComicDetailFragment.this.comicInfo.comicId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", map);
                            // The local count and icon are only updated through updateLikeState,
                            // keyed by comment id, not by this position.
                            ComicDetailFragment.this.likeComment(comment.commentId, like);
                        }
                    }
                    break;
                }

                case R.id.tv_see_all: {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("page_id", ComicDetailFragment.this.getPageName());
                    map.put("mod_id", "10030003");
                    map.put("mod_name", "comments");
                    map.put("button_id", "comment_more");
                    map.put("item_type", "comic");
                    map.put("item_id", String.valueOf(ComicDetailFragment.this.comicInfo.comicId));
                    map.put("context_type", "comic");
                    map.put("context_id", String.valueOf(ComicDetailFragment.this.comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", map);
                    Bundle bundle = new Bundle();
                    bundle.putLong("_comics_id", ComicDetailFragment.this.comicInfo.comicId);
                    BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(ComicDetailFragment.this);
                    launcher.setFragmentClass(CommentsFragment.class);
                    launcher.setEnterTransition(new Slide(8388613));
                    launcher.setArguments(bundle);
                    launcher.setCover(true);
                    launcher.setReplace(false);
                    launcher.build();
                    break;
                }

                case R.id.tv_source_chapter: {
                    RecyclerView.ViewHolder holder = (CommentHolder) view.getTag();
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != -1) {
                        CommentListResponse.Comment comment = ComicDetailFragment.this.commentAdapter.getComment(adapterPosition);
                        // A comment with no chapter id above zero has no source chapter to open,
                        // so the tap does nothing.
                        if (comment != null && comment.chapterId > 0L) {
                            // With no network, the tap opens nothing and only shows a toast.
                            if (AppUtils.isNetworkAvailable(ComicDetailFragment.this.mBaseActivity)) {
                                PageEditor pageEditor = SessionMonitor.getInstance()
                                        .pageEditor2(ComicDetailFragment.this.getFragmentID());
                                pageEditor.setModeId("10080002");
                                pageEditor.setContent(true);
                                Bundle bundle = new Bundle();
                                bundle.putInt("_mode", 2);
                                bundle.putLong("_comic_id", comment.comicId);
                                bundle.putLong("_chapter_id", comment.chapterId);
                                bundle.putInt("_chapter_number", comment.seqNo);
                                bundle.putBoolean("_launch_cd", true);
                                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(ComicDetailFragment.this);
                                launcher.setFragmentClass(ChapterLoadFragment.class);
                                launcher.setArguments(bundle);
                                // The chapter loader is not kept on the back stack.
                                launcher.setAddToBackStack(false);
                                launcher.setReplace(false);
                                launcher.setEnterTransition(null);
                                launcher.setExitTransition(null);
                                launcher.build();
                                break;
                            }
                            ComicDetailFragment.this.showToast(R.string.network_down);
                        }
                        break;
                    }
                    ComicDetailFragment.this.logE("No adapter pos for " + holder);
                    break;
                }

                case R.id.v_fg_cover: {
                    // Recommendation rows tag their cover mask with a CommentAdapter4 holder, not
                    // a CommentHolder.
                    int adapterPosition = ((CommentAdapter4) view.getTag()).getAdapterPosition();
                    if (adapterPosition != -1) {
                        refreshItem(adapterPosition);
                        // pos is read right after refreshItem is called for this position, and it
                        // indexes into commentList.
                        int index = pos;
                        // 8388611 is Gravity.START, so this page slides out toward the start edge
                        // while the new detail page opens.
                        Transition exitTransition = new Slide(8388611);
                        exitTransition.addListener(ComicDetailFragment.this.sheetTransitionListener);
                        ComicDetailFragment.this.setExitTransition(exitTransition);
                        new Slide(8388613);
                        ComicListResponse2.ComicInfo comic = ComicDetailFragment.this.commentList.get(index);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("_item", ComicCard.fromComic(comic));
                        ComicDetailFragment.this.launchActivityWithFragment(ComicDetailFragment.class, bundle);
                        PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(ComicDetailFragment.this.getFragmentID());
                        pageEditor.setModeId("10030006");
                        pageEditor.setContent(true);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", ComicDetailFragment.this.getPageName());
                        map.put("context_type", "comic");
                        map.put("context_id", String.valueOf(ComicDetailFragment.this.comicInfo.comicId));
                        map.put("mod_name", "comment_recommends");
                        map.put("mod_id", "10030006");
                        map.put("item_type", "comic");
                        map.put("item_id", String.valueOf(comic.comicId));
                        // item_seq is 1-based. The first recommendation (pos 0) is reported as 1.
                        map.put("item_seq", String.valueOf(index + 1));
                        map.put("session_id", "10030006");
                        map.put("recommend_type", "comments");
                        BeaconWrapper.trackEventWithParams("OnClick", map);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * All three getters return null for a missing list or an out-of-range position, so callers
         * must check for null.
         */
        ChapterGroup2 getCommentItem(int position) {
            if (ComicDetailFragment.this.comments != null && position >= 0 && position < ComicDetailFragment.this.comments.size()) {
                return ComicDetailFragment.this.comments.get(position);
            }
            return null;
        }

        LikeStateResponse2.LikeState getLikeInfo(int position) {
            if (ComicDetailFragment.this.comments != null && position >= 0 && position < ComicDetailFragment.this.comments.size()) {
                return ComicDetailFragment.this.comments.get(position).chapterStatus;
            }
            return null;
        }

        @Override
        public BaseViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 1:
                    return new CommentAdapter6(inflater.inflate(R.layout.item_empty_comments, parent, false));
                case 2:
                    return new CommentHolder(inflater.inflate(R.layout.item_comment_non_list, parent, false));
                case 3:
                    return new CommentAdapter6(inflater.inflate(R.layout.item_home_loading, parent, false));
                case 4:
                    return new CommentAdapter2(inflater.inflate(R.layout.item_home_error, parent, false));
                case 5:
                    return new CommentAdapter6(inflater.inflate(R.layout.item_cd_recommended_title, parent, false));
                case 6:
                    return new CommentAdapter4(inflater.inflate(R.layout.item_recommendation, parent, false));
                case 7:
                    return new CommentAdapter3(inflater.inflate(R.layout.item_cd_see_all_right, parent, false));
                default:
                    throw new RuntimeException("Unknown view type " + viewType);
            }
        }

        /**
         * Clears both loaded flags and recounts the rows. With Integer.MAX_VALUE as the position,
         * no position check passes, so only itemSize is updated and itemType and pos keep their
         * old values.
         */
        private void resetAndRefresh() {
            ComicDetailFragment.this.commentsLoaded = false;
            ComicDetailFragment.this.recommendsLoaded = false;
            computeItemState(Integer.MAX_VALUE, true);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder2 holder, int position) {
            holder.bind(position);
        }

        CommentListResponse.Comment getComment(int position) {
            if (ComicDetailFragment.this.comments != null && position >= 0 && position < ComicDetailFragment.this.comments.size()) {
                return ComicDetailFragment.this.comments.get(position).comment;
            }
            return null;
        }

        /**
         * Changes the local like state and count, then repaints the visible row. It does nothing
         * when the id is not in the list.
         */
        void updateLikeState(long commentId, boolean liked) {
            int index = findPositionById(commentId);
            if (index != -1) {
                Drawable drawable;
                if (liked) {
                    // Liking sets state 2 and adds one to goodCount. Unliking sets state 1 and
                    // takes one away, so each call moves the count by exactly one.
                    ComicDetailFragment.this.comments.get(index).chapterStatus.state = 2;
                    ComicDetailFragment.this.comments.get(index).comment.goodCount++;
                    drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_comment_not_liked);
                    ComicDetailFragment.this.comments.get(index).chapterStatus.state = 1;
                    ComicDetailFragment.this.comments.get(index).comment.goodCount--;
                }

                // setCompoundDrawables needs bounds set, unlike the intrinsic-bounds variant.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                RecyclerView.ViewHolder holder = ComicDetailFragment.this.commentRecycler.findViewHolderForAdapterPosition(index);
                // The row may be off screen or not yet bound. Then only the data is updated, and
                // the view picks the new values up when it is next bound.
                if (holder instanceof CommentHolder) {
                    CommentHolder commentHolder = (CommentHolder) holder;
                    commentHolder.likeStatusView.setCompoundDrawables(drawable, null, null, null);
                    commentHolder.likeStatusView.setText(AppUtils.formatCount(ComicDetailFragment.this.comments.get(index).comment.goodCount));
                } else {
                    ComicDetailFragment.this.logE("CommentsAdapter#findViewHolderForAdapterPosition() at " + index + " is " + holder);
                }
            }
        }

        /**
         * Linear scan that returns the first comment with a matching id, or -1. Every entry must
         * have a non-null comment.
         */
        int findPositionById(long commentId) {
            if (ComicDetailFragment.this.comments != null) {
                int size = ComicDetailFragment.this.comments.size();
                for (int i = 0; i < size; i++) {
                    if (ComicDetailFragment.this.comments.get(i).comment.commentId == commentId) {
                        return i;
                    }
                }
            }
            return -1;
        }

        // Works out the item count, the view type at the given position and, for
        // recommendations, the index into the recommendation list.
        private void computeItemState(int position, boolean resetCardFlags) {
            // Comments not loaded yet: a single row, loading (type 3) while commentLoadState is 1,
            // otherwise error (type 4).
            if (ComicDetailFragment.this.comments == null) {
                itemSize = 1;
                if (ComicDetailFragment.this.commentLoadState == 1) {
                    itemType = 3;
                } else {
                    itemType = 4;
                }
                return;
            }
            int size = ComicDetailFragment.this.comments.size();
            if (size == 0) {
                // No comments but recommendations present. Row 0 is the empty notice, row 1 the
                // title, then one row per comic. For example, with 4 comics itemSize is 6, and
                // position 3 gives type 6 with pos 1.
                if (ComicDetailFragment.this.commentList != null && ComicDetailFragment.this.commentList.size() != 0) {
                    // itemSize is assigned before the check. When the position is out of range,
                    // itemType and pos keep their previous values.
                    if (position < (itemSize = ComicDetailFragment.this.commentList.size() + 2)) {
                        if (position == 0) {
                            itemType = 1;
                        } else if (position == 1) {
                            itemType = 5;
                        } else {
                            itemType = 6;
                            pos = position - 2;
                        }
                    }
                    // Only when asked, every recommendation's mCardInfoFlag is cleared.
                    if (resetCardFlags) {
                        Iterator<ComicListResponse2.ComicInfo> iterator = ComicDetailFragment.this.commentList.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().mCardInfoFlag = false;
                        }
                    }
                } else {
                    // No comments and no recommendations gives just the empty row.
                    itemSize = 1;
                    itemType = 1;
                }
            } else if (ComicDetailFragment.this.commentList != null && ComicDetailFragment.this.commentList.size() != 0) {
                // Comments plus recommendations. Comments come first, then "see all", the title,
                // and the comics. For example, 3 comments and 4 comics give itemSize 9: rows 0 to
                // 2 are comments, 3 is see all, 4 is the title, and 5 to 8 are comics with pos =
                // position - 5.
                int recommendCount = ComicDetailFragment.this.commentList.size();
                int seeAllEnd = size + 1;
                int titleEnd = seeAllEnd + 1;
                if (position < (itemSize = recommendCount + titleEnd)) {
                    if (position < size) {
                        itemType = 2;
                    } else if (position < seeAllEnd) {
                        itemType = 7;
                    } else if (position < titleEnd) {
                        itemType = 5;
                    } else {
                        itemType = 6;
                        pos = position - titleEnd;
                    }
                }
                if (resetCardFlags) {
                    Iterator<ComicListResponse2.ComicInfo> iterator = ComicDetailFragment.this.commentList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().mCardInfoFlag = false;
                    }
                }
            } else if (position < (itemSize = size + 1)) {
                if (position < size) {
                    itemType = 2;
                } else {
                    itemType = 7;
                }
            }
        }

        /**
         * Row for one recommended comic. The cover mask is the click target, tagged with this
         * holder.
         */
        private class CommentAdapter4 extends BaseViewHolder2 {
            private GlideImageView coverView;
            private TextView newOrUpdateView;
            private TextView extraView;
            private TextView nameView;
            private TextView artistView;

            CommentAdapter4(View view) {
                super(view);
                this.coverView = (GlideImageView) view.findViewById(R.id.iv_icon);
                this.newOrUpdateView = (TextView) view.findViewById(R.id.tv_extra_new_or_update);
                this.extraView = (TextView) view.findViewById(R.id.tv_extra_other);
                this.nameView = (TextView) view.findViewById(R.id.tv_name);
                this.artistView = (TextView) view.findViewById(R.id.tv_artist);
                View coverMask = view.findViewById(R.id.v_fg_cover);
                coverMask.setTag(this);
                coverMask.setOnClickListener(CommentAdapter.this);
                // The cool-down on the mask limits repeated taps from opening the page several
                // times.
                ViewClickCoolDownSet.setClickCoolDown(coverMask);
            }

            @Override
            void bind(int position) {
                // Sets pos for this adapter position before it is used as the commentList index.
                CommentAdapter.this.refreshItem(position);
                int index = CommentAdapter.this.pos;
                ComicListResponse2.ComicInfo comic = ComicDetailFragment.this.commentList.get(index);
                // Clears the old image first so a recycled row does not show the previous cover
                // while the new one loads.
                this.coverView.setImageDrawable((Drawable) null);
                this.coverView.loadImage(comic.squareCoverUrl);
                // overtInfo.type 3 or 6 shows a new or updated badge. Other types hide the badge
                // but keep its space (INVISIBLE).
                if (comic.overtInfo.type == 3) {
                    this.newOrUpdateView.setVisibility(View.VISIBLE);
                    this.newOrUpdateView.setText(R.string.comic_extra_new);
                } else {
                    if (comic.overtInfo.type == 6) {
                        this.newOrUpdateView.setVisibility(View.VISIBLE);
                        this.newOrUpdateView.setText(R.string.comic_extra_update);
                    } else {
                        this.newOrUpdateView.setVisibility(4);
                    }
                }

                // Types 1 and 2 show the clock icon with a free or discount label. Types 4 and 5
                // show text without an icon. Any other type removes the label with GONE.
                if (comic.overtInfo.type == 1) {
                    this.extraView.setVisibility(View.VISIBLE);
                    Drawable drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_time_white_9dp);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    this.extraView.setCompoundDrawables(drawable, (Drawable) null, (Drawable) null, (Drawable) null);
                    this.extraView.setText(R.string.comic_extra_free);
                } else {
                    if (comic.overtInfo.type == 2) {
                        this.extraView.setVisibility(View.VISIBLE);
                        Drawable drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_time_white_9dp);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        this.extraView.setCompoundDrawables(drawable, (Drawable) null, (Drawable) null, (Drawable) null);
                        this.extraView.setText(ComicDetailFragment.this.getStringSafe(R.string.fmt_comic_extra_discount, new Object[]{comic.overtInfo.discountValue}));
                    } else {
                        if (comic.overtInfo.type == 4) {
                            this.extraView.setVisibility(View.VISIBLE);
                            this.extraView.setCompoundDrawables(null, null, null, null);
                            this.extraView.setText(ComicDetailFragment.this.getStringSafe(R.string.fmt_comic_extra_crazy_update, new Object[]{comic.overtInfo.updateValue}));
                        } else if (comic.overtInfo.type == 5) {
                            this.extraView.setVisibility(0);
                            this.extraView.setCompoundDrawables(null, null, null, null);
                            this.extraView.setText(R.string.comic_extra_more_update_to_come);
                        } else {
                            this.extraView.setVisibility(8);
                        }
                    }
                }

                this.nameView.setText(comic.title);
                ArrayList<String> artistNames = comic.artistNames;
                // Only the first artist name is shown. An empty or missing list shows an empty
                // string.
                if ((artistNames != null) && (artistNames.size() > 0)) {
                    this.artistView.setText(comic.artistNames.get(0));
                } else {
                    this.artistView.setText("");
                }
            }
        }

        /**
         * "See all" row. It opens the full comments page through the adapter's click handler.
         */
        private class CommentAdapter3 extends BaseViewHolder2 {

            CommentAdapter3(View view) {
                super(view);
                View seeAll = view.findViewById(R.id.tv_see_all);
                seeAll.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(seeAll);
            }
        }

        /**
         * Error row. Its retry button reloads both comments and recommendations.
         */
        private class CommentAdapter2 extends BaseViewHolder2 {

            CommentAdapter2(View view) {
                super(view);
                View retry = view.findViewById(R.id.tv_home_error_retry);
                retry.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(retry);
            }
        }

        /**
         * Static row with no bindings, used for the empty, loading and recommendation title
         * layouts.
         */
        private class CommentAdapter6 extends BaseViewHolder2 {

            CommentAdapter6(View view) {
                super(view);
            }
        }
    }
}
