package com.tencent.wecomic.comicdetail;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.fragments.SpanWidthCalculator;
import com.tencent.wecomic.fragments.StaticViewPager;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;

import app.config.AppConfigs;

import java.util.ArrayList;
import java.util.HashMap;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final int COMMENT_COUNT_IN_NESTED_PAGE_KEY = AppConfigs.getInt("CommentCountInNestedPage");

    private TextView buildAuthorText;
    private View descLayout;
    private ImageView shareButton;
    private TextView commentsTabText;
    private TextView backToTopView;
    private ImageView downloadButton;
    private RecyclerView commentRecycler;
    private TextView readButton;
    private View coverLayout;
    private GlideImageView coverImage;
    private View tabLayout;
    private LinearLayout chapterContainer;
    private TextView descriptionText;
    private TextView favoriteCountText;
    private ImageView favoriteIcon;
    private TextView commentCountText;
    private RecyclerView chapterList;
    private View headerView;
    private View bottomBar;
    private View bottomBar2;
    private TextView titleText;
    private TextView authorText2;
    private TextView subtitleText;
    private TextView chapterCountText;
    private StaticViewPager contentPager;
    private TextView collectionButton;
    private LinearLayout notificationPanel;
    private TextView authorText;
    private TextView freshnessText;
    private TextView hintText;
    private TextView chaptersTabText;
    private long loadStartTime;
    private TimeCounter buildWeekdayText;

    // Adapters
    private ChapterAdapter chapterAdapter;
    private CommentAdapter commentAdapter;

    // Data
    private ArrayList<ChapterListResponse.Chapter> chapterItems;
    private ArrayList<ComicListResponse2.ComicInfo> chapterList2;
    private ComicCard comicInfo;
    private ComicListResponse2.ComicInfo comicItem;
    private UserComicInfoResponse chapterDetail;

    private ArrayList<ChapterGroup2> comments;
    private ArrayList<ComicListResponse2.ComicInfo> commentList;
    private ArrayList<Long> addedCommentIds;

    // Data flags
    private boolean descExpanded;
    private boolean isFavorited;
    private boolean isAscending;
    private boolean chaptersUpdated;
    private boolean hasRecommendations;

    // Parameters
    private int chapterListType;
    private int chapterListStatus;
    private int commentPage;
    private int columnCount;

    // Properties
    private int lastScrollOffset = Integer.MIN_VALUE;
    private int descriptionTop = Integer.MIN_VALUE;
    private int itemViewType = 2;
    private int currentTab = 0;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private int[] chapterNumbers;
    private boolean isCoverCollapsed;
    private boolean isDescExpanded;
    private boolean descriptionExposed;
    private boolean hasMoreChapters = true;
    private boolean isFirstLoad = true;

    // Event and message dispatchers
    private EventManager.Watcher networkListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventType, Object... params) {
            // -99: network connected
            if (eventType == -99) {
                logI("Network connected, fresh data in background");
                refreshChapters();
                loadComments(false);
                loadComicDetail(false);
                refreshComments();
                loadComicRecommendations(false);
                loadCommentRecommendations(false);
            }
        }
    };

    /**
     * Runs on every draw pass and returns true so the frame is never cancelled; it keeps the tabs
     * aligned with the pager's scroll.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            alignTabsToScroll();
            return true;
        }
    };

    @Override
    protected void onFindViews(View customLayout) {
        headerView = customLayout;
        if (customLayout.getBackground() == null) {
            customLayout.setBackgroundColor(getColor(R.color.app_main_color));
        }

        // Cover layout
        CoverBehavior coverBehavior;
        {
            // Each header section is attached to a CoordinatorLayout behavior so that its position
            // follows the section it depends on.
            CoordinatorLayout.f_2 lp = (CoordinatorLayout.f_2) (coverLayout = customLayout.findViewById(R.id.fl_cover_layout)).getLayoutParams();
            coverBehavior = new CoverBehavior();
            lp.a(coverBehavior);

            collectionButton = customLayout.findViewById(R.id.tv_favorite_state);
            View reward = customLayout.findViewById(R.id.tv_reward_container);
            View favoriteState = customLayout.findViewById(R.id.tv_favorite_state_container);

            reward.setOnClickListener(ComicDetailFragment.this);
            favoriteState.setOnClickListener(ComicDetailFragment.this);
            ViewClickCoolDownSet.setClickCoolDown(reward);
            ViewClickCoolDownSet.setClickCoolDown(favoriteState);

            // Cover
            (coverImage = coverLayout.findViewById(R.id.iv_details_cover)).a(comicInfo.horizontalCoverUrl);

            // Title and tags
            View bottomLayout = coverLayout.findViewById(R.id.cl_comic_details_cover_bottom_layout);
            (titleText = bottomLayout.findViewById(R.id.tv_comics_title)).setText(comicInfo.title);
            descriptionText = bottomLayout.findViewById(R.id.tv_tags);
            subtitleText = bottomLayout.findViewById(R.id.tv_update_days);
            updateCoverInfo();
        }

        // Comic title bar
        {
            bottomBar2 = customLayout.findViewById(R.id.cl_comics_details_title_layout);

            // Back button
            favoriteIcon = bottomBar2.findViewById(R.id.app_back);

            (hintText = bottomBar2.findViewById(R.id.app_nav_title)).setText(comicInfo.title);

            downloadButton = bottomBar2.findViewById(R.id.iv_download_comic);
            downloadButton.setOnClickListener(ComicDetailFragment.this);
            ViewClickCoolDownSet.setClickCoolDown(downloadButton);

            shareButton = bottomBar2.findViewById(R.id.iv_share_comic);
            shareButton.setOnClickListener(ComicDetailFragment.this);
            ViewClickCoolDownSet.setClickCoolDown(shareButton);
        }

        // Notification panel
        {
            notificationPanel = customLayout.findViewById(R.id.fl_notification_panel);
            CoordinatorLayout.f_2 lp = (CoordinatorLayout.f_2) notificationPanel.getLayoutParams();
            lp.a(new CoverLayoutBehavior());

            buildAuthorText = notificationPanel.findViewById(R.id.tv_comic_details_notification);
        }

        // Description
        DescBehavior descBehavior;
        {
            CoordinatorLayout.f_2 lp = (CoordinatorLayout.f_2) (descLayout = customLayout.findViewById(R.id.cl_comic_desc_layout))
                    .getLayoutParams();
            descBehavior = new DescBehavior();
            lp.a(descBehavior);

            chapterContainer = descLayout.findViewById(R.id.ll_other_notifications_layout);
            (chapterCountText = descLayout.findViewById(R.id.tv_desc)).setMaxLines(itemViewType);
            authorText = descLayout.findViewById(R.id.tv_desc_action);
            authorText2 = descLayout.findViewById(R.id.tv_author);

            View freshnessLayout = descLayout.findViewById(R.id.cl_freshness_layout);
            freshnessText = freshnessLayout.findViewById(R.id.tv_freshness);
            favoriteCountText = freshnessLayout.findViewById(R.id.tv_favorite_count);
            commentCountText = freshnessLayout.findViewById(R.id.tv_comment_count);

            setDescription();
            setFreshness();
        }

        // Tab layout
        {
            CoordinatorLayout.f_2 lp = (CoordinatorLayout.f_2) (tabLayout = customLayout.findViewById(R.id.ll_comic_tab_layout)).getLayoutParams();
            TabBehavior behavior = new TabBehavior();
            lp.a(behavior);

            chaptersTabText = tabLayout.findViewById(R.id.tv_tab_chapters);
            chaptersTabText.setOnClickListener(ComicDetailFragment.this);

            commentsTabText = tabLayout.findViewById(R.id.tv_tab_comments);
            commentsTabText.setOnClickListener(ComicDetailFragment.this);

            adjustTabStyles();
        }

        // Pager layout
        {
            contentPager = customLayout.findViewById(R.id.vp_comic_details);
            CoordinatorLayout.f_2 lp = (CoordinatorLayout.f_2) contentPager.getLayoutParams();
            PagerBehavior behavior = new PagerBehavior();
            lp.a(behavior);

            // Catch ViewPager page changes.
            contentPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // The scroll state is stored before the tabs are aligned, because
                    // alignTabsToScroll reads it.
                    scrollState = state;
                    alignTabsToScroll();
                }

                @Override
                public void onPageSelected(int position) {
                    // Page changes that arrive after the view is detached are ignored, so the tab
                    // views aren't touched after they are released.
                    if (!mViewAttached) {
                        logE("View pager detects page changing after detached.");
                        return;
                    }
                    currentTab = position;
                    adjustTabStyles();
                }
            });

            // Chapter List
            {
                View page = contentPager.getChildAt(0);

                chapterList = page.findViewById(R.id.rv_chapter_list);
                // Predictive item animations are turned off for the chapter grid.
                GridLayoutManager layoutManager = new GridLayoutManager(mBaseActivity, columnCount) {
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        return false;
                    }
                };
                layoutManager.a(new GridLayoutManager.c_2() {
                    @Override
                    public int a(int position) {
                        // prepareItem must run before viewType is read, because viewType holds the
                        // type of whichever position was prepared most recently.
                        chapterAdapter.prepareItem(position);

                        // View type 6 takes a single span, all others the full row
                        if (chapterAdapter.viewType == 6) {
                            return 1;
                        }
                        return columnCount;
                    }
                });
                chapterList.setLayoutManager(layoutManager);
                chapterList.addItemDecoration(new RecyclerView.o() {
                    @Override
                    public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.b0 state) {
                        int position = parent.getChildAdapterPosition(view);
                        chapterAdapter.prepareItem(position);
                        int viewType = ComicDetailFragment.this.chapterAdapter.viewType;
                        int spaceIndex = chapterAdapter.recommendIndex;

                        // The rect is reset first because decorations reuse it across items; every
                        // type other than 6 must end with zero insets.
                        outRect.set(0, 0, 0, 0);

                        if (viewType == 6) {
                            if (chapterNumbers == null) {
                                chapterNumbers = SpanWidthCalculator.computeSpanWidths(chapterList.getWidth()
                                        , ComicDetailFragment.this.getDimension(R.dimen.dimen_16dp)
                                        , ComicDetailFragment.this.getDimension(R.dimen.dimen_12dp)
                                        , columnCount);
                            }

                            // recommendIndex, which prepareItem fills in, is the item's index
                            // among the single-span items; its remainder by columnCount picks the
                            // column. With columnCount 3, index 4 gets column 1 and reads entries
                            // 2 and 3 as its left and right insets.
                            int columnWidthIndex = spaceIndex % columnCount;
                            outRect.left = chapterNumbers[columnWidthIndex * 2];
                            outRect.right = chapterNumbers[columnWidthIndex * 2 + 1];
                            outRect.bottom = ComicDetailFragment.this.getDimension(R.dimen.dimen_12dp);
                        }
                    }
                });

                chapterAdapter = new ChapterAdapter();
                chapterList.setAdapter(chapterAdapter);

                backToTopView = page.findViewById(R.id.tv_back_to_top);
                backToTopView.setOnClickListener(chapterAdapter);
                backToTopView.setVisibility(View.INVISIBLE);
            }

            // Comment list
            {
                View page = contentPager.getChildAt(1);

                commentRecycler = page.findViewById(R.id.rv_comment_list);
                GridLayoutManager layoutManager = new GridLayoutManager(mBaseActivity, columnCount);
                layoutManager.a(new GridLayoutManager.c_2() {
                    @Override
                    public int a(int position) {
                        // refreshItem must run before viewType is read, for the same reason as
                        // prepareItem in the chapter list.
                        commentAdapter.refreshItem(position);
                        if (commentAdapter.viewType == 6) {
                            return 1;
                        }
                        return columnCount;
                    }
                });
                commentRecycler.setLayoutManager(layoutManager);
                commentRecycler.addItemDecoration(new RecyclerView.o() {
                    @Override
                    public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.b0 state) {
                        int itemPosition = parent.getChildAdapterPosition(view);
                        commentAdapter.refreshItem(itemPosition);
                        int currentViewType = ComicDetailFragment.this.commentAdapter.viewType;
                        // pendingIndex, filled in by refreshItem, is the item's index among the
                        // type 6 items and picks the column in the same way as in the chapter
                        // list.
                        int spaceIndex = commentAdapter.pendingIndex;
                        outRect.set(0, 0, 0, 0);
                        if (currentViewType == 6) {
                            // This shares the chapterNumbers cache with the chapter list and sizes
                            // it from whichever list is decorated first. It assumes both lists
                            // have the same width and columnCount.
                            if (chapterNumbers == null) {
                                chapterNumbers = SpanWidthCalculator.computeSpanWidths(commentRecycler.getWidth()
                                        , ComicDetailFragment.this.getDimension(R.dimen.dimen_16dp)
                                        , ComicDetailFragment.this.getDimension(R.dimen.dimen_12dp)
                                        , columnCount);
                            }
                            int columnWidthIndex = spaceIndex % columnCount;
                            outRect.left = chapterNumbers[columnWidthIndex * 2];
                            outRect.right = chapterNumbers[columnWidthIndex * 2 + 1];
                            outRect.bottom = ComicDetailFragment.this.getDimension(R.dimen.dimen_12dp);
                        }
                    }
                });
                commentAdapter = new CommentAdapter();
                commentRecycler.setAdapter(commentAdapter);
            }
        }

        {
            // Bottom bar
            bottomBar = customLayout.findViewById(R.id.cl_bottom_layout);
            ViewClickCoolDownSet.setClickCoolDown(collectionButton);

            // Favorited?
            if (chapterDetail != null) {
                isFavorited = chapterDetail.collectionState == 2;
                if (isFavorited) {
                    collectionButton.setText(R.string.favorited);
                    collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
                }
            }

            readButton = bottomBar.findViewById(R.id.tv_read_history);
            readButton.setText(R.string.loading);
            readButton.setEnabled(false);
            // The read button is disabled with a loading label until updateReadButton sets its
            // real state.
            readButton.setTag(1);
            readButton.setOnClickListener(this);
            ViewClickCoolDownSet.setClickCoolDown(readButton);
            updateReadButton();
        }

        // Applies the saved header state without animation (true), so a rebuilt view matches its
        // earlier scroll position.
        if (isCoverCollapsed) {
            coverBehavior.applyDarkTitleBar(true);
        } else {
            coverBehavior.applyLightTitleBar(true);
        }

        if (isDescExpanded) {
            descBehavior.markCollapsed(tabLayout, true);
        } else {
            descBehavior.markExpanded(tabLayout, true);
        }

        // Keeps the tabs aligned on every draw pass
        headerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Load data
        refreshChapters();
        loadComments(false);
        loadComicDetail(false);
        refreshComments();
        loadComicRecommendations(false);
        loadCommentRecommendations(false);
    }

    @Override
    public boolean onNavBack(boolean fromBack) {
        return handleNavBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        FirebaseAnalyticsWrapper.logCommonEvent("OnComicDetailPage");
    }

    @Override
    public void onPostResult(int execCode, String errorMsg, Object result) {
        if (doLogsMatter()) {
            logI("onPostResult(), execCode = " + execCode);
        }

        // Purchased chapters
        if (execCode == 7) {
            if (doLogsMatter()) {
                logI("Well, request(EXEC_CODE_LOAD_PURCHASED_CHAPTERS) has come back.");
            }
            // A null result marks the purchased-chapter load as failed (3) and leaves
            // addedCommentIds as it was; the adapter is redrawn in both cases.
            if (result != null) {
                addedCommentIds = (ArrayList<Long>) result;
                chapterListStatus = 2;
            } else {
                chapterListStatus = 3;
            }
            if (doLogsMatter()) {
                logI("mLoadPurchasedChaptersStatus = " + chapterListStatus);
            }

            chapterAdapter.notifyDataSetChanged();
            return;
        }

        // User's comic info
        if (execCode == 3) {
            if (result != null) {
                chapterDetail = (UserComicInfoResponse) result;
                // This matches the check in onFindViews. A state of 2 means favorited, and only
                // that case changes the button here; a non-favorited result doesn't reset the
                // text.
                isFavorited = chapterDetail.collectionState == 2;
                if (isFavorited) {
                    collectionButton.setText(R.string.favorited);
                    collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
                }
            }
            // This flag is set even when the result is null, so the read button leaves its loading
            // state after a failed user-info request too.
            hasRecommendations = true;
            updateReadButton();
            return;
        }

        // Comic and chapters
        if (execCode == 4) {
            ChapterGroup wrapper = (ChapterGroup) result;

            if (doLogsMatter()) {
                logI("cdWrapper.mCode=" + wrapper.chapterId);
            }

            switch (wrapper.chapterId) {
                case 1:
                    chapterListType = 2;
                    // Only a network result counts as updated. A cached result is shown at once
                    // and then refreshed by the loadComicDetail(true) call below.
                    chaptersUpdated = !wrapper.fromCache;

                    comicItem = wrapper.comic.comicInfo;
                    chapterItems = wrapper.chapterInfo.chapters;
                    // Records whether the list has more than 7 chapters, for example 8 or more, so
                    // that the adapter can offer more items.
                    hasMoreChapters = chapterItems.size() > 7;

                    updateCoverInfo();
                    setDescription();
                    setFreshness();

                    if (!wrapper.fromCache) {
                        // The comic is broadcast only for network data, so cached copies never
                        // trigger event -97.
                        WeComicsApp.getInstance().getNetClient().sendEvent(-97, comicItem);
                    }

                    checkExposure();

                    // The exposure wait time is reported only once per fragment, for whichever
                    // result arrives first, cache or network. The value is measured from
                    // loadStartTime using uptimeMillis.
                    if (isFirstLoad) {
                        long currentTime = SystemClock.uptimeMillis();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("page_id", getPageName());
                        params.put("time", String.valueOf(currentTime - loadStartTime));
                        params.put("data_type", wrapper.fromCache ? "2" : "1"); // 1: network; 2: cache;
                        BeaconWrapper.trackEventWithParams("page_content_exposure_wait_time", params);
                        isFirstLoad = false;
                    }
                    break;

                case 2:
                    // Code 2 means the comic can't be shown: the server message is displayed and
                    // the screen closes after a delay.
                    showToast(wrapper.message);
                    finishActivityWithDelay();
                    break;
            }

            // Any result other than code 1, including code 2 and unknown codes, marks the chapter
            // list as finished without data (3) unless an earlier result already loaded it (2).
            if (chapterListType != 2) {
                chapterListType = 3;
            }

            descExpanded = true;
            chapterAdapter.notifyDataSetChanged();
            updateReadButton();

            if (wrapper.fromCache) {
                if (doLogsMatter()) {
                    logI("Comic and chapters info are loaded from cache, proceed refreshing.");
                }
                loadComicDetail(true);
            }
            return;
        }

        // Comments
        if (execCode == 5) {
            ChapterGroupState commentLoadState = (ChapterGroupState) result;
            if (commentLoadState.hasChanged) {
                // The state values 2 and 3 mean loaded and finished-without-data; a page already
                // at 2 stays at 2 when a later result reports no change.
                commentPage = 2;
                comments = commentLoadState.comments;
                int maxCount = COMMENT_COUNT_IN_NESTED_PAGE_KEY;
                // Trims the cached comment list in place to at most the configured count; removing
                // at maxCount repeatedly drops the tail. For example, 25 comments with a limit of
                // 20 leaves indices 0 to 19.
                while (comments.size() > maxCount) {
                    comments.remove(maxCount);
                }
            }
            if (commentPage != 2) {
                commentPage = 3;
            }
            commentAdapter.notifyDataSetChanged();

            // Cached comments lead to a forced network reload; the refresh result comes back
            // through this same branch.
            if (commentLoadState.fromCache) {
                if (doLogsMatter()) {
                    logI("Comments are retrieved from cache, proceed refreshing.");
                }
                loadComments(true);
            }
            return;
        }

        // Comic-related recommendations
        if (execCode == 1) {
            ComicTabState recommendState = (ComicTabState) result;
            if (recommendState.hasChanged) {
                if (doLogsMatter()) {
                    logI("Comic-related recommended comics changed.");
                }
                chapterList2 = recommendState.comics.comics;
                chapterAdapter.notifyDataSetChanged();
            }

            // A cached result starts one forced refresh; the network result it brings has
            // fromCache false, so the chain stops there.
            if (recommendState.fromCache) {
                if (doLogsMatter()) {
                    logI("Comic-related recommended comics are retrieved from cache, proceed refreshing.");
                }
                loadComicRecommendations(true);
            }
            return;
        }

        // Comment-related recommendations
        if (execCode == 2) {
            ComicTabState recommendState = (ComicTabState) result;
            if (recommendState.hasChanged) {
                if (doLogsMatter()) {
                    logI("Comment-related recommended comics changed.");
                }
                commentList = recommendState.comics.comics;
                commentAdapter.notifyDataSetChanged();
            }

            if (recommendState.fromCache) {
                if (doLogsMatter()) {
                    logI("Comment-related recommended comics are retrieved from cache, proceed refreshing.");
                }
                loadCommentRecommendations(true);
            }
            return;
        }

        // Comment like
        if (execCode == 6) {
            ChapterState likeState = (ChapterState) result;
            // hasReplies is the success flag of a like request. Only on success is the matching
            // comment's like state updated, and it is looked up through the adapter set on the
            // view.
            if (likeState.hasReplies) {
                CommentAdapter adapter = (CommentAdapter) commentRecycler.getAdapter();
                if (adapter != null) {
                    adapter.updateLikeState(likeState.commentId, likeState.expanded);
                }
            } else {
                showToast(R.string.operation_failed);
            }
            return;
        }
    }

    @Override
    protected void onRegisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(1, mChapterReadListener);
        eventManager.register(2, mFavoriteListener);
        // Each register here must be matched by an unregister in onUnregisterEventWatchers; the
        // comment listener is registered for both 202 and 303.
        eventManager.register(-99, networkListener);
        eventManager.register(201, mChapterDownloadListener);
        eventManager.register(202, mCommentEventListener);
        eventManager.register(303, mCommentEventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(1, mChapterReadListener);
        eventManager.unregister(2, mFavoriteListener);
        eventManager.unregister(-99, networkListener);
        eventManager.unregister(201, mChapterDownloadListener);
        eventManager.unregister(202, mCommentEventListener);
        eventManager.unregister(303, mCommentEventListener);
    }

    @Override
    protected void onVisibleChanged(boolean menuVisible) {
        if (menuVisible) {
            checkExposure();
            alignTabsToScroll();

            if (buildWeekdayText != null) {
                buildWeekdayText.resume();
            }
        } else {
            // Clearing the exposure flag lets checkExposure report again the next time the page
            // becomes visible; the timer pauses while the page is hidden.
            descriptionExposed = false;
            resetAdapters();
            if (buildWeekdayText != null) {
                buildWeekdayText.pause();
            }
        }
    }

    private class TabBehavior extends CoordinatorLayout.c_2<View> {
        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // The tabs depend only on the description layout and are laid out directly under its
            // bottom edge, both on first layout and whenever the description moves.
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowDesc(parent, child);
            return true;
        }

        @Override
        public boolean a(CoordinatorLayout parent, View child, int layoutDirection) {
            Log.e("TabBehavior", "onLayoutChild()");
            layoutBelowDesc(parent, child);
            return true;
        }

        private void layoutBelowDesc(CoordinatorLayout parent, View child) {
            // The child is first laid out in the normal way with the parent's layout direction,
            // then shifted down by the dependency's bottom.
            parent.c(child, d.h.n.w.p(parent));
            d.h.n.w.e(child, descLayout.getBottom());
        }
    }

    private class CoverLayoutBehavior extends CoordinatorLayout.c_2<View> {
        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // The notification panel follows the cover layout and sits under its bottom edge.
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowCover(parent, child);
            return true;
        }

        @Override
        public boolean a(CoordinatorLayout parent, View child, int layoutDirection) {
            Log.e("NotificationBehavior", "onLayoutChild()");
            layoutBelowCover(parent, child);
            return true;
        }

        private void layoutBelowCover(CoordinatorLayout parent, View child) {
            parent.c(child, d.h.n.w.p(parent));
            d.h.n.w.e(child, coverLayout.getBottom());
        }
    }

    /************************************************************************************************
     * Static classes definition
     ************************************************************************************************/

    private static class ChapterState {
        /**
         * The result of a comment like request: whether it succeeded, which comment it was for,
         * and the new state.
         */
        boolean expanded;
        boolean hasReplies;
        long commentId;
    }

    /**
     * The result of a recommendation load. hasChanged controls whether the list is replaced, and
     * fromCache controls whether a refresh follows.
     */
    private static class ComicTabState {
        boolean hasChanged;
        boolean fromCache;

        ComicListResponse2 comics;
    }

    private static class ChapterGroup {
        /**
         * chapterId carries the result code of the comic load, not a chapter id: 1 means success
         * and 2 means the comic can't be shown.
         */
        int chapterId;
        String message;

        ComicInfoResponse comic;
        ChapterListResponse chapterInfo;
        boolean fromCache;
    }

    /**
     * The result of a comment load. The comment list is replaced and trimmed only when hasChanged
     * is true.
     */
    private static class ChapterGroupState {
        boolean hasChanged;
        boolean fromCache;

        ArrayList<ChapterGroup2> comments;
    }
}
