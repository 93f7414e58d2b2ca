package com.tencent.wecomic.comicdetail;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Logger;
import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.util2.AppUtils;

import java.util.ArrayList;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout mBottomLayout;
    private TextView mTitleView;
    private RecyclerView recyclerViewChapter;
    private TextView mDescView;
    private boolean mRetrievedChapterInfoUpdated;
    private ComicListResponse2.ComicInfo mRetrievedComicItem;
    private int[] mLocation;
    private ArrayList<ChapterListResponse.Chapter> mRetrievedChapterList;
    private int mChapterListUpdateType;
    private int mUnlockedListUpdateType;
    private boolean mIsReversed;
    private boolean mIsPaused;
    private boolean mIsLoaded;
    private ArrayList<Long> mAddedCommentChapterIds;
    private View coverLayout;
    private ArrayList<ComicListResponse2.ComicInfo> mRecommendedList;
    private TextView mAuthorView;
    private TextView mUpdateView;
    private ImageView mCoverView;
    private boolean mIsAttached;
    private int mSavedPosition = Integer.MIN_VALUE;
    private int mSavedOffset = Integer.MIN_VALUE;
    private int mDescMaxLines = 2;
    private int mScrollY = 0;
    private boolean mHasMoreComments = false;
    private boolean mFoldEnabled = true;
    private boolean mIsFold = true;
    private int mLastReadSeqNo = -1;
    private boolean mIsFirstResume = true;

    private static class ChapterState {
        long commentId;
        boolean expanded;
        boolean hasReplies;
    }

    private static class ChapterGroup {
        ComicInfoResponse comic;
        ChapterListResponse chapterInfo;
        String message;
        int chapterId;
        boolean fromCache;
    }

    private static class ChapterGroup2 {
        CommentListResponse.Comment comment;
        LikeStateResponse2.LikeState chapterStatus;
        boolean expanded;
    }

    private static class ChapterGroupState {
        ArrayList<ChapterGroup2> comments;

        boolean hasChanged;
        boolean fromCache;
    }

    private class CoverLayoutBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
            // The child re-lays itself only when the cover layout changes.
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {
            layoutBelowCover(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(final CoordinatorLayout parent, final View child, final int layoutDirection) {
            Log.e("NotificationBehavior", "onLayoutChild()");
            layoutBelowCover(parent, child);
            return true;
        }

        // 将child布局并移动到封面布局的下方
        private void layoutBelowCover(final CoordinatorLayout parent, final View child) {
            parent.onLayoutChild(child, ViewCompat.getLayoutDirection(parent));
            // Lays the child out normally, then pushes it down by the cover's bottom so it always
            // sits just below the cover as the cover moves.
            ViewCompat.offsetTopAndBottom(child, coverLayout.getBottom());
        }
    }

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {

        private int viewType;       // view type
        private int itemCount;      // item count
        private int chapterIndex;   // chapterList索引
        private int recommendIndex; // recommendList索引

        private LayoutInflater inflater = LayoutInflater.from(mBaseActivity);

        private UserSession comicSource = WeComicsApp.getInstance().getUserSession().copyFrom(comicInfo.userSession);

        private class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(final View itemView) {
                super(itemView);
            }

            void bind(int pos) {
            }

        }

        private class EmptyViewHolder extends BaseChapterHolder {

            EmptyViewHolder(final View itemView) {
                super(itemView);
            }

        }

        private class ErrorRetryHolder extends BaseChapterHolder {
            ErrorRetryHolder(final View itemView) {
                super(itemView);


                View tvRetry = itemView.findViewById(R.id.tv_home_error_retry);
                tvRetry.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(tvRetry);
            }

        }

        private class SeeAllHolder extends BaseChapterHolder {

            SeeAllHolder(final View itemView) {
                super(itemView);

                View tvSeeAll = itemView.findViewById(R.id.tv_see_all);
                tvSeeAll.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(tvSeeAll);
            }

        }

        private class ChapterViewHolder extends BaseChapterHolder {

            private GlideImageView iconView;
            private TextView fastPassView;
            private TextView extraView;
            private ImageView lockedIcon;
            private View lockedMask;
            private ImageView unlockedIcon;
            private TextView nameView;
            private TextView timeView;
            private TextView infoView;

            ChapterViewHolder(final View itemView) {
                super(itemView);
                iconView = (GlideImageView) itemView.findViewById(R.id.iv_chapter_icon);
                fastPassView = (TextView) itemView.findViewById(R.id.tv_fast_pass);
                extraView = (TextView) itemView.findViewById(R.id.tv_extra_other);
                lockedIcon = (ImageView) itemView.findViewById(R.id.iv_chapter_locked);
                lockedMask = itemView.findViewById(R.id.v_locked_mask);
                unlockedIcon = (ImageView) itemView.findViewById(R.id.iv_chapter_unlocked);
                nameView = (TextView) itemView.findViewById(R.id.tv_chapter_name);
                timeView = (TextView) itemView.findViewById(R.id.tv_publish_time);
                infoView = (TextView) itemView.findViewById(R.id.tv_chapter_other_info);

                View vFgLayout = itemView.findViewById(R.id.v_fg_item_layout);
                vFgLayout.setTag(this);
                vFgLayout.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(vFgLayout);
            }

            @Override
            void bind(int pos) {
                prepareItem(pos);
                final ChapterListResponse.Chapter chapterItem;
                if (!mIsReversed) {
                    chapterItem = mRetrievedChapterList.get(chapterIndex);
                } else {
                    // In reversed order, chapterIndex counts from the end of the list. This must
                    // stay in sync with the same mapping in updateChapterDownload and
                    // refreshChapter.
                    chapterItem = mRetrievedChapterList.get(mRetrievedChapterList.size() - 1 - chapterIndex);
                }

                Logger.debug("ComicsDetailsOldFragment", "ChapterItemViewHolder bindView mIsReversed = " + mIsReversed
                        + " pos = " + pos
                        + " chapterIndex = " + chapterIndex
                        + " chapterItem pChapterNumber = " + (mRetrievedChapterList.size() - 1 - chapterIndex)
                        + " adapterCount = " + getItemCount());

                // 封面 - 话
                iconView.setImageDrawable(null);
                iconView.load(chapterItem.cover);

                nameView.setText(chapterItem.title);

                boolean isReaded = false;
                boolean isDownLoaded = false;
                if (comicSource != null) {
                    // A chapter counts as read only when its id equals this session field. Read
                    // takes priority over the downloaded colour.
                    if (comicSource.userProfile.userAccount == chapterItem.chapterId) {
                        isReaded = true;
                    }
                    if (comicSource.collectedIds != null && comicSource.collectedIds.contains(chapterItem.chapterId)) {
                        isDownLoaded = true;
                    }
                }

                if (isReaded) {
                    nameView.setTextColor(getColor(R.color.app_main_text_color_red));
                    Drawable icon = getDrawable(R.drawable.ic_cd_read_history);
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    nameView.setCompoundDrawablePadding(getDimension(R.dimen.dimen_2dp));
                    nameView.setCompoundDrawables(null, null, icon, null);
                } else {
                    if (isDownLoaded) {
                        nameView.setTextColor(getColor(R.color.app_main_text_color_grey));
                    } else {
                        nameView.setTextColor(getColor(R.color.app_main_text_color));
                    }
                    nameView.setCompoundDrawables(null, null, null, null);
                }

                bindStats(infoView, chapterItem);

                // vipState 2 marks a paid chapter. The lock mask and lock icon appear only if it
                // is not free and not in the unlocked set.
                boolean isVipChapter = chapterItem.vipState == 2;
                boolean isUnlocked = mAddedCommentChapterIds != null && mAddedCommentChapterIds.contains(chapterItem.chapterId);
                boolean isFree = false;

                // Limited-activity labels are shown only after the chapter info has been updated.
                // Type 1 is always free. Type 2 is free only at price 0 and otherwise shows the
                // discount.
                if (mRetrievedChapterInfoUpdated && chapterItem.limitedActivity != null) {
                    switch (chapterItem.limitedActivity.type) {
                        case 1:
                            isFree = true;
                            extraView.setVisibility(View.VISIBLE);
                            Drawable icon = getDrawable(R.drawable.ic_time_white_9dp);
                            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                            extraView.setCompoundDrawables(icon, null, null, null);
                            extraView.setText(R.string.comic_extra_free);
                            break;
                        case 2:
                            extraView.setVisibility(View.VISIBLE);
                            icon = getDrawable(R.drawable.ic_time_white_9dp);
                            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                            extraView.setCompoundDrawables(icon, null, null, null);
                            if (chapterItem.chapterPrice == 0) {
                                isFree = true;
                                extraView.setText(R.string.comic_extra_free);
                            } else {
                                isFree = false;
                                extraView.setText(getStringSafe(R.string.fmt_comic_extra_discount,
                                        chapterItem.limitedActivity.discount));
                            }
                            break;
                        default:
                            extraView.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    extraView.setVisibility(View.GONE);
                }

                unlockedIcon.setVisibility(isVipChapter && isUnlocked ? View.VISIBLE : View.INVISIBLE);
                lockedMask.setVisibility(!isFree && isVipChapter && !isUnlocked ? View.VISIBLE : View.INVISIBLE);
                lockedIcon.setVisibility(!isFree && isVipChapter && !isUnlocked ? View.VISIBLE : View.INVISIBLE);

                // Fast-pass rows show the days left until publish instead of the date. Times are
                // in seconds, and the +1 makes a partial day count as a whole day. For example, 36
                // hours ahead gives 1 + 1 = 2.
                boolean isFastPass = mRetrievedChapterInfoUpdated && chapterItem.fastPass;
                fastPassView.setVisibility(isFastPass ? View.VISIBLE : View.INVISIBLE);
                if (isFastPass) {
                    int days = (int) ((chapterItem.publishTime
                            - mRetrievedComicItem.nowTime) / 60 / 60 / 24) + 1;
                    timeView.setText(getStringSafe(R.string.fmt_left_days, days));
                } else {
                    timeView.setText(chapterItem.publishDate);
                }

            }

            private void bindStats(TextView view, ChapterListResponse.Chapter item) {
                SpanAppendBuilder builder = new SpanAppendBuilder();
                Drawable d = getDrawable(R.drawable.ic_comment_11dp);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                // A single space carries each ImageSpan so the icon takes up one character of text
                // before its count.
                builder.append(" ", new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(" ").append(AppUtils.formatCount(item.commentCount));
                builder.append("  ");
                d = getDrawable(R.drawable.ic_like_11dp);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                builder.append(" ", new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(" ").append(AppUtils.formatCount(item.goodCount));
                view.setText(builder);
            }

        }

        private class RecommendViewHolder extends BaseChapterHolder {

            private GlideImageView coverView;
            private TextView newOrUpdateView;
            private TextView extraView;
            private TextView nameView;
            private TextView artistView;

            RecommendViewHolder(View itemView) {
                super(itemView);

                coverView = (GlideImageView) itemView.findViewById(R.id.iv_icon);
                newOrUpdateView = (TextView) itemView.findViewById(R.id.tv_extra_new_or_update);
                extraView = (TextView) itemView.findViewById(R.id.tv_extra_other);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                artistView = (TextView) itemView.findViewById(R.id.tv_artist);

                View vFg = itemView.findViewById(R.id.v_fg_cover);
                vFg.setTag(this);
                vFg.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(vFg);
            }


            @Override
            void bind(int pos) {
                prepareItem(pos);

                ComicListResponse2.ComicInfo item = mRecommendedList.get(recommendIndex);

                // fill
                coverView.setImageDrawable(null);
                coverView.load(item.squareCoverUrl);

                // The same overt type drives two badges. Types 3 and 6 set the new/update label,
                // and types 1, 2, 4 and 5 set the extra label. No type sets both.
                switch (item.overtInfo.type) {
                    case 3:
                        newOrUpdateView.setVisibility(View.VISIBLE);
                        newOrUpdateView.setText(R.string.comic_extra_new);
                        break;
                    case 6:
                        newOrUpdateView.setVisibility(View.VISIBLE);
                        newOrUpdateView.setText(R.string.comic_extra_update);
                        break;
                    default:
                        newOrUpdateView.setVisibility(View.INVISIBLE);
                        break;
                }
                switch (item.overtInfo.type) {
                    case 1: {
                        extraView.setVisibility(View.VISIBLE);
                        Drawable icon = getDrawable(R.drawable.ic_time_white_9dp);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        extraView.setCompoundDrawables(icon, null, null, null);
                        extraView.setText(R.string.comic_extra_free);
                        break;
                    }
                    case 2: {
                        extraView.setVisibility(View.VISIBLE);
                        Drawable icon = getDrawable(R.drawable.ic_time_white_9dp);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        extraView.setCompoundDrawables(icon, null, null, null);
                        extraView.setText(getStringSafe(R.string.fmt_comic_extra_discount,
                                item.overtInfo.discount));
                        break;
                    }
                    case 4: {
                        extraView.setVisibility(View.VISIBLE);
                        extraView.setCompoundDrawables(null, null, null, null);
                        extraView.setText(getStringSafe(R.string.fmt_comic_extra_crazy_update,
                                item.overtInfo.count));
                        break;
                    }
                    case 5:
                        extraView.setVisibility(View.VISIBLE);
                        extraView.setCompoundDrawables(null, null, null, null);
                        extraView.setText(R.string.comic_extra_more_update_to_come);
                        break;
                    default:
                        extraView.setVisibility(View.GONE);
                        break;

                }

                nameView.setText(item.title);
                // Only the first artist is shown. A missing or empty list clears the text so a
                // recycled holder does not keep the old name.
                if (item.artistNames != null && item.artistNames.size() > 0) {
                    artistView.setText(item.artistNames.get(0));
                } else {
                    artistView.setText("");
                }

            }

        }

        @Override
        public BaseChapterHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            switch (viewType) {
                case 1:
                    return new EmptyViewHolder(inflater.inflate(R.layout.item_empty_chapters, parent, false));
                case 2:
                    return new ChapterViewHolder(inflater.inflate(R.layout.item_cd_chapter_1_6, parent, false));
                case 3:
                    return new EmptyViewHolder(inflater.inflate(R.layout.item_home_loading, parent, false));
                case 4:
                    return new ErrorRetryHolder(inflater.inflate(R.layout.item_home_error, parent, false));
                case 5:
                    return new EmptyViewHolder(inflater.inflate(R.layout.item_cd_recommended_title, parent, false));
                case 6:
                    return new RecommendViewHolder(inflater.inflate(R.layout.item_recommendation, parent, false));
                case 7:
                    return new SeeAllHolder(inflater.inflate(R.layout.item_cd_see_all_down, parent, false));
                case 8:
                    return new ChapterInfoHolder(inflater.inflate(R.layout.item_cd_chapters_sort, parent, false));
                default:
                    // View types 1-8 are the only ones computeViewType produces. Any other value
                    // means the layout mapping and this switch are out of step.
                    throw new RuntimeException("Unknown view type " + viewType);
            }
        }

        void onSortOrderChanged() {
            logI("Sort order changed.");
            // Reversing the sort also sets mHasMoreComments, which turns off the fold window
            // mapping in getChapterIndexPos. A full rebind follows because every row's mapping
            // changes.
            mIsReversed = !mIsReversed;
            mHasMoreComments = true;

            notifyDataSetChanged();

        }

        // 最终需要提供 recommendIndex chapterIndex viewType itemCount
        private void prepareItem(int pos) {
            computeViewType(pos, false);
        }

        /**
         * Turns a visible chapter row index into an index into mRetrievedChapterList. When folded,
         * it shows a window of seven chapters around the last read one. For example, with 20
         * chapters, mLastReadSeqNo 10 and normal order, lastReadChapter is 9 and rows 0..6 map to
         * chapters 6..12.
         */
        private int getChapterIndexPos(int pos) {
            // 章节太少（少于7），或者展开章节时不做处理
            if (!mIsFold || mHasMoreComments) {
                return pos;
            }
            // Under seven chapters the fold window would be larger than the list, so rows map
            // straight through.
            if (mRetrievedChapterList.size() < 7) {
                return pos;
            }

            // mLastReadSeqNo is 1-based and -1 means nothing has been read yet. That gives
            // lastReadChapter -2, which makes the window start at the first chapter.
            int lastReadChapter = mLastReadSeqNo - 1; // 索引从0开始
            int retPos = 0;
            if (mIsReversed) {
                // In reversed order, row 0 is the chapter three after the last read one. For
                // example, with size 20 and lastReadChapter 9, the offset is 20-1-12 = 7. If the
                // window would start before the oldest chapter, the shortfall is taken off so that
                // seven rows still fit.
                int offset = mRetrievedChapterList.size() - 1 - (lastReadChapter + 3);
                retPos = pos + offset;
                offset = lastReadChapter - 3;
                if (offset < 0) {
                    retPos -= Math.abs(offset);
                }
                // If the last read chapter is within three of the newest, the window starts at the
                // newest chapter and rows map one to one.
                if ((mRetrievedChapterList.size() - 1 - (lastReadChapter + 3)) < 0) {
                    retPos = pos;
                }
            } else {
                int chapterSize = mRetrievedChapterList.size();
                // In normal order, the window starts three before the last read chapter. It is
                // clamped to 0 near the start of the list and shifted back near the end, so that
                // seven rows still fit.
                int offset = lastReadChapter - 3;
                retPos = pos + offset;
                if (offset < 0) {
                    retPos = pos;
                }
                offset = lastReadChapter + 3 - (chapterSize - 1);
                if (offset > 0) {
                    retPos -= Math.abs(offset);
                }
            }

            // The final clamp keeps the result inside the list. It does not remove duplicates, so
            // rows can repeat a chapter when the shifts overlap.
            if (retPos <= 0) {
                retPos = 0;
            }
            if (retPos >= mRetrievedChapterList.size()) {
                retPos = mRetrievedChapterList.size() - 1;
            }

            Logger.debug("ComicsDetailsOldFragment", "ChapterItemViewHolder getChapterIndexPos pos = " + pos
                    + " mRetrievedComicItem.lastReadedSeqNo = "
                    + lastReadChapter
                    + " mRetrievedChapterList.size = "
                    + mRetrievedChapterList.size()
                    + " retPos = " + retPos);

            return retPos;
        }

        private void scrollToChapter(int chapterPos) {
            if ( recyclerViewChapter == null ) {
                return;
            }
            final RecyclerView.LayoutManager layoutManager = recyclerViewChapter.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            Logger.debug("ComicsDetailsOldFragment", "getScrollToPos smoothToPos pos = " + chapterPos);
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(chapterPos, 0);
            } else {
                layoutManager.scrollToPosition(chapterPos);
            }
        }

        /**
         * Maps an adapter position to a row kind and fills the shared fields viewType, itemCount,
         * chapterIndex and recommendIndex. Callers must read those fields right after the call,
         * since the next call overwrites them. When pos is at or past itemCount, viewType and the
         * indexes keep their previous values.
         */
        private void computeViewType(int pos, boolean clearFlag) {
            // Until the chapter list arrives, only one status row is shown: loading (3) while the
            // update type is 1, otherwise the error/retry row (4).
            if (mRetrievedChapterList == null) {
                viewType = itemCount = 1;
                if (mChapterListUpdateType == 1) {
                    viewType = 3;
                } else {
                    viewType = 4;
                }
                return;
            }
            // The unlocked-id list must also be loaded before chapter rows can show lock state, so
            // it gates the same single status row.
            if (mAddedCommentChapterIds == null) {
                viewType = itemCount = 1;
                if (mUnlockedListUpdateType == 1) {
                    viewType = 3;
                } else {
                    viewType = 4;
                }
                return;
            }

            int chapterSize = mRetrievedChapterList.size();
            // 没有章节: empty + recommend title + recommend
            if (chapterSize == 0) {
                if (mRecommendedList == null || mRecommendedList.size() == 0) {
                    viewType = 1;
                    itemCount = 1;
                } else {
                    itemCount = mRecommendedList.size() + 2;
                    if (pos < itemCount) {
                        if (pos == 0) {
                            viewType = 1;
                        } else if (pos == 1) {
                            viewType = 5;
                        } else {
                            viewType = 6;
                            recommendIndex = pos - 2;
                        }
                    }

                    if (clearFlag) {
                        for (ComicListResponse2.ComicInfo item : mRecommendedList) {
                            item.extraFlag = false;
                        }
                    }
                }
            } else {
                // header + chapters + see all (折叠时) + recommend title + recommend
                if (mFoldEnabled && mIsFold) {
                    chapterSize = 7;
                }
                int seeAllCount;
                if (mFoldEnabled && mIsFold) {
                    seeAllCount = 1;
                } else {
                    seeAllCount = 0;
                }

                if (mRecommendedList != null && mRecommendedList.size() != 0) {
                    // The layout order is: header at 0, chapter rows from 1 to chapterSize, an
                    // optional see-all row, the recommend title, and then the recommend items.
                    // Each end index is exclusive. For example, folded with 3 recommendations
                    // gives header 0, chapters 1-7, see-all 8, title 9, items 10-12, and itemCount
                    // 13.
                    int endChapterIndex = chapterSize + 1;
                    int endOfMoreIndex = seeAllCount + endChapterIndex;
                    int endOfTitleIndex = endOfMoreIndex + 1;
                    itemCount = mRecommendedList.size() + endOfTitleIndex;
                    if (pos < itemCount) {
                        if (pos < 1) {
                            viewType = 8;
                        } else if (pos < endChapterIndex) {
                            viewType = 2;
                            chapterIndex = getChapterIndexPos(pos - 1);
                        } else if (pos < endOfMoreIndex) {
                            viewType = 7;
                        } else if (pos < endOfTitleIndex) {
                            viewType = 5;
                        } else {
                            viewType = 6;
                            recommendIndex = pos - endOfTitleIndex;
                        }
                    }
                    if (clearFlag) {
                        for (ComicListResponse2.ComicInfo item : mRecommendedList) {
                            item.extraFlag = false;
                        }
                    }
                } else {
                    // With no recommendations, the list ends after the chapters and the optional
                    // see-all row.
                    int endChapterIndex = chapterSize + 1;
                    itemCount = seeAllCount + endChapterIndex;
                    if (pos < itemCount) {
                        if (pos < 1) {
                            viewType = 8;
                        } else if (pos < endChapterIndex) {
                            viewType = 2;
                            chapterIndex = getChapterIndexPos(pos - 1);
                        } else {
                            viewType = 7;
                        }
                    }
                }

            }

        }

        @Override
        public void onBindViewHolder(final BaseChapterHolder holder, final int position) {
            holder.bind(position);
        }

        void updateChapterDownload(long chapterId, boolean isDownloaded) {
            if (mRetrievedChapterList == null) {
                return;
            }
            int size = mRetrievedChapterList.size();
            if (size == 0) {
                return;
            }
            int pos = -1;
            int adapterCount = getItemCount();
            // The loop starts at 1 to skip the header. It stops at the first non-chapter row,
            // because chapter rows are contiguous right after the header.
            for (int i = 1; i < adapterCount; i++) {
                prepareItem(i);
                if (viewType == 2) {
                    ChapterListResponse.Chapter chapter = null;
                    if (mIsReversed) {
                        chapter = mRetrievedChapterList.get(size - 1 - chapterIndex);
                    } else {
                        chapter = mRetrievedChapterList.get(chapterIndex);
                    }
                    if (chapter.chapterId == chapterId) {
                        if (isDownloaded) {
                            // goodCount is adjusted in place and never goes below zero. Only the
                            // first row matching the id is refreshed.
                            chapter.goodCount++;
                        } else {
                            if (chapter.goodCount > 0) {
                                chapter.goodCount--;
                            }
                        }
                        pos = i;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (pos != -1) {
                notifyItemChanged(pos);
            }
        }

        void refreshChapter(long chapterId) {
            if (mRetrievedChapterList == null) {
                return;
            }
            int size = mRetrievedChapterList.size();
            if (size == 0) {
                return;
            }
            int pos = -1;
            int adapterCount = getItemCount();
            // This uses the same contiguous chapter-row scan as updateChapterDownload. Only the
            // first matching row is rebound.
            for (int i = 1; i < adapterCount; i++) {
                prepareItem(i);
                if (viewType == 2) {
                    ChapterListResponse.Chapter chapter;
                    if (mIsReversed) {
                        chapter = mRetrievedChapterList.get(size - 1 - chapterIndex);
                    } else {
                        chapter = mRetrievedChapterList.get(chapterIndex);
                    }
                    if (chapter.chapterId == chapterId) {
                        pos = i;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (pos != -1) {
                notifyItemChanged(pos);
            }
        }

        /**
         * Replacing the session changes the read and downloaded state of every row, so all rows
         * are rebound.
         */
        void setDownloadInfo(UserSession info) {
            comicSource = info;
            notifyDataSetChanged();
        }

    }    //ChapterAdapter
}
