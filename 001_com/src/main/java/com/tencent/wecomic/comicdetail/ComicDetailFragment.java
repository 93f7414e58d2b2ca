/*
 * Renders one comic's detail page: a cover, a notification panel, a description block, a tab strip
 * and a two-page pager holding a chapter grid and a comment grid, each followed by recommended
 * comics. Most loads run as background task fragments tagged with this instance's hash, and their
 * results come back to onPostResult under an exec code that picks the branch storing them. Neither
 * adapter keeps a row list; computeViewType and computeItemState rebuild the row layout from the
 * loaded fields on each call and leave the answer in adapter fields that callers read right after.
 * Five CoordinatorLayout behaviors chain cover, notification panel, description, tabs and pager,
 * and share nested scrolls so the header moves before the lists scroll. Watchers on the app's
 * event manager keep favourite, reading progress, purchases and like state in step with other
 * screens.
 */
package com.tencent.wecomic.comicdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;
import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.RequestTag;
import app.net.request.ResponseParser;
import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.PrivilegeListData;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.OpenPushChecker;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ComicListResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.CommentReplyResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.LikeStateResponse;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.fragments.ChapterLoadFragment;
import com.tencent.wecomic.fragments.InterceptPopupFragment;
import com.tencent.wecomic.fragments.CommentRepliesFragment;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.SelectChaptersFragment;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.fragments.SpanWidthCalculator;
import com.tencent.wecomic.fragments.StaticViewPager;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.reward.ranking.RewardEntryFragment;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;
import com.tencent.wecomic.util2.MediaUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;

/**
 * Also the click listener for the header buttons, tabs and read button; onClick routes each by
 * view id.
 */
public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {
    // Argument keys
    private static final String KEY_COMIC_ITEM = "_item";
    /**
     * Read in onCreate with getParcelable and cast to Long. When present, its value is sent with
     * event -98 alongside the comic id.
     */
    private static final String KEY_DIALOG = "_dialog";
    /**
     * Source of fromMode. Value 1 makes openChapter close this page and send event 360 instead of
     * starting the reader activity.
     */
    private static final String KEY_PAGE = "_from_page";

    /**
     * Upper bound on how many comments are kept from the hottest-comments load; onPostResult trims
     * the list down to it.
     */
    private static final int COMMENT_COUNT_IN_NESTED_PAGE = AppConfigs.getInt("CommentCountInNestedPage");
    /**
     * Line limit for a comment body while it is folded; CommentHolder.bind and the full-text click
     * both fall back to it.
     */
    public static final int COMMENT_LINE_COUNT_NOT_FOLDED = AppConfigs.getInt("CommentLineCountNotFolded");

    /**
     * Card passed in the arguments. Its comicId keys every request, event filter and analytics
     * report, and its title and cover URL fill the header before the detail arrives.
     */
    private ComicCard comicInfo;
    /**
     * Optional second id from the arguments; null means absent, and onCreate then skips sending an
     * event for it.
     */
    private Long dialogId;

    /**
     * Set true when the detail task (exec code 4) has returned, whatever its outcome.
     * updateReadButton and chapterReadListener wait for it before touching the read button.
     */
    private boolean descExpanded;
    /**
     * Uptime taken in onCreate; the first successful detail result reports the elapsed time since
     * then.
     */
    private long loadStartTime;
    /**
     * Comment load status: 1 while a load runs, 2 once a changed list has arrived, 3 when a load
     * ended without one. CommentAdapter shows the loading row only for 1 and the error row
     * otherwise.
     */
    private int commentPage;
    /**
     * Set once the user info for this comic has come back (even on failure), or at once for
     * signed-out users. The favourite toggle and the read button do nothing until it is true.
     */
    private boolean hasRecommendations;
    /**
     * 1 sends chapter opens back as an event instead of starting the reader; see openChapter.
     */
    private int fromMode;
    /**
     * Cover top saved in onClearViews. CoverBehavior's first layout puts the cover back at this
     * top so a rebuilt view keeps its collapse; MIN_VALUE means nothing was saved.
     */
    private int lastScrollOffset = Integer.MIN_VALUE;

    private static final String TAG = "ComicsDetailsOldFragment";

    static final String BUTTON_ID_CHAPTER_SELECT = "chapter_select";

    private static final String MODULE_TYPE_CHAPTER = "chapters";
    private static final String MOD_NAME_CHAPTER_RECOMMEND = "chapter_recommends";
    private static final String BUTTON_ID_CHAPTER_MORE = "chapter_more";
    private static final String BUTTON_ID_CHAPTER_DESC = "chapter_desc";
    private static final String BUTTON_ID_CHAPTER_ASC = "chapter_asc";
    private static final String BUTTON_ID_CHAPTER_TOP = "chapter_top";
    /**
     * Description top saved in onClearViews and restored by DescBehavior's first layout; MIN_VALUE
     * means nothing was saved.
     */
    private int descriptionTop = Integer.MIN_VALUE;

    // RecyclerView and adapter
    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;
    /**
     * Chapter grid on pager page 0; DescBehavior forwards drags to it while currentTab is 0.
     */
    private RecyclerView chapterList;
    /**
     * Its viewType, chapterIndex and recommendIndex fields are read right after prepareItem by the
     * span lookup, the decoration and the exposure report.
     */
    private ChapterAdapter chapterAdapter;

    /**
     * Max lines of the description text. It starts at 2 and setupDescriptionToggle writes the
     * current limit back, so onFindViews restores an expanded description after a view rebuild.
     */
    private int itemViewType = 2;

    // Data elements
    private ComicListResponse2.ComicInfo comicItem;
    private ArrayList<ComicListResponse2.ComicInfo> comicItems;
    private ArrayList<ComicListResponse2.ComicInfo> moreComicItems;
    /**
     * Chapters in the order the server sent them. Ascending display never reorders this list;
     * readers mirror the index with size - 1 - index.
     */
    private ArrayList<ChapterListResponse.Chapter> chapterItems;
    /**
     * Hottest comments, each paired with its like state. Null means not loaded, which differs from
     * an empty list: null shows loading or error, empty shows the empty notice.
     */
    private ArrayList<ChapterGroup2> comments;
    /**
     * Chapter ids from the purchase-list request, with temporarily unlocked ids merged in. Null
     * means not loaded yet, and the chapter grid then shows a loading or error row instead of
     * chapters.
     */
    private ArrayList<Long> addedCommentIds;

    /**
     * Result handed from the comments task to onPostResult under exec code 5; hasChanged stays
     * false when either request failed, and comments is then null.
     */
    private static class ChapterGroupState {
        boolean fromCache;
        boolean hasChanged;
        ArrayList<ChapterGroup2> comments;
    }
    /**
     * User data for this comic: favourite state and the server's read history. Null makes
     * refreshComments request it again, which is why the login watcher clears it.
     */
    private UserComicInfoResponse chapterDetail;
    // Current page in the container, 0: chapters, otherwise comments.
    private int currentTab = 0;
    /**
     * Grid span count, 3 on phones and 5 otherwise. Recommendation cards take one span; every
     * other row takes the full width.
     */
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
    /**
     * True while the title bar shows its opaque collapsed style; CoverBehavior's applyDarkTitleBar
     * and applyLightTitleBar flip it.
     */
    private boolean isCoverCollapsed;
    /**
     * True once the description has been scrolled up to the notification panel; DescBehavior's
     * markExpanded and markCollapsed flip it and also switch the tab elevation and the back-to-top
     * button.
     */
    private boolean isDescExpanded;
    /**
     * Set by onSortOrderChanged. Once true, getChapterIndexPos no longer shifts the folded window
     * toward the last read chapter and maps rows straight through.
     */
    private boolean hasMoreComments;

    // ViewPager
    private StaticViewPager contentPager;

    /**
     * Last pager scroll state from onPageScrollStateChanged. Exposure checks and tab alignment run
     * only while it is idle.
     */
    private int scrollState = 0;
    /**
     * Purchase-list status: 1 loading, 2 loaded, 3 failed. While addedCommentIds is null it
     * chooses between the loading row (1) and the error row.
     */
    private int chapterListStatus;
    /**
     * Detail load status: 1 loading, 2 loaded, 3 finished without data. While chapterItems is null
     * it chooses between the loading row (1) and the error row.
     */
    private int chapterListType;
    /**
     * Chapter the read button opens; set from local history, then the server's read history, then
     * the first chapter in server order.
     */
    private long continueChapterId = -1L;
    /**
     * 1-based number of that chapter, or -1 before any is known. It also positions the folded
     * chapter window and the see-all scroll target.
     */
    private int lastReadSeqNo = -1;

    /**
     * True when the detail came from the network rather than the cache. Limited activities,
     * per-chapter discounts, fast pass labels and the fast pass count show only when it is true.
     */
    private boolean chaptersUpdated;
    /**
     * Set once a chapter has been opened from this page. It resets the leave counter in
     * checkInterceptionPopup and lets restoreScrollPosition run.
     */
    private boolean chapterOpened;
    private boolean commentsLoaded;
    /**
     * Keeps the load wait-time report to the first successful detail result.
     */
    private boolean isFirstLoad = true;
    private boolean isFavorited;
    /**
     * Copied from the purchase-list response on the background thread. ChapterInfoHolder shows the
     * all-unlocked label while it is true, and chapterReadListener clears it when progress
     * arrives.
     */
    private boolean isAllUnlocked = false;
    /**
     * Description expand state used by the toggle: true while the description shows every line.
     */
    private boolean hasLoaded;
    /**
     * Watcher for event 1, whose first parameter is a UserSession. For this comic, once user info
     * and detail are in and chapters exist, it moves the read button to the reported chapter and
     * hands the session to the chapter adapter.
     */
    private final EventManager.Watcher chapterReadListener = new EventManager.Watcher() {

        @Override
        public void onEvent(int eventId, Object... params) {
            UserSession currentChapterRead = (UserSession) params[0];
            long sessionComicId = currentChapterRead.userAccount.comicId;
            Log.e("ComicsDeatailsFragment2", "comiscsID==" + sessionComicId + "==mPassedInComicItem.pID==" + comicInfo
                    .comicId);
            // All four conditions are needed: the read button text and the fallback to
            // chapterItems.get(0) require both loads to have finished and at least one chapter to
            // exist.
            if (sessionComicId == comicInfo.comicId && hasRecommendations && descExpanded && chapterItems != null
                    && chapterItems.size() > 0) {

                int readSeqNo = currentChapterRead.userProfile.chapterSeqno;
                // A seqno of -1 means the session carries no progress, so the button falls back to
                // the first chapter in server order with tag 2.
                if (readSeqNo != -1) {
                    continueChapterId = currentChapterRead.userProfile.chapterId;
                    lastReadSeqNo = currentChapterRead.userProfile.chapterSeqno;
                    // Tag 3 marks continue-reading and tag 2 read-from-start; onClick opens a
                    // chapter only for these two tags.
                    readButton.setTag(3);
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, readSeqNo));
                    isAllUnlocked = false;
                    // Returning from the reader with the list unfolded scrolls it back near the
                    // chapter just read; restoreScrollPosition does nothing while folded or before
                    // any chapter was opened.
                    chapterAdapter.restoreScrollPosition();
                } else {
                    continueChapterId = chapterItems.get(0).chapterId;
                    lastReadSeqNo = chapterItems.get(0).seqNo;
                    readButton.setTag(2);
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, chapterItems.get(0).seqNo));
                }
                if (chapterAdapter != null) {
                    // Replaces the adapter's history snapshot and rebinds every row, so the read
                    // mark and the greyed downloaded names follow the new session.
                    chapterAdapter.setDownloadInfo(currentChapterRead);
                }
            }
        }
    };

    /**
     * Watcher for event 2 with a comic id and a favourite flag. The add and remove tasks below
     * send this event, so the button text and icon change here rather than in those tasks.
     */
    private final EventManager.Watcher favoriteStateListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // Fewer than two parameters cannot carry both id and flag, so the event is ignored.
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
                // Forces a network-only reload of the detail so counts shown in the header, such
                // as the favourite count, pick up the change.
                loadComicDetail(true);
            }
        }
    };

    /**
     * On event -99 every loader runs again. Each returns early when its data is already present or
     * its tagged task is still running, so only missing data is requested.
     */
    private final EventManager.Watcher networkListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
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

    /**
     * Runs before every draw of the header so the tab state follows the pager even when no scroll
     * callback fires; returning true lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    alignTabsToScroll();
                    return true;
                }
            };

    /**
     * True when there are more than seven chapters. showBackToTop and hideBackToTop do nothing
     * otherwise.
     */
    private boolean hasMoreChapters = true;
    /**
     * While true (and foldEnabled), the chapter grid shows seven chapter rows plus see-all.
     * See-all clears it; back-to-top sets it again.
     */
    private boolean chaptersCollapsed = true;
    /**
     * Reused window coordinates for the exposure checks, so no array is allocated per card.
     */
    private int[] locationBuffer = new int[2];
    /**
     * Left and right insets for each column, two entries per column in order, computed once from
     * the list width and shared by both grids' decorations.
     */
    private int[] chapterNumbers;
    /**
     * Set when the description module is reported; cleared when the page is hidden so the next
     * show reports it again.
     */
    private boolean descriptionExposed;
    /**
     * Cleared by ChapterAdapter.resetAndLoad when the page is hidden, like
     * chapterRecommendExposed.
     */
    private boolean chaptersExposed;
    private boolean commentsExposed;
    private boolean chapterRecommendExposed;
    private boolean commentRecommendExposed;

    /**
     * Shows the first limited activity's title, followed by a bold countdown while it runs.
     */
    private TextView limitedActivityText;
    private TextView backToTopView;
    private View bottomBar2;
    private TextView authorText2;
    /**
     * Sits directly under the cover. Its bottom is the line the description scrolls up to, and its
     * height is subtracted from the pager height.
     */
    private LinearLayout notificationPanel;

    // Recommended comics shown in the chapter list.
    private ArrayList<ComicListResponse2.ComicInfo> chapterList2;

    // Recommended comics shown in the comment list.
    private ArrayList<ComicListResponse2.ComicInfo> commentList;

    /**
     * Display order of the chapter grid. chapterItems is never reordered; each reader mirrors the
     * index when this is true.
     */
    private boolean isAscending;


    private TextView recommendText;



    private LinearLayout setupDescriptionToggle;

    private TextView sortButton;

    private int pageState;
    private boolean initialized;

    private int descState = 2;

    private int clickedReviewPosition = Integer.MIN_VALUE;
    private boolean loadUsingCdn;
    private int selectedIndex;
    private int[] viewLocation;
    private int displayMode = 2;


    private TextView noteText;
    private boolean recommendsLoaded;
    private int lastVerticalOffset = Integer.MIN_VALUE;
    private long selectedChapterId = -1L;
    private boolean isFirstVisible = true;
    private TextView commentCount;
    private TextView subtitleView;
    private int lastScrollY = 0;
    private boolean detailLoaded;

    private LinearLayout contentLayout;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private int headerHeight;

    /**
     * Folding to seven rows applies only when there are more than seven chapters; it is set
     * together with hasMoreChapters on each detail result.
     */
    private boolean foldEnabled = true;

    /**
     * The page title comes from the passed-in card, so it is available before the detail loads.
     */
    @Override
    protected String getTitleStr() {
        return comicInfo.title;
    }

    /**
     * The title-bar title stays hidden unless the cover was already collapsed, matching the light
     * title-bar style.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isCoverCollapsed) {
            hintText.setVisibility(View.INVISIBLE);
        }
    }

    // params: liked state, comic id, (unused), comment id
    private final EventManager.Watcher chapterDownloadListener = new EventManager.Watcher() {

        // Works only on the adapter currently attached to the comment grid. A comment outside the
        // loaded nested list is skipped because findPositionById returns -1 for it.
        @Override
        public void onEvent(int eventId, Object... params) {
            final long comicIDDownloaded = (long) params[1];
            if (comicIDDownloaded == comicInfo.comicId) {
                CommentAdapter ad = (CommentAdapter) commentRecycler.getAdapter();
                if (ad != null) {
                    final long commentID = (long) params[3];
                    if (ad.findPositionById(commentID) != -1) {
                        ad.updateLikeState(commentID, (boolean) params[0]);
                    }
                }
            }
        }
    };

    /**
     * Shared by events 202 and 303. params[0] is the comic id; params[1] is an id both branches
     * look up among chapters, and 303 adds a flag in params[2].
     */
    private final EventManager.Watcher commentEventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            long id = (long) params[0];
            long commentId = (long) params[1];

            if (id == comicInfo.comicId) {
                if (eventId == 202) {
                    // When the purchase list is not loaded yet nothing is recorded here; the id is
                    // added only to a list that already exists.
                    if (addedCommentIds != null) {
                        addedCommentIds.add(commentId);
                    }

                    if (chapterAdapter != null) {
                        // Rebinds just the matching chapter row so its lock state follows the
                        // updated list.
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

    /**
     * Watcher for event 100. It clears the user-specific fields because refreshChapters and
     * refreshComments both return early while their data is set; clearing them lets the reloads
     * below run.
     */
    private final EventManager.Watcher loginListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            addedCommentIds = null;
            chapterDetail = null;
            hasRecommendations = false;

            // mViewAttached tells whether there are views to rebind. Without them only the fields
            // are cleared, and onFindViews reloads them when views are next built.
            if (mViewAttached) {
                if (doLogsMatter()) {
                    logI("Login event detected, login process was launched here #" + Integer.toHexString(hashCode()));
                }

                // Rebinding first turns the chapter rows into the loading row, since
                // addedCommentIds is now null.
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
            // Event 361 closes this page only when its comic id matches; other detail pages keep
            // running.
            if (eventId == 361 && (long) params[0] == comicInfo.comicId) {
                finishActivityWithDelay();
            }
        }
    };

    /**
     * Routes clicks from the read button, header buttons, favourite and reward containers and the
     * two tabs. Most branches report the click to analytics first, then act.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_read_history: {
                Bundle bundle = new Bundle();
                bundle.putLong("contentId", comicInfo.comicId);
                FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "View Content", bundle);
                // Tag 1 is set while data is loading, so early clicks do nothing; updateReadButton
                // and chapterReadListener switch it to 2 or 3.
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
                // The download picker opens only with a network; the analytics calls run before
                // this check, so offline taps are still reported.
                if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                    showToast(R.string.network_down);
                    return;
                }
                Bundle downloadArgs = new Bundle();
                // Arguments for the chapter picker: mode, source and the comic id; the picker
                // slides in from the end and covers this page without replacing it.
                downloadArgs.putInt("_mode", 1);
                downloadArgs.putInt("_from", 1);
                downloadArgs.putLong("_comic_id", comicInfo.comicId);

                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(this);
                launcher.setFragmentClass(SelectChaptersFragment.class);
                launcher.setArguments(downloadArgs);
                launcher.setEnterTransition(new Slide(Gravity.END));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
                break;
            }
            case R.id.tv_favorite_state_container:
            case R.id.iv_add_to_fav:
                // Signed-out users are sent to login. Signed-in users can toggle only once
                // hasRecommendations is set, so the current favourite state is known before the
                // request picks add or remove.
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    if (hasRecommendations) {
                        // isFavorited picks the request: add when not yet favourited, remove
                        // otherwise.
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
                            addToCollection();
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
                // The reward entry gets id, title and both cover URLs from the passed-in card, so
                // it works before the detail has loaded.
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
                // Switching the pager page fires onPageSelected, which updates currentTab and the
                // indicator.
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

    /**
     * Runs when the view is torn down. Besides detaching the pre-draw listener, it saves the cover
     * and description tops so both behaviors can restore them in their first layout of the next
     * view.
     */
    @Override
    protected void onClearViews() {
        // The listener was added in onFindViews on the same observer; removing it stops
        // alignTabsToScroll running for a detached header.
        if (headerView != null && headerView.getViewTreeObserver() != null) {
            headerView.getViewTreeObserver()
                    .removeOnPreDrawListener(preDrawListener);
        }

        if (coverLayout != null) {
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
        dialogId = (Long) (Object) args.getParcelable(KEY_DIALOG);
        fromMode = args.getInt(KEY_PAGE);
        // Column count depends on the device type and is fixed for the fragment's life.
        columnCount = mRunningOnPhone ? 3 : 5;
        // Sets the chapter tab and an idle scroll state before any view is built, so the first
        // onFindViews and exposure checks start from a known state.
        initTabs();
        if (comicInfo != null) {
            // Event -98 with this comic's id is sent once per fragment creation.
            WeComicsApp.getInstance().getNetClient().sendEvent(-98, Long.valueOf(comicInfo.comicId));
            // Opening the page counts as seeing the comic's update.
            cleanUpdatedMark();
        }

        if (dialogId != null) {
            WeComicsApp.getInstance().getNetClient().sendEvent(-98, dialogId);
        }
        // These two watchers live from onCreate to onDestroy, outliving views; the rest are tied
        // to onRegisterEventWatchers and onUnregisterEventWatchers.
        WeComicsApp.getInstance().getNetClient().register(100, loginListener);
        WeComicsApp.getInstance().getNetClient().register(361, finishListener);

        if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
            showToast(R.string.network_down);
        }

        // Start point for the wait time reported on the first detail result.
        loadStartTime = SystemClock.uptimeMillis();
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Page duration reports carry this comic as item and context, under the whole-page module.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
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
        // Removes exactly the two watchers registered in onCreate.
        super.onDestroy();
        WeComicsApp.getInstance().getNetClient().unregister(100, loginListener);
        WeComicsApp.getInstance().getNetClient().unregister(361, finishListener);
    }

    // Releases the views once every started transition has ended
    private final Transition.TransitionListener sheetTransitionListener = new Transition.TransitionListener() {
        // Counts transitions that have started with this listener attached; views are released
        // only when the end count catches up.
        @Override
        public void onTransitionStart(Transition transition) {
            startCount++;
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // Detaches itself so each transition is counted once.
            transition.removeListener(this);
            endCount++;
            if (startCount == endCount) {
                // The cover drawable and both adapters are dropped before the view references, so
                // the grids release their holders before releaseViews clears the fields.
                coverImage.setImageDrawable(null);
                chapterList.setAdapter(null);
                commentRecycler.setAdapter(null);
                releaseViews();
            }
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }

        private int startCount;
        private int endCount;
    };

    /**
     * Finds every view, attaches a behavior to each CoordinatorLayout child, builds both grids,
     * restores title-bar and description state from an earlier view, and starts the loads.
     * Behaviors must be attached before the first layout, because their first onLayoutChild
     * restores saved offsets.
     */
    @Override
    protected void onFindViews(View customLayout) {
        headerView = customLayout;
        // A layout without its own background gets the main app colour.
        if (customLayout.getBackground() == null) {
            customLayout.setBackgroundColor(getColor(R.color.app_main_color));
        }

        // Cover layout
        CoverBehavior coverBehavior;
        {
            // Cover layout: CoverBehavior lays it out and collapses it during nested scrolls.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) (coverLayout = customLayout.findViewById(R.id.fl_cover_layout)).getLayoutParams();
            coverBehavior = new CoverBehavior();
            lp.setBehavior(coverBehavior);

            collectionButton = customLayout.findViewById(R.id.tv_favorite_state);
            View reward = customLayout.findViewById(R.id.tv_reward_container);
            View favoriteState = customLayout.findViewById(R.id.tv_favorite_state_container);

            reward.setOnClickListener(ComicDetailFragment.this);
            favoriteState.setOnClickListener(ComicDetailFragment.this);
            // Each clickable header view gets a click cool-down.
            ViewClickCoolDownSet.setClickCoolDown(reward);
            ViewClickCoolDownSet.setClickCoolDown(favoriteState);

            // Cover
            (coverImage = coverLayout.findViewById(R.id.iv_details_cover)).load(comicInfo.horizontalCoverUrl);

            // Title and tags
            View bottomLayout = coverLayout.findViewById(R.id.cl_comic_details_cover_bottom_layout);
            (titleText = bottomLayout.findViewById(R.id.tv_comics_title)).setText(comicInfo.title);
            // descriptionText holds the tag line and is filled by buildTagsText.
            descriptionText = bottomLayout.findViewById(R.id.tv_tags);
            subtitleText = bottomLayout.findViewById(R.id.tv_update_days);
            // Runs before the detail exists; with comicItem null the weekday text is empty, so the
            // line is hidden until the detail arrives.
            setupStatusBadge();
        }

        // Comic title bar
        {
            // Title bar holding back, download and share buttons and the collapsed title; its
            // height is the cover's collapse limit.
            bottomBar2 = customLayout.findViewById(R.id.cl_comics_details_title_layout);

            // Back button
            favoriteIcon = bottomBar2.findViewById(R.id.app_back);

            (hintText = bottomBar2.findViewById(R.id.app_nav_title)).setText(comicInfo.title);

            // Download and share are both handled by this fragment's onClick.
            downloadButton = bottomBar2.findViewById(R.id.iv_download_comic);
            downloadButton.setOnClickListener(ComicDetailFragment.this);
            ViewClickCoolDownSet.setClickCoolDown(downloadButton);

            shareButton = bottomBar2.findViewById(R.id.iv_share_comic);
            shareButton.setOnClickListener(ComicDetailFragment.this);
            ViewClickCoolDownSet.setClickCoolDown(shareButton);
        }

        // Notification panel
        {
            // CoverLayoutBehavior keeps this panel directly below the cover's bottom.
            notificationPanel = customLayout.findViewById(R.id.fl_notification_panel);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) notificationPanel.getLayoutParams();
            lp.setBehavior(new CoverLayoutBehavior());

            // Text view for the first limited activity.
            limitedActivityText = notificationPanel.findViewById(R.id.tv_comic_details_notification);
        }

        // Description
        DescBehavior descBehavior;
        {
            // DescBehavior lays this block out under the notification panel and also handles
            // nested scrolls and drags that start on it.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) (descLayout = customLayout.findViewById(R.id.cl_comic_desc_layout))
                    .getLayoutParams();
            descBehavior = new DescBehavior();
            lp.setBehavior(descBehavior);

            // Container for the second and later limited activities, built in
            // setupLimitedActivities.
            chapterContainer = descLayout.findViewById(R.id.ll_other_notifications_layout);
            (chapterCountText = descLayout.findViewById(R.id.tv_desc)).setMaxLines(itemViewType);
            // authorText is the expand/collapse toggle for the description, set up in
            // setupDescriptionToggle; authorText2 shows the artist names.
            authorText = descLayout.findViewById(R.id.tv_desc_action);
            authorText2 = descLayout.findViewById(R.id.tv_author);

            View freshnessLayout = descLayout.findViewById(R.id.cl_freshness_layout);
            freshnessText = freshnessLayout.findViewById(R.id.tv_freshness);
            favoriteCountText = freshnessLayout.findViewById(R.id.tv_favorite_count);
            commentCountText = freshnessLayout.findViewById(R.id.tv_comment_count);

            // Both setups handle comicItem being null and run again when the detail result
            // arrives.
            setupComicBasicInfoViews();
            setupLimitedActivities();
        }

        // Tab layout
        {
            // TabBehavior keeps the tab strip right below the description.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) (tabLayout = customLayout.findViewById(R.id.ll_comic_tab_layout)).getLayoutParams();
            TabBehavior behavior = new TabBehavior();
            lp.setBehavior(behavior);

            chaptersTabText = tabLayout.findViewById(R.id.tv_tab_chapters);
            chaptersTabText.setOnClickListener(ComicDetailFragment.this);

            commentsTabText = tabLayout.findViewById(R.id.tv_tab_comments);
            commentsTabText.setOnClickListener(ComicDetailFragment.this);

            // Paints the indicator for currentTab, which is 0 here unless restored.
            updateTabIndicator();
        }

        // Pager layout
        {
            // PagerBehavior sizes the pager to the space left and places it under the tabs.
            contentPager = customLayout.findViewById(R.id.vp_comic_details);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) contentPager.getLayoutParams();
            PagerBehavior behavior = new PagerBehavior();
            lp.setBehavior(behavior);

            // Catch ViewPager page changes.
            contentPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                // The state is recorded before alignment, so alignTabsToScroll acts only once the
                // pager is idle.
                @Override
                public void onPageScrollStateChanged(int state) {
                    scrollState = state;
                    alignTabsToScroll();
                }

                @Override
                public void onPageSelected(int position) {
                    // A page change can arrive after the views are gone; it is ignored then.
                    if (!mViewAttached) {
                        logE("View pager detects page changing after detached.");
                        return;
                    }
                    currentTab = position;
                    updateTabIndicator();
                }
            });

            // Chapter List
            {
                // The pager's pages are its children in order; child 0 is the chapter page.
                View page = contentPager.getChildAt(0);

                chapterList = page.findViewById(R.id.rv_chapter_list);
                // Predictive item animations are turned off for the chapter grid.
                GridLayoutManager layoutManager = new GridLayoutManager(mBaseActivity, columnCount) {
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        return false;
                    }
                };
                // prepareItem writes the position's viewType into the adapter, which is read on
                // the next line; the adapter must exist before the first span query.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        chapterAdapter.prepareItem(position);

                        // View type 6 takes a single span, all others the full row
                        if (chapterAdapter.viewType == 6) {
                            return 1;
                        }
                        return columnCount;
                    }
                });
                chapterList.setLayoutManager(layoutManager);
                // Gives recommendation cards column insets from chapterNumbers and a bottom gap;
                // every other row gets no offsets.
                chapterList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        int position = parent.getChildAdapterPosition(view);
                        chapterAdapter.prepareItem(position);
                        int viewType = ComicDetailFragment.this.chapterAdapter.viewType;
                        int spaceIndex = chapterAdapter.recommendIndex;

                        // Reset first because the rect is reused across children.
                        outRect.set(0, 0, 0, 0);

                        if (viewType == 6) {
                            // Computed lazily on the first card, when the grid has a width, and
                            // then kept for both grids.
                            if (chapterNumbers == null) {
                                chapterNumbers = SpanWidthCalculator.computeSpanWidths(chapterList.getWidth()
                                        , ComicDetailFragment.this.getDimension(R.dimen.dimen_16dp)
                                        , ComicDetailFragment.this.getDimension(R.dimen.dimen_12dp)
                                        , columnCount);
                            }

                            // The column comes from the card's index among recommendations.
                            // Example: with 3 columns, recommendIndex 4 is column 1, so insets
                            // come from entries 2 and 3.
                            int columnWidthIndex = spaceIndex % columnCount;
                            outRect.left = chapterNumbers[columnWidthIndex * 2];
                            outRect.right = chapterNumbers[columnWidthIndex * 2 + 1];
                            outRect.bottom = ComicDetailFragment.this.getDimension(R.dimen.dimen_12dp);
                        }
                    }
                });

                // Created here, after the layout manager, because the span lookup and decoration
                // read it on every query.
                chapterAdapter = new ChapterAdapter();
                chapterList.setAdapter(chapterAdapter);

                backToTopView = page.findViewById(R.id.tv_back_to_top);
                // The adapter handles the back-to-top click: it refolds the list and scrolls to
                // the top.
                backToTopView.setOnClickListener(chapterAdapter);
                // Hidden until the list is unfolded and the description expanded.
                backToTopView.setVisibility(View.INVISIBLE);
            }

            // Comment list
            {
                // Child 1 is the comment page.
                View page = contentPager.getChildAt(1);

                commentRecycler = page.findViewById(R.id.rv_comment_list);
                // Same grid shape as the chapter list, with spans taken from CommentAdapter.
                GridLayoutManager layoutManager = new GridLayoutManager(mBaseActivity, columnCount);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        commentAdapter.refreshItem(position);
                        if (commentAdapter.viewType == 6) {
                            return 1;
                        }
                        return columnCount;
                    }
                });
                commentRecycler.setLayoutManager(layoutManager);
                // Same inset rule as the chapter grid, keyed by the comment adapter's
                // pendingIndex.
                commentRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        int itemPosition = parent.getChildAdapterPosition(view);
                        commentAdapter.refreshItem(itemPosition);
                        int currentViewType = ComicDetailFragment.this.commentAdapter.viewType;
                        int spaceIndex = commentAdapter.pendingIndex;
                        outRect.set(0, 0, 0, 0);
                        if (currentViewType == 6) {
                            // Shares chapterNumbers with the chapter grid; whichever decorates a
                            // card first computes it.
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
            // The favourite text view is the one inside the container whose click is handled, and
            // gets its own cool-down.
            ViewClickCoolDownSet.setClickCoolDown(collectionButton);

            // Favorited?
            if (chapterDetail != null) {
                // chapterDetail survives view rebuilds, so the favourite look is restored here.
                // collectionState 2 is the value every check in this class reads as favourited.
                isFavorited = chapterDetail.collectionState == 2;
                if (isFavorited) {
                    collectionButton.setText(R.string.favorited);
                    collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
                }
            }

            // Starts disabled with a loading label; updateReadButton enables it once the data it
            // needs is in.
            readButton = bottomBar.findViewById(R.id.tv_read_history);
            readButton.setText(R.string.loading);
            readButton.setEnabled(false);
            // Tag 1 means not ready; onClick ignores it.
            readButton.setTag(1);
            readButton.setOnClickListener(this);
            ViewClickCoolDownSet.setClickCoolDown(readButton);
            // If both loads finished before the views were built, the button is filled in at once.
            updateReadButton();
        }

        // force bypasses the early-return checks so a rebuilt view gets the saved style even
        // though the flag already matches.
        if (isCoverCollapsed) {
            coverBehavior.applyDarkTitleBar(true);
        } else {
            coverBehavior.applyLightTitleBar(true);
        }

        // Restores the tab elevation and back-to-top state matching the saved description
        // position.
        if (isDescExpanded) {
            descBehavior.markExpanded(tabLayout, true);
        } else {
            descBehavior.markCollapsed(tabLayout, true);
        }

        // Keeps the tabs aligned on every draw pass
        headerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Load data
        refreshChapters();
        // Each loader returns early when its data is present or its tagged task is running, so
        // after a view rebuild only missing data is requested.
        loadComments(false);
        loadComicDetail(false);
        refreshComments();
        loadComicRecommendations(false);
        loadCommentRecommendations(false);
    }

    /**
     * Returns what checkInterceptionPopup returns: true only when it opened the intercept popup.
     */
    @Override
    public boolean onNavBack(boolean fromBack) {
        return checkInterceptionPopup();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An analytics event is logged on every pause.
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
            // A null result means the request failed; status 3 makes the adapter show the error
            // row with retry.
            if (result != null) {
                addedCommentIds = (ArrayList<Long>) result;
                chapterListStatus = 2;
            } else {
                chapterListStatus = 3;
            }
            if (doLogsMatter()) {
                logI("mLoadPurchasedChaptersStatus = " + chapterListStatus);
            }

            // A full rebind, since every chapter row's lock state and the row count may change.
            chapterAdapter.notifyDataSetChanged();
            return;
        }

        // User's comic info
        if (execCode == 3) {
            // A failed request leaves chapterDetail null but still sets hasRecommendations, so the
            // read button can fall back to local history or the first chapter.
            if (result != null) {
                chapterDetail = (UserComicInfoResponse) result;
                isFavorited = chapterDetail.collectionState == 2;
                if (isFavorited) {
                    collectionButton.setText(R.string.favorited);
                    collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
                }
            }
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

            // Type 3 has no case here, so nothing is stored and chapterListType becomes 3 below.
            switch (wrapper.chapterId) {
                case 1:
                    chapterListType = 2;
                    // Cached detail marks chaptersUpdated false, hiding activities, discounts and
                    // fast pass until network data replaces it.
                    chaptersUpdated = !wrapper.fromCache;

                    comicItem = wrapper.comic.comicInfo;
                    chapterItems = wrapper.chapterInfo.chapters;
                    // Example: 12 chapters fold to 7 chapter rows plus see-all; exactly 7 chapters
                    // show all 7 with no see-all.
                    hasMoreChapters = chapterItems.size() > 7;
                    // Only a list longer than the seven folded rows is folded behind "see all".
                    foldEnabled = hasMoreChapters;

                    // The header setups run again now that comicItem is set.
                    setupStatusBadge();
                    setupComicBasicInfoViews();
                    setupLimitedActivities();

                    // Event -97 carries the comic only when the data came from the network.
                    if (!wrapper.fromCache) {
                        WeComicsApp.getInstance().getNetClient().sendEvent(-97, comicItem);
                    }

                    // Reports exposure now that rows exist, if the page is visible and the pager
                    // idle.
                    checkExposure();

                    if (isFirstLoad) {
                        long currentTime = SystemClock.uptimeMillis();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("page_id", getPageName());
                        params.put("time", String.valueOf(currentTime - loadStartTime));
                        // The report tells network from cache: 1 is network, 2 is cache.
                        params.put("data_type", wrapper.fromCache ? "2" : "1"); // 1: network; 2: cache;
                        BeaconWrapper.trackEventWithParams("page_content_exposure_wait_time", params);
                        isFirstLoad = false;
                    }
                    break;

                case 2:
                    // The server's message is shown and the page closes, so nothing else from this
                    // result is used.
                    showToast(wrapper.message);
                    finishActivityWithDelay();
                    break;
            }

            // Any result but type 1 marks the load finished without data; the grid then shows the
            // error row if no chapters were loaded before.
            if (chapterListType != 2) {
                chapterListType = 3;
            }

            // Marks the detail load as returned; updateReadButton and the read watcher check this
            // flag.
            descExpanded = true;
            chapterAdapter.notifyDataSetChanged();
            updateReadButton();

            // Cached data is shown first, then loadComicDetail(true) asks for network-only data to
            // replace it.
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
            // hasChanged false keeps whatever comments were there before.
            if (commentLoadState.hasChanged) {
                commentPage = 2;
                comments = commentLoadState.comments;
                // Trims from the end of the server order. Example: with a limit of 5 and 8
                // comments, indices 5 to 7 are removed.
                int maxCount = COMMENT_COUNT_IN_NESTED_PAGE;
                while (comments.size() > maxCount) {
                    comments.remove(maxCount);
                }
            }
            // A finished load that changed nothing sets status 3, so the adapter shows the error
            // row rather than loading while comments is still null.
            if (commentPage != 2) {
                commentPage = 3;
            }
            commentAdapter.notifyDataSetChanged();

            if (commentLoadState.fromCache) {
                if (doLogsMatter()) {
                    logI("Comments are retrieved from cache, proceed refreshing.");
                }
                // A cached list is followed by a reload with the REFRESH policy; its result comes
                // through this branch again.
                loadComments(true);
            }
            return;
        }

        // Comic-related recommendations
        if (execCode == 1) {
            ComicTabState recommendState = (ComicTabState) result;
            // The chapter-tab recommendations are replaced only when the request succeeded.
            if (recommendState.hasChanged) {
                if (doLogsMatter()) {
                    logI("Comic-related recommended comics changed.");
                }
                chapterList2 = recommendState.comics.comics;
                chapterAdapter.notifyDataSetChanged();
            }

            if (recommendState.fromCache) {
                if (doLogsMatter()) {
                    logI("Comic-related recommended comics are retrieved from cache, proceed refreshing.");
                }
                // Cached recommendations are followed by a REFRESH reload.
                loadComicRecommendations(true);
            }
            return;
        }

        // Comment-related recommendations
        if (execCode == 2) {
            ComicTabState recommendState = (ComicTabState) result;
            // Same handling as exec code 1, but for the comment tab's recommendations.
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
            // hasReplies carries request success and expanded the requested like state; the icon
            // and count change only after success.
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
        // Pairs with onUnregisterEventWatchers; event 303 shares commentEventListener with 202 and
        // is told apart inside it by event id.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(1, chapterReadListener);
        eventManager.register(2, favoriteStateListener);
        eventManager.register(-99, networkListener);
        eventManager.register(201, chapterDownloadListener);
        eventManager.register(202, commentEventListener);
        eventManager.register(303, commentEventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(1, chapterReadListener);
        eventManager.unregister(2, favoriteStateListener);
        eventManager.unregister(-99, networkListener);
        eventManager.unregister(201, chapterDownloadListener);
        eventManager.unregister(202, commentEventListener);
        eventManager.unregister(303, commentEventListener);
    }

    @Override
    protected void onVisibleChanged(boolean menuVisible) {
        if (menuVisible) {
            checkExposure();
            alignTabsToScroll();

            if (timeCounter != null) {
                timeCounter.resume();
            }
        } else {
            descriptionExposed = false;
            // Recounts both adapters and clears the recommendation cards' extraFlag, which gates
            // the per-card exposure report.
            resetLists();
            if (timeCounter != null) {
                timeCounter.pause();
            }
        }
    }

    /************************************************************************************************
     * Static classes definition
     ************************************************************************************************/

    private static class ChapterState {
        /**
         * Result of a like task: expanded is the requested state, hasReplies whether the server
         * accepted, commentId the comment.
         */
        boolean expanded;
        boolean hasReplies;
        long commentId;
    }

    /**
     * Result of either recommendation task; comics is set only when hasChanged is true.
     */
    private static class ComicTabState {
        boolean hasChanged;
        boolean fromCache;

        ComicListResponse2 comics;
    }

    /**
     * Posts this comic's id as a one-element JSON array to the delete endpoint on a background
     * task, with the button disabled until the result is back. Success sends event 2 with false,
     * and favoriteStateListener then resets the button's text and icon.
     */
    private void removeFromFavorites() {
        collectionButton.setEnabled(false);

        SimpleTaskFragment task = new SimpleTaskFragment();
        SimpleTaskFragment.SimpleTaskBody taskBody = new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setUrl("v1/Comic/collection/del");
                requestBuilder.setMethod("POST");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<String, Object>();
                long[] ids = new long[]{comicInfo.comicId};
                params.put("comic_id_list", AppUtils.toJsonArray(ids));
                requestBuilder.setParams(params);
                HttpCall request = requestBuilder.build();
                ResponseParser parser = new ResponseParser(request.execute2());
                Object result = parser.parse();

                boolean success = false;
                if (result instanceof String) {
                    String respStr = (String) result;
                    if (doLogsMatter()) {
                        logI("Resp(v1/Comic/collection/del) = " + respStr);
                    }

                    int errorCode;
                    ServerResponse response = ServerResponse.fromJson2(respStr, ServerResponse.class);
                    if (response != null) {
                        errorCode = response.errorCode;
                        // Only errorCode 2 counts as success; a network failure, a non-string
                        // result or a parse failure leaves success false.
                        success = errorCode == 2;
                    }
                }

                return success;
            }
        };
        task.addTask(taskBody);
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int index, String bodyType, Object result) {
                boolean removeSuc = (Boolean) result;
                if (removeSuc) {
                    // Beacon report
                    HashMap<String, String> map = new HashMap<>();
                    map.put("page_id", getPageName());
                    map.put("mod_id", "");
                    map.put("mod_name", "buttontools");
                    map.put("button_id", "comic_uncollection");
                    map.put("item_type", "comic");
                    map.put("item_id", String.valueOf(comicInfo.comicId));
                    map.put("context_type", "comic");
                    map.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("UnCollection", map);

                    WeComicsApp.getInstance().getNetClient()
                            .sendEvent(2, Long.valueOf(comicInfo.comicId), Boolean.valueOf(false));
                    showToast(R.string.remove_from_fav_suc);
                    isFavorited = false;

                    if (comicInfo != null) {
                        // Records the id as deleted in CollectionPresetModel.
                        CollectionPresetModel.addDeleted(new ArrayList<>(java.util.Collections.singletonList(comicInfo.comicId)));
                    }
                } else {
                    showToast(R.string.operation_failed);
                }

                // The result can arrive after the view is gone, so the button is re-enabled only
                // while attached.
                if (mViewAttached) {
                    collectionButton.setEnabled(true);
                }
            }
        });
        task.execBackgroundTask4(this, null, 0);
    }

    private boolean doAutoSub;

    /**
     * Loads the signed-in user's data for this comic, favourite state and read history, and posts
     * it under exec code 3.
     */
    private void refreshComments() {
        if (mBaseActivity == null) {
            return;
        }

        // Signed-out users skip the request: favourite state comes from FireMarkManager, and
        // hasRecommendations is set so the read button can proceed.
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            hasRecommendations = true;
            if (FireMarkManager.getInstance().containsComic(comicInfo.comicId)) {
                isFavorited = true;
                collectionButton.setText(R.string.favorited);
                collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
            }
            return;
        }

        // Already loaded; the login watcher clears chapterDetail to force a new request.
        if (chapterDetail != null) {
            return;
        }

        // The tag includes this instance's hash, so separate detail pages do not block each other;
        // a fragment still under the tag means a load is running.
        String tag = "BTF_CD_loadUserRelationWithThisComic#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return;
        }

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        BackgroundTaskFragment.BackgroundTaskBody body = new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                UserComicInfoResponse chapterList = null;
                if (result instanceof String) {
                    String respStr = (String) result;
                    doLogsMatter();

                    // The response is parsed into UserComicInfoResponse, whose collectionState and
                    // readHistory are used later.
                    UserComicInfoResponse sr = ServerResponse.fromJson2(respStr, UserComicInfoResponse.class);

                    // Signed-out users keep their favourite state locally.
                    if (sr != null && WeComicsApp.getInstance().getCurrentUser() == null && sr.collectionState != 2) {
                        // A signed-out user with the comic in FireMarkManager is reported as
                        // favourited.
                        if (FireMarkManager.getInstance().containsComic(comicInfo.comicId)) {
                            sr.collectionState = 2;
                        }
                    }

                    // Only errorCode 2 is passed on; anything else returns null, which
                    // onPostResult treats as no data.
                    if (sr != null && sr.errorCode == 2) {
                        chapterList = sr;
                    }
                }

                return chapterList;
            }
        };
        task.setTask(body);
        task.execBackgroundTask3(this, tag, 3);
    }

    /**
     * Decides after layout whether the description is cut off, and shows the toggle only when
     * there is more to show or an expanded text to collapse.
     */
    private void setupDescriptionToggle() {
        if (authorText == null) {
            return;
        }

        // Posted because the text has no Layout until it is laid out; if it is still null, the
        // runnable reposts itself on the text view.
        authorText.post(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the view is gone, so it checks attachment first.
                if (!mViewAttached) {
                    return;
                }

                Layout layout = chapterCountText.getLayout();
                if (layout != null) {
                    final int lineCount = layout.getLineCount();
                    final int maxLines = chapterCountText.getMaxLines();
                    if (lineCount > maxLines || (lineCount == maxLines && layout.getEllipsisCount(lineCount - 1) > 0)) {
                        authorText.setVisibility(View.VISIBLE);
                        hasLoaded = false;

                        authorText.setText(R.string.full_text);

                        authorText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Beacon report
                                HashMap<String, String> map = new HashMap<>();
                                map.put("page_id", getPageName());
                                map.put("mod_id", "");
                                map.put("mod_name", "description");
                                map.put("button_id", "description_more");
                                map.put("item_type", "comic");
                                map.put("item_id", String.valueOf(comicInfo.comicId));
                                map.put("context_type", "comic");
                                map.put("context_id", String.valueOf(comicInfo.comicId));
                                BeaconWrapper.trackEventWithParams("OnPageClick", map);

                                // Switches between 2 lines and no limit, keeping the toggle label
                                // in step.
                                if (hasLoaded) {
                                    chapterCountText.setMaxLines(2);
                                    authorText.setText(R.string.full_text);
                                    hasLoaded = false;
                                } else {
                                    chapterCountText.setMaxLines(Integer.MAX_VALUE);
                                    authorText.setText(R.string.collapse);
                                    hasLoaded = true;
                                }
                            }
                        });
                    } else {
                        // Already expanded: keep offering the collapse action.
                        if (maxLines == Integer.MAX_VALUE) {
                            authorText.setVisibility(View.VISIBLE);
                            hasLoaded = true;
                            authorText.setText(R.string.collapse);

                            authorText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Beacon report
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("page_id", getPageName());
                                    map.put("mod_id", "");
                                    map.put("mod_name", "description");
                                    map.put("button_id", "description_more");
                                    map.put("item_type", "comic");
                                    map.put("item_id", String.valueOf(comicInfo.comicId));
                                    map.put("context_type", "comic");
                                    map.put("context_id", String.valueOf(comicInfo.comicId));
                                    BeaconWrapper.trackEventWithParams("OnPageClick", map);

                                    if (hasLoaded) {
                                        chapterCountText.setMaxLines(2);
                                        authorText.setText(R.string.full_text);
                                        hasLoaded = false;
                                    } else {
                                        chapterCountText.setMaxLines(Integer.MAX_VALUE);
                                        authorText.setText(R.string.collapse);
                                        hasLoaded = true;
                                    }
                                }
                            });
                        } else {
                            // Short text with a 2-line limit needs no toggle.
                            authorText.setVisibility(View.GONE);
                        }
                    }
                    // Saves the current limit so a rebuilt view starts with the same line count.
                    itemViewType = chapterCountText.getMaxLines();
                } else {
                    chapterCountText.post(this);
                }
            }
        });
    }

    /**
     * Joins the trimmed artist names with ", ". Example: [" A", "B "] gives "A, B". A missing or
     * empty list gives the unknown-author string.
     */
    private String buildAuthorText() {
        ArrayList<String> authors = comicItem != null ? comicItem.artistNames : null;
        if (authors == null) {
            return getStringSafe(R.string.author_unknown);
        }

        final int authorCount = authors.size();
        if (authorCount == 0) {
            return getStringSafe(R.string.author_unknown);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < authorCount; i++) {
            sb.append(authors.get(i).trim());
            if (i != authorCount - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * Writes at most the first three tag names, each prefixed with "#", separated by four spaces.
     * Example: [action, drama] gives "#action    #drama". A missing or empty list gives the
     * unknown-tag string.
     */
    private String buildTagsText() {
        ArrayList<ComicListResponse2.ComicInfo.ComicTag> tags = comicItem != null ? comicItem.tags : null;
        if (tags == null) {
            return getStringSafe(R.string.tag_unknown);
        }

        final int tagCount = tags.size();
        if (tagCount == 0) {
            return getStringSafe(R.string.tag_unknown);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tagCount && i < 3; i++) {
            sb.append("#");
            sb.append(tags.get(i).name);
            if (i != tagCount - 1) {
                sb.append("    ");
            }
        }

        return sb.toString();
    }

    /**
     * Uses each update value as an index into the DayOfWeek string array and joins the names with
     * ", ". An empty result means no schedule, and setupStatusBadge then hides the line.
     */
    private String buildWeekdayText() {
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> updates = comicItem != null ? comicItem.updates : null;
        if (updates != null) {
            int size = updates.size();
            if (size > 0) {
                String[] daysOfWeek = getResources().getStringArray(R.array.DayOfWeek);
                for (int i = 0; i < size; i++) {
                    sb.append(daysOfWeek[updates.get(i)]);
                    if (i != size - 1) {
                        sb.append(", ");
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Loads ids of chapters this user owns and posts them under exec code 7. Signed-out users get
     * an empty list without a request, which counts as loaded and lets chapter rows appear.
     */
    private void refreshChapters() {
        if (mBaseActivity == null) {
            return;
        }

        // Already loaded; the login watcher clears addedCommentIds to force a reload.
        if (addedCommentIds != null) {
            return;
        }

        String tag = "BTF_CD_LoadPurchasedChapters#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return;
        }

        // Set before the task starts so the grid shows the loading row until the result returns.
        chapterListStatus = 1;

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        BackgroundTaskFragment.BackgroundTaskBody body = new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return new ArrayList<Long>();
                }

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/android/getChapterBuyList/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                ArrayList<Long> chapterList = null;
                if (result instanceof String) {
                    String respStr = (String) result;
                    if (doLogsMatter()) {
                        logI("Resp(v1/Pay/android/getChapterBuyList) = " + respStr);
                    }

                    ChapterBuyStateResponse cr = ServerResponse.fromJson2(respStr, ChapterBuyStateResponse.class);
                    if (cr != null && cr.errorCode == 2) {
                        // Written on the background thread; the sort header reads it after
                        // onPostResult rebinds.
                        isAllUnlocked = cr.allUnlocked;
                        // Temporarily unlocked chapter ids are merged into the owned list, so
                        // those chapters show as unlocked.
                        cr.boughtChapterIds.addAll(cr.tempUnlockChapterIds);
                        chapterList = cr.boughtChapterIds;
                    }
                }

                return chapterList;
            }
        };
        task.setTask(body);
        task.execBackgroundTask3(this, tag, 7);
    }

    private void setupComicBasicInfoViews() {
        // All header text comes from comicItem, so nothing is filled until the detail arrives.
        if (comicItem != null) {
            String author = buildAuthorText();
            // An empty author string hides the author line.
            if (author.length() > 0) {
                authorText2.setVisibility(View.VISIBLE);
                authorText2.setText(getStringSafe(R.string.fmt_by_some_author, author));
            } else {
                authorText2.setVisibility(View.GONE);
            }

            descriptionText.setText(buildTagsText());

            chapterCountText.setText(comicItem.briefIntro);
            // Runs after the text is set, because the toggle depends on the new line count.
            setupDescriptionToggle();

            // The three counts are formatted through AppUtils.formatCount.
            freshnessText.setText(AppUtils.formatCount(comicItem.pgvCount));
            favoriteCountText.setText(AppUtils.formatCount(comicItem.collectCount));
            commentCountText.setText(AppUtils.formatCount(comicItem.commentCount));
        } else {
            if (doLogsMatter()) {
                logI("setupComicBasicInfoViews() called, but mRetrievedComicItem = null");
            }
        }
    }

    /**
     * Sizes the notification panel and the extra-activity container by their layout heights; both
     * stay at 0 unless the detail is fresh and has at least one limited activity.
     */
    private void setupLimitedActivities() {
        ViewGroup.LayoutParams activityParams = notificationPanel.getLayoutParams();
        ViewGroup.LayoutParams chapterContainerParams = chapterContainer.getLayoutParams();

        // Heights start at 0, so every early return hides both.
        activityParams.height = 0;
        chapterContainerParams.height = 0;

        if (!chaptersUpdated || comicItem == null || comicItem.limitedActivities == null) {
            notificationPanel.setLayoutParams(activityParams);
            chapterContainer.setLayoutParams(chapterContainerParams);
            return;
        }

        final int activityCount = comicItem.limitedActivities.size();
        if (activityCount == 0) {
            notificationPanel.setLayoutParams(activityParams);
            chapterContainer.setLayoutParams(chapterContainerParams);
            return;
        }

        final int activityItemHeight = getDimension(R.dimen.comic_limited_activity_height);
        // Example: 3 activities with item height 40 give a panel of 40 and a container of 2 * (40
        // + 1) = 82.
        activityParams.height = activityItemHeight;
        // The first activity shows in the header row; the rest stack below, each with a 1px divider.
        chapterContainerParams.height = (activityCount > 1 ? activityCount - 1 : 0) * (activityItemHeight + 1);
        // Extra rows are built only while the container is empty; later calls only resize it.
        if (activityCount > 1 && chapterContainer.getChildCount() == 0) {
            int horizontalPadding = getDimension(R.dimen.comic_limited_activity_horizontal_padding);
            // Starts at index 1 because the first activity is shown in the notification panel.
            for (int i = 1; i <= activityCount - 1; i++) {
                final ComicListResponse2.ComicInfo.LimitedActivity activity = comicItem.limitedActivities.get(i);
                View divider = new View(mBaseActivity);
                divider.setBackgroundColor(Color.WHITE);
                chapterContainer.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

                AppCompatTextView activityView = new AppCompatTextView(mBaseActivity);
                activityView.setText(activity.title);
                activityView.setGravity(Gravity.CENTER_VERTICAL);
                activityView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                activityView.setMaxLines(1);
                activityView.setEllipsize(TextUtils.TruncateAt.END);
                activityView.setTextColor(getColor(R.color.fg_text_comic_activity));
                activityView.setTextSize(13f);

                Drawable activityIcon = getDrawable(R.drawable.ic_time);
                activityIcon.setBounds(0, 0, activityIcon.getIntrinsicWidth(), activityIcon.getIntrinsicHeight());
                activityView.setCompoundDrawablePadding(getDimension(R.dimen.dimen_8dp));
                activityView.setCompoundDrawables(activityIcon, null, null, null);
                chapterContainer.addView(activityView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activityItemHeight));
            }
        }

        final ComicListResponse2.ComicInfo.LimitedActivity activity = comicItem.limitedActivities.get(0);
        // The countdown start value is endTime minus nowTime, both from the first activity, cast
        // to int.
        long endTime = activity.endTime;
        long nowTime = activity.nowTime;
        int nowSec = (int) (endTime - nowTime);
        // An activity already over shows only its title.
        if (nowSec <= 0) {
            limitedActivityText.setText(activity.title);
        } else {
            // A counter from an earlier call is reused: once finished it shows the title alone;
            // while running it shows the remaining value at once, so no second counter is started.
            if (timeCounter != null && timeCounter.isFinished()) {
                limitedActivityText.setText(activity.title);
            } else if (timeCounter != null) {
                SpanAppendBuilder builder = new SpanAppendBuilder();
                builder.append(activity.title);
                builder.append(' ');
                builder.append(formatCountDown(timeCounter.getRemainingValue()),
                        new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                limitedActivityText.setText(builder);
            } else {
                timeCounter = new TimeCounter();
                // Counts between 0 and the remaining value; each update rebuilds the title with a
                // bold countdown, but only while the view is attached.
                timeCounter.setValues2(0, nowSec);
                timeCounter.setListener(new TimeCounter.TimerListenerAdapter() {
                    @Override
                    public void onValueUpdated(int currValue, int nextValue) {
                        if (mViewAttached) {
                            SpanAppendBuilder newBuilder = new SpanAppendBuilder();
                            newBuilder.append(activity.title);
                            newBuilder.append(' ');
                            newBuilder.append(formatCountDown(nextValue),
                                    new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            limitedActivityText.setText(newBuilder);
                        }
                    }
                });
                // The counter is paused and resumed in onVisibleChanged.
                timeCounter.start2();
            }
        }

        notificationPanel.setLayoutParams(activityParams);
        chapterContainer.setLayoutParams(chapterContainerParams);
    }

    /**
     * The active tab gets the main text colour and the indicator under it; the other is grey with
     * no indicator.
     */
    private void updateTabIndicator() {
        Drawable indicator = getDrawable(R.drawable.ic_tab_indicator);
        indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
        if (currentTab == 0) {
            chaptersTabText.setTextColor(getColor(R.color.app_main_text_color));
            chaptersTabText.setCompoundDrawables(null, null, null, indicator);

            commentsTabText.setTextColor(getColor(R.color.app_main_text_color_grey));
            commentsTabText.setCompoundDrawables(null, null, null, null);
        } else {
            chaptersTabText.setTextColor(getColor(R.color.app_main_text_color_grey));
            chaptersTabText.setCompoundDrawables(null, null, null, null);

            commentsTabText.setTextColor(getColor(R.color.app_main_text_color));
            commentsTabText.setCompoundDrawables(null, null, null, indicator);
        }
    }

    private void setupStatusBadge() {
        String days = buildWeekdayText();
        // finishState 2 shows the end icon; otherwise the weekday schedule; with neither, the line
        // is invisible but keeps its space.
        if (comicItem != null && comicItem.finishState == 2) {
            Drawable statusIcon = getDrawable(R.drawable.ic_end);
            statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(), statusIcon.getIntrinsicHeight());
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setCompoundDrawables(statusIcon, null, null, null);
        } else if (days.length() > 0) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(days);
        } else {
            subtitleText.setVisibility(View.INVISIBLE);
        }
    }

    private void shareComic() {
        // Shares plain text through the system chooser; if it cannot start, the exception is
        // reported and the page keeps running.
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getStringSafe(R.string.share_text));
        sharingIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sharingIntent, null);
        try {
            startActivity(shareIntent);
        } catch (Exception ex) {
            CrashHelper.reportException(ex);
        }
    }
    /*
     ***********************************************************
     * Private methods.
     ***********************************************************
     */
    // Reports exposure of the items in the chapter list.
    private void reportChapterExposure() {
        // Walks adapter positions from the last upward, checking only bound recommendation cards.
        // Rows before the first card are skipped, and the walk stops at the first non-card row
        // after a card, so only the trailing run of cards is checked.
        int lastReturned = 0;
        int count = chapterAdapter.getItemCount();
        for (int i = count - 1; i >= 0; i--) {
            RecyclerView.ViewHolder vh = chapterList.findViewHolderForAdapterPosition(i);
            if (!(vh instanceof ChapterAdapter.RecommendViewHolder)) {
                if (lastReturned != 0) {
                    break;
                } else {
                    continue;
                }
            }
            ChapterAdapter.RecommendViewHolder rvh = (ChapterAdapter.RecommendViewHolder) vh;

            // Only items above the bottom bar count as exposed.
            locationBuffer[1] = Integer.MAX_VALUE;
            // The y coordinate is preset to MAX_VALUE before the lookup fills the buffer.
            rvh.coverView.getLocationInWindow(locationBuffer);
            // A card whose top lies within the bottom bar's height of the header's bottom counts
            // as hidden. Example: header 2000 tall, bottom bar 150, card top at 1900 gives 100 <=
            // 150, so it is skipped.
            if (headerView.getHeight() - locationBuffer[1] <= bottomBar.getHeight()) {
                lastReturned = 1;
                continue;
            }

            chapterAdapter.prepareItem(i);
            int type = chapterAdapter.viewType;
            int index = chapterAdapter.recommendIndex;
            switch (type) {
                case 6:
                    // The module report goes out once per show; resetAndLoad clears the flag.
                    if (!chapterRecommendExposed) {
                        chapterRecommendExposed = true;

                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030004");
                        evt.put("mod_name", "chapter_recommends");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("recommend_type", "chapters");
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }

                    ComicListResponse2.ComicInfo relCom = chapterList2.get(index);
                    // extraFlag marks a card already reported; resetAndLoad clears every card's
                    // flag so cards are reported again after the next show.
                    if (!relCom.extraFlag) {
                        relCom.extraFlag = true;
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("mod_name", "chapter_recommends");
                        evt.put("mod_id", "10030004");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(relCom.comicId));
                        // item_seq is 1-based: the first card, index 0, is reported as 1.
                        evt.put("item_seq", String.valueOf(index + 1));
                        evt.put("session_id", "10030004");
                        evt.put("recommend_type", "chapters");
                        BeaconWrapper.trackEventWithParams("OnView", evt);
                        if (doLogsMatter()) {
                            logE("Chapters 10030004 {" + (index + 1) + "} exposed.");
                        }
                    }
                    break;

                case 2:
                    if (!chaptersExposed) {
                        chaptersExposed = true;

                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030002");
                        evt.put("mod_name", "chapters");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }
                    break;
            }
            lastReturned = 1;
        }
    }

    // Reports exposure of the items in the comment list.
    private void reportCommentExposure() {
        // Same walk as reportChapterExposure over the comment grid's recommendation cards, with
        // the comment modules' ids.
        int lastReturned = 0;
        final int count = commentAdapter.getItemCount();
        for (int i = count - 1; i >= 0; i--) {
            RecyclerView.ViewHolder vh = commentRecycler.findViewHolderForAdapterPosition(i);
            if (!(vh instanceof CommentAdapter.RecommendViewHolder)) {
                if (lastReturned != 0) {
                    break;
                } else {
                    continue;
                }
            }
            CommentAdapter.RecommendViewHolder rvh = (CommentAdapter.RecommendViewHolder) vh;

            // Only items above the bottom bar count as exposed.
            locationBuffer[1] = Integer.MAX_VALUE;
            rvh.coverView.getLocationInWindow(locationBuffer);
            if (headerView.getHeight() - locationBuffer[1] <= bottomBar.getHeight()) {
                lastReturned = 1;
                continue;
            }

            commentAdapter.refreshItem(i);
            int type = commentAdapter.viewType;
            int index = commentAdapter.pendingIndex;
            switch (type) {
                case 6:
                    if (!commentRecommendExposed) {
                        commentRecommendExposed = true;

                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030006");
                        evt.put("mod_name", "comment_recommends");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("recommend_type", "comments");
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }

                    // pendingIndex was just set by refreshItem for position i and indexes
                    // commentList.
                    ComicListResponse2.ComicInfo relCom = commentList.get(index);
                    if (!relCom.extraFlag) {
                        relCom.extraFlag = true;
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("mod_name", "comment_recommends");
                        evt.put("mod_id", "10030006");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(relCom.comicId));
                        evt.put("item_seq", String.valueOf(index + 1));
                        evt.put("session_id", "10030006");
                        evt.put("recommend_type", "comments");
                        BeaconWrapper.trackEventWithParams("OnView", evt);
                        if (doLogsMatter()) {
                            logE("Comments 10030004 {" + (index + 1) + "} exposed.");
                        }
                    }
                    break;

                case 2:
                    if (!commentsExposed) {
                        commentsExposed = true;
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030003");
                        evt.put("mod_name", "comments");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }
                    break;
            }
            lastReturned = 1;
        }
    }

    private void reportDescriptionExposure() {
        // Needs the detail loaded and reports once per show; onVisibleChanged clears the flag on
        // hide.
        if (comicItem != null && !descriptionExposed) {
            descriptionExposed = true;
            HashMap<String, String> evt = new HashMap<>();
            evt.put("page_id", getPageName());
            evt.put("mod_id", "10030001");
            evt.put("mod_name", "description");
            evt.put("item_type", "comic");
            evt.put("item_id", String.valueOf(comicInfo.comicId));
            evt.put("context_type", "comic");
            evt.put("context_id", String.valueOf(comicInfo.comicId));
            BeaconWrapper.trackEventWithParams("OnPageMod", evt);
        }
    }

    /**
     * Checks whether the intercept popup should be shown when the user leaves this page.
     * @return true if the popup was brought up.
     */
    private boolean checkInterceptionPopup() {
        if (doLogsMatter()) { logI("checkInterceptionPopup()."); }

        PopupListConfig.PopupItem popupItem = null;

        // A missing first-open time defaults to 0, which puts now minus 0 far past one day, so the
        // user counts as old.
        long firstOpenTime = SharedPrefs.getLong("_first_open_time", 0L);
        boolean isNewUser = System.currentTimeMillis() - firstOpenTime < DateUtils.DAY_IN_MILLIS;
        if (isNewUser) {
            if (doLogsMatter()) { logI("New user(app was installed in less than 24 hours)"); }

            // The popup list is read under the data manager's lock; the first item with position 2
            // and type 2 is taken.
            synchronized (StaticDataManager.getInstance().getLock()) {
                PrivilegeListData data = StaticDataManager.getInstance()
                        .getPopupInfo(WeComicsApp.getInstance().getLocaleTag());
                if (data != null && data.items != null) {
                    for (PopupListConfig.PopupItem item : data.items) {
                        if (item.popupPosition == 2 && item.popupType == 2) {
                            popupItem = item;
                            break;
                        }
                    }
                }
            }
        } else {
            if (doLogsMatter()) { logI("Old user(app has been installed more than a day)"); }
        }

        // Popup item not found, do nothing.
        if (popupItem == null) {
            if (doLogsMatter()) { logI("Target popup item was not found."); }
            return false;
        } else {
            if (doLogsMatter()) { logI("Target popup item was found."); }
        }

        // The user has opened a chapter, reset the counter.
        if (chapterOpened) {
            if (doLogsMatter()) {
                logI("Has entered into comic preview page, reset intercept flag.");
            }
            // Opening a chapter before leaving resets the count to 0, so the three leaves must
            // happen again.
            SharedPrefs.putInt2("_enter_cd_page_num", 0);
            return false;
        }

        // Count the leavings without reading, the popup comes up on the third one.
        int enterCdPageNum = SharedPrefs.getInt("_enter_cd_page_num", 0);
        // Example: a stored count of 0 or 1 becomes 1 or 2 with no popup; a count of 2 becomes 3
        // and the popup shows; from 3 on it never shows again until a chapter is opened before
        // leaving.
        if (enterCdPageNum >= 3) {
            if (doLogsMatter()) {
                logI("Popup already showed in comic details page for this user.");
            }
            return false;
        } else {
            if (doLogsMatter()) {
                logI("Unexpected leaving, total count = " + (enterCdPageNum + 1));
            }
            SharedPrefs.putInt2("_enter_cd_page_num", enterCdPageNum + 1);

            // Bring up popup.
            if (enterCdPageNum + 1 < 3) {
                return false;
            } else {
                if (doLogsMatter()) { logI("Bring up intercept popup window."); }

                // The counter is already at 3 at this point. While an intercept popup is already
                // showing, the popup is skipped but the counter stays used up.
                FragmentManager popupFm = getFragmentManager();
                if (popupFm != null && popupFm.findFragmentByTag("ComicPreviewPopup") != null) {
                    return false;
                }

                Bundle args = new Bundle();
                args.putParcelable("_pp_item", popupItem);
                // The popup receives the chosen item as a parcelable.
                openPreviewPopup(args);
                return true;
            }
        }
    }

    /**
     * Updates the read button with the reading progress.
     */
    private void updateReadButton() {
        // The button waits for both the user info and the detail; without chapters there is
        // nothing to open.
        if (!hasRecommendations) {
            return;
        }

        if (!descExpanded) {
            return;
        }

        if (chapterItems == null) {
            return;
        }

        if (chapterItems.size() <= 0) {
            return;
        }

        // From here on the button has something to open, so it is enabled.
        readButton.setEnabled(true);

        // Local history comes first; chapterId -1 there means no progress recorded.
        UserSession session = WeComicsApp.getInstance().getUserSession()
                .findHistory(comicInfo.comicId);
        if (session != null) {
            if (session.userProfile != null) {
                if (session.userProfile.chapterId != -1) {
                    continueChapterId = session.userProfile.chapterId;
                    lastReadSeqNo = session.userProfile.chapterSeqno;
                    readButton.setTag(Integer.valueOf(3));
                    readButton.setText(getStringSafe(
                            R.string.fmt_read_to_chapter_number,
                            session.userProfile.chapterSeqno));
                    return;
                }
            }
        }

        // Then the server's read history, where chapterId -1 also means none.
        if (chapterDetail != null) {
            if (chapterDetail.readHistory != null) {
                if (chapterDetail.readHistory.chapterId != -1) {
                    continueChapterId = chapterDetail.readHistory.chapterId;
                    lastReadSeqNo = chapterDetail.readHistory.chapterNumber;
                    readButton.setTag(Integer.valueOf(3));
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number,
                            chapterDetail.readHistory.chapterNumber));
                    return;
                }
            }
        }

        // No history anywhere: tag 2 opens the first chapter in server order.
        readButton.setText(R.string.read_now);
        readButton.setTag(Integer.valueOf(2));
        continueChapterId = chapterItems.get(0).chapterId;
        lastReadSeqNo = chapterItems.get(0).seqNo;
    }

    // Clean mark.
    private void cleanUpdatedMark() {
        // Sent once on the shared pool without a task fragment; the response is only logged and
        // nothing else depends on it.
        ThreadPools.executor.execute(() -> {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/UserComic/cleanUpdatedMark");
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());

            HashMap<String, Object> params = new HashMap<>();
            // The comic id is sent as comic_id in a POST.
            params.put("comic_id", comicInfo.comicId);
            builder.setParams(params);

            HttpCall call = builder.build();
            ResponseParser parser = new ResponseParser(call.execute2());
            Object result = parser.parse();
            if (result instanceof String) {
                String content = (String) result;
                if (doLogsMatter()) { logI("Resp(v1/UserComic/cleanUpdatedMark) = " + content); }
            }
        });
    }

    /**
     * Resets the chapter and comment adapters.
     */
    private void resetLists() {
        // Recounts both adapters and clears flags so exposures are reported again on the next
        // show.
        chapterAdapter.resetAndLoad();
        commentAdapter.resetAndRefresh();
    }

    /**
     * Release ui components to save memory.
     */
    private void releaseViews() {
        // Called from the exit transition listener once every started transition has ended, after
        // the adapters are detached.
        headerView = null;
        coverLayout = null;
        coverImage = null;
        titleText = null;
        descriptionText = null;
        subtitleText = null;
        bottomBar2 = null;
        hintText = null;
        favoriteIcon = null;
        downloadButton = null;
        shareButton = null;
        setupDescriptionToggle = null;
        limitedActivityText = null;
        descLayout = null;
        chapterContainer = null;
        chapterCountText = null;
        authorText = null;
        authorText2 = null;
        freshnessText = null;
        favoriteCountText = null;

        commentCountText = null;
        tabLayout = null;
        chaptersTabText = null;
        commentsTabText = null;
        contentPager = null;
        chapterList = null;
        chapterAdapter = null;
        sortButton = null;
        commentRecycler = null;
        commentAdapter = null;
        bottomBar = null;
        collectionButton = null;
        readButton = null;
    }

    private void loadComicDetail(final boolean forceReload) {
        // Fetches the comic detail and its chapter list from one response and posts a ChapterGroup
        // under exec code 4.
        if (mBaseActivity == null) {
            logE("loadCurrentComicItem(), activity null.");
            return;
        }

        // With data present only a forced reload proceeds; the cached-then-network path relies on
        // forceReload.
        if (comicItem != null && !forceReload) {
            logE("loadCurrentComicItem(), data already there.");
            return;
        }

        String taskName = "BTF_CD_loadCurrentComicItem#" + Integer.toHexString(hashCode());
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(taskName) != null) {
            logE("loadCurrentComicItem(), a task is already running.");
            return;
        }

        // Status 1 shows the loading row while chapterItems is still null.
        chapterListType = 1;

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                ChapterGroup group = new ChapterGroup();
                // Starts as type 3, so any failure returns "otherwise".
                group.chapterId = 3;

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comic/getDetail/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                // Same request attribute mechanism as the comment and recommendation requests,
                // each with its own value.
                builder.putAttribute("_id", Integer.valueOf(6));
                // forceReload selects networkOnly and a normal load selects cacheFirst.
                if (forceReload) {
                    builder.setCachePolicy(RequestTag.networkOnly);
                } else {
                    builder.setCachePolicy(RequestTag.cacheFirst);
                }

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                // fromCache is taken from the parser before parsing and decides whether
                // onPostResult follows up with a network reload.
                group.fromCache = parser.isFromCache();
                Object result = parser.parse();
                if (result instanceof String) {
                    String content = (String) result;
                    if (doLogsMatter()) {
                        if (!parser.isFromCache()) {
                            logI("Resp(v2/Comic/getDetail) = " + content);
                        }
                        logI("Resp(v2/Comic/getDetail), from cache = " + parser.isFromCache());
                    }

                    Exception[] err = new Exception[1];
                    // The same body is parsed twice, once per response class, because detail and
                    // chapter list come in one response; each parse reports its own error.
                    ComicInfoResponse comicDetail = (ComicInfoResponse) ServerResponse
                            .parseJsonInternal(content, ComicInfoResponse.class,
                                    false, getLogTag(), err);
                    Exception[] err2 = new Exception[1];
                    ChapterListResponse chapterInfo = (ChapterListResponse) ServerResponse
                            .parseJsonInternal(content, ChapterListResponse.class,
                                    false, getLogTag(), err2);
                    if (doLogsMatter()) {
                        if (err[0] != null) {
                            logI("Inflate to ServerComicsItemDetailsResp object failed, msg: " +
                                    err[0]);
                        }

                        if (err2[0] != null) {
                            logI("Inflate to ServerChapterListResp object failed, msg: " + err2[0]);
                        }
                    }

                    // Both parses must succeed. errorCode 2 gives type 1 with data; above 1000
                    // gives type 2 with the server's message; anything else stays type 3.
                    if (comicDetail != null && chapterInfo != null) {
                        if (comicDetail.errorCode == 2) {
                            group.chapterId = 1;
                            group.comic = comicDetail;
                            group.chapterInfo = chapterInfo;
                        }else if (comicDetail.errorCode > 1000) {
                            // Error with a message for the user.
                            group.chapterId = 2;
                            group.message = comicDetail.message;
                        }
                    }
                } else {
                    if (doLogsMatter()) {
                        logI("Resp(v2/Comic/getDetail) failed, wrapped object = " + result);
                        logI("Resp(v2/Comic/getDetail) failed, from cache = " +
                                parser.isFromCache());
                    }
                }

                return group;
            }
        });
        task.execBackgroundTask3(this, taskName, 4);
    }

    // Model.
    private static class ChapterGroup {
        /**
         * Whether the response came from the cache; cached data is followed by a network-only
         * reload.
         */
        boolean fromCache;

        /**
         * Result type.
         * 1: Server returned data.
         * 2: Server returned errorCode > 1000.
         * 3: Otherwise.
         */
        int chapterId;

        /**
         * Comic instance.
         */
        ComicInfoResponse comic;

        /**
         * Chapter list.
         */
        ChapterListResponse chapterInfo;

        /**
         * Error message from the server.
         */
        String message;
    }

    // Comic collection.
    private void addToCollection() {
        // Disabled until the task returns, so repeated taps do not send a second request.
        collectionButton.setEnabled(false);

        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder req = new RequestBuilder();
                req.setUrl("v1/Comic/collection/add");
                req.setMethod("POST");
                req.setHeaders(CommonHeaders.getInstance());

                HashMap<String, Object> params = new HashMap<>();
                // The add request sends a single comic_id, while the delete request sends
                // comic_id_list as a JSON array.
                params.put("comic_id", comicInfo.comicId);
                req.setParams(params);

                HttpCall call = req.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                if (result instanceof String) {
                    String content = (String) result;
                    if (doLogsMatter()) { logI("Resp(v1/Comic/collection/add) = " + content); }

                    final ServerResponse resp = ServerResponse.fromJson2(content,
                            ServerResponse.class);
                    if (resp != null) {
                        if (resp.errorCode == 2) {
                            return Boolean.TRUE;
                        }
                    }
                }

                return Boolean.FALSE;
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int taskId, String exception, Object result) {
                // Only errorCode 2 gives true; every other path returns false.
                boolean done = (boolean) result;
                if (done) {
                    HashMap<String, String> evt = new HashMap<>();
                    evt.put("page_id", getPageName());
                    evt.put("mod_id", "10030005");
                    evt.put("mod_name", "buttontools");
                    evt.put("button_id", "comic_collection");
                    evt.put("item_type", "comic");
                    evt.put("item_id", String.valueOf(comicInfo.comicId));
                    evt.put("context_type", "comic");
                    evt.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("OnCollection", evt);

                    // Send notification.
                    WeComicsApp.getInstance().getNetClient().sendEvent(
                            2, Long.valueOf(comicInfo.comicId), Boolean.valueOf(true));

                    // favoriteStateListener sets isFavorited and the button look when the event
                    // above arrives.
                    showToast(R.string.add_to_fav_suc);
                } else {
                    showToast(R.string.operation_failed);
                }

                // The button and the push prompt need the view, so both wait for attachment.
                if (mViewAttached) {
                    collectionButton.setEnabled(true);
                    if (done) {
                        // After a successful add, OpenPushChecker decides whether to check the
                        // push notification state.
                        OpenPushChecker checker = new OpenPushChecker();
                        if (checker.shouldCheckPushState(true)) {
                            checker.checkPushState(mBaseActivity);
                        }
                    }
                }
            }
        });
        taskFragment.execBackgroundTask4(this, null /* name */, 0);
    }

    // Reports exposure of the visible list items of the current tab.
    private void checkExposure() {
        // Exposure is checked only while visible and with the pager idle; during a swipe the
        // cards' positions are still moving.
        if (!mIsVisibleToUser) {
            return;
        }

        if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        reportDescriptionExposure();
        // Only the list on the current tab is checked.
        if (currentTab == 0) {
            reportChapterExposure();
        } else {
            reportCommentExposure();
        }
    }

    /*
     ***********************************************************
     * Private static methods.
     ***********************************************************
     */
    private static String actionName(int action) {
        // Readable touch action names for DescBehavior's logs; other actions print as their number
        // in brackets.
        if (action == MotionEvent.ACTION_DOWN) {
            return "Down";
        } else if (action == MotionEvent.ACTION_MOVE) {
            return "Move";
        } else if (action == MotionEvent.ACTION_UP) {
            return "Up";
        } else if (action == MotionEvent.ACTION_CANCEL) {
            return "Cancel";
        } else {
            return "[" + action + "]";
        }
    }
    /**
     * Fetches page 1 of the hottest comments and, for signed-in users, their like states in a
     * second request, then posts a ChapterGroupState under exec code 5.
     */
    private void loadComments(final boolean refresh) {
        if (mBaseActivity == null) {
            return;
        }
        // With comments present only a refresh proceeds; the cache follow-up in onPostResult uses
        // refresh.
        if (comments != null && !refresh) {
            // data are loaded, use directly
            return;
        }

        final String tag = "BTF_CD_loadComments#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return; // loading is not complete
        }

        // Status 1 shows the loading row while comments is still null.
        commentPage = 1;
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                int i;
                final ChapterGroupState result = new ChapterGroupState();

                // load hottest comments
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Comment/getList/hottest/comic_id/" + comicInfo.comicId + "/chapter_id/0/page/" + 1);
                builder.setHeaders(CommonHeaders.getInstance());
                builder.putAttribute("_id", 15);
                // REFRESH for the follow-up after cached data, CACHE for the first load.
                if (refresh) {
                    builder.setCachePolicy(RequestTag.REFRESH);
                } else {
                    builder.setCachePolicy(RequestTag.CACHE);
                }

                final HttpCall call = builder.build();
                final ResponseParser parser = new ResponseParser(call.execute2());
                result.fromCache = parser.isFromCache();
                final Object obj = parser.parse();
                CommentListResponse rsp = null;
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (doLogsMatter()) {
                        logI("Resp(v1/Comment/getList/hottest), from cache = " + parser.isFromCache());
                    }
                    rsp = ServerResponse.fromJson2(json, CommentListResponse.class);
                    // A failed parse or any errorCode other than 2 is treated as no response.
                    if (rsp == null || rsp.errorCode != 2) {
                        rsp = null;
                    }
                }

                if (rsp != null) {
                    ArrayList<ChapterGroup2> list = new ArrayList<>();
                    final int count = rsp.comments.size();
                    // An empty list is still a change; the adapter then shows the empty notice
                    // instead of the error row.
                    if (count == 0) {
                        result.hasChanged = true;
                        result.comments = list;
                        return result;
                    }

                    UserProfile profile = WeComicsApp.getInstance().getCurrentUser();
                    // Signed-out users get state 1 for every comment without the like request.
                    if (profile == null) {
                        for (i = 0; i < count; i++) {
                            ChapterGroup2 item = new ChapterGroup2();
                            item.comment = rsp.comments.get(i);
                            item.chapterStatus = new LikeStateResponse2.LikeState();
                            item.chapterStatus.commentId = item.comment.commentId;
                            item.chapterStatus.state = 1;
                            list.add(item);
                        }

                        result.hasChanged = true;
                        result.comments = list;
                        return result;
                    }

                    builder = new RequestBuilder();
                    builder.setMethod("POST");
                    builder.setUrl("v1/Comment/likeList");
                    builder.setHeaders(CommonHeaders.getInstance());
                    // Comment ids are sent as a JSON array string in comment_id_list.
                    JSONArray index = new JSONArray();
                    for (i = 0; i < count; i++) {
                        index.put(rsp.comments.get(i).commentId);
                    }
                    HashMap<String, Object> params3 = new HashMap<>();
                    params3.put("comment_id_list", index.toString());
                    builder.setParams(params3);
                    builder.putAttribute("_id", 16);
                    final HttpCall likeState = builder.build();
                    final Object obj3 = new ResponseParser(likeState.execute2()).parse();
                    if (obj3 instanceof String) {
                        String likeJson = (String) obj3;
                        if (doLogsMatter()) {
                            logI("Resp(v1/Comment/likeList) = " + likeJson);
                        }
                        LikeStateResponse2 likeRsp = ServerResponse.fromJson2(likeJson, LikeStateResponse2.class);
                        // If the like request fails, hasChanged stays false and the parsed
                        // comments are dropped, so the previous list stays.
                        if (likeRsp != null && likeRsp.errorCode == 2) {
                            final int cLikeState = likeRsp.likes.size();
                            for (i = 0; i < count; i++) {
                                ChapterGroup2 pt = new ChapterGroup2();
                                pt.comment = rsp.comments.get(i);
                                boolean hasLikeState = false;
                                int k = 0;
                                // Linear search per comment: n comments and m states cost up to n
                                // * m comparisons.
                                while (k < cLikeState) {
                                    final LikeStateResponse2.LikeState l = likeRsp.likes.get(k);
                                    if (l.commentId == pt.comment.commentId) {
                                        pt.chapterStatus = l;
                                        hasLikeState = true;
                                        break;
                                    }
                                    k++;
                                }

                                // A comment the server returned no state for gets state 1, so
                                // every ChapterGroup2 leaves here with a non-null likeState.
                                if (!hasLikeState) {
                                    pt.chapterStatus = new LikeStateResponse2.LikeState();
                                    pt.chapterStatus.commentId = pt.comment.commentId;
                                    pt.chapterStatus.state = 1;
                                }

                                list.add(pt);
                            }

                            result.hasChanged = true;
                            result.comments = list;
                        }
                    }
                }

                return result;
            }
        });
        btf.execBackgroundTask3(this, tag, 5);
    }
    /**
     * Fetches the comment tab's recommendations and posts a ComicTabState under exec code 2.
     */
    private void loadCommentRecommendations(final boolean refresh) {
        if (mBaseActivity == null) {
            return;
        }
        // With recommendations present only a refresh proceeds.
        if (commentList != null && !refresh) {
            // data are loaded, use directly
            return;
        }

        final String tag = "BTF_CD_loadCommentRecommendations#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return; // loading is not complete
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comment/getComicRecommend/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                if (refresh) {
                    builder.setCachePolicy(RequestTag.REFRESH);
                } else {
                    builder.setCachePolicy(RequestTag.CACHE);
                }

                final HttpCall call = builder.build();
                final ResponseParser parser = new ResponseParser(call.execute2());
                final ComicTabState result = new ComicTabState();
                result.fromCache = parser.isFromCache();
                final Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (doLogsMatter()) {
                        logI("Resp(v2/Comment/getComicRecommend), from cache = " + result.fromCache);
                    }
                    ComicListResponse2 rsp = ServerResponse.fromJson2(json, ComicListResponse2.class);
                    // Only errorCode 2 counts; otherwise hasChanged stays false and onPostResult
                    // keeps the old list.
                    if (rsp != null && rsp.errorCode == 2) {
                        result.hasChanged = true;
                        result.comics = rsp;
                    }
                }

                return result;
            }
        });
        btf.execBackgroundTask3(this, tag, 2);
    }

    private String formatCountDown(final long duration) {
        // Entry 0 decides the format: when it is 0, entries 1 to 3 fill the short format;
        // otherwise all four fill the format with days.
        int[] arr = AppUtils.splitDuration(duration);
        String timeStr;
        if (arr[0] == 0) {
            timeStr = getStringSafe(R.string.fmt_time_count_down, arr[1], arr[2], arr[3]);
        } else {
            timeStr = getStringSafe(R.string.fmt_time_count_down_with_days, arr[0], arr[1], arr[2], arr[3]);
        }

        return timeStr;
    }

    /**
     * Fetches the chapter tab's recommendations and posts a ComicTabState under exec code 1.
     */
    private void loadComicRecommendations(final boolean refresh) {
        if (mBaseActivity == null) {
            return;
        }
        if (chapterList2 != null && !refresh) {
            // data are loaded, use directly
            return;
        }

        final String tag = "BTF_CD_loadComicRecommendations#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return; // loading is not complete
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comic/getComicRecommend/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                // The chapter tab's request carries a request attribute; the comment tab's does
                // not.
                builder.putAttribute("_id", 30);
                if (refresh) {
                    builder.setCachePolicy(RequestTag.REFRESH);
                } else {
                    builder.setCachePolicy(RequestTag.CACHE);
                }

                final HttpCall call = builder.build();
                final ResponseParser parser = new ResponseParser(call.execute2());
                final ComicTabState result = new ComicTabState();
                result.fromCache = parser.isFromCache();
                final Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (doLogsMatter()) {
                        logI("Resp(v2/Comic/getComicRecommend), from cache = " + parser.isFromCache());
                    }
                    ComicListResponse2 rsp = ServerResponse.fromJson2(json, ComicListResponse2.class);
                    if (rsp != null && rsp.errorCode == 2) {
                        result.hasChanged = true;
                        result.comics = rsp;
                    }
                }

                return result;
            }
        });
        btf.execBackgroundTask3(this, tag, 1);
    }

    private void openPreviewPopup(Bundle arguments) {
        // Adds the popup over this page with no transitions and no back-stack entry, under the tag
        // that checkInterceptionPopup looks up before showing another.
        BaseFragment.FragmentLauncher fl2 = new BaseFragment.FragmentLauncher(this);
        fl2.setFragmentClass(InterceptPopupFragment.class);
        fl2.setTag("ComicPreviewPopup");
        fl2.setArguments(arguments);
        fl2.setEnterTransition(null);
        fl2.setExitTransition(null);
        fl2.setCover(false);
        fl2.setReplace(false);
        fl2.setCommitNow(true);
        fl2.setAddToBackStack(false);
        fl2.build();
    }

    private TextView lastUpdateText;

    /**
     * Login and network are checked before any request. The result returns as a ChapterState under
     * exec code 6; the task has no tag, so each tap starts its own request.
     */
    private void likeComment(final long commentId, final boolean like) {
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            launchActivityWithFragment(LoginFragment.class);
            return;
        }

        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                final ChapterState state = new ChapterState();
                state.commentId = commentId;
                // The requested state is carried back so onPostResult applies exactly what was
                // asked for.
                state.expanded = like;

                RequestBuilder builder = new RequestBuilder();
                // like picks the add endpoint, otherwise the delete endpoint; both POST the
                // comment id.
                if (like) {
                    builder.setUrl("v1/Comment/like/add");
                } else {
                    builder.setUrl("v1/Comment/like/del");
                }
                builder.setMethod("POST");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                builder.setParams(params);
                builder.setHeaders(CommonHeaders.getInstance());

                final HttpCall call = builder.build();
                final Object obj = new ResponseParser(call.execute2()).parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (like) {
                        if (doLogsMatter()) {
                            logI("Resp(v1/Comment/like/add) = " + json);
                        }
                    } else {
                        if (doLogsMatter()) {
                            logI("Resp(v1/Comment/like/del) = " + json);
                        }
                    }
                    ServerResponse rsp = ServerResponse.fromJson2(json, ServerResponse.class);
                    if (rsp != null && rsp.errorCode == 2) {
                        HashMap<String, String> attrs = new HashMap<>();
                        attrs.put("page_id", getPageName());
                        attrs.put("mod_id", "10030003");
                        attrs.put("mod_name", "comments");
                        if (like) {
                            attrs.put("button_id", "comment_like");
                        } else {
                            attrs.put("button_id", "comment_unlike");
                        }
                        attrs.put("item_type", "comment");
                        attrs.put("item_id", String.valueOf(commentId));
                        attrs.put("context_type", "comic");
                        attrs.put("context_id", String.valueOf(comicInfo.comicId));
                        if (like) {
                            BeaconWrapper.trackEventWithParams("OnCommentLike", attrs);
                        } else {
                            BeaconWrapper.trackEventWithParams("UnCommentLike", attrs);
                        }

                        // Success is recorded only for errorCode 2, after the report is sent.
                        state.hasReplies = true;
                    }
                }
                return state;
            }
        });
        btf.execBackgroundTask3(this, null, 6);
    }

    private void openChapter(final long chapterId, final int chapterNumber) {
        // Mode 1 closes this page and sends event 360 with chapter id and number instead of
        // starting the reader.
        if (fromMode == 1) {
            finishActivityWithNoDelay();
            WeComicsApp.getInstance().getNetClient().sendEvent(360,
                    chapterId, chapterNumber);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("_item", comicItem);
            bundle.putBoolean("_item_updated", chaptersUpdated);
            // Both callers come here only after chapters are loaded: the read button needs tag 2
            // or 3, and chapter rows need chapterItems.
            final int cChapters = chapterItems.size();
            ArrayList<Parcelable> ps = new ArrayList<>(cChapters);
            for (int i = 0; i < cChapters; i++) {
                ps.add(ComicInfo.fromChapter(chapterItems.get(i)));
            }
            bundle.putParcelableArrayList("_chapters", ps);
            // Owned chapter ids, the favourite state and, when known, the server read history go
            // with the chapter list.
            bundle.putSerializable("_purchased_chapters", addedCommentIds);

            bundle.putLong("_chapter_id", chapterId);
            bundle.putInt("_chapter_number", chapterNumber);
            bundle.putBoolean("_added_to_fav", isFavorited);

            if (chapterDetail != null && chapterDetail.readHistory != null) {
                bundle.putLong("_server_chp_id", chapterDetail.readHistory.chapterId);
                bundle.putInt("_server_chp_number", chapterDetail.readHistory.chapterNumber);
            }

            Intent intent = new Intent(mBaseActivity, ComicsPreviewActivity.class);
            intent.putExtras(bundle);
            mBaseActivity.startActivity(intent);
        }

        // Records that a chapter was opened, which resets the leave counter and allows
        // restoreScrollPosition.
        chapterOpened = true;
    }

    @Override
    public String getEnterOrLeavePageName() {
        // Page names reported by the base class for enter and leave, duration and usage logs.
        return "ComicDetailsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_comics_details_1_6;
    }

    @Override
    public String getPageName() {
        return "ComicDetailPage";
    }

    @Override
    protected String getUsageLogsRelatedPageName() {
        return "ComicDetailPage";
    }

    /**
     * Places the tab strip right below the description whenever the description moves or the
     * parent lays out.
     */
    private class TabBehavior extends CoordinatorLayout.Behavior<View> {
        // Lays the view out normally, then moves it down below the description layout.
        private void layoutBelowDescription(CoordinatorLayout layout, View view) {
            // The parent lays the view out first, then the view is shifted down by the
            // description's bottom.
            layout.onLayoutChild(view, ViewCompat.getLayoutDirection(layout));
            ViewCompat.offsetTopAndBottom(view, ComicDetailFragment.this.descLayout.getBottom());
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout layout, View view, View dependency) {
            // Depending on the description layout makes onDependentViewChanged run whenever it
            // moves.
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout layout, View view, View dependency) {
            this.layoutBelowDescription(layout, view);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout layout, View view, int layoutDirection) {
            Log.e("TabBehavior", "onLayoutChild()");
            this.layoutBelowDescription(layout, view);
            return true;
        }
    }

    /**
     * One comment with its like state, plus whether its body is expanded; the flag lives here so
     * it survives view recycling.
     */
    private static class ChapterGroup2 {
        boolean expanded;
        CommentListResponse.Comment comment;
        LikeStateResponse2.LikeState chapterStatus;
    }

    /**
     * Keeps no row list: computeItemState derives the layout from comments, commentList and
     * commentPage on each call and leaves the answer in viewType, itemCount and pendingIndex,
     * which callers read right after.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.BaseViewHolder2> implements View.OnClickListener {
        private int viewType;
        private int itemCount;

        private int pendingIndex;

        /**
         * Read-only state pass; unlike resetAndRefresh it leaves recommendation flags alone.
         */
        private void refreshItem(final int position) {
            computeItemState(position, false);
        }

        @Override
        public int getItemCount() {
            // MAX_VALUE is past any position, so only itemCount is recomputed.
            refreshItem(Integer.MAX_VALUE);
            return itemCount;
        }

        @Override
        public int getItemViewType(final int position) {
            refreshItem(position);
            return viewType;
        }

        private class BaseViewHolder2 extends RecyclerView.ViewHolder {
            BaseViewHolder2(View view) {
                super(view);
            }

            void bind(int position) {
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cl_comment_layout:
                case R.id.tv_replies_status: {
                    // getAdapterPosition returns -1 while the holder is not bound to a position;
                    // the click is then ignored.
                    int adapterPosition = ((CommentHolder) view.getTag()).getAdapterPosition();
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
                            // The replies page gets the comment and whether it is liked (state 2).
                            bundle.putBoolean("_liked", likeState.state == 2);
                            BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(ComicDetailFragment.this);
                            launcher.setFragmentClass(CommentRepliesFragment.class);
                            launcher.setEnterTransition(new Slide(8388613));
                            launcher.setArguments(bundle);
                            launcher.setCover(true);
                            launcher.setReplace(false);
                            launcher.build();
                        }
                        break;
                    }
                    ComicDetailFragment.this.logE("No adapter pendingIndex for " + view);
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
                                // Toggles between the folded limit and no limit and stores the
                                // choice in the item, so a rebind keeps it.
                                if (item.expanded) {
                                    holder.contentView.setMaxLines(ComicDetailFragment.COMMENT_LINE_COUNT_NOT_FOLDED);
                                    holder.actionView.setText(R.string.full_text);
                                    item.expanded = false;
                                    break;
                                }
                                holder.contentView.setMaxLines(Integer.MAX_VALUE);
                                holder.actionView.setText(R.string.collapse);
                                item.expanded = true;
                            }
                        }
                        break;
                    }
                    ComicDetailFragment.this.logE("No adapter pendingIndex for " + holder);
                    break;
                }

                case R.id.tv_home_error_retry:
                    // Retries both comment-tab loads; each skips itself when its data is present
                    // or its task is running.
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
                            // State 1 means not liked, so a tap likes; any other state unlikes.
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
                    // The full comments page gets this comic's id.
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
                        // A chapterId of 0 or below means the comment is not tied to a chapter,
                        // and nothing opens.
                        if (comment != null && comment.chapterId > 0L) {
                            if (AppUtils.isNetworkAvailable(ComicDetailFragment.this.mBaseActivity)) {
                                PageEditor pageEditor = SessionMonitor.getInstance()
                                        .pageEditor2(ComicDetailFragment.this.getFragmentID());
                                pageEditor.setModeId("10080002");
                                pageEditor.setContent(true);
                                Bundle bundle = new Bundle();
                                // Loads the comment's source chapter in mode 2 without a
                                // back-stack entry or transitions.
                                bundle.putInt("_mode", 2);
                                bundle.putLong("_comic_id", comment.comicId);
                                bundle.putLong("_chapter_id", comment.chapterId);
                                bundle.putInt("_chapter_number", comment.seqNo);
                                bundle.putBoolean("_launch_cd", true);
                                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(ComicDetailFragment.this);
                                launcher.setFragmentClass(ChapterLoadFragment.class);
                                launcher.setArguments(bundle);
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
                    ComicDetailFragment.this.logE("No adapter pendingIndex for " + holder);
                    break;
                }

                case R.id.v_fg_cover: {
                    // Recommendation rows tag their cover mask with a RecommendViewHolder holder, not
                    // a CommentHolder.
                    int adapterPosition = ((RecommendViewHolder) view.getTag()).getAdapterPosition();
                    // refreshItem sets pendingIndex for this position; it is read on the next
                    // line.
                    if (adapterPosition != -1) {
                        refreshItem(adapterPosition);
                        // pendingIndex is read right after refreshItem is called for this position, and it
                        // indexes into commentList.
                        int index = pendingIndex;
                        // The exit slide's listener releases this page's views once it has ended.
                        Transition exitTransition = new Slide(8388611);
                        exitTransition.addListener(ComicDetailFragment.this.sheetTransitionListener);
                        ComicDetailFragment.this.setExitTransition(exitTransition);
                        new Slide(8388613);
                        ComicListResponse2.ComicInfo comic = ComicDetailFragment.this.commentList.get(index);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("_item", ComicCard.fromComic(comic));
                        // A recommended comic opens a new detail page built from its card.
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
                        // item_seq is 1-based. The first recommendation (pendingIndex 0) is reported as 1.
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
         * Comment rows are positions 0 to size - 1, so the position indexes comments directly;
         * anything else returns null.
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
                    return new RecommendViewHolder(inflater.inflate(R.layout.item_recommendation, parent, false));
                case 7:
                    return new CommentAdapter3(inflater.inflate(R.layout.item_cd_see_all_right, parent, false));
                default:
                    throw new RuntimeException("Unknown view type " + viewType);
            }
        }

        /**
         * Clears both loaded flags and recounts the rows. With Integer.MAX_VALUE as the position,
         * no position check passes, so only itemCount is updated and viewType and pendingIndex keep their
         * old values.
         */
        private void resetAndRefresh() {
            ComicDetailFragment.this.commentsLoaded = false;
            ComicDetailFragment.this.recommendsLoaded = false;
            // MAX_VALUE with true clears every recommendation card's extraFlag as well as
            // recounting.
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
         * Changes the stored state and count without a rebind; only a bound CommentHolder is
         * repainted, others take the state on their next bind.
         */
        void updateLikeState(long commentId, boolean liked) {
            int index = findPositionById(commentId);
            if (index != -1) {
                Drawable drawable;
                if (liked) {
                    ComicDetailFragment.this.comments.get(index).chapterStatus.state = 2;
                    // Liking sets state 2 and adds one to the count; unliking sets state 1 and
                    // subtracts one.
                    ComicDetailFragment.this.comments.get(index).comment.goodCount++;
                    drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_comment_not_liked);
                    ComicDetailFragment.this.comments.get(index).chapterStatus.state = 1;
                    ComicDetailFragment.this.comments.get(index).comment.goodCount--;
                }

                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                RecyclerView.ViewHolder holder = ComicDetailFragment.this.commentRecycler.findViewHolderForAdapterPosition(index);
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
         * Linear search over the loaded comments by id; -1 when absent or not loaded.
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
            // Comments not loaded yet: a single row, loading (type 3) while commentPage is 1,
            // otherwise error (type 4).
            if (ComicDetailFragment.this.comments == null) {
                // One row until comments are loaded; commentPage picks loading or error.
                itemCount = 1;
                if (ComicDetailFragment.this.commentPage == 1) {
                    viewType = 3;
                } else {
                    viewType = 4;
                }
                return;
            }
            int size = ComicDetailFragment.this.comments.size();
            if (size == 0) {
                // No comments but recommendations present. Row 0 is the empty notice, row 1 the
                // title, then one row per comic. For example, with 4 comics itemCount is 6, and
                // position 3 gives type 6 with pendingIndex 1.
                if (ComicDetailFragment.this.commentList != null && ComicDetailFragment.this.commentList.size() != 0) {
                    // itemCount is assigned before the check. When the position is out of range,
                    // viewType and pendingIndex keep their previous values.
                    if (position < (itemCount = ComicDetailFragment.this.commentList.size() + 2)) {
                        if (position == 0) {
                            viewType = 1;
                        } else if (position == 1) {
                            viewType = 5;
                        } else {
                            viewType = 6;
                            pendingIndex = position - 2;
                        }
                    }
                    // Only when asked, every recommendation's extraFlag is cleared.
                    if (resetCardFlags) {
                        Iterator<ComicListResponse2.ComicInfo> iterator = ComicDetailFragment.this.commentList.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().extraFlag = false;
                        }
                    }
                } else {
                    // No comments and no recommendations: a single empty notice row.
                    itemCount = 1;
                    viewType = 1;
                }
            } else if (ComicDetailFragment.this.commentList != null && ComicDetailFragment.this.commentList.size() != 0) {
                // Comments plus recommendations. Comments come first, then "see all", the title,
                // and the comics. For example, 3 comments and 4 comics give itemCount 9: rows 0 to
                // 2 are comments, 3 is see all, 4 is the title, and 5 to 8 are comics with pendingIndex =
                // position - 5.
                int recommendCount = ComicDetailFragment.this.commentList.size();
                int seeAllEnd = size + 1;
                int titleEnd = seeAllEnd + 1;
                if (position < (itemCount = recommendCount + titleEnd)) {
                    if (position < size) {
                        viewType = 2;
                    } else if (position < seeAllEnd) {
                        viewType = 7;
                    } else if (position < titleEnd) {
                        viewType = 5;
                    } else {
                        viewType = 6;
                        pendingIndex = position - titleEnd;
                    }
                }
                if (resetCardFlags) {
                    Iterator<ComicListResponse2.ComicInfo> iterator = ComicDetailFragment.this.commentList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().extraFlag = false;
                    }
                }
            } else if (position < (itemCount = size + 1)) {
                if (position < size) {
                    viewType = 2;
                } else {
                    viewType = 7;
                }
            }
        }

        /**
         * Recommendation card: cover, badges, title and first artist of a comic from commentList.
         */
        private class RecommendViewHolder extends BaseViewHolder2 {
            private GlideImageView coverView;
            private TextView newOrUpdateView;
            private TextView extraView;
            private TextView nameView;
            private TextView artistView;

            RecommendViewHolder(View view) {
                super(view);
                this.coverView = (GlideImageView) view.findViewById(R.id.iv_icon);
                this.newOrUpdateView = (TextView) view.findViewById(R.id.tv_extra_new_or_update);
                this.extraView = (TextView) view.findViewById(R.id.tv_extra_other);
                this.nameView = (TextView) view.findViewById(R.id.tv_name);
                this.artistView = (TextView) view.findViewById(R.id.tv_artist);
                View coverMask = view.findViewById(R.id.v_fg_cover);
                // The cover mask carries this holder as tag so onClick can find its position.
                coverMask.setTag(this);
                coverMask.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(coverMask);
            }

            @Override
            void bind(int position) {
                // Sets pendingIndex for this adapter position before it is used as the commentList index.
                CommentAdapter.this.refreshItem(position);
                int index = CommentAdapter.this.pendingIndex;
                ComicListResponse2.ComicInfo comic = ComicDetailFragment.this.commentList.get(index);
                // Cleared first so a recycled card does not show the previous cover while the new
                // one loads.
                this.coverView.setImageDrawable((Drawable) null);
                this.coverView.load(comic.squareCoverUrl);
                // overtInfo.overtType 3 or 6 shows a new or updated badge. Other types hide the badge
                // but keep its space (INVISIBLE).
                if (comic.overtInfo.overtType == 3) {
                    this.newOrUpdateView.setVisibility(View.VISIBLE);
                    this.newOrUpdateView.setText(R.string.comic_extra_new);
                } else {
                    if (comic.overtInfo.overtType == 6) {
                        this.newOrUpdateView.setVisibility(View.VISIBLE);
                        this.newOrUpdateView.setText(R.string.comic_extra_update);
                    } else {
                        this.newOrUpdateView.setVisibility(View.INVISIBLE);
                    }
                }

                // overtType 1 shows a free label, 2 a discount, 4 a count from
                // crazyUpdateChpCount, 5 a fixed label; other types remove the view.
                if (comic.overtInfo.overtType == 1) {
                    this.extraView.setVisibility(View.VISIBLE);
                    Drawable drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_time_white_9dp);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    this.extraView.setCompoundDrawables(drawable, (Drawable) null, (Drawable) null, (Drawable) null);
                    this.extraView.setText(R.string.comic_extra_free);
                } else {
                    if (comic.overtInfo.overtType == 2) {
                        this.extraView.setVisibility(View.VISIBLE);
                        Drawable drawable = ComicDetailFragment.this.getDrawable(R.drawable.ic_time_white_9dp);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        this.extraView.setCompoundDrawables(drawable, (Drawable) null, (Drawable) null, (Drawable) null);
                        this.extraView.setText(ComicDetailFragment.this.getStringSafe(R.string.fmt_comic_extra_discount, new Object[]{comic.overtInfo.discount}));
                    } else {
                        if (comic.overtInfo.overtType == 4) {
                            this.extraView.setVisibility(View.VISIBLE);
                            this.extraView.setCompoundDrawables(null, null, null, null);
                            this.extraView.setText(ComicDetailFragment.this.getStringSafe(R.string.fmt_comic_extra_crazy_update, new Object[]{comic.overtInfo.crazyUpdateChpCount}));
                        } else if (comic.overtInfo.overtType == 5) {
                            this.extraView.setVisibility(View.VISIBLE);
                            this.extraView.setCompoundDrawables(null, null, null, null);
                            this.extraView.setText(R.string.comic_extra_more_update_to_come);
                        } else {
                            this.extraView.setVisibility(View.GONE);
                        }
                    }
                }

                this.nameView.setText(comic.title);
                ArrayList<String> artistNames = comic.artistNames;
                // Only the first artist is shown; no artists leaves the line empty.
                if ((artistNames != null) && (artistNames.size() > 0)) {
                    this.artistView.setText(comic.artistNames.get(0));
                } else {
                    this.artistView.setText("");
                }
            }
        }

        /**
         * See-all row; its click opens the full comments page.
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
         * Error row; its retry reloads comments and recommendations.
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
         * Rows with nothing to bind: empty notice, loading and recommendation title.
         */
        private class CommentAdapter6 extends BaseViewHolder2 {

            CommentAdapter6(View view) {
                super(view);
            }
        }

        /**
         * One comment row with avatar, name, time, body, up to two replies, source chapter, reply
         * count and like count.
         */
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

                // The root and several child views carry this holder as tag so
                // CommentAdapter.onClick can get the position.
                view.setTag(this);
                view.setOnClickListener(CommentAdapter.this);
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
                // Comment rows are positions 0 to size - 1, so the position indexes comments
                // directly.
                ChapterGroup2 commentGroup = comments.get(position);
                CommentListResponse.Comment comment = commentGroup.comment;

                // The listener sets the bitmap on the avatar when the load succeeds.
                GlideImageLoader.loadWithSource(avatar, comment.avatar, R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener(){
                    @Override
                    public void onSuccess(Bitmap resource) {
                        super.onSuccess(resource);
                        avatar.setImageBitmap(resource);
                    }
                });

                MediaUtils.loadSquareImage(avatar, comment.avatarFrame, shadeView);

                // Margins depend on whether the comment has an avatar frame.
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

                // The saved expanded flag decides the line limit, so recycling keeps each
                // comment's state.
                if (commentGroup.expanded) {
                    contentView.setMaxLines(Integer.MAX_VALUE);
                } else {
                    contentView.setMaxLines(COMMENT_LINE_COUNT_NOT_FOLDED);
                }

                // Wait until the content is laid out to know whether it is truncated
                actionView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reposts itself until the body has a Layout.
                        Layout layout = contentView.getLayout();
                        if (layout != null) {
                            int lines = layout.getLineCount();
                            int maxLines = contentView.getMaxLines();
                            // Fits when the lines are within the limit and, at exactly the limit,
                            // the last line has no ellipsis. A fitting unlimited body still offers
                            // collapse; a fitting folded body hides the action.
                            if (lines <= maxLines
                                    && (lines != maxLines
                                    || layout.getEllipsisCount(lines - 1) <= 0)) {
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
                            actionView.post(this);
                        }
                    }
                });

                if (comment.lastReplies != null) {
                    int size = comment.lastReplies.size();
                    if (size > 0) {
                        // The stub inflates once per holder; the field then holds the inflated
                        // view and later binds reuse it.
                        if (repliesStub instanceof ViewStub) {
                            View view = ((ViewStub) repliesStub).inflate();
                            repliesStub = view;
                        }
                        repliesStub.setVisibility(View.VISIBLE);

                        TextView firstReply = repliesStub.findViewById(R.id.tv_first_reply);
                        TextView secondReply = repliesStub.findViewById(R.id.tv_second_reply);
                        TextView moreReplies = repliesStub.findViewById(R.id.tv_more_replies);

                        // Both reply lines are reset before filling; the second shows only with
                        // two or more replies.
                        firstReply.setVisibility(View.GONE);
                        secondReply.setVisibility(View.GONE);
                        firstReply.setVisibility(View.VISIBLE);
                        CommentReplyResponse.CommentReply reply = comment.lastReplies.get(0);
                        SpanAppendBuilder builder = new SpanAppendBuilder();

                        builder.append(reply.nickname + ": ", new StyleSpan(Typeface.BOLD),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Colour and size spans cover the bold name and colon but not the trailing
                        // space, since they end at length - 1.
                        builder.setSpan(new ForegroundColorSpan(getColor(R.color.app_main_text_color_blue)), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        builder.setSpan(new RelativeSizeSpan(0.8f), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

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
                        // Above one reply the count is formatted into the text; otherwise a fixed
                        // one-reply string.
                        if (replies > 1) {
                            moreReplies.setText(getStringSafe(R.string.fmt_more_replies, replies));
                        } else {
                            moreReplies.setText(R.string.one_reply);
                        }
                    } else {
                        // The stub or view is hidden when replies are empty. It is made visible
                        // again when a recycled holder later binds a comment with replies.
                        repliesStub.setVisibility(View.GONE);
                    }
                } else {
                    repliesStub.setVisibility(View.GONE);
                }

                if (comment.chapterId > 0) {
                    // A chapter comment shows its chapter number; others show the reviews label.
                    sourceView.setText(getStringSafe(R.string.fmt_from_chapter, comment.seqNo));
                } else {
                    sourceView.setText(R.string.comment_from_reviews);
                }

                repliesStatusView.setText(AppUtils.formatCount(comment.replyCount));
                likeStatusView.setText(AppUtils.formatCount(comment.goodCount));

                Drawable drawable;
                // State 2 is liked; any other state shows the not-liked icon.
                if (commentGroup.chapterStatus.state == 2) {
                    drawable = getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = getDrawable(R.drawable.ic_comment_not_liked);
                }

                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                likeStatusView.setCompoundDrawables(drawable, null, null, null);

                // The last comment hides its divider but keeps its space.
                dividerView.setVisibility(position == comments.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }

        }
    }

    /**
     * Keeps no row list: computeViewType derives the layout on each call from chapterItems,
     * addedCommentIds, chapterList2 and the fold flags, and leaves viewType, itemCount,
     * chapterIndex and recommendIndex for the position last asked about.
     */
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
            // Local history snapshot; setDownloadInfo replaces it when event 1 arrives.
            this.comicSource = WeComicsApp.getInstance().getUserSession().findHistory(comicInfo.comicId);
        }

        @Override
        public int getItemViewType(final int adapterPosition) {
            prepareItem(adapterPosition);
            return this.viewType;
        }

        @Override
        public int getItemCount() {
            prepareItem(Integer.MAX_VALUE);
            return this.itemCount;
        }

        @Override
        public void onClick(View v) {
            HashMap<String, String> params;
            switch (v.getId()) {
                case R.id.tv_home_error_retry:
                    // Retries every chapter-tab load; each skips itself when its data is present
                    // or its task is running.
                    refreshChapters();
                    loadComicDetail(false);
                    loadComicRecommendations(false);
                    break;
                case R.id.tv_chp_info:
                    try {
                        // Reads a locale-specific text asset; a missing file or any other failure
                        // only prints the stack trace.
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

                    // Unfolds and rebinds, then jumps near the last read chapter and shows
                    // back-to-top.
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
                    // The report names the order before the change: isAscending still holds its
                    // old value here.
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

                    // Refolds to seven rows, rebinds and scrolls to the top; the button hides
                    // itself.
                    chaptersCollapsed = true;
                    notifyDataSetChanged();
                    chapterList.smoothScrollToPosition(0);
                    v.setVisibility(View.INVISIBLE);
                    break;
                case R.id.v_fg_item_layout:
                    int position = ((ChapterAdapter.ChapterViewHolder) v.getTag()).getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        prepareItem(position);
                        // chapterIndex is a display index; ascending mirrors it. Example: 10
                        // chapters ascending, chapterIndex 0 opens chapterItems[9].
                        position = chapterIndex;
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
                    position = ((ChapterAdapter.RecommendViewHolder) v.getTag()).getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        prepareItem(position);
                        // recommendIndex indexes chapterList2 for the clicked card.
                        position = recommendIndex;

                        Transition slideRight = new Slide(Gravity.START);
                        slideRight.addListener(sheetTransitionListener);
                        // The exit slide's listener releases this page's views once it has ended.
                        setExitTransition(slideRight);

                        new Slide(Gravity.END);

                        ComicListResponse2.ComicInfo info = chapterList2.get(position);

                        Bundle bundle2 = new Bundle();
                        bundle2.putParcelable(KEY_COMIC_ITEM, ComicCard.fromComic(info));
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
                        // item_seq is 1-based, matching the exposure report.
                        params.put("item_seq", String.valueOf(position + 1));
                        params.put("session_id", "10030004");
                        params.put("recommend_type", "chapters");

                        BeaconWrapper.trackEventWithParams("OnClick", params);
                    }
                    break;
            }
        }

        private void resetAndLoad() {
            // Clears both chapter-tab module flags, then recounts and clears every card's
            // extraFlag.
            chaptersExposed = false;
            chapterRecommendExposed = false;

            computeViewType(Integer.MAX_VALUE, true);
        }

        private void restoreScrollPosition() {
            // Only when the list is unfolded and a chapter was opened from this page.
            if (!chaptersCollapsed && chapterOpened) {
                int row = chapterAdapter.getScrollToPos();
                chapterAdapter.scrollToChapter(row);
            }
        }

        /**
         * Turns lastReadSeqNo into an adapter row a few rows above that chapter. Example: 20
         * chapters, seqno 10, descending: 9 - 3 = 6, plus 1 for the header gives 7; ascending: 19
         * - 9 = 10, then 7, then 8. No history (-1) gives 0.
         */
        private int getScrollToPos() {
            int row = lastReadSeqNo - 1;

            Logger.log(TAG, "getScrollToPos lastReadSeqNo = " + row);

            if (isAscending) {
                row = chapterItems.size() - 1 - row;
            }

            // Leave a few rows above the last read chapter
            row = row - 3;

            // The +1 skips the sort header at row 0; negative rows clamp to 0.
            return Math.max(row + 1, 0);
        }

        private void showBackToTop() {
            // Only for long lists that are unfolded and while hidden, so repeated calls do not
            // restart the animation.
            if (hasMoreChapters && !chaptersCollapsed && backToTopView.getVisibility() == View.INVISIBLE) {
                TransitionSet transitionSet = new TransitionSet();
                // Fades in while sliding from the end, limited to the button.
                Fade fade = new Fade(1);
                Slide slide = new Slide(Gravity.END);
                transitionSet.addTransition(fade);
                transitionSet.addTransition(slide);
                transitionSet.addTarget(backToTopView);
                TransitionManager.beginDelayedTransition((ViewGroup) backToTopView.getParent(), transitionSet);

                backToTopView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backToTopView.setElevation(getDimension(R.dimen.dimen_4dp));
                }
            }
        }

        private void hideBackToTop() {
            if (hasMoreChapters && !chaptersCollapsed && backToTopView.getVisibility() == View.VISIBLE) {
                TransitionSet transitionSet = new TransitionSet();
                // Fades out while sliding to the end, limited to the button.
                Fade fade = new Fade(2);
                Slide slide = new Slide(Gravity.END);
                transitionSet.addTransition(fade);
                transitionSet.addTransition(slide);
                transitionSet.addTarget(backToTopView);
                TransitionManager.beginDelayedTransition((ViewGroup) backToTopView.getParent(), transitionSet);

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

        /**
         * One chapter row: cover, title, read mark, stats, lock state, activity label and publish
         * or fast pass time.
         */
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
                // Sets chapterIndex for this row, which the next lines mirror for ascending order.
                prepareItem(pos);
                final ChapterListResponse.Chapter chapterItem;
                if (!isAscending) {
                    chapterItem = chapterItems.get(chapterIndex);
                } else {
                    chapterItem = chapterItems.get(chapterItems.size() - 1 - chapterIndex);
                }

                Logger.debug("ComicsDetailsOldFragment", "ChapterItemViewHolder bindView isAscending = " + isAscending
                        + " pos = " + pos
                        + " chapterIndex = " + chapterIndex
                        + " chapterItem pChapterNumber = " + (chapterItems.size() - 1 - chapterIndex)
                        + " adapterCount = " + getItemCount());

                // 封面 - 话
                iconView.setImageDrawable(null);
                iconView.load(chapterItem.cover);

                nameView.setText(chapterItem.title);

                boolean isReaded = false;
                boolean isDownLoaded = false;
                if (comicSource != null) {
                    // The session's chapter is marked as read; a chapter in collectedIds is
                    // greyed.
                    if (comicSource.userProfile.chapterId == chapterItem.chapterId) {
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

                // vipState 2 marks a paid chapter; it shows the lock unless owned or free under an
                // activity.
                boolean isVipChapter = chapterItem.vipState == 2;
                boolean isUnlocked = addedCommentIds != null && addedCommentIds.contains(chapterItem.chapterId);
                boolean isFree = false;

                // Activity labels show only with network data. Type 1 is free; type 2 is free at
                // price 0 and otherwise shows the discount.
                if (chaptersUpdated && chapterItem.limitedActivity != null) {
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

                // Owned paid chapters show the unlocked icon; lock mask and icon need paid, not
                // owned and not free.
                unlockedIcon.setVisibility(isVipChapter && isUnlocked ? View.VISIBLE : View.INVISIBLE);
                lockedMask.setVisibility(!isFree && isVipChapter && !isUnlocked ? View.VISIBLE : View.INVISIBLE);
                lockedIcon.setVisibility(!isFree && isVipChapter && !isUnlocked ? View.VISIBLE : View.INVISIBLE);

                boolean isFastPass = chaptersUpdated && chapterItem.fastPass;
                fastPassView.setVisibility(isFastPass ? View.VISIBLE : View.INVISIBLE);
                if (isFastPass) {
                    // Days left are the seconds difference divided into whole days, plus one.
                    // Example: 90000 seconds apart gives 1 + 1 = 2.
                    int days = (int) ((chapterItem.publishTime
                            - comicItem.nowTime) / 60 / 60 / 24) + 1;
                    timeView.setText(getStringSafe(R.string.fmt_left_days, days));
                } else {
                    timeView.setText(chapterItem.publishDate);
                }

            }

            private void bindStats(TextView view, ChapterListResponse.Chapter item) {
                // Builds "icon count  icon count": each icon is an ImageSpan over one space,
                // followed by a space and the formatted count.
                SpanAppendBuilder builder = new SpanAppendBuilder();
                Drawable d = getDrawable(R.drawable.ic_comment_11dp);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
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

        /**
         * Recommendation card in the chapter grid, filled from chapterList2 at recommendIndex.
         */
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

                // prepareItem above set recommendIndex for this position.
                ComicListResponse2.ComicInfo item = chapterList2.get(recommendIndex);

                // fill
                coverView.setImageDrawable(null);
                coverView.load(item.squareCoverUrl);

                // overtType 3 and 6 show a badge; other types hide it but keep its space.
                switch (item.overtInfo.overtType) {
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
                switch (item.overtInfo.overtType) {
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
                                item.overtInfo.crazyUpdateChpCount));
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
                    throw new RuntimeException("Unknown view type " + viewType);
            }
        }

        void onSortOrderChanged() {
            logI("Sort order changed.");
            // Reversing the sort also sets hasMoreComments, which turns off the fold window
            // mapping in getChapterIndexPos. A full rebind follows because every row's mapping
            // changes.
            isAscending = !isAscending;
            hasMoreComments = true;

            notifyDataSetChanged();

        }

        // 最终需要提供 recommendIndex chapterIndex viewType itemCount
        private void prepareItem(int pos) {
            // Read-only state pass; resetAndLoad passes true to also clear card flags.
            computeViewType(pos, false);
        }

        /**
         * Turns a visible chapter row index into an index into chapterItems. When folded,
         * it shows a window of seven chapters around the last read one. For example, with 20
         * chapters, lastReadSeqNo 10 and normal order, lastReadChapter is 9 and rows 0..6 map to
         * chapters 6..12.
         */
        private int getChapterIndexPos(int pos) {
            // 章节太少（少于7），或者展开章节时不做处理
            if (!chaptersCollapsed || hasMoreComments) {
                return pos;
            }
            // With fewer than seven chapters the window is the whole list.
            if (chapterItems.size() < 7) {
                return pos;
            }

            // lastReadSeqNo is 1-based and -1 means nothing has been read yet. That gives
            // lastReadChapter -2, which makes the window start at the first chapter.
            int lastReadChapter = lastReadSeqNo - 1; // 索引从0开始
            int retPos = 0;
            if (isAscending) {
                int offset = chapterItems.size() - 1 - (lastReadChapter + 3);
                retPos = pos + offset;
                offset = lastReadChapter - 3;
                if (offset < 0) {
                    retPos -= Math.abs(offset);
                }
                if ((chapterItems.size() - 1 - (lastReadChapter + 3)) < 0) {
                    retPos = pos;
                }
            } else {
                // Near the end: 20 chapters, lastReadChapter 18 gives offset 15, then 18 + 3 - 19
                // = 2 is subtracted, so rows 0..6 map to 13..19.
                int chapterSize = chapterItems.size();
                int offset = lastReadChapter - 3;
                retPos = pos + offset;
                // A chapter near the start, or no history at all, gives a negative offset, and
                // rows map straight through from 0.
                if (offset < 0) {
                    retPos = pos;
                }
                offset = lastReadChapter + 3 - (chapterSize - 1);
                if (offset > 0) {
                    retPos -= Math.abs(offset);
                }
            }

            // Clamps the result into the list's range.
            if (retPos <= 0) {
                retPos = 0;
            }
            if (retPos >= chapterItems.size()) {
                retPos = chapterItems.size() - 1;
            }

            Logger.debug("ComicsDetailsOldFragment", "ChapterItemViewHolder getChapterIndexPos pos = " + pos
                    + " comicItem.lastReadedSeqNo = "
                    + lastReadChapter
                    + " chapterItems.size = "
                    + chapterItems.size()
                    + " retPos = " + retPos);

            return retPos;
        }

        private void scrollToChapter(int chapterPos) {
            // Does nothing before the grid exists or after release.
            if ( chapterList == null ) {
                return;
            }
            final RecyclerView.LayoutManager layoutManager = chapterList.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            Logger.debug("ComicsDetailsOldFragment", "getScrollToPos smoothToPos pos = " + chapterPos);
            // GridLayoutManager is a LinearLayoutManager, so the offset form puts the target row
            // at the top.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(chapterPos, 0);
            } else {
                layoutManager.scrollToPosition(chapterPos);
            }
        }

        private void computeViewType(int pos, boolean clearFlag) {
            // One row until chapters arrive; chapterListType picks loading or error.
            if (chapterItems == null) {
                viewType = itemCount = 1;
                if (chapterListType == 1) {
                    viewType = 3;
                } else {
                    viewType = 4;
                }
                return;
            }
            // Chapters alone are not enough: owned ids must also be loaded, since each row's lock
            // state depends on them.
            if (addedCommentIds == null) {
                viewType = itemCount = 1;
                if (chapterListStatus == 1) {
                    viewType = 3;
                } else {
                    viewType = 4;
                }
                return;
            }

            int chapterSize = chapterItems.size();
            // 没有章节: empty + recommend title + recommend
            if (chapterSize == 0) {
                // No chapters: a single empty row, or empty, title and cards when recommendations
                // exist.
                if (chapterList2 == null || chapterList2.size() == 0) {
                    viewType = 1;
                    itemCount = 1;
                } else {
                    itemCount = chapterList2.size() + 2;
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
                        for (ComicListResponse2.ComicInfo item : chapterList2) {
                            item.extraFlag = false;
                        }
                    }
                }
            } else {
                // header + chapters + see all (折叠时) + recommend title + recommend
                if (foldEnabled && chaptersCollapsed) {
                    // Example of the folded layout with recommendations: 20 chapters and 4 comics
                    // give row 0 sort header, 1 to 7 chapters, 8 see all, 9 title, 10 to 13 cards,
                    // itemCount 14.
                    chapterSize = 7;
                }
                int seeAllCount;
                if (foldEnabled && chaptersCollapsed) {
                    seeAllCount = 1;
                } else {
                    seeAllCount = 0;
                }

                if (chapterList2 != null && chapterList2.size() != 0) {
                    int endChapterIndex = chapterSize + 1;
                    int endOfMoreIndex = seeAllCount + endChapterIndex;
                    int endOfTitleIndex = endOfMoreIndex + 1;
                    itemCount = chapterList2.size() + endOfTitleIndex;
                    if (pos < itemCount) {
                        if (pos < 1) {
                            viewType = 8;
                        } else if (pos < endChapterIndex) {
                            viewType = 2;
                            // pos - 1 skips the sort header before mapping through the folded
                            // window.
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
                        for (ComicListResponse2.ComicInfo item : chapterList2) {
                            item.extraFlag = false;
                        }
                    }
                } else {
                    // Without recommendations and unfolded there is no see-all. Example: 5
                    // chapters give itemCount 6: header plus 5 chapters.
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

        /**
         * Searches chapter rows from position 1 and stops at the first non-chapter row, so while
         * folded only the seven shown chapters are searched. A match changes goodCount, never
         * below 0, and rebinds that row.
         */
        void updateChapterDownload(long chapterId, boolean isDownloaded) {
            if (chapterItems == null) {
                return;
            }
            int size = chapterItems.size();
            if (size == 0) {
                return;
            }
            int pos = -1;
            int adapterCount = getItemCount();
            for (int i = 1; i < adapterCount; i++) {
                prepareItem(i);
                if (viewType == 2) {
                    ChapterListResponse.Chapter chapter = null;
                    if (isAscending) {
                        chapter = chapterItems.get(size - 1 - chapterIndex);
                    } else {
                        chapter = chapterItems.get(chapterIndex);
                    }
                    if (chapter.chapterId == chapterId) {
                        if (isDownloaded) {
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

        /**
         * Same search as updateChapterDownload, but only rebinds the matching row.
         */
        void refreshChapter(long chapterId) {
            if (chapterItems == null) {
                return;
            }
            int size = chapterItems.size();
            if (size == 0) {
                return;
            }
            int pos = -1;
            int adapterCount = getItemCount();
            for (int i = 1; i < adapterCount; i++) {
                prepareItem(i);
                if (viewType == 2) {
                    ChapterListResponse.Chapter chapter;
                    if (isAscending) {
                        chapter = chapterItems.get(size - 1 - chapterIndex);
                    } else {
                        chapter = chapterItems.get(chapterIndex);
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

        void setDownloadInfo(UserSession info) {
            // Full rebind, since read and downloaded marks can change on any row.
            comicSource = info;
            notifyDataSetChanged();
        }

        /**
         * Sort header: sort icon plus an info line for all-unlocked or fast pass chapters; both
         * forward clicks to the adapter.
         */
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
                // Descending icon while ascending, ascending icon otherwise.
                if (isAscending) {
                    mSortIcon.setImageResource(R.drawable.ic_sort_desc);
                } else {
                    mSortIcon.setImageResource(R.drawable.ic_sort_asc);
                }
                if (isAllUnlocked) {
                    Drawable drawable = getDrawable(R.drawable.ic_time);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    mInfoText.setCompoundDrawables(drawable, null, null, null);
                    mInfoText.setText(R.string.chapters_tmp_all_unlocked);
                    mInfoText.setTextColor(getColor(R.color.app_main_text_color_red));
                    mInfoText.setVisibility(View.VISIBLE);
                } else {
                    // The fast pass count, like the other fast pass labels, shows only with
                    // network data.
                    if (chaptersUpdated) {
                        int freeCount = 0;
                        for (ChapterListResponse.Chapter c : chapterItems) {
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
    }

    /**
     * Keeps the notification panel directly below the cover as the cover moves.
     */
    private class CoverLayoutBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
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
            // The parent lays the view out first, then it is shifted down by the cover's bottom.
            parent.onLayoutChild(child, ViewCompat.getLayoutDirection(parent));
            ViewCompat.offsetTopAndBottom(child, coverLayout.getBottom());
        }
    }

    /**
     * Sizes the pager to the height left by the fixed bars and places it under the tab strip.
     */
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
            // Example: parent 2000, title bar 150, panel 100, tabs 120, bottom bar 160 give a
            // pager height of 1470.
            int h = parent.getHeight() - bottomBar2.getHeight() - notificationPanel.getHeight() -
                    tabLayout.getHeight() - bottomBar.getHeight();
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            // Layout params change only when the height differs, avoiding a new layout request on
            // every tab move.
            if (lp.height != h) {
                lp.height = h;
                child.setLayoutParams(lp);
            }
            int top = tabLayout.getBottom();
            // Placed directly under the tab strip at full parent width.
            child.layout(0, top, parent.getWidth(), top + h);
        }

    }

    /**
     * Lays the description out under the notification panel, moves it during nested scrolls, and
     * turns drags that start on the header into nested scrolls of the current tab's list, so the
     * header can be dragged.
     */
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
        /**
         * mFixedOffset and mFixedOffsetDelta are filled by CoverBehavior.onNestedScroll and
         * applied in this behavior's onNestedScroll.
         */
        private int mFixedOffsetDelta;
        private int mFixedOffset;

        DescBehavior() {
            // Slop and max fling velocity come from the platform for this context.
            ViewConfiguration vc = ViewConfiguration.get(mBaseActivity);
            mTouchSlop = vc.getScaledTouchSlop();
            mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            // Accepts every nested scroll so the pre-scroll and scroll callbacks reach this
            // behavior.
            return true;
        }

        private boolean isDownInBounds(View child, int y) {
            // With the cover collapsed, touches above the notification panel's bottom are left
            // alone.
            if (isCoverCollapsed && y < notificationPanel.getBottom()) {
                Logger.log("DescBehavior", "Down on cover or notification layout, skip.");
                return false;
            }
            // Otherwise a down counts when it lies between the description's top and the tab
            // strip's bottom.
            return y > child.getTop() && y < tabLayout.getBottom() ? true : false;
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
            // mIsExpanded here records whether the gesture began in bounds; all later events of an
            // out-of-bounds gesture return false.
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
                    RecyclerView rv = (currentTab == 0) ? chapterList : commentRecycler;
                    // A down on a list still flinging stops it and starts a nested scroll at once,
                    // so the touch takes over immediately.
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING){
                        rv.stopScroll();
                        rv.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                        mIsDragging = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!mIsDragging) {
                        // Dragging starts past the touch slop; returning true then routes later
                        // events to onTouchEvent.
                        if (Math.abs(y - mDownY) > mTouchSlop) {
                            Log.e("DescBehavior", "onInterceptTouchEvent(), start dragging...");
                            rv = (currentTab == 0) ? chapterList : commentRecycler;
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
                    // dy is positive when the finger moves up.
                    int dy = mLastY - y;
                    if (!mIsDragging) {
                        if (Math.abs(y - mDownY) > mTouchSlop) {
                            Log.e("DescBehavior", "onTouchEvent(), start dragging...");
                            RecyclerView rv = (currentTab == 0) ? chapterList : commentRecycler;
                            rv.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                            mIsDragging = true;
                        }
                    } else if (dy != 0) {
                        RecyclerView rv = (currentTab == 0) ? chapterList : commentRecycler;
                        // The list dispatches the drag as if it scrolled itself: behaviors get the
                        // pre-scroll first, and when none consumed it, the rest goes as unconsumed
                        // scroll.
                        if (!rv.dispatchNestedPreScroll(0, dy, mConsumed, null, ViewCompat.TYPE_TOUCH)) {
                            rv.dispatchNestedScroll(0, mConsumed[1], 0, dy - mConsumed[1], null, ViewCompat.TYPE_TOUCH, mOffsetInWindow);
                        }
                    }
                    mLastY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    RecyclerView rv = (currentTab == 0) ? chapterList : commentRecycler;
                    rv.stopNestedScroll(ViewCompat.TYPE_TOUCH);
                    // Velocity in pixels per second, capped at the platform maximum, negated so an
                    // upward swipe flings the list forward.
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
            // First layout restores the saved top or sits under the panel. Later, with the cover
            // collapsed and the description expanded, it ends at the panel's bottom; collapsed and
            // not expanded, it keeps its top; otherwise it sits under the panel.
            int h = child.getMeasuredHeight();
            int top;
            if (mIsFirstLayout) {
                if (descriptionTop != Integer.MIN_VALUE) {
                    top = descriptionTop;
                    child.layout(0, top, parent.getWidth(), top + h);
                } else {
                    top = notificationPanel.getBottom();
                    child.layout(0, top, parent.getWidth(), top + h);
                }
                mIsFirstLayout = false;
            } else {
                if (isCoverCollapsed) {
                    if (isDescExpanded) {
                        top = notificationPanel.getBottom();
                        child.layout(0, top - h, parent.getWidth(), top);
                    } else {
                        top = child.getTop();
                        child.layout(0, top, parent.getWidth(), top + h);
                    }
                } else {
                    top = notificationPanel.getBottom();
                    child.layout(0, top, parent.getWidth(), top + h);
                }
            }
            return true;
        }

        private void markExpanded(View expandingChild, boolean force) {
            // force skips the early return for restoring after a rebuild.
            if (!force && isDescExpanded) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tabLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
            }
            // Only the chapter grid has a back-to-top button.
            if (expandingChild.getId() == R.id.rv_chapter_list) {
                chapterAdapter.showBackToTop();
            }
            isDescExpanded = true;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
            consumed[0] = 0;
            // On upward scrolls moves the description up until its bottom meets the panel's bottom
            // and consumes that much. Example: bottom 900, limit 600: dy 50 consumes 50, dy 400
            // consumes 300. Once there, it marks expanded and lets the list scroll.
            if (dy > 0) {
                int bottom = child.getBottom();
                int limit = notificationPanel.getBottom();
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
            if (!force && !isDescExpanded) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tabLayout.setElevation(0);
            }
            if (collapsingChild.getId() == R.id.rv_chapter_list) {
                chapterAdapter.hideBackToTop();
            }
            isDescExpanded = false;
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            // Downward leftover applies the delta CoverBehavior computed and reports mFixedOffset
            // as consumed; upward leftover marks expanded.
            if (dyUnconsumed < 0) {
                consumed[1] = mFixedOffset;
                ViewCompat.offsetTopAndBottom(child, mFixedOffsetDelta);
                markCollapsed(target, false);
            } else if (dyUnconsumed > 0) {
                markExpanded(target, false);
            }
        }

        /**
         * How much of a downward scroll dy the description can take before it is fully shown below
         * the panel. Example: height 300, bottom 100 past the panel leaves 200; dy -50 returns
         * -50, dy -500 returns -200.
         */
        int clampScrollOffset(View child, int dy) {
            if (dy >= 0) {
                return 0;
            }
            int height = child.getHeight();
            int offset = child.getBottom() - notificationPanel.getBottom();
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

    /**
     * Collapses the cover up to the title bar's height on upward scrolls and brings it back on
     * downward scrolls, after the description has taken its share.
     */
    private class CoverBehavior extends CoordinatorLayout.Behavior<View> {

        private int mCoverOffsetLimit;
        private int mTitleOffsetLimit;
        private boolean mIsFirstLayout = true;

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            // Limits are read lazily on the first nested scroll, once the views have heights;
            // scrolls are refused while either is 0.
            if (mCoverOffsetLimit == 0) {
                mCoverOffsetLimit = child.getHeight();
            }
            if (mTitleOffsetLimit == 0) {
                mTitleOffsetLimit = bottomBar2.getHeight();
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
                    // Example: bottom 400, title height 120: dy 100 consumes 100; dy 500 consumes
                    // 280, leaving the cover's bottom at the title bar.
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
            // Switches to an opaque bar with dark icons, the title and elevation; force skips the
            // early return for a restore.
            if (!force && isCoverCollapsed) return;
            bottomBar2.setBackgroundColor(getColor(R.color.app_main_color));
            hintText.setVisibility(View.VISIBLE);
            hintText.setTextColor(getColor(R.color.app_main_text_color));
            favoriteIcon.setImageResource(R.drawable.ic_back_black);
            favoriteIcon.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
            downloadButton.setImageResource(R.drawable.ic_download_black);
            downloadButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
            shareButton.setImageResource(R.drawable.ic_share_black);
            shareButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bottomBar2.setElevation(getDimension(R.dimen.app_title_bar_elevation));
                notificationPanel.setElevation(getDimension(R.dimen.app_title_bar_elevation));
            }
            limitedActivityText.setCompoundDrawables(null, null, null, null);
            limitedActivityText.setGravity(Gravity.CENTER);
            isCoverCollapsed = true;
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target,
                                   int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            consumed[0] = 0;
            if (dyUnconsumed < 0) { // 手指往下滑
                DescBehavior clpd = (DescBehavior) ((CoordinatorLayout.LayoutParams)descLayout.getLayoutParams()).getBehavior();
                if (clpd == null) throw new RuntimeException();
                // The description's share is computed first; the rest of dyUnconsumed is what the
                // cover may take.
                clpd.mFixedOffset = clpd.clampScrollOffset(descLayout, dyUnconsumed);
                clpd.mFixedOffsetDelta = -clpd.mFixedOffset;  // 该值作用于 descLayout
                int fixedOffsetRemain = dyUnconsumed - clpd.mFixedOffset;
                if (fixedOffsetRemain < 0) {
                    int bottom = child.getBottom();
                    if (bottom >= mCoverOffsetLimit) {  // 已经滑到底了, 直接给 ViewPager 处理
                        consumed[1] = 0;
                    } else {  // 还有空间滑
                        applyLightTitleBar(false);
                        consumed[1] = dyUnconsumed;
                        // Example: leftover -300, description takes -200, remaining -100; cover
                        // bottom 500 with limit 600 gives d -100, so the cover moves down 100 and
                        // the description's delta becomes 200 + 100 = 300, keeping it under the
                        // cover.
                        int d = bottom - mCoverOffsetLimit;
                        if (d < fixedOffsetRemain) {
                            d = fixedOffsetRemain;
                        }
                        ViewCompat.offsetTopAndBottom(child, -d);
                        clpd.mFixedOffsetDelta -= d;  // 该值作用于 descLayout
                    }
                }
            }
        }

        private void applyLightTitleBar(boolean force) {
            // Clears the bar's background, hides the title, switches to light icons and drops
            // elevation; runs when forced or when currently collapsed.
            if (force || isCoverCollapsed)  {
                bottomBar2.setBackground(null);
                hintText.setVisibility(View.INVISIBLE);
                favoriteIcon.setImageResource(R.drawable.ic_back_white2);
                favoriteIcon.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                downloadButton.setImageResource(R.drawable.ic_download_white);
                downloadButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                shareButton.setImageResource(R.drawable.ic_share_white);
                shareButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bottomBar2.setElevation(0);
                    notificationPanel.setElevation(0);
                }
                Drawable drawable = getDrawable(R.drawable.ic_time);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                limitedActivityText.setCompoundDrawables(drawable, null, null, null);
                limitedActivityText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                isCoverCollapsed = false;
            }
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, final View child, int layoutDirection) {
            Log.e("CoverBehavior", "onLayoutChild()");
            int top;
            if (mIsFirstLayout) {
                if (lastScrollOffset != Integer.MIN_VALUE) {
                    top = lastScrollOffset;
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

    /**
     * Keeps the tab state in step with the pager: once the pager has settled, the shown page
     * becomes the current tab, and the items now on screen are reported.
     */
    private void alignTabsToScroll() {
        // contentPager is null before views are found and after release.
        if (contentPager == null || scrollState != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        // The settled page wins: when it differs from currentTab, the tab state and indicator
        // follow.
        if (contentPager.getCurrentItem() != currentTab) {
            currentTab = contentPager.getCurrentItem();
            updateTabIndicator();
        }
        checkExposure();
    }

    /**
     * The page opens on the chapter tab with the pager at rest.
     */
    private void initTabs() {
        // Chapter tab with the pager at rest.
        currentTab = 0;
        scrollState = ViewPager.SCROLL_STATE_IDLE;
    }

    /**
     * Recommendations handed to the reader's end-of-chapter list.
     */
    public static class ComicDetailParams {
        public ComicListResponse2 response;
    }
}
