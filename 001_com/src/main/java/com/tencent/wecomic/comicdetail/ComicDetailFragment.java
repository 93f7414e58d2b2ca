package com.tencent.wecomic.comicdetail;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.data.ComicListResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.data.LikeStateResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.SelectChaptersFragment;
import com.tencent.wecomic.fragments.StaticViewPager;
import com.tencent.wecomic.reward.ranking.RewardEntryFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.config.AppConfigs;

import java.util.ArrayList;
import java.util.HashMap;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {
    // Argument keys
    private static final String KEY_COMIC_ITEM = "_item";
    private static final String KEY_DIALOG = "_dialog";
    private static final String KEY_PAGE = "_from_page";

    private static final int COMMENT_COUNT_IN_NESTED_PAGE = AppConfigs.getInt("CommentCountInNestedPage");
    private static final int collapsedLineCount = AppConfigs.getInt("CommentLineCountNotFolded");

    private ComicCard comicInfo;
    private Long dialogId;

    private boolean descExpanded;
    private long loadStartTime;
    private int commentPage;
    private boolean hasRecommendations;
    private int fromMode;
    private int lastScrollOffset = Integer.MIN_VALUE;

    private class TabBehavior extends CoordinatorLayout.c_2<View> {
        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // The tab bar depends only on the description layout, so the behavior reacts just when
            // that view changes.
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

        private void layoutBelowDesc(final CoordinatorLayout parent, View below) {
            // Lays the tab child out normally first and then shifts it down by the description
            // bottom, so the tabs follow the description as it moves.
            final int layoutDirection = d.h.n.w.p(parent);
            parent.c(below, layoutDirection);

            d.h.n.w.e(below, descLayout.getBottom());
        }
    }

    private class CoverLayoutBehavior extends CoordinatorLayout.c_2<View> {
        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // Depends only on the cover layout; the child is re-laid out below the cover's current
            // bottom whenever the cover moves.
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

        private void layoutBelowCover(final CoordinatorLayout parent, View below) {
            // Same approach as the tab behavior, but the offset comes from coverLayout instead of
            // descLayout.
            final int layoutDirection = d.h.n.w.p(parent);
            parent.c(below, layoutDirection);

            d.h.n.w.e(below, coverLayout.getBottom());
        }
    }

    private int descriptionTop = Integer.MIN_VALUE;

    // RecyclerView and adapter
    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;
    private RecyclerView chapterList;
    private ChapterAdapter chapterAdapter;

    private int itemViewType = 2;

    // Data elements
    private ComicListResponse.Comic comicItem;
    private ArrayList<ComicListResponse.Comic> comicItems;
    private ArrayList<ComicListResponse.Comic> moreComicItems;
    private ArrayList<ChapterListResponse.Chapter> chapterItems;
    private ArrayList<ChapterGroup2> comments;
    private ArrayList<Long> addedCommentIds;

    private static class ChapterGroup2 {
        boolean expanded;
        LikeStateResponse.LikeState chapterStatus;
        CommentListResponse.Comment comment;
    }

    private static class ChapterGroupState {
        boolean fromCache;
        boolean hasChanged;
        ArrayList<ChapterGroup2> comments;
    }

    private UserComicInfoResponse chapterDetail;
    private int currentTab = 0;
    private int columnCount;

    // Header elements
    private View headerView;
    private View coverLayout;
    private GlideImageView coverImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView authorText;
    private View titleBar;
    private TextView hintText;
    private ImageView favoriteIcon;
    private ImageView downloadButton;
    private ImageView shareButton;
    private LinearLayout chapterContainer;
    private TextView descriptionText;
    private TimeCounter timeCounter;
    private TextView collectionButton;
    private View descLayout;
    private LinearLayout tabContainer;
    private TextView chaptersTabText;
    private TextView commentsTabText;
    private TextView chapterCountText;
    private TextView commentCountText;
    private TextView chapterSortText;
    private TextView freshnessText;
    private View tabLayout;
    private TextView updateInfoText;
    private TextView favoriteCountText;
    private TextView commentTitleText;
    private View bottomBar;
    private TextView readButton;
    private boolean isCoverCollapsed;
    private boolean isDescExpanded;
    private boolean hasMoreComments;

    // ViewPager
    private StaticViewPager contentPager;

    private int scrollState = 0;
    private int chapterListStatus;
    private int chapterListType;
    private long continueChapterId = -1L;
    private int lastReadSeqNo = -1;

    private boolean chaptersUpdated;
    private boolean chapterOpened;
    private boolean commentsLoaded;
    private boolean isFirstLoad = true;
    private boolean isFavorited;
    private boolean isAllUnlocked = false;
    private boolean hasLoaded;
    private final EventManager.Watcher chapterReadListener = new EventManager.Watcher() {

        @Override
        public void onEvent(int eventId, Object... params) {
            UserSession currentChapterRead = (UserSession) params[0];
            long sessionComicId = currentChapterRead.userAccount.comicId;
            Log.e("ComicsDeatailsFragment2", "comiscsID==" + sessionComicId + "==mPassedInComicItem.pID==" + comicInfo
                    .comicId);
            // The read button is updated only once the detail data is in (hasRecommendations and
            // descExpanded) and at least one chapter is known, since the else branch reads
            // chapterItems.get(0).
            if (sessionComicId == comicInfo.comicId && hasRecommendations && descExpanded && chapterItems != null
                    && chapterItems.size() > 0) {

                int readSeqNo = currentChapterRead.readRecord.seqNo;
                // A seqNo of -1 means no reading record exists, so the button falls back to the
                // first chapter in the list.
                if (readSeqNo != -1) {
                    continueChapterId = currentChapterRead.readRecord.chapterId;
                    lastReadSeqNo = currentChapterRead.readRecord.seqNo;
                    // Tag 3 means "continue from the reading record" and tag 2 means "start at the
                    // first chapter"; onClick opens a chapter only for these two tags.
                    readButton.setTag(3);
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, readSeqNo));
                    isAllUnlocked = false;
                    // Restoring the scroll position runs here before the null check below, so
                    // chapterAdapter must already exist when a read record arrives.
                    chapterAdapter.restoreScrollPosition();
                } else {
                    continueChapterId = chapterItems.get(0).chapterId;
                    lastReadSeqNo = chapterItems.get(0).seqNo;
                    readButton.setTag(2);
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, chapterItems.get(0).seqNo));
                }
                if (chapterAdapter != null) {
                    chapterAdapter.setDownloadInfo(currentChapterRead);
                }
            }
        }
    };

    private final EventManager.Watcher favoriteStateListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // Events with fewer than two params are ignored, because index 0 is the comic id and
            // index 1 is the favorite flag.
            if (params == null || params.length < 2) {
                return;
            }
            long comicId = (long) params[0];
            boolean bIsFavored = (boolean) params[1];
            if (comicId == comicInfo.comicId) {
                if (bIsFavored) {
                    isFavorited = true;
                    collectionButton.setText(R.string.favorited);
                    collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
                } else {
                    isFavorited = false;
                    collectionButton.setText(R.string.favorite);
                    collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_not_added, 0, 0);
                }
                // The detail is reloaded after every favorite change that matches this comic, so
                // related counts from the server stay in step.
                loadComicDetail(true);
            }
        }
    };

    private final EventManager.Watcher networkListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // Only event -99, which this handler treats as network connected, triggers the
            // background refresh; any other event id is ignored.
            if (eventId == -99) {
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

    private final ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    alignTabsToScroll();
                    return true;
                }
            };

    private boolean hasMoreChapters = true;
    private boolean chaptersCollapsed = true;
    private int[] locationBuffer = new int[2];
    private int[] chapterNumbers;
    private boolean descriptionExposed;
    private boolean chaptersExposed;
    private boolean commentsExposed;
    private boolean chapterRecommendExposed;
    private boolean commentRecommendExposed;

    @Override
    protected String getTitleStr() {
        return comicInfo.title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hint stays hidden until the cover collapses.
        if (!isCoverCollapsed) {
            hintText.setVisibility(View.INVISIBLE);
        }
    }

    // params: liked state, comic id, (unused), comment id
    private final EventManager.Watcher chapterDownloadListener = new EventManager.Watcher() {

        @Override
        public void onEvent(int eventId, Object... params) {
            // Despite the listener's name, params[1] is the comic id, params[0] is the liked flag
            // and params[3] is the comment id.
            final long comicIDDownloaded = (long) params[1];
            if (comicIDDownloaded == comicInfo.comicId) {
                CommentAdapter ad = (CommentAdapter) commentRecycler.getAdapter();
                if (ad != null) {
                    final long commentID = (long) params[3];
                    // The like state is updated only for comments the adapter currently shows; a
                    // findPositionById result of -1 means the comment is not in the list.
                    if (ad.findPositionById(commentID) != -1) {
                        ad.updateLikeState(commentID, (boolean) params[0]);
                    }
                }
            }
        }
    };

    private final EventManager.Watcher commentEventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            long id = (long) params[0];
            long commentId = (long) params[1];

            if (id == comicInfo.comicId) {
                // Event 202 records the id and refreshes that entry; event 303 carries a download
                // flag in params[2].
                if (eventId == 202) {
                    // addedCommentIds is null after a login change, and the added id is then not
                    // stored.
                    if (addedCommentIds != null) {
                        addedCommentIds.add(commentId);
                    }

                    if (chapterAdapter != null) {
                        chapterAdapter.refreshChapter(commentId);
                    }

                } else if (eventId == 303) {
                    if (chapterAdapter != null) {
                        boolean downloaded = (boolean) params[2];
                        chapterAdapter.updateChapterDownload(commentId, downloaded);
                    }
                }
            }
        }
    };

    private final EventManager.Watcher loginListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // A login change drops per-user state, so the next loads fetch it again for the new
            // user.
            addedCommentIds = null;
            chapterDetail = null;
            hasRecommendations = false;

            // Views are touched only while attached; otherwise just the cached state is reset, and
            // the data reloads when the views come back.
            if (mViewAttached) {
                if (doLogsMatter()) {
                    logI("Login event detected, login process was launched here #" + Integer.toHexString(hashCode()));
                }

                chapterAdapter.notifyDataSetChanged();

                refreshChapters();
                refreshComments();
            } else {
                if (doLogsMatter()) {
                    logI("Login event detected, login process was NOT launched from here #" + Integer.toHexString
                            (hashCode()));
                }
            }
        }
    };

    private final EventManager.Watcher finishListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // Event 361 closes this page only for the matching comic, after a delay.
            if (eventId == 361 && (long) params[0] == comicInfo.comicId) {
                finishActivityWithDelay();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_read_history: {
                Bundle bundle = new Bundle();
                bundle.putLong("contentId", comicInfo.comicId);
                FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "View Content", bundle);
                // The tag is set by the read-record listener; a tag that is null or not an Integer
                // would throw here.
                int tag = (Integer) v.getTag();
                if (tag == 2 || tag == 3) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10030005");
                    params.put("mod_name", "buttontools");
                    params.put("button_id", "comic_read");
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comicInfo.comicId));
                    params.put("context_type", "comic");
                    params.put("context_id", String.valueOf(comicInfo.comicId));
                    params.put("chapter_id", String.valueOf(continueChapterId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                    Bundle firebaseBundle = new Bundle();
                    firebaseBundle.putString("page_id", getPageName());
                    firebaseBundle.putLong("comic_id", comicInfo.comicId);
                    firebaseBundle.putString("button_id", "read");
                    FirebaseAnalyticsWrapper.logEvent("Read_comics", firebaseBundle);
                    FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Read_comics", firebaseBundle);
                    // Opens the chapter chosen by the reading state: the last read chapter, or the
                    // first chapter when there is no record.
                    openChapter(continueChapterId, lastReadSeqNo);
                }
                break;
            }
            case R.id.iv_share_comic: {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10030005");
                params.put("mod_name", "buttontools");
                params.put("button_id", "comic_share");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comicInfo.comicId));
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicInfo.comicId));
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString("page_id", getPageName());
                firebaseBundle.putLong("comic_id", comicInfo.comicId);
                firebaseBundle.putString("button_id", "share");
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Share_comics", firebaseBundle);
                FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Share_comics", firebaseBundle);
                shareComic();
                break;
            }
            case R.id.iv_download_comic: { //download icon
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10030005");
                params.put("mod_name", "buttontools");
                params.put("button_id", "comic_download");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comicInfo.comicId));
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicInfo.comicId));
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString("page_id", getPageName());
                firebaseBundle.putLong("comic_id", comicInfo.comicId);
                firebaseBundle.putString("button_id", "download");
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Download_comics", firebaseBundle);
                // The download click is logged before the network check, so it is recorded even
                // when the page opens no further.
                if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                    showToast(R.string.network_down);
                    return;
                }
                Bundle downloadArgs = new Bundle();
                downloadArgs.putInt("_mode", 1);
                downloadArgs.putInt("_from", 1);
                downloadArgs.putLong("_comic_id", comicInfo.comicId);

                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(this);
                launcher.setFragmentClass(SelectChaptersFragment.class);
                launcher.setArguments(downloadArgs);
                // Chapter selection slides in from the end edge and covers this page without
                // replacing it, so this fragment stays underneath.
                launcher.setEnterTransition(new d.t.n(Gravity.END));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.launch();
                break;
            }
            case R.id.tv_favorite_state_container:
            case R.id.iv_add_to_fav:
                // Users who are not signed in go to login; signed-in users can toggle the favorite
                // only after the detail has loaded (hasRecommendations).
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    if (hasRecommendations) {
                        if (!isFavorited) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_id", getPageName());
                            params.put("mod_id", "10030005");
                            params.put("mod_name", "buttontools");
                            params.put("button_id", "comic_collection");
                            params.put("item_type", "comic");
                            params.put("item_id", String.valueOf(comicInfo.comicId));
                            params.put("context_type", "comic");
                            params.put("context_id", String.valueOf(comicInfo.comicId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", params);
                            Bundle bundle1 = new Bundle();
                            bundle1.putLong("contentId", comicInfo.comicId);
                            FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Add to Wishlist", bundle1);
                            Bundle firebaseBundle2 = new Bundle();
                            firebaseBundle2.putString("page_id", getPageName());
                            firebaseBundle2.putLong("comic_id", comicInfo.comicId);
                            firebaseBundle2.putString("button_id", "favourite");
                            FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Favourite_comics", firebaseBundle2);
                            addToFavorites();
                        } else {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_id", getPageName());
                            params.put("mod_id", "10030005");
                            params.put("mod_name", "buttontools");
                            params.put("button_id", "comic_uncollection");
                            params.put("item_type", "comic");
                            params.put("item_id", String.valueOf(comicInfo.comicId));
                            params.put("context_type", "comic");
                            params.put("context_id", String.valueOf(comicInfo.comicId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", params);
                            removeFromFavorites();
                        }
                    }
                } else {
                    launchActivityWithFragment(LoginFragment.class);
                }
                break;
            case R.id.tv_reward_container: //"reward" button
                if (comicInfo != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10030005");
                    params.put("mod_name", "buttontools");
                    params.put("button_id", "reward");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                    Long comicId = comicInfo.comicId;
                    RewardEntryFragment.showFromFragment(this, comicId,
                            comicInfo.title, comicInfo.verticalCoverUrl, comicInfo.horizontalCoverUrl, false);
                }
                break;
            case R.id.tv_tab_chapters:
                // The pager is moved only when the tab actually changes, which avoids reselecting
                // the current page.
                if (currentTab != 0) {
                    contentPager.setCurrentItem(0);
                }
                break;
            case R.id.tv_tab_comments:
                if (currentTab != 1) {
                    contentPager.setCurrentItem(1);
                }
                break;
        }
    }

    @Override
    protected void onClearViews() {
        // The pre-draw listener must come off the header's observer when views are cleared, or
        // alignTabsToScroll would keep running against released views.
        if (headerView != null && headerView.getViewTreeObserver() != null) {
            headerView.getViewTreeObserver()
                    .removeOnPreDrawListener(preDrawListener);
        }

        if (coverLayout != null) {
            // The cover and description tops are saved as the views go away; Integer.MIN_VALUE in
            // these fields means nothing has been saved yet.
            lastScrollOffset = coverLayout.getTop();
        }

        if (descLayout != null) {
            descriptionTop = descLayout.getTop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        comicInfo = (ComicCard) args.getParcelable(KEY_COMIC_ITEM);
        // The dialog id is read through getParcelable and cast to Long, so it stays null when the
        // argument is absent, and the -98 event below is then skipped.
        dialogId = (Long) (Object) args.getParcelable(KEY_DIALOG);
        fromMode = args.getInt(KEY_PAGE);
        // Three columns on a phone, five otherwise; the value is fixed once, at creation.
        columnCount = mRunningOnPhone ? 3 : 5;
        initTabs();
        if (comicInfo != null) {
            // The comic id is boxed here so sendEvent gets a Long, the same type that dialogId has
            // below.
            WeComicsApp.getInstance().getNetClient().sendEvent(-98, Long.valueOf(comicInfo.comicId));
        }

        if (dialogId != null) {
            WeComicsApp.getInstance().getNetClient().sendEvent(-98, dialogId);
        }
        // These two watchers are registered in onCreate and unregistered in onDestroy; moving
        // either side to a view callback would leave them unbalanced across view re-creation.
        WeComicsApp.getInstance().getNetClient().register(100, loginListener);
        WeComicsApp.getInstance().getNetClient().register(361, finishListener);

        if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
            showToast(R.string.network_down);
        }

        // Uptime is used, not wall-clock time, so a change to the device clock cannot distort the
        // measured load duration.
        loadStartTime = SystemClock.uptimeMillis();
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                // The report params read comicInfo.comicId directly, so comicInfo must not be null
                // when the page duration is reported.
                params.put("item_id", String.valueOf(comicInfo.comicId));
                params.put("mod_id", "10030000");
                params.put("mod_name", "entire");
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicInfo.comicId));
                params.put("item_type", "comic");
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WeComicsApp.getInstance().getNetClient().unregister(100, loginListener);
        WeComicsApp.getInstance().getNetClient().unregister(361, finishListener);
    }

    // Releases the views once every started transition has ended
    private final d.t.o.f_2 sheetTransitionListener = new d.t.o.f_2() {
        @Override
        public void a(d.t.o transition) {
            startCount++;
        }

        @Override
        public void b(d.t.o transition) {
        }

        @Override
        public void c(d.t.o transition) {
            // Detaches itself first so this listener counts each transition end only once, even if
            // the same transition runs again.
            transition.b(this);
            endCount++;
            // Views are released only when every started transition has ended; clearing earlier
            // would blank the cover and lists while another transition is still animating them.
            if (startCount == endCount) {
                coverImage.setImageDrawable(null);
                chapterList.setAdapter(null);
                commentRecycler.setAdapter(null);
                clearViews();
            }
        }

        @Override
        public void d(d.t.o transition) {
        }

        @Override
        public void e(d.t.o transition) {
        }

        // Both counters start at zero and only ever grow, so one started transition with no
        // matching end keeps the views alive.
        private int startCount;
        private int endCount;
    };
}
