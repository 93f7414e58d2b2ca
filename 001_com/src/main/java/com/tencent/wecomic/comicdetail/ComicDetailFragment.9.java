package com.tencent.wecomic.comicdetail;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;

import app.config.Logger;

import java.util.ArrayList;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout mNotificationLayout;
    private TextView mToolbarTitle;
    private View mDescLayout;
    private View mTabLayout;
    private RecyclerView mChapterList;
    private ChapterAdapter mChapterAdapter;
    private TextView mToolbarSubtitle;
    private RecyclerView mCommentRecycler;
    private View mBottomBar;
    private boolean mChaptersUpdated;
    private int[] mChapterNumbers;
    private ArrayList<ChapterListResponse.Chapter> mChapterItems;
    private boolean mIsAscending;
    private boolean mIsCoverCollapsed;
    private boolean mIsDescExpanded;
    private boolean mHasLoaded;
    private ArrayList<Long> mAddedCommentIds;
    private boolean mIsAllUnlocked;
    private View mHeaderView;
    private View mCoverLayout;
    private ArrayList<ComicListResponse2.ComicInfo> mChapterList2;
    private GlideImageView mCoverImage;
    private int mCommentPage;
    private TextView mTitleText;
    private ArrayList<ChapterGroup2> mComments;
    private ArrayList<ComicListResponse2.ComicInfo> mCommentList;
    private TextView mDescText;
    private View mBottomBar2;
    private TextView mHintText;
    private ImageView mFavoriteIcon;
    private ImageView mDownloadButton;
    private ImageView mShareButton;
    private boolean mIsSubscribed;
    private int mLastScrollOffset = Integer.MIN_VALUE;
    private int mDescriptionTop = Integer.MIN_VALUE;
    private int mCurrentTab = 0;
    private int mScrollState = 0;
    private boolean mHasMoreComments = false;

    private static class ChapterState {
        long commentId;
        boolean expanded;
        boolean hasReplies;
    }

    private static class ChapterGroup2 {
        LikeStateResponse2.LikeState chapterStatus;
        CommentListResponse.Comment comment;
        boolean expanded;
    }

    private static class ChapterGroupState {
        ArrayList<ChapterGroup2> comments;
        boolean fromCache;
        boolean hasChanged;
    }

    private static class ComicTabState {
        ComicListResponse2 comics;
        boolean fromCache;
        boolean hasChanged;
    }

    private static class ChapterGroup {
        ChapterListResponse chapterInfo;
        ComicInfoResponse comic;
        int chapterId;
        boolean fromCache;
        String message;
    }

    private class TabBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowDesc(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, final View child, int layoutDirection) {
            Log.e("TabBehavior", "onLayoutChild()");
            layoutBelowDesc(parent, child);
            return true;
        }

        private void layoutBelowDesc(CoordinatorLayout parent, View child) {
            parent.onLayoutChild(child, ViewCompat.getLayoutDirection(parent));
            ViewCompat.offsetTopAndBottom(child, mDescLayout.getBottom());
        }

    }

    private class PagerBehavior extends CoordinatorLayout.Behavior<ViewPager> {

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, ViewPager child, View dependency) {
            resizeChildHeight(parent, child);
            return true;
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, ViewPager child, View dependency) {
            return dependency.getId() == R.id.ll_comic_tab_layout;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, ViewPager child, int layoutDirection) {
            Log.e("ViewPagerBehavior", "onLayoutChild()");
            resizeChildHeight(parent, child);
            return true;
        }

        private void resizeChildHeight(CoordinatorLayout parent, View child) {
            int h = parent.getHeight() - mBottomBar2.getHeight() - mNotificationLayout.getHeight() -
                    mTabLayout.getHeight() - mBottomBar.getHeight();
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            if (lp.height != h) {
                lp.height = h;
                child.setLayoutParams(lp);
            }
            int top = mTabLayout.getBottom();
            child.layout(0, top, parent.getWidth(), top + h);
        }

    }

    private class DescBehavior extends CoordinatorLayout.Behavior<View> {

        private boolean mIsFirstLayout = true;
        private int mTouchSlop;
        private int mMaxFlingVelocity;
        private boolean mIsExpanded;
        private boolean mIsDragging;
        private boolean mIsTouching;
        private boolean mIsIntercepting;
        private int mDownY;
        private int mLastY;
        private VelocityTracker mVelocityTracker;
        private int[] mConsumed = new int[2];
        private int[] mOffsetInWindow = new int[2];
        private int mFixedOffsetDelta;
        private int mFixedOffset;

        DescBehavior() {
            ViewConfiguration vc = ViewConfiguration.get(mBaseActivity);
            mTouchSlop = vc.getScaledTouchSlop();
            mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            return true;
        }

        private boolean isDownInBounds(View child, int y) {
            if (mIsCoverCollapsed && y < mNotificationLayout.getBottom()) {
                Logger.log("DescBehavior", "Down on cover or notification layout, skip.");
                return false;
            }
            return y > child.getTop() && y < mTabLayout.getBottom() ? true : false;
        }

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
            int action = ev.getActionMasked();
            int x = (int)(ev.getX() + 0.5f);
            int y = (int)(ev.getY() + 0.5f);
            if (action != MotionEvent.ACTION_MOVE || !mIsIntercepting) {
                Log.i("DescBehavior", "onInterceptTouchEvent(), action = " + actionName(action) + "[x = " + x + ", y=" + y + "]");
                if (!mIsIntercepting) {
                    mIsIntercepting = true;
                }
            }
            if (action == MotionEvent.ACTION_DOWN) {
                mIsExpanded = isDownInBounds(child, y);
                if (!mIsExpanded) {
                    Logger.log("DescBehavior", "Down event not in expected bound.");
                }
                mIsIntercepting = false;
                mIsTouching = false;
            }
            if (!mIsExpanded) {
                return false;
            }
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mIsDragging = false;
                    mLastY = y;
                    mDownY = y;
                    RecyclerView rv = (mCurrentTab == 0) ? mChapterList : mCommentRecycler;
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING){
                        rv.stopScroll();
                        rv.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                        mIsDragging = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!mIsDragging) {
                        if (Math.abs(y - mDownY) > mTouchSlop) {
                            Log.e("DescBehavior", "onInterceptTouchEvent(), start dragging...");
                            rv = (mCurrentTab == 0) ? mChapterList : mCommentRecycler;
                            rv.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                            mIsDragging = true;
                        }
                    }
                    mLastY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    mVelocityTracker.clear();
                    break;
            }
            return mIsDragging;
        }

        @Override
        public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
            int action =ev.getActionMasked();
            int x = (int)(ev.getX() + 0.5f);;
            int y = (int)(ev.getY() + 0.5f);
            if (action != MotionEvent.ACTION_MOVE || !mIsTouching) {
                Log.i("DescBehavior", "onTouchEvent(), action = " + actionName(action) + "[x = " + x + ", y=" + y + "]");
                if (!mIsTouching) {
                    mIsTouching = true;
                }
            }

            if (!mIsExpanded) {
                return false;
            }

            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    mIsTouching = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int dy = mLastY - y;
                    if (!mIsDragging) {
                        if (Math.abs(y - mDownY) > mTouchSlop) {
                            Log.e("DescBehavior", "onTouchEvent(), start dragging...");
                            RecyclerView rv = (mCurrentTab == 0) ? mChapterList : mCommentRecycler;
                            rv.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                            mIsDragging = true;
                        }
                    } else if (dy != 0) {
                        RecyclerView rv = (mCurrentTab == 0) ? mChapterList : mCommentRecycler;
                        if (!rv.dispatchNestedPreScroll(0, dy, mConsumed, null, ViewCompat.TYPE_TOUCH)) {
                            rv.dispatchNestedScroll(0, mConsumed[1], 0, dy - mConsumed[1], null, ViewCompat.TYPE_TOUCH, mOffsetInWindow);
                        }
                    }
                    mLastY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    RecyclerView rv = (mCurrentTab == 0) ? mChapterList : mCommentRecycler;
                    rv.stopNestedScroll(ViewCompat.TYPE_TOUCH);
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    final float velocityY = -mVelocityTracker.getYVelocity();
                    rv.fling(0, (int)velocityY);
                    mVelocityTracker.clear();
                    break;
            }
            return true;
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependency.getId() == R.id.fl_notification_panel;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, final View child, int layoutDirection) {
            Log.e("DescBehavior", "onLayoutChild()");
            int h = child.getMeasuredHeight();
            int top;
            if (mIsFirstLayout) {
                if (mDescriptionTop != Integer.MIN_VALUE) {
                    top = mDescriptionTop;
                    child.layout(0, top, parent.getWidth(), top + h);
                } else {
                    top = mNotificationLayout.getBottom();
                    child.layout(0, top, parent.getWidth(), top + h);
                }
                mIsFirstLayout = false;
            } else {
                if (mIsCoverCollapsed) {
                    if (mIsDescExpanded) {
                        top = mNotificationLayout.getBottom();
                        child.layout(0, top - h, parent.getWidth(), top);
                    } else {
                        top = child.getTop();
                        child.layout(0, top, parent.getWidth(), top + h);
                    }
                } else {
                    top = mNotificationLayout.getBottom();
                    child.layout(0, top, parent.getWidth(), top + h);
                }
            }
            return true;
        }

        private void markExpanded(View expandingChild, boolean force) {
            if (!force && mIsDescExpanded) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTabLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
            }
            if (expandingChild.getId() == R.id.rv_chapter_list) {
                mChapterAdapter.showBackToTop();
            }
            mIsDescExpanded = true;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
            consumed[0] = 0;
            if (dy > 0) {
                int bottom = child.getBottom();
                int limit = mNotificationLayout.getBottom();
                if (bottom <= limit) {
                    consumed[1] = 0;
                    markExpanded(target, false);
                } else {
                    int d = bottom - limit;
                    if (d >= dy) {
                        consumed[1] = dy;
                    } else {
                        consumed[1] = d;
                    }
                    ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                }
            }
        }

        private void markCollapsed(View collapsingChild, boolean force) {
            if (!force && !mIsDescExpanded) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTabLayout.setElevation(0);
            }
            if (collapsingChild.getId() == R.id.rv_chapter_list) {
                mChapterAdapter.hideBackToTop();
            }
            mIsDescExpanded = false;
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            if (dyUnconsumed < 0) {
                consumed[1] = mFixedOffset;
                ViewCompat.offsetTopAndBottom(child, mFixedOffsetDelta);
                markCollapsed(target, false);
            } else if (dyUnconsumed > 0) {
                markExpanded(target, false);
            }
        }

        int clampScrollOffset(View child, int dy) {
            if (dy >= 0) {
                return 0;
            }
            int height = child.getHeight();
            int offset = child.getBottom() - mNotificationLayout.getBottom();
            if (offset >= height) {
                return 0;
            }
            int d = height - offset;
            if (d >= -dy) {
                return dy;
            }
            return -d;
        }

    }

    private class CoverBehavior extends CoordinatorLayout.Behavior<View> {

        private int mCoverOffsetLimit;
        private int mTitleOffsetLimit;
        private boolean mIsFirstLayout = true;

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            if (mCoverOffsetLimit == 0) {
                mCoverOffsetLimit = child.getHeight();
            }
            if (mTitleOffsetLimit == 0) {
                mTitleOffsetLimit = mBottomBar2.getHeight();
            }
            return mCoverOffsetLimit > 0 && mTitleOffsetLimit > 0;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
            consumed[0] = 0;
            if (dy > 0) { // 手指往上滑
                int bottom = child.getBottom();
                if (bottom <= mTitleOffsetLimit) { // 已经滑到底了, 直接给 ViewPager 处理
                    consumed[1] = 0;
                    applyDarkTitleBar(false);
                } else { // 还有空间滑
                    int d = bottom - mTitleOffsetLimit;
                    if (d >= dy) {
                        consumed[1] = dy;
                    } else {
                        consumed[1] = d;
                    }
                    ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                }
            }
        }

        private void applyDarkTitleBar(boolean force) {
            if (!force && mIsCoverCollapsed) return;
            mBottomBar2.setBackgroundColor(getColor(R.color.app_main_color));
            mHintText.setVisibility(View.VISIBLE);
            mHintText.setTextColor(getColor(R.color.app_main_text_color));
            mFavoriteIcon.setImageResource(R.drawable.ic_back_black);
            mFavoriteIcon.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
            mDownloadButton.setImageResource(R.drawable.ic_download_black);
            mDownloadButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
            mShareButton.setImageResource(R.drawable.ic_share_black);
            mShareButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBottomBar2.setElevation(getDimension(R.dimen.app_title_bar_elevation));
                mNotificationLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
            }
            mToolbarTitle.setCompoundDrawables(null, null, null, null);
            mToolbarTitle.setGravity(Gravity.CENTER);
            mIsCoverCollapsed = true;
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target,
                                   int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            consumed[0] = 0;
            if (dyUnconsumed < 0) { // 手指往下滑
                DescBehavior clpd = (DescBehavior) ((CoordinatorLayout.LayoutParams)mDescLayout.getLayoutParams()).getBehavior();
                if (clpd == null) throw new RuntimeException();
                clpd.mFixedOffset = clpd.clampScrollOffset(mDescLayout, dyUnconsumed);
                clpd.mFixedOffsetDelta = -clpd.mFixedOffset;  // 该值作用于 mDescLayout
                int fixedOffsetRemain = dyUnconsumed - clpd.mFixedOffset;
                if (fixedOffsetRemain < 0) {
                    int bottom = child.getBottom();
                    if (bottom >= mCoverOffsetLimit) {  // 已经滑到底了, 直接给 ViewPager 处理
                        consumed[1] = 0;
                    } else {  // 还有空间滑
                        applyLightTitleBar(false);
                        consumed[1] = dyUnconsumed;
                        int d = bottom - mCoverOffsetLimit;
                        if (d < fixedOffsetRemain) {
                            d = fixedOffsetRemain;
                        }
                        ViewCompat.offsetTopAndBottom(child, -d);
                        clpd.mFixedOffsetDelta -= d;  // 该值作用于 mDescLayout
                    }
                }
            }
        }

        private void applyLightTitleBar(boolean force) {
            if (force || mIsCoverCollapsed)  {
                mBottomBar2.setBackground(null);
                mHintText.setVisibility(View.INVISIBLE);
                mFavoriteIcon.setImageResource(R.drawable.ic_back_white2);
                mFavoriteIcon.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                mDownloadButton.setImageResource(R.drawable.ic_download_white);
                mDownloadButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                mShareButton.setImageResource(R.drawable.ic_share_white);
                mShareButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBottomBar2.setElevation(0);
                    mNotificationLayout.setElevation(0);
                }
                Drawable drawable = getDrawable(R.drawable.ic_time);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                mToolbarTitle.setCompoundDrawables(drawable, null, null, null);
                mToolbarTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mIsCoverCollapsed = false;
            }
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, final View child, int layoutDirection) {
            Log.e("CoverBehavior", "onLayoutChild()");
            int top;
            if (mIsFirstLayout) {
                if (mLastScrollOffset != Integer.MIN_VALUE) {
                    top = mLastScrollOffset;
                } else {
                    top = 0;
                }
                mIsFirstLayout = false;
            } else {
                top = child.getTop();
            }
            child.layout(0, top, parent.getWidth(), top + child.getMeasuredHeight());
            return true;
        }

    }

    private class CoverLayoutBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowCover(parent, child);
            return true;
        }

        private void layoutBelowCover(CoordinatorLayout parent, View child) {
            parent.onLayoutChild(child, ViewCompat.getLayoutDirection(parent));
            ViewCompat.offsetTopAndBottom(child, mCoverLayout.getBottom());
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, final View child, int layoutDirection) {
            Log.e("NotificationBehavior", "onLayoutChild()");
            layoutBelowCover(parent, child);
            return true;
        }

    }

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {

        private LayoutInflater mInflater = LayoutInflater.from(mBaseActivity);

        private void showBackToTop() {
            notifyItemChanged(0);
        }

        private void hideBackToTop() {
            notifyItemChanged(0);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_sort) {
                mIsAscending = !mIsAscending;
                notifyDataSetChanged();
            }
        }

        // View types: 0 = chapter info, 1 = see all, 2 = error retry, others = empty
        @Override
        public int getItemViewType(int position) {
            if (mChapterItems == null) {
                return 2;
            }
            return position == 0 ? 0 : 1;
        }

        @Override
        public BaseChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {

                case 0:
                    return new ChapterInfoHolder(mInflater.inflate(R.layout.comic_chapter_info, parent, false));

                case 1:
                    return new SeeAllHolder(mInflater.inflate(R.layout.comic_see_all, parent, false));

                case 2:
                    return new ErrorRetryHolder(mInflater.inflate(R.layout.error_retry, parent, false));

                default:
                    return new EmptyViewHolder(mInflater.inflate(R.layout.comic_detail_empty, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(BaseChapterHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return mChapterItems == null ? 1 : 2;
        }

        private class ChapterInfoHolder extends BaseChapterHolder {

            private ImageView mSortIcon;
            private TextView mInfoText;

            ChapterInfoHolder(View view) {
                super(view);
                mSortIcon = (ImageView) view.findViewById(R.id.iv_sort);
                mSortIcon.setOnClickListener(ChapterAdapter.this);
                mInfoText = (TextView) view.findViewById(R.id.tv_chp_info);
                mInfoText.setOnClickListener(ChapterAdapter.this);
            }

            @Override
            void bind(int position) {
                if (mIsAscending) {
                    mSortIcon.setImageResource(R.drawable.ic_sort_desc);
                } else {
                    mSortIcon.setImageResource(R.drawable.ic_sort_asc);
                }
                if (mIsAllUnlocked) {
                    Drawable drawable = getDrawable(R.drawable.ic_time);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    mInfoText.setCompoundDrawables(drawable, null, null, null);
                    mInfoText.setText(R.string.chapters_tmp_all_unlocked);
                    mInfoText.setTextColor(getColor(R.color.app_main_text_color_red));
                    mInfoText.setVisibility(View.VISIBLE);
                } else {
                    if (mChaptersUpdated) {
                        int freeCount = 0;
                        for (ChapterListResponse.Chapter c : mChapterItems) {
                            if (c.fastPass) {
                                ++freeCount;
                            }
                        }
                        if (freeCount > 0) {
                            Drawable drawable = getDrawable(R.drawable.ic_help);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            mInfoText.setCompoundDrawables(null, null, drawable, null);
                            mInfoText.setText(getStringSafe(R.string.fmt_fast_pass_chp_count, freeCount));
                            mInfoText.setTextColor(getColor(R.color.app_main_text_color_grey));
                            mInfoText.setVisibility(View.VISIBLE);
                        } else {
                            mInfoText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mInfoText.setVisibility(View.INVISIBLE);
                    }
                }
            }

        }

        private class SeeAllHolder extends BaseChapterHolder {

            SeeAllHolder(View view) {
                super(view);
                View t = view.findViewById(R.id.tv_see_all);
                t.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(t);
            }

        }

        private class ErrorRetryHolder extends BaseChapterHolder {

            ErrorRetryHolder(View view) {
                super(view);
                View t = view.findViewById(R.id.tv_home_error_retry);
                t.setOnClickListener(ChapterAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(t);
            }

        }

        private class EmptyViewHolder extends BaseChapterHolder {

            EmptyViewHolder(View view) {
                super(view);
            }

        }

        private class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(View itemView) {
                super(itemView);
            }

            void bind(int position) {

            }

        }

    }

}
