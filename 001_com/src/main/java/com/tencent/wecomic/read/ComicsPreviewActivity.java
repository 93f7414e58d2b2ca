/*
 * Shows a comic's chapters as one continuous vertical strip of pages, with purchase, login,
 * comment, like, favorite and recommendation features around it. onCreate builds ChapterAdapter
 * with one ChapterItem per chapter from the intent. switchChapter then starts separate tasks for
 * each chapter's pictures, like state and hot comments, and their listeners write the results into
 * ChapterItem and notify the affected rows. While the reader scrolls, DetectorBehavior picks the
 * current chapter and holds the list at chapters that need purchase or login. EventManager
 * watchers keep shared state in step with other screens. onStop and onDestroy report reading time
 * and save history.
 */
package com.tencent.wecomic.read;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.brabeza.library.download.DownloadClient;
import com.brabeza.library.download.DownloadItem;
import com.tencent.wecomic.ApiStatisticsLogger;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.DownloadHistoryManager;
import com.tencent.wecomic.LegacyRecord;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.PrivilegeListData;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistoryManager;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.CenterLayoutManager;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.base.ThreeOptionsDialog;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ComicPictureResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.CommentReplyResponse;
import com.tencent.wecomic.comic.data.EnabledStateResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.comicinfo.ComicInfoFile;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.fragments.AutoPurchaseChapterFragment;
import com.tencent.wecomic.fragments.CommentRepliesFragment;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.fragments.ImeEventEditText;
import com.tencent.wecomic.fragments.InterceptPopupFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.PreviewSettingsFragment;
import com.tencent.wecomic.fragments.ProgressImageView;
import com.tencent.wecomic.fragments.RateDialogFragment;
import com.tencent.wecomic.fragments.SelectChaptersFragment;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;
import com.tencent.wecomic.imgloader.utils.CacheUtils;
import com.tencent.wecomic.imgloader.utils.DecodeUtils;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.read.recommend.ComicRowLayout;
import com.tencent.wecomic.reward.ranking.RewardEntryFragment;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.MediaUtils;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.RequestTag;
import app.net.request.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONException;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Needs the _item, _chapters and _purchased_chapters extras; when one is missing, or the chapter
 * list is empty, onCreate finishes at once. The inner adapters, holders and listeners are
 * non-static and read the activity's fields directly. That makes currentChapterIndex, chapters,
 * chapterAdapter and the flag fields below shared state, and a change to one of them affects every
 * inner class that reads it.
 */
public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static boolean sFirstOpen;
    private static boolean sGuideShown;
    private static final int COMMENT_COUNT_IN_NESTED_PAGE = AppConfigs.getInt("CommentCountInNestedPage");
    private static final int COMMENT_LINE_COUNT_NOT_FOLDED = AppConfigs.getInt("CommentLineCountNotFolded", 3);
    private static int sCountLimit = 999;
    private InputMethodManager inputMethodManager;
    /**
     * Chapter index chosen in onCreate from the saved chapter id, the _chapter_id extra or the
     * _chapter_number extra. Reporting methods and showSettingsPanel fall back to it while
     * currentChapterIndex is still -1.
     */
    private int initialChapterIndex;
    /**
     * Set by the window-insets listener when a display cutout starts at the top edge. showControls
     * combines it with hasBottomCutout to choose which system bars stay hidden while the toolbars
     * are shown.
     */
    private boolean hasTopCutout;
    private boolean hasBottomCutout;
    /**
     * Object taken out of StaticDataManager under the _add_obj_key extra. The first chapter load
     * uses it in place of a picture-list request, but only when it is a ComicPictureResponse.
     */
    private Object additionalValue;
    private Rect visibleRect;
    /**
     * Id of the comic being read, copied from comicInfo. Every event watcher compares its comic-id
     * argument against this value and ignores events about other comics.
     */
    private long comicId;
    /**
     * True while the mobile-data dialog opened by loadImage is showing. While it is set, taps on
     * pages do not toggle the bars, showPurchaseUI returns early, and loadImage does not open a
     * second dialog.
     */
    private boolean paused;
    private ComicListResponse2.ComicInfo comicInfo;
    private Runnable pendingTask;
    /**
     * Chapters in reading order. A chapter's position in this list is the chapter index used by
     * ChapterAdapter, the drawer and every index field here. For these entries the comicId field
     * holds the chapter id, which is what indexOfChapter matches and what the reports send as
     * chapter_id.
     */
    private ArrayList<ComicInfo> chapters;
    private int lastScrollY;
    private ArrayList<Long> readChapterIds;
    private boolean chapterListLoaded;
    private boolean fromDetailPage;
    private boolean commentsVisible;
    private ArrayList<Long> jumpChapters;
    /**
     * Connection to the download service, limited to this comic's records.
     * buildChapterImagesFromDownloaded queries it for finished chapter downloads, and onDestroy
     * closes it.
     */
    private DownloadClient downloadManager;
    /**
     * Uptime at the end of onCreate. recordFirstImageWait reports the time from here to the first
     * picture shown as the first-image wait.
     */
    private long createdMillis;
    private DrawerLayout drawerLayout;
    private int screenWidth;
    /**
     * Drawer panel holding the chapter list. The list button opens it, a tap on a chapter closes
     * it, and the top cutout resizes its spacer.
     */
    private View chapterListView;
    private int screenHeight;
    private View menuView;
    private String chapterTitle;
    /**
     * Chapter list inside the drawer, fed by thumbnailAdapter. selectChapter scrolls it to the
     * selected chapter.
     */
    private RecyclerView recyclerView;
    /**
     * Bit set of the AUTOPAY_STATE_* values, managed by loadAutoPayState2 and reset to zero by the
     * login watcher. applyChapterUpdate also reads the LOADING bit to delay the purchase panel.
     */
    private int autoPayStateFlags;
    private ViewGroup commentsContainer;
    /**
     * Comment input popup currently shown, or null. dismissInputPopup closes it and clears the
     * field, and showCommentInput stores a new popup here only after it was shown successfully.
     */
    private PopupWindow commentPopup;
    private ViewGroup bottomContainer;
    /**
     * Taken from the _item_updated extra, default true. When false, the drawer hides the free and
     * discount labels and the fast-pass badge for every chapter.
     */
    private boolean episodeNavVisible;
    private View loadingView;
    private String sourcePage;
    private TextView titleView;
    private TextView chapterNumberView;
    private String commentDraft;
    private ZoomRecyclerView comicListView;
    /**
     * Layout manager of the page list. Its first and last visible positions drive chapter
     * detection, and setScrollEnabled freezes scrolling while the mobile-data dialog is open.
     */
    private PageLayoutManager layoutManager;
    private ViewGroup bottomBar;
    /**
     * True between showPurchaseUi and hidePurchaseUi. Back presses are not consumed while it is
     * set, and a purchase event or login refresh for the lastPosition2 chapter closes the panel.
     */
    private boolean purchaseUiShown;
    private TextView commentCountView;
    private TextView commentsPreviewView;
    private TextView priceText;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView likeButton;
    private ImageView addFavButton;
    private View inputBar;
    /**
     * Whether the comic is in the user's favorites. It starts from the _added_to_fav extra and is
     * refreshed by loadComicState, loadAddedToFavState, event 2 and the add and remove requests.
     */
    private boolean isFavorite;
    private long enterTime;
    /**
     * Whether chapters are bought automatically. showPurchaseUI opens AutoPurchaseChapterFragment
     * when set and ChapterUnlockFragment otherwise, and buildChapterArgs copies fewer price fields
     * when it is set.
     */
    private boolean autoPayEnabled;
    /**
     * True while the top and bottom bars are shown. showControls and hideBars check it, so a
     * transition runs only when the visibility really changes.
     */
    private boolean bottomPanelShown;
    /**
     * Adapter of the drawer chapter list, not of the pages; rows map to chapter indexes, or in
     * reverse when built reversed.
     */
    private EpisodeNavAdapter thumbnailAdapter;
    /**
     * Adapter of the page list. It holds one ChapterItem per chapter and maps flat list positions
     * to a chapter and a page within it.
     */
    private ChapterAdapter chapterAdapter;
    private int topBarHeight;
    private int bottomBarHeight;
    private int statusBarHeight;
    private Resources resources;
    private boolean destroyed;
    private long lastClickTime;
    /**
     * Ids of chapters bought while this screen was open, added by the purchase watcher.
     * isChapterLoadable returns false for them, so their purchase panel does not come back before
     * the reload finishes.
     */
    private HashSet<Long> unlockedChapterIds = new HashSet<>();
    private HashMap<Long, HashSet<Integer>> chapterPageIndexes = new HashMap<>();
    /**
     * Cleared by the first applyChapterUpdate call. That call shows the 'read to' toast and
     * restores the saved page of the history chapter, once per activity.
     */
    private boolean firstLoad = true;
    /**
     * Index of the chapter the reader is in, or -1 before the first switchChapter. Several click
     * handlers use it as an array index without checking, so they need a chapter already selected.
     */
    private int currentChapterIndex = -1;
    private int nextJumpChapterIndex = -1;
    private int currentPage = 0;
    private boolean loadingMore = false;
    private long startTime = -1L;
    private long pauseTime = -1L;
    private boolean showTips = true;
    private int lastFirstVisible = -1;
    private int lastLastVisible = -1;
    private int pendingIndexValue = -1;
    private int lastReportedIndex = -1;
    private int trackedChapterIndex = -1;
    private static final String TAG = "ComicsPreview";
    private static int fragmentId = 999;
    private int minSoftInputHeight;
    // Accumulated reading time of this page.
    private long totalReadTime;
    private boolean finishing;
    private ViewGroup topBar;
    private View bottomView;
    private boolean readWithNotify;
    /**
     * Row count of the chapter left by a forward scroll, minus one. scrollToChapter adds it to the
     * target row when hasRecommendHeader is set, and scrollToPendingPosition resets it to 0.
     */
    private int commentPage = 0;
    private ViewGroup panelContainer;
    private static boolean flagShown;
    private boolean resumed;
    /**
     * Runnable that shows the rate dialog, or null when setupRateDialog decided not to ask.
     * onStart posts it with the remaining delay and onStop removes it.
     */
    private Runnable pendingRunnable;
    /**
     * Bought chapter ids loaded by loadComicState. Once non-null, getChapterList returns this list
     * instead of purchasedChapterIds.
     */
    private ArrayList<Long> displayChapters;
    /**
     * Maps a chapter id to the combineIds values of its pages that were requested from the
     * network. onStop hands the map to PageViewCountUploader and then clears it.
     */
    private HashMap<Long, HashSet<Integer>> chapterImageIndexes = new HashMap<>();
    /**
     * Chapter id from the _server_chp_id extra, -1 when absent. showFavTipsDialog offers its
     * prompt only at -1.
     */
    private long serverChapterId;
    /**
     * Bought chapter ids from the intent. onCreate requires this list, and getChapterList uses it
     * until displayChapters arrives.
     */
    private ArrayList<Long> purchasedChapterIds;
    // Bit 1: added to favorites, bit 2: state loaded, bit 4: state loading.
    private int favStateFlags;
    /**
     * Chapter index the reader last scrolled away from, or -1. onStop saves history for it when
     * the current chapter does not qualify, and scrollToPendingPosition jumps back to it.
     */
    private int pendingIndex = -1;
    // Delay in seconds before the rate dialog shows up.
    private int rateDialogDelay;
    /**
     * Uptime at which the current stay interval began. logStayDuration measures from it and
     * restarts it, and onStart resets it.
     */
    private long chapterStartTime = -1L;
    /**
     * Uptime of the last onStart. onStop adds the time since then to totalReadTime, and
     * showFavTipsDialog adds it to the total as the time read since the screen came back.
     */
    private long sessionStartTime = -1L;
    private int lastPosition = -1;
    /**
     * Zoomable list that shows the pages of all chapters. chapterAdapter is attached to it only
     * after its first layout, inside the runnable posted by initViews.
     */
    private ZoomRecyclerView recyclerView2;
    private String contentSource;
    private static final String PAGE_ID_COMIC_READ = "ComicReadPage";
    private static final String MOD_ID_READ_FEED = "10040002";
    private static final String MOD_ID_LATEST = "10040001";
    private static final int AUTOPAY_STATE_LOADING = 0x40;
    private static final int AUTOPAY_STATE_LOADED = 0x20;
    private static final int AUTOPAY_STATE_ENABLED = 0x10;
    private long lastChapterId2 = -1L;
    /**
     * Chapter index the open purchase panel belongs to, written by showPurchaseUi.
     * onPurchasedChaptersLoaded and the purchase watcher compare against it.
     */
    private int lastPosition2 = -1;
    /**
     * Bounds of the last cutout passed to showBottomCutout. getTopCutoutBound returns this value.
     */
    private Rect cutoutRect;
    /**
     * Text view for the 'read to chapter' toast. showReadToast removes it from its parent after
     * its animation, so it is shown once.
     */
    private TextView countView;
    private View cutoutSpacer;
    private View topBarSpacer;
    /**
     * scrollToPendingPosition does nothing unless this is true.
     */
    private boolean pendingJumpEnabled = false;
    private ArrayList<Long> chapterIdList;
    private ViewGroup topContainer;
    /**
     * Static, so the switch-to-webp dialog in checkWebpFallback appears at most once per process.
     */
    private static boolean sNotifyCurrentyShown;
    private static boolean sHintShown;
    // Number of failed image loads.
    private int mFailureCount;
    // Number of all image loads.
    private int mPendingCount;
    private TextView mInputPuppet;
    private TextView mTextViewSendComment;
    private int mPageWidth;
    /**
     * When true, reportPageView sends nothing.
     */
    private boolean mPageReportDisabled;
    /**
     * Set once the comment popup sees the soft keyboard open. Only after that does a closed
     * keyboard dismiss the popup, so the first layouts before the keyboard appears do not close
     * it.
     */
    private boolean keyboardShown;
    /**
     * Unsent comment text kept after the popup closes. lastFirstVisible and lastLastVisible hold
     * the chapter index and comment position it was typed for, and showCommentInput restores it
     * only for the same target.
     */
    private String commentText;
    /**
     * Chapter index, comment position and text of the last comment whose send failed.
     * showCommentInput restores the text when it opens for the same target and no unsent draft
     * matches first.
     */
    private int failedCommentChapter = -1;
    private int failedCommentPosition = -1;
    private String failedCommentText;
    /**
     * Static, so the webp failure feedback dialog appears at most once per process.
     */
    private static boolean failureReported;
    private long lastTime;
    private ViewGroup container;
    private int previousChapterIndex = -1;
    /**
     * Read by scrollToChapter to decide whether commentPage is added to the target row.
     * switchChapter sets it for the length of one switch, and the forward branch of
     * DetectorBehavior sets it to true.
     */
    private boolean hasRecommendHeader = false;
    /**
     * Root content container (preview_content_root) that holds the bars, the page list and the
     * 'read to' toast. The comment popup is shown anchored to it.
     */
    private ViewGroup toastContainer;
    private ArrayList<Long> idList;
    private ViewGroup contentRoot;
    private ViewGroup contentContainer;
    /**
     * True until the first picture is shown. recordFirstImageWait clears it, so the first-image
     * wait time is reported once per activity.
     */
    private boolean autoScroll = true;


    /**
     * Payload for notifyItemChanged on a chapter-end row. index is the comment's position in
     * pageItems, and CommentViewHolder then refreshes only that comment's like count and icon.
     */
    static class ChapterIndex {
        int index;
    }

    // Updates the like state of a comment in the chapter it belongs to.
    private EventManager.Watcher commentLikeListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Event arguments as read here: [0] the liked flag, [1] the comic id, [2] the chapter
            // id, [3] the comment id. Events for other comics, or for chapters not in this list,
            // are ignored.
            if (((Long) args[1]).longValue() == comicId) {
                int index = indexOfChapter(((Long) args[2]).longValue());
                if (index != -1) {
                    // pageItems may still be null when hot comments have not loaded;
                    // updateCommentLike then does nothing.
                    updateCommentLike(chapterAdapter.chapters[index].pageItems, index,
                            ((Long) args[3]).longValue(), ((Boolean) args[0]).booleanValue());
                }
            }
        }
    };

    // Event 360 jumps to a chapter, event 2 reports a change of the collection state.
    private EventManager.Watcher comicEventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Event 360 carries a chapter id and a chapter number. The number is the fallback when
            // the id is not in this list.
            if (eventId == 360) {
                long chapterId = (Long) args[0];
                int chapterNumber = (Integer) args[1];
                int index = indexOfChapter(chapterId);
                // findChapterIndex returns the first chapter numbered at least the requested
                // number. With chapter numbers 1, 2, 5, a request for 3 lands on index 2.
                int target = index == -1 ? findChapterIndex(chapterNumber) : index;
                jumpToChapter(target, false);
            } else if (eventId == 2 && args != null && args.length >= 2) {
                // args[0] is the comic id and args[1] the new favorite flag; this branch runs only
                // when at least two arguments are present.
                long id = (Long) args[0];
                boolean favorite = (Boolean) args[1];
                if (id == comicId) {
                    isFavorite = favorite;
                    addFavButton.setImageResource(favorite
                            ? R.drawable.ic_add_to_fav_added
                            : R.drawable.ic_add_to_fav_not_added);
                    // Rebinds every chapter-end row with payload -4, so their favorite buttons
                    // match the new state.
                    chapterAdapter.refreshAllLocks();
                }
            }
        }
    };

    /**
     * Event 202 reports a bought chapter: args[0] is the comic id and args[1] the chapter id.
     */
    private EventManager.Watcher chapterBoughtListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            long id = (Long) args[0];
            long chapterId = (Long) args[1];
            if (id == comicId) {
                int index = indexOfChapter(chapterId);
                if (index != -1) {
                    // Adding the id to unlockedChapterIds makes isChapterLoadable false for it.
                    // Adding it to getChapterList clears the lock mask on its drawer row after the
                    // rebind below.
                    unlockedChapterIds.add(chapterId);
                    getChapterList().add(Long.valueOf(chapterId));
                    thumbnailAdapter.notifyItemChanged(index);
                    // the purchase panel of the chapter just unlocked closes
                    if (purchaseUiShown && lastPosition2 == index) {
                        hidePurchaseUi();
                    }
                    // Reloads the chapter's pictures, like state and comments, so the unlocked
                    // pages replace the locked preview rows.
                    switchChapter(index, false);
                    // For the chapter being read, the time spent before the purchase is logged as
                    // its own stay, and the read clock restarts.
                    if (index == currentChapterIndex) {
                        logStayDuration(index);
                        markReadStartTime();
                    }
                }
            }
        }
    };

    /**
     * On event 100 the user-specific state is cleared and loaded again: favorite and auto-pay
     * flags, then all three requests in loadComicState.
     */
    private EventManager.Watcher loginStateListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            autoPayEnabled = false;
            isFavorite = false;
            // Zeroing both flag sets lets loadAddedToFavState and loadAutoPayState2 fetch again
            // instead of returning early as already loaded.
            favStateFlags = autoPayStateFlags = 0;
            loadComicState();
            MidasPayManager.getInstance(ComicsPreviewActivity.this).init4(ComicsPreviewActivity.this, true);
        }
    };

    /**
     * Fetches the bought chapter ids, the favorite state and the auto-pay state as three tasks on
     * one SimpleTaskFragment. The listener casts the combined result to Object[] and reads the
     * three results in the order the tasks were added, so the order of the addTask calls must stay
     * in step with the indexes below.
     */
    private void loadComicState() {
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // Signed-out readers get an empty list, so no chapter counts as bought.
                if (WeComicsApp.getInstance().getCurrentUser() == null)
                    return new ArrayList<Long>();
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/android/getChapterBuyList/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute2()).parse();
                // A non-string parse result, or a response whose errorCode is not 2, yields null.
                // The listener then leaves displayChapters null, and getChapterList keeps using
                // purchasedChapterIds.
                if (!(content instanceof String))
                    return null;
                ChapterBuyStateResponse response = ServerResponse.fromJson2((String) content, ChapterBuyStateResponse.class);
                if (response != null && response.errorCode == 2) {
                    // Temporarily unlocked chapters are merged into the bought list, so both kinds
                    // unlock the same way everywhere getChapterList is read.
                    response.boughtChapterIds.addAll(response.tempUnlockChapterIds);
                    return response.boughtChapterIds;
                }
                return null;
            }

        });
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null)
                    return false;
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute2()).parse();
                if (!(content instanceof String))
                    return false;
                boolean debug = Logger.DEBUG;
                UserComicInfoResponse response = ServerResponse.fromJson2((String) content, UserComicInfoResponse.class);
                if (response != null && response.errorCode == 2) {
                    // collectionState 2 is treated as in favorites, the same test that
                    // loadAddedToFavState uses.
                    return response.collectionState == 2;
                }
                return false;
            }

        });
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null)
                    return false;
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/android/checkAutoBuy/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute2()).parse();
                if (!(content instanceof String))
                    return false;
                EnabledStateResponse response = ServerResponse.fromJson2((String) content, EnabledStateResponse.class);
                if (response != null && response.errorCode == 2) {
                    return response.enabled;
                }
                return false;
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int id, String message, Object result) {
                Object[] values = (Object[]) result;
                // A null here leaves displayChapters null, so getChapterList falls back to the
                // intent's list.
                displayChapters = (ArrayList<Long>) values[0];
                isFavorite = (Boolean) values[1];
                autoPayEnabled = (Boolean) values[2];
                Logger.log("ComicsPreview", "Collection state = " + isFavorite);
                Logger.log("ComicsPreview", "Auto pay state = " + autoPayEnabled);
                // Drawer rows are rebound because their lock masks and unlocked icons depend on
                // getChapterList.
                thumbnailAdapter.notifyDataSetChanged();
                ArrayList<Long> boughtChapterIds = getChapterList();
                // The order matters. First the purchase panel is closed if its chapter is now
                // bought. Then bought chapters still shown as not fully unlocked are marked dirty.
                // Last, the dirty or placeholder chapters that are on screen are reloaded.
                onPurchasedChaptersLoaded(boughtChapterIds);
                markChaptersLoaded(boughtChapterIds);
                checkVisibleChapters();
            }
        });
        taskFragment.setAddToContent(true);
        taskFragment.setUseContainerLayout(true);
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    /**
     * Reports the settings click, then adds PreviewSettingsFragment over the reader with a slide
     * from the bottom, without replacing the reader or adding a back stack entry.
     */
    private void showSettingsPanel() {
        // Falls back to the initial chapter while no chapter is current yet.
        int chapter = currentChapterIndex == -1 ? initialChapterIndex : currentChapterIndex;
        ChapterItem ch = chapterAdapter.getChapter(chapter);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page_id", "ComicReadPage");
        map.put("mod_id", "");
        map.put("mod_name", "buttontools");
        map.put("button_id", "setting");
        map.put("item_type", "comic");
        map.put("item_id", String.valueOf(comicId));
        map.put("context_type", "comic");
        map.put("context_id", String.valueOf(comicId));
        // chapter.comicId holds the chapter's own id for the entries of chapters.
        map.put("chapter_id", String.valueOf(ch.chapter.comicId));
        // expandable holds allPicturesUnlocked from the chapter's picture list, so vip_state is 1
        // for fully unlocked chapters and 2 otherwise.
        map.put("vip_state", ch.expandable ? "1" : "2");
        // latest_chapter is 'yes' only for the last chapter in the list and empty for every other
        // chapter.
        map.put("latest_chapter", chapter == chapters.size() - 1 ? "yes" : "");
        BeaconWrapper.trackEventWithParams("OnPageClick", map);
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.addTarget(R.id.cl_preview_settings_layout);
        new BaseFragment.FragmentLauncher(this).setFragmentClass(PreviewSettingsFragment.class)
                .setEnterTransition(transition).setExitTransition(null).setReplace(false)
                .setAddToBackStack(false).build();
    }

    /**
     * Removes the comic from favorites on the server. The button stays disabled until the result
     * arrives, so a second tap cannot start another request in between.
     */
    private void removeFromFavorites() {
        addFavButton.setEnabled(false);
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.setBlankOverlay(true);
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Comic/collection/del");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<String, String>();
                // The endpoint takes a JSON array of comic ids; here the array holds this comic
                // alone.
                params.put("comic_id_list", AppUtils.toJsonArray(new long[]{comicId}));
                builder.setParams(params);
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute2()).parse();
                if (!(content instanceof String))
                    return false;
                if (Logger.DEBUG) {
                    Logger.log("ComicsPreview", "Resp(v1/Comic/collection/del) = " + content);
                }
                ServerResponse response = ServerResponse.fromJson2((String) content, ServerResponse.class);
                if (response != null && response.errorCode == 2) {
                    return true;
                }
                return false;
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int id, String message, Object result) {
                boolean ok = (Boolean) result;
                if (ok) {
                    // Own listener is muted so the state change is not handled twice
                    comicEventListener.setEnabled(false);
                    WeComicsApp.getInstance().getNetClient().sendEvent(2, Long.valueOf(comicId), Boolean.valueOf(false));
                    comicEventListener.setEnabled(true);
                    isFavorite = false;
                    addFavButton.setImageResource(R.drawable.ic_add_to_fav_not_added);
                    // Chapter-end rows show the favorite state too, so they are rebound after a
                    // successful removal.
                    chapterAdapter.refreshAllLocks();
                    showToast(R.string.remove_from_fav_suc);
                    CollectionPresetModel.addDeleted(comicId);
                } else {
                    showToast(R.string.remove_from_fav_failed);
                }
                // Re-enabled after both success and failure.
                addFavButton.setEnabled(true);
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    private void markReadStartTime() {
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Opens the system share chooser with a fixed share text. If starting the chooser throws, the
     * exception is reported instead of crashing the reader.
     */
    private void shareComic() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        intent.setType("text/plain");
        Intent chooser = Intent.createChooser(intent, null);
        try {
            startActivity(chooser);
        } catch (Exception e) {
            CrashHelper.reportException(e);
        }
    }

    /**
     * Slides the bars in and sets system UI flags that keep the layout full screen. With no cutout
     * at all, the system UI flags are left unchanged.
     */
    private void showControls() {
        if (bottomPanelShown)
            return;
        bottomPanelShown = true;
        TransitionManager.beginDelayedTransition(topBar, new Slide(Gravity.TOP));
        topBar.setVisibility(View.VISIBLE);
        TransitionManager.beginDelayedTransition(bottomBar, new Slide(Gravity.BOTTOM));
        bottomBar.setVisibility(View.VISIBLE);
        // With both cutouts, only the full-screen layout flags are set. With a top cutout alone,
        // the navigation bar is also hidden. With a bottom cutout alone, the status bar is hidden
        // instead.
        if (hasTopCutout && hasBottomCutout) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else if (hasTopCutout) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (hasBottomCutout) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Dispatches the toolbar, bottom bar and comment popup clicks by view id. Most branches use
     * currentChapterIndex as an array index and so assume a chapter has already been selected.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_comics_preview_comments_count:
                // The count in the comment popup closes the popup first, then shares the
                // comments-page branch below.
                dismissInputPopup();
                // falls through to open the comments page

            case R.id.tv_comments_preview:
                ChapterItem chapter = chapterAdapter.chapters[currentChapterIndex];
                // Opens CommentsFragment in a single-fragment BaseActivity for the current
                // chapter, passing the comic id, chapter id and chapter number.
                Intent intent = new Intent(this, BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", CommentsFragment.class.getName());
                Bundle args = new Bundle();
                args.putLong("_comics_id", comicId);
                args.putLong("_chapter_id", chapter.chapter.comicId);
                args.putInt("_chapter_number", chapter.chapter.chapterCount);
                intent.putExtra("_fragment_args", args);
                startActivity(intent);
                break;

            case R.id.iv_nav_back:
                navBack(false);
                break;

            case R.id.tv_send_preview:
            case R.id.tv_input_puppet_preview:
                // The bars are hidden first, then a new top-level comment is started for the
                // current chapter (position -1 means not a reply).
                hideBars();
                showCommentInput(currentChapterIndex, -1);
                break;

            case R.id.iv_nav_prev:
                // Both ends are bounds-checked before jumping, but the navigation report is sent
                // whether or not a jump happened.
                if (currentChapterIndex > 0) {
                    jumpToChapter(currentChapterIndex - 1, false);
                }
                reportChapterNavigation(false);
                break;
            case R.id.iv_nav_next:
                if (currentChapterIndex < chapters.size() - 1) {
                    jumpToChapter(currentChapterIndex + 1, false);
                }
                reportChapterNavigation(true);
                break;

            case R.id.iv_nav_favorite:
                BeaconWrapper.trackEventNoParams("10052");
                onFavoriteClicked(true);
                break;

            case R.id.iv_nav_like:
                BeaconWrapper.trackEventNoParams("10054");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("page_id", "ComicReadPage");
                map.put("mod_id", "");
                map.put("comic_id", String.valueOf(comicId));
                map.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                map.put("button_id", "108");
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                if (ensureLoggedIn()) {
                    ChapterItem likedChapter = chapterAdapter.chapters[currentChapterIndex];
                    // readPosition 3 means the user's like state has loaded. Before that, or when
                    // it failed or the user was signed out, liking is refused with a toast.
                    if (likedChapter.readPosition != 3 || likedChapter.loadState == null) {
                        showToast(R.string.operation_not_permitted);
                        break;
                    }
                    final int chapterIndex = currentChapterIndex;
                    // likeState 1 is the not-liked state (2 shows the liked icon). So this value
                    // is true when a like should be added and false when it should be removed.
                    boolean hasLiked = (likedChapter.loadState.likeState == 1);
                    // secondaryEntry true selects the toolbar module id in likeChapter's report.
                    likeChapter(chapterIndex, hasLiked, true);
                }
                break;

            case R.id.iv_nav_details:
                map = new HashMap<String, String>();
                map.put("page_id", "ComicReadPage");
                map.put("mod_id", "");
                map.put("mod_name", "buttontools");
                map.put("item_type", "comic");
                map.put("item_id", String.valueOf(comicId));
                map.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                map.put("button_id", "comic_detail");
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                Bundle fragArgs = new Bundle();
                // The detail page gets the comic as a ComicCard with _from_page 1; event 361 is
                // then sent with the comic id.
                fragArgs.putParcelable("_item", ComicCard.fromComic(comicInfo));
                fragArgs.putInt("_from_page", 1);
                FragmentLauncher.startFragmentWithArgs(this, ComicDetailFragment.class, fragArgs);
                WeComicsApp.getInstance().getNetClient().sendEvent(361, Long.valueOf(comicId));
                break;

            case R.id.iv_nav_show_list:
                // Opens the chapter drawer with animation.
                drawerLayout.openDrawer(chapterListView, true);
                break;

            case R.id.iv_nav_share:
                map = new HashMap<String, String>();
                map.put("page_id", "ComicReadPage");
                map.put("mod_id", "");
                map.put("comic_id", String.valueOf(comicId));
                map.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                map.put("button_id", "102");
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                Bundle param = new Bundle();
                param.putString("page_id", "ComicReadPage");
                param.putLong("comic_id", comicId);
                param.putString("button_id", "share");
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(this, "Share_comics", param);
                FacebookAnalyticsWrapper.logEventWithParams(this, "Share_comics", param);
                shareComic();
                break;

            case R.id.iv_nav_settings:
                showSettingsPanel();
                break;
        }
    }

    /**
     * Reads the intent, opens the page session and the download connection, builds the views,
     * registers event watchers, then selects the starting chapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null is passed to the base class, so it does not restore fragments from saved state.
        // savedInstanceState is still read below for the last chapter id.
        super.onCreate(null);
        Logger.d(TAG, "onCreate()");
        hideSystemUi();
        Intent intent = getIntent();
        comicInfo = (ComicListResponse2.ComicInfo) intent.getSerializableExtra("_item");
        episodeNavVisible = intent.getBooleanExtra("_item_updated", true);
        chapters = intent.getParcelableArrayListExtra("_chapters");
        purchasedChapterIds = (ArrayList<Long>) intent.getSerializableExtra("_purchased_chapters");
        // All four values are required. finishing is set so that onDestroy skips cleanup of the
        // session, the watchers and the download connection, none of which exist yet.
        if (comicInfo == null || chapters == null || chapters.size() == 0 || purchasedChapterIds == null) {
            finishing = true;
            finish();
            return;
        }
        String additionalKey = intent.getStringExtra("_add_obj_key");
        if (additionalKey != null) {
            // removePendingData takes the value out of the store, so a second launch with the same
            // key finds nothing.
            additionalValue = StaticDataManager.getInstance().removePendingData(additionalKey);
            Logger.d(TAG, "Additional key = " + additionalKey);
            Logger.d(TAG, "Additional value = " + additionalValue);
        }
        // Set brightness from shared preference.
        int brightness = SharedPrefs.getInt("_preview_brightness", -1);
        // A stored -1, which is also the value when nothing was saved, keeps the system
        // brightness.
        setScreenBrightness(brightness);
        // Get parameters.
        comicId = comicInfo.comicId;

        // Start new page action
        fragmentId = BaseFragment.generateFragmentID();
        // fragmentId is static. It names this page in the session monitor, and RecommendHolder and
        // logStayDuration send it as the session id.
        SessionEditor editor = SessionMonitor.getInstance().beginInsertToSession2();
        editor.setPageId(fragmentId);
        editor.setPageName("ComicReadPage");
        editor.setEnterOrLeavePageName("ComicReadPage");
        editor.commit2();
        // A null content source becomes an empty string.
        contentSource = SessionMonitor.getInstance().getContentSourceDesc2(fragmentId);
        if (contentSource == null) {
            contentSource = "";
        }

        // Connect to the download client for this comic.
        DownloadClient.Builder builder = new DownloadClient.Builder(this);
        builder.setIdentifier("ComicsPreview");
        // The connection is limited to download records whose _extra1 column equals this comic's
        // id.
        DownloadClient.QueryArgs args = new DownloadClient.QueryArgs(new String[] {"_extra1"}, new Object[] {comicId}, 80);
        builder.setQuery(args, null);
        downloadManager = builder.build();
        downloadManager.startConnection2(null);

        resources = getResources();

        // Smallest gap between the screen bottom and the visible frame bottom that counts as an
        // open keyboard in showCommentInput.
        minSoftInputHeight = resources.getDimensionPixelSize(R.dimen.min_soft_input_height);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Whether to ask before loading pages over mobile data. loadImage reads it, and the
        // dialog's first two options clear it.
        readWithNotify = Prefs.getBoolean("_read_with_m_notify", true);
        intent.getIntExtra("_launch_from", 2);
        isFavorite = intent.getBooleanExtra("_added_to_fav", false);
        serverChapterId = intent.getLongExtra("_server_chp_id", -1L);
        intent.getIntExtra("_server_chp_number", -1);
        autoPayEnabled = intent.getBooleanExtra("_auto_pay", false);

        // Init current index.
        long chapterId = savedInstanceState != null ? savedInstanceState.getLong("_last_chapter_id", -1L)
                : intent.getLongExtra("_chapter_id", -1L);
        // A saved chapter id wins over the intent's. When the id is -1 or not in the list, the
        // chapter number decides. chapters is non-empty here, so the result is always a valid
        // index: with numbers 1, 2, 5, number -1 gives 0 and number 9 gives 2.
        initialChapterIndex = indexOfChapter(chapterId);
        if (initialChapterIndex == -1) {
            initialChapterIndex = findChapterIndex(intent.getIntExtra("_chapter_number", -1));
        }

        setContentView(R.layout.activity_comics_preview);
        // Initialize view components.
        drawerLayout = (DrawerLayout) findViewById(R.id.dl_comics_preview);
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.default_mask));

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // initViews must run before applyWindowInsets, whose listener resizes spacer views found
        // there. It must also run before showCurrentChapter, which needs chapterAdapter and the
        // bars.
        initViews(drawerLayout);
        applyWindowInsets();
        setupRateDialog();

        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        // Each registration is undone in onDestroy. Events 2 and 360 share comicEventListener,
        // which tells them apart by event id.
        eventManager.register(360, comicEventListener);
        eventManager.register(2, comicEventListener);
        eventManager.register(201, commentLikeListener);
        eventManager.register(202, chapterBoughtListener);
        eventManager.register(100, loginStateListener);

        // Selects initialChapterIndex with switchBySelect true. This is the only call that lets
        // loadChapterAsync use additionalValue as the picture list.
        showCurrentChapter();

        // The first-read events are sent once per install, and only when the stored device-id
        // version matches a fixed value.
        if (!SharedPrefs.getBoolean("_fb_first_read", false)
                && "1.8.0.3".equals(SharedPrefs.getString("_device_id_generated_v", null))) {
            FirebaseAnalyticsWrapper.logCommonEvent("First_reading");
            FacebookAnalyticsWrapper.logEvent(this, "First_reading");
            SharedPrefs.putBoolean2("_fb_first_read", true);
        }
        this.createdMillis = SystemClock.uptimeMillis();
    }

    /**
     * Teardown is skipped when onCreate finished early and nothing was set up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!finishing) {
            // Adds this screen's total reading time to the stored count for the ten-minute
            // achievement.
            reportReadTime(totalReadTime);
            SessionMonitor.getInstance().removePage2(fragmentId);

            EventManager eventManager = WeComicsApp.getInstance().getNetClient();
            eventManager.unregister(2, comicEventListener);
            eventManager.unregister(360, comicEventListener);
            eventManager.unregister(100, loginStateListener);
            eventManager.unregister(202, chapterBoughtListener);
            eventManager.unregister(201, commentLikeListener);
            // Closes the download connection opened in onCreate.
            downloadManager.closeConnection();
            // Release resources.
            GlideImageLoader.clearMemory(WeComicsApp.getInstance());
        }
    }

    /**
     * Saves the chapter id rather than the index, and only when the current index is in range.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentChapterIndex >= 0 && currentChapterIndex < chapters.size()) {
            outState.putLong("_last_chapter_id", chapters.get(currentChapterIndex).comicId);
        }
    }

    /**
     * Starts both clocks, and schedules the rate dialog for the reading time still missing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sessionStartTime = chapterStartTime = SystemClock.uptimeMillis();

        if (pendingRunnable != null) {
            // delay is the configured delay in ms minus the time already read on this screen. With
            // 60 s configured and 45 s read it is 15000 ms; once 60 s have been read it is
            // negative and nothing is posted.
            long delay = rateDialogDelay * 1_000L - totalReadTime;
            if (delay >= 0) {
                drawerLayout.postDelayed(pendingRunnable, delay);
            }
        }
        resumed = true;
    }

    /**
     * Closes the foreground interval, records read chapters and history, and uploads page-view
     * counts. Because it runs on every stop, these reports repeat for each foreground period.
     */
    @Override
    public void onStop() {
        resumed = false;

        // The foreground time goes to the page-view report and into totalReadTime, which onStart
        // and showFavTipsDialog read later.
        long time = SystemClock.uptimeMillis() - sessionStartTime;
        reportPageView(time);
        totalReadTime += time;

        dismissInputPopup();

        if (pendingRunnable != null) {
            drawerLayout.removeCallbacks(pendingRunnable);
        }

        // getUserSession returns the local read-history store. The comic's existing read-chapter
        // set is reused, so new ids are added to it rather than replacing it.
        ReadHistoryManager historyManager = WeComicsApp.getInstance().getUserSession();
        UserSession history = historyManager.findHistory(comicId);
        HashSet<Long> readChapterIds = history != null ? history.collectedIds : null;
        if (readChapterIds == null) {
            readChapterIds = new HashSet<Long>();
        }
        ArrayList<Long> viewedIds = new ArrayList<>();
        // isHandled is set by ChapterList once a chapter's pages filled the screen. Each such
        // chapter is counted for the achievement, added to the history set and announced with
        // event 302.
        int itemCount = chapterAdapter.chapterCount;
        for (int i = 0; i < itemCount; i++) {
            ChapterItem chapterItem = chapterAdapter.getChapter(i);
            if (chapterItem.isHandled) {
                viewedIds.add(chapterItem.chapter.comicId);
            }
            if (chapterItem.isHandled) {
                readChapterIds.add(chapterItem.chapter.comicId);
                WeComicsApp.getInstance().getNetClient().sendEvent(
                        302, comicId, chapterItem.chapter.comicId);
            }
        }
        recordReadChapters(viewedIds);

        if (currentChapterIndex != -1) {
            // Closes the current stay interval before history is saved.
            logStayDuration(currentChapterIndex);

            boolean saveCurrent = false;
            ChapterItem chapterItem = chapterAdapter.chapters[currentChapterIndex];
            // The current chapter qualifies when its pages are loaded (viewType 3), it is not
            // waiting for purchase, and it is not login-only for a signed-out reader. Otherwise
            // pendingIndex, the chapter just scrolled away from, is saved if there is one.
            if (chapterItem.viewType == 3
                    && !chapterAdapter.isChapterLoadable(currentChapterIndex)
                    && !isPreviewOnly(currentChapterIndex)) {
                saveCurrent = true;
            }
            // Save the history of the current chapter or of the pending one.
            if (saveCurrent || pendingIndex != -1) {
                if (!saveCurrent) {
                    chapterItem = chapterAdapter.chapters[pendingIndex];
                }
                ReadHistoryResponse.ReadHistoryItem item = new ReadHistoryResponse.ReadHistoryItem();
                item.comicId = this.comicId;
                item.chapterId = chapterItem.chapter.comicId;
                item.chapterSeqno = chapterItem.chapter.chapterCount;
                // flag is the page inside the chapter when the first visible row belongs to it,
                // else 0. applyChapterUpdate reads it back on the next visit to restore the
                // reading position.
                item.flag = getCurrentPageOfChapter(chapterItem);

                UserSession newHistory = new UserSession();
                newHistory.userProfile = item;
                newHistory.userAccount = comicInfo;
                newHistory.collectedIds = readChapterIds;

                // The history is stored and written locally, then event 1 carries the new history
                // to other screens.
                historyManager.addHistory(newHistory);
                historyManager.persistHistories();
                WeComicsApp.getInstance().getNetClient().sendEvent(1, newHistory);
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    // Only signed-in readers also send the history to the server, from the shared
                    // executor.
                    ThreadPools.executor.execute(new ReadHistoryTask(comicId, chapterItem));
                }
            }
            // PageViewCountUploader copies the per-chapter counts in its constructor, so the map
            // can be cleared right after.
            ThreadPools.executor.execute(new PageViewCountUploader(comicId, chapterImageIndexes));
            this.chapterImageIndexes.clear();
        }
        super.onStop();
    }

    /**
     * Each time the window regains focus, the immersive flags are applied again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Sends an add-to-favorites request without finishing the screen afterwards.
     */
    private void resetReadingState() {
        requestAddToFavorites(false);
    }

    /**
     * Prepares the rate-dialog runnable. Nothing is prepared when there is no app config, when its
     * code (the delay in seconds) is not positive, or when a rating for this version is already
     * stored.
     */
    private void setupRateDialog() {
        LegacyRecord appConfig = WeComicsApp.getInstance().getAppConfig();
        if (appConfig == null || (rateDialogDelay = appConfig.code) <= 0 || hasRatedThisVersion()) {
            Logger.d(TAG, "App rate dialog has showed before");
            return;
        }
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing unless the screen is between onStart and onStop.
                if (!resumed) {
                    return;
                }
                try {
                    RateDialogFragment dialog = new RateDialogFragment();
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "RDF");
                    // Stores the version string, so hasRatedThisVersion stops later prompts from
                    // setupRateDialog and requestAddToFavorites.
                    Prefs.putString("_wecomics_rating_info", "1.8.0.3");
                } catch (Exception e) {
                    // A failure to show the dialog is reported as event 10059 with the exception
                    // class and message; an absent message is sent as an empty string.
                    HashMap<String, String> m = new HashMap<>();
                    m.put("source", "ShowRateDialog");
                    m.put("exception:class", e.getClass().getName());
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = "";
                    }
                    m.put("exception:msg", msg);
                    BeaconWrapper.trackEventWithParams("10059", m);
                }
            }
        };
        Logger.d(TAG, "App rate dialog has never showed for this version");
    }

    /**
     * Decides on a back press whether to show the intercept popup instead of leaving. Every
     * condition must hold: installed less than a day ago, a popup config item with position 3 and
     * type 2 for the locale, no favorite action in this reader yet, this being the third counted
     * exit, and stored reading time below the item's minimum.
     */
    private boolean checkInterceptionPopup() {
        Logger.d(TAG, "checkInterceptionPopup() called.");
        // Check for new users.
        long firstOpenTime = SharedPrefs.getLong("_first_open_time", 0L);
        PopupListConfig.PopupItem item = null;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day after the stored first-open time.
        if ((System.currentTimeMillis() - firstOpenTime) < 24 * 60 * 60 * 1_000) {
            Logger.d(TAG, "New user(app was installed in less than 24 hours)");
            // Check for popup config info.
            synchronized (StaticDataManager.getInstance().getLock()) {
                // The popup config is read while holding StaticDataManager's lock.
                PrivilegeListData data = StaticDataManager.getInstance().getPopupInfo(
                        WeComicsApp.getInstance().getLocaleTag());
                if (data != null && data.items != null) {
                    for (PopupListConfig.PopupItem i : data.items) {
                        if (i.popupPosition == 3 && i.popupType == 2) {
                            item = i;
                            break;
                        }
                    }
                }
            }
        } else {
            Logger.d(TAG, "Old user(app has been installed more than a day)");
        }
        if (item == null) {
            Logger.d(TAG, "No popup item info found.");
            return false;
        }
        Logger.d(TAG, "Found a popup item.");
        // Check if the user has added the comic to favorites in the preview page.
        if (SharedPrefs.getBoolean("_has_fav_action_in_preview_page", false)) {
            Logger.d(TAG, "Has submitted 'add to fav' action in preview page.");
            return false;
        }
        // Check how many times the preview page was entered.
        int count = SharedPrefs.getInt("_enter_preview_page_num", 0);
        // The counter stops at 3. Once it is reached, the popup is not offered again.
        if (count >= 3) {
            Logger.d(TAG, "Popup already showed in comic preview page for this user.");
            return false;
        }
        // Check enter count.
        count++;
        // The counter is stored before the remaining checks run. A stored 1 becomes 2 and returns
        // false; a stored 2 becomes 3 and continues.
        SharedPrefs.putInt2("_enter_preview_page_num", count);
        Logger.d(TAG, "Unexpected leaving, total count = " + count);
        if (count < 3) {
            return false;
        }
        // Check elapsed time.
        if (SharedPrefs.getLong("_read_time", 0L) >= item.readMinShortTime * 1_000L) {
            Logger.d(TAG, "Total read time exceeds target duration.");
            return false;
        }
        // With Logger.DEBUG set, the popup is never shown, though the counter has already been
        // updated.
        if (Logger.DEBUG) {
            return false;
        }
        // Bring up the popup window.
        Logger.d(TAG, "Bring up intercept popup window.");
        // The matching popup item is passed to InterceptPopupFragment under _pp_item.
        Bundle bundle = new Bundle();
        bundle.putParcelable("_pp_item", item);
        showPopup(bundle);
        return true;
    }

    /**
     * Returns true for a signed-in user. Otherwise it opens LoginFragment in a single-fragment
     * BaseActivity and returns false, and the caller drops the action.
     */
    private boolean ensureLoggedIn() {
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            Intent intent = new Intent(this, BaseActivity.class);
            intent.putExtra("_single_fragment", true);
            intent.putExtra("_fragment_name", LoginFragment.class.getName());
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Keeps the chapter drawer closed while a purchase panel is shown; hidePurchaseUi unlocks it.
     */
    private void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void dismissInputPopup() {
        // Skipped while the activity is finishing. The field is cleared in finally, so a failed
        // dismiss cannot leave a stale popup reference.
        if (!isFinishing() && commentPopup != null) {
            try {
                commentPopup.dismiss();
            } catch (Exception e) {
                Logger.e(TAG, "Dismiss input view error, msg = " + e.getMessage());
            } finally {
                commentPopup = null;
            }
        }
    }

    /**
     * Bought ids from loadComicState when they have arrived, else the intent's list. Callers add
     * to the returned list, which changes whichever list is in use.
     */
    private ArrayList<Long> getChapterList() {
        return this.displayChapters != null ? this.displayChapters : this.purchasedChapterIds;
    }

    /**
     * switchBySelect true lets this first load use additionalValue.
     */
    private void showCurrentChapter() {
        switchChapter(initialChapterIndex, true, false);
    }

    /**
     * Closes the purchase panel, if one is open. It stops the page list's scrolling, unlocks the
     * drawer and removes the fragment by tag; commitAllowingStateLoss lets this run after
     * onSaveInstanceState.
     */
    private void hidePurchaseUi() {
        if (!purchaseUiShown) {
            return;
        }
        recyclerView2.stopScroll();
        recyclerView2.stopNestedScroll();
        purchaseUiShown = false;
        Logger.d(TAG, "hidePurchaseUI");
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialog = fragmentManager.findFragmentByTag("Preview_Purchase_Chapter_Tag");
        if (dialog != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(dialog);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, with a layout that stays full
     * screen.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void hideBars() {
        // bottomPanelShown guards the slide transitions, so a repeated call does not animate again.
        if (!bottomPanelShown) return;
        bottomPanelShown = false;
        TransitionManager.beginDelayedTransition(topBar, new Slide(Gravity.TOP));
        topBar.setVisibility(View.INVISIBLE);
        TransitionManager.beginDelayedTransition(bottomBar, new Slide(Gravity.BOTTOM));
        bottomBar.setVisibility(View.INVISIBLE);
        // Also reapplies the immersive flags, undoing the reduced set that showControls applied.
        hideSystemUi();
    }

    /**
     * Sizes the cutout spacers from the display cutout. A bounding rect starting at y 0 is taken
     * as the top cutout and any rect with a positive top as the bottom one. The insets are
     * returned unchanged.
     */
    private void applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                DisplayCutoutCompat cutouts = insets.getDisplayCutout();
                if (cutouts == null) {
                    return insets;
                }
                List<Rect> boundingRects = cutouts.getBoundingRects();
                if (boundingRects == null) {
                    return insets;
                }
                for (int i = 0; i < boundingRects.size(); i++) {
                    Rect rect = boundingRects.get(i);
                    if (rect.top == 0) {
                        onTopCutoutFound(rect);
                    } else if (rect.top > 0) {
                        showBottomCutout(rect);
                    }
                }
                return insets;
            }
        });
    }

    /**
     * True when the stored rating marker equals this build's version string.
     */
    private boolean hasRatedThisVersion() {
        String info = Prefs.getString("_wecomics_rating_info", null);
        return "1.8.0.3".equals(info);
    }

    /**
     * Loads the favorite state once per reset, using favStateFlags bits 1 (favorite), 2 (loaded)
     * and 4 (loading). Example: flags 0 become 4 during the request, then 2 | 1 = 3 for a
     * favorite. A failed request clears bit 2, so the next chapter switch tries again.
     */
    private void loadAddedToFavState() {
        if ((favStateFlags & 4) != 0) {
            Logger.d(TAG, "loadAddedToFavState(), is being loaded.");
            return;
        }
        if ((favStateFlags & 2) != 0) {
            Logger.d(TAG, "loadAddedToFavState(), has loaded.");
            return;
        }
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            // Signed-out readers are marked loaded and not favorite without a request.
            favStateFlags &= ~1;
            favStateFlags &= ~4;
            favStateFlags |= 2;
            Logger.d(TAG, "loadAddedToFavState(), not logged in, mark false.");
            return;
        }
        Logger.d(TAG, "loadAddedToFavState(), begins...");
        favStateFlags |= 4;
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // Construct a request.
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object value = new ResponseParser(call.execute2()).parse();
                // Parse result.
                if (value instanceof String) {
                    String json = (String) value;
                    if (Logger.debugEnabled) {
                        Logger.d(TAG, "Resp(v1/UserComicChapter/getUserComicInfo) = " + json);
                    }
                    UserComicInfoResponse uResponse = ServerResponse.fromJson2(json, UserComicInfoResponse.class);
                    // Compare with the local data.
                    if (WeComicsApp.getInstance().getCurrentUser() == null && uResponse != null
                            && uResponse.collectionState != 2
                            && FireMarkManager.getInstance().containsComic(comicId)) {
                        // Applies only when no user is signed in by the time the response is
                        // parsed and FireMarkManager knows the comic; the comic then counts as a
                        // favorite.
                        uResponse.collectionState = 2;
                    }
                    if (uResponse != null && uResponse.errorCode == 2) {
                        return uResponse;
                    }
                }
                return null;
            }
        });
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String name, int code, String message, Object obj) {
                Logger.d(TAG, "loadAddedToFavState(), done.");
                favStateFlags &= ~4;
                // On failure isFavorite keeps its previous value, and bit 1 and the button icon
                // follow that value.
                if (obj instanceof UserComicInfoResponse) {
                    isFavorite = ((UserComicInfoResponse) obj).collectionState == 2;
                    favStateFlags |= 2;
                } else {
                    favStateFlags &= ~2;
                }
                if (isFavorite) {
                    favStateFlags |= 1;
                } else {
                    favStateFlags &= ~1;
                }
                if (isFavorite) {
                    addFavButton.setImageResource(R.drawable.ic_add_to_fav_added);
                } else {
                    addFavButton.setImageResource(R.drawable.ic_add_to_fav_not_added);
                }
                chapterAdapter.refreshAllLocks();
            }
        });
        task.execBackgroundTask5(this, null, 0);
    }

    /**
     * Posts one read-history entry to the server on the executor. On a response with errorCode 2
     * it sends event 6 from the main thread.
     */
    private static class ReadHistoryTask implements Runnable {
        private long comicId;
        /**
         * The chapter id is read from this ChapterItem when the task runs, not when it is created.
         */
        private ChapterItem chapter;

        ReadHistoryTask(long comicId, ChapterItem chapter) {
            this.comicId = comicId;
            this.chapter = chapter;
        }

        @Override
        public void run() {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/Comic/readHistory/add");
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());
            HashMap map = new HashMap<>();
            map.put("comic_id", comicId);
            map.put("chapter_id", chapter.chapter.comicId);
            builder.setParams(map);
            HttpCall call = builder.build();
            ResponseParser parser = new ResponseParser(call.execute2());
            Object obj = parser.parse();
            if (obj instanceof String) {
                ServerResponse resp = ServerResponse.fromJson2((String) obj, ServerResponse.class);
                if (resp != null && resp.errorCode == 2) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            WeComicsApp.getInstance().getNetClient().send(6);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same pattern as loadAddedToFavState with the AUTOPAY_STATE_* bits. At most one request runs
     * at a time, none runs after a success, signed-out readers are set to 'off' locally, and a
     * failure allows a retry.
     */
    private void loadAutoPayState2() {
        if ((autoPayStateFlags & AUTOPAY_STATE_LOADING) != 0) {
            Logger.log(TAG, "loadAutoPayState(), is being loaded.");
            return;
        }
        if ((autoPayStateFlags & AUTOPAY_STATE_LOADED) != 0) {
            Logger.log(TAG, "loadAutoPayState(), has loaded.");
            return;
        }
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_ENABLED;
            autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_LOADING;
            autoPayStateFlags = autoPayStateFlags | AUTOPAY_STATE_LOADED;
            Logger.log(TAG, "loadAutoPayState(), not logged in, mark false.");
            return;
        }

        Logger.log(TAG, "loadAutoPayState(), begins...");
        autoPayStateFlags = autoPayStateFlags | AUTOPAY_STATE_LOADING;

        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/android/checkAutoBuy/comic_id/" + ComicsPreviewActivity.this.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object obj = parser.parse();
                if (obj instanceof String) {
                    ServerResponse resp = (EnabledStateResponse) ServerResponse.fromJson2((String) obj, EnabledStateResponse.class);
                    if (resp != null && resp.errorCode == 2) {
                        return resp;
                    }
                }
                return null;
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String s, int i, String s1, Object o) {
                Logger.log(TAG, "loadAutoPayState(), done.");
                autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_LOADING;
                if (o instanceof EnabledStateResponse) {
                    autoPayEnabled = ((EnabledStateResponse) o).enabled;
                    autoPayStateFlags = autoPayStateFlags | AUTOPAY_STATE_LOADED;
                } else {
                    // Clearing LOADED on failure lets the next chapter switch retry.
                    autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_LOADED;
                }
                if (autoPayEnabled) {
                    autoPayStateFlags = autoPayStateFlags | AUTOPAY_STATE_ENABLED;
                } else {
                    autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_ENABLED;
                }
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    /**
     * Check which chapters are visible, and reload the data of those that need it.
     */
    private void checkVisibleChapters() {
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        if (start == -1 || end == -1) {
            return;
        }
        // findChapterByPosition leaves the chapter index in chapterAdapter.chapterIndex; the
        // returned item is not needed here.
        chapterAdapter.findChapterByPosition(start, (int[]) null);
        int chapterStart = chapterAdapter.chapterIndex;
        chapterAdapter.findChapterByPosition(end, (int[]) null);
        int chapterEnd = chapterAdapter.chapterIndex;
        if (Logger.enabled) {
            Logger.log(TAG, "Logged in, chapters of index from "
                    + chapterStart + " to " + chapterEnd + " are visible, check if these chapters need to reload.");
        }
        for (int i = chapterStart; i <= chapterEnd; ++i) {
            // needsImageLoad is false for placeholders and for chapters marked dirty through
            // isVisible, so those are the ones reloaded.
            if (!chapterAdapter.needsImageLoad(i)) {
                switchChapter(i, false);
            }
        }
    }

    /**
     * Show a page with chapters choose mode.
     */
    public void openChapterList() {
        // Refuses when offline. Otherwise it reports the click and opens SelectChaptersFragment in
        // mode 1 for this comic.
        if (AppUtils.isNetworkUnavailable(this)) {
            showToast(R.string.network_down);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", PAGE_ID_COMIC_READ);
        params.put("mod_id", MOD_ID_READ_FEED);
        params.put("comic_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
        params.put("button_id", "101");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
        Bundle args = new Bundle();
        args.putInt("_mode", 1);
        args.putInt("_from", 3);
        args.putLong("_comic_id", comicId);
        FragmentLauncher.startFragmentWithArgs(this, SelectChaptersFragment.class, args);
    }

    /**
     * likeState 2 shows the liked icon; any other value, or no loaded state, shows not liked.
     */
    void refreshLikeButton() {
        LikeStateResponse state = chapterAdapter.chapters[currentChapterIndex].loadState;
        if (state != null && state.likeState == 2) {
            likeButton.setImageResource(R.drawable.ic_like_liked);
        } else {
            likeButton.setImageResource(R.drawable.ic_like_not_liked);
        }
    }

    public Rect getTopCutoutBound() {
        return cutoutRect;
    }

    /**
     * Jumps back to pendingIndex when allowed, clears it, resets commentPage and returns true.
     * Returns false when there is nothing to do.
     */
    public boolean scrollToPendingPosition() {
        if (pendingIndex != -1) {
            if (pendingJumpEnabled) {
                recyclerView2.stopScroll();
                switchChapter(pendingIndex, false, true);
                pendingIndex = -1;
                commentPage = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first chapter whose number is not less than the given one,
     * or the last index if there is none.
     */
    private int findChapterIndex(int chapterIndex) {
        int index = 0;
        int chapterCount = chapters.size();
        // Stops at the first chapter numbered at least the target. With numbers 1, 2, 5, target 3
        // stops at index 2; target 9 runs off the end and is clamped to index 2 below.
        while (index < chapterCount && chapters.get(index).chapterCount < chapterIndex) {
            ++index;
        }
        if (index == chapterCount) {
            index = chapterCount - 1;
        }
        return index;
    }

    /**
     * Adds the comic to favorites on the server. finishAfter comes from the favorite prompt shown
     * on back press, and it closes the screen once the result is in.
     */
    private void requestAddToFavorites(boolean finishAfter) {
        // Stored before the request, so checkInterceptionPopup stops offering its popup even if
        // the request fails.
        SharedPrefs.putBoolean2("_has_fav_action_in_preview_page", true);
        addFavButton.setEnabled(false);
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        if (finishAfter) {
            taskFragment.setAddToContent(true);
        }
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Comic/collection/add");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap map = new HashMap<>();
                map.put("comic_id", ComicsPreviewActivity.this.comicId);
                builder.setParams(map);
                HttpCall call = builder.build();
                Object obj = new ResponseParser(call.execute2()).parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (Logger.enabled) {
                        Logger.log(TAG, "Resp(v1/Comic/collection/add) = " + json);
                    }
                    ServerResponse resp = ServerResponse.fromJson2(json, ServerResponse.class);
                    if (resp != null && resp.errorCode == 2) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String s, int i, String s1, Object o) {
                if ((Boolean) o) {
                    // Keep this activity's own receiver from reacting to the event it posts.
                    ComicsPreviewActivity.this.comicEventListener.setEnabled(false);
                    WeComicsApp.getInstance().getNetClient().sendEvent(2, Long.valueOf(ComicsPreviewActivity.this.comicId), Boolean.valueOf(true));
                    ComicsPreviewActivity.this.comicEventListener.setEnabled(true);
                    ComicsPreviewActivity.this.isFavorite = true;
                    ComicsPreviewActivity.this.addFavButton.setImageResource(R.drawable.ic_add_to_fav_added);
                    ComicsPreviewActivity.this.chapterAdapter.refreshAllLocks();
                    ComicsPreviewActivity.this.showToast(R.string.add_to_fav_suc);
                    // After a successful add, the rate dialog is offered unless this version was
                    // already rated.
                    RateDialogFragment prompt = new RateDialogFragment();
                    if (!hasRatedThisVersion()) {
                        prompt.show(getSupportFragmentManager(), "RDF");
                    }
                } else {
                    ComicsPreviewActivity.this.showToast(R.string.add_to_fav_failed);
                }
                ComicsPreviewActivity.this.addFavButton.setEnabled(true);
                // The screen closes after a failure too.
                if (finishAfter) {
                    ComicsPreviewActivity.this.finish();
                }
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    /**
     * Records which chapter the purchase bar belongs to. onPurchasedChaptersLoaded reads
     * lastPosition2 and purchaseUiShown later.
     */
    private void showPurchaseUi(int chapterIndex) {
        purchaseUiShown = true;
        this.lastPosition2 = chapterIndex;
        lockDrawer();
    }

    private void jumpToChapter(int chapterIndex, boolean fromRecommend) {
        // The list is moved to the chapter's first row, then the chapter becomes the current one.
        chapterAdapter.scrollToChapter(chapterIndex);
        switchChapter(chapterIndex, false, fromRecommend);
    }

    /**
     * Reports a previous or next tap for the current chapter, or for the initial chapter if none
     * is current yet.
     */
    private void reportChapterNavigation(boolean next) {
        int index = currentChapterIndex;
        if (index == -1) {
            index = initialChapterIndex;
        }
        ChapterItem item = chapterAdapter.getChapter(index);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", PAGE_ID_COMIC_READ);
        params.put("mod_id", MOD_ID_READ_FEED);
        params.put("mod_name", "buttontools");
        if (next) {
            params.put("button_id", "next");
        } else {
            params.put("button_id", "previous");
        }
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(item.chapter.comicId));
        // vip_state is 1 for fully unlocked chapters and 2 otherwise.
        params.put("vip_state", !item.expandable ? "2" : "1");
        params.put("latest_chapter", index == chapters.size() - 1 ? "yes" : "no");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    /**
     * Updates the header and bottom bar for a newly selected chapter: title, comment count, like
     * icon, drawer mark and prev/next state. Callers run it before changing currentChapterIndex,
     * because thumbnailAdapter.bindItem uses the old value to clear the previous mark.
     */
    private void selectChapter(int index) {
        if (index != currentChapterIndex) {
            // Scrolls the drawer list; with the non-reversed adapter the drawer row equals the
            // chapter index.
            recyclerView.scrollToPosition(index);
            ChapterItem item = chapterAdapter.chapters[index];
            ComicInfo chapter = item.chapter;
            String title = chapter.title;
            if (title != null && title.length() > 0) {
                titleView.setText(chapter.title);
            } else {
                // Untitled chapters show the episode format with the chapter number.
                titleView.setText(getString(R.string.fmt_episode, Integer.valueOf(chapter.chapterCount)));
            }
            // loadedCount is the chapter's comment count, taken from its picture list.
            chapterNumberView.setText(AppUtils.formatCount(item.loadedCount));
            LikeStateResponse state = item.loadState;
            if (state != null && state.likeState == 2) {
                likeButton.setImageResource(R.drawable.ic_like_liked);
            } else {
                likeButton.setImageResource(R.drawable.ic_like_not_liked);
            }
            thumbnailAdapter.bindItem(index);
            // Next is disabled at the last chapter and previous at the first, each shown at half
            // opacity.
            if (index == chapters.size() - 1) {
                nextButton.setEnabled(false);
                nextButton.setAlpha(0.5F);
            } else {
                nextButton.setEnabled(true);
                nextButton.setAlpha(1.0F);
            }
            if (index == 0) {
                prevButton.setEnabled(false);
                prevButton.setAlpha(0.5F);
            } else {
                prevButton.setEnabled(true);
                prevButton.setAlpha(1.0F);
            }
        }
    }

    /**
     * Rebinds every chapter-end row with payload -6, which rereads the _preview_comment_close
     * preference, then reports the toggle.
     */
    public void onCommentToggled(boolean closed) {
        chapterAdapter.refreshAllFooters(closed);
        int index = currentChapterIndex;
        if (index == -1) {
            index = initialChapterIndex;
        }
        ChapterItem item = chapterAdapter.getChapter(index);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", PAGE_ID_COMIC_READ);
        params.put("mod_id", MOD_ID_READ_FEED);
        params.put("mod_name", "buttontools");
        if (closed) {
            params.put("button_id", "comment_close");
        } else {
            params.put("button_id", "comment_open");
        }
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(item.chapter.comicId));
        params.put("vip_state", !item.expandable ? "2" : "1");
        params.put("latest_chapter", index == chapters.size() - 1 ? "yes" : "no");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    public void setAutoPayEnabled(boolean autoPayEnabled) {
        this.autoPayEnabled = autoPayEnabled;
    }

    /**
     * Whether the reader stays open when the login guide is closed: only while the chapter being
     * read is not one that needs a signed-in reader.
     */
    public boolean shouldKeepOpen() {
        return currentChapterIndex != -1 && !isPreviewOnly(currentChapterIndex);
    }

    /**
     * Login-only means the reader is signed out and the chapter's author activity type is 1.
     */
    private boolean isPreviewOnly(int chapterIndex) {
        return !WeComicsApp.getInstance().isLoggedIn() && chapterAdapter.isPreviewOnly(chapterIndex);
    }

    /**
     * Favorite clicks from the toolbar are reported under the read-feed module, and other clicks
     * under the latest module. The toggle itself runs only after ensureLoggedIn() passes.
     */
    private void onFavoriteClicked(boolean fromToolbar) {
        // Toolbar taps report button 109 under the read-feed module; chapter-end taps report 102
        // under the latest module.
        if (fromToolbar) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", PAGE_ID_COMIC_READ);
            params.put("mod_id", MOD_ID_READ_FEED);
            params.put("comic_id", String.valueOf(comicId));
            params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
            params.put("button_id", "109");
            BeaconWrapper.trackEventWithParams("OnPageClick", params);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", PAGE_ID_COMIC_READ);
            params.put("mod_id", MOD_ID_LATEST);
            params.put("comic_id", String.valueOf(comicId));
            params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
            params.put("button_id", "102");
            BeaconWrapper.trackEventWithParams("OnPageClick", params);
        }
        // The current state decides the action: a favorite comic is removed, otherwise it is
        // added, each with its own reports first.
        if (ensureLoggedIn()) {
            if (isFavorite) {
                if (fromToolbar) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", PAGE_ID_COMIC_READ);
                    params.put("mod_id", MOD_ID_READ_FEED);
                    params.put("comic_id", String.valueOf(comicId));
                    params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                    BeaconWrapper.trackEventWithParams("UnCollection", params);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", PAGE_ID_COMIC_READ);
                    params.put("mod_id", MOD_ID_LATEST);
                    params.put("comic_id", String.valueOf(comicId));
                    params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                    BeaconWrapper.trackEventWithParams("UnCollection", params);
                }
                removeFromFavorites();
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("contentId", comicId);
                FacebookAnalyticsWrapper.logEventWithParams(this, "Add to Wishlist", bundle);
                Bundle bundle1 = new Bundle();
                bundle1.putString("page_id", PAGE_ID_COMIC_READ);
                bundle1.putLong("comic_id", comicId);
                bundle1.putString("button_id", "favourite");
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(this, "Favourite_comics", bundle1);
                if (fromToolbar) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", PAGE_ID_COMIC_READ);
                    params.put("mod_id", MOD_ID_READ_FEED);
                    params.put("comic_id", String.valueOf(comicId));
                    params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                    BeaconWrapper.trackEventWithParams("OnCollection", params);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", PAGE_ID_COMIC_READ);
                    params.put("mod_id", MOD_ID_LATEST);
                    params.put("comic_id", String.valueOf(comicId));
                    params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                    BeaconWrapper.trackEventWithParams("OnCollection", params);
                }
                requestAddToFavorites(false);
            }
        }
    }

    /**
     * Sets the window brightness in the range 0..255, or -1 to follow the system setting.
     */
    public void setScreenBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // -1 is the window value for using the system brightness. Otherwise 0..255 is scaled to
        // 0..1: for example 128 becomes 128 / 255 = 0.502.
        if (brightness == -1) {
            attributes.screenBrightness = -1.0F;
        } else {
            attributes.screenBrightness = brightness / 255.0F;
        }
        window.setAttributes(attributes);
    }

    /**
     * Reports the follow switch for the current chapter, or for the initial chapter when none is
     * current.
     */
    public void reportFollowToggle(boolean open) {
        int index = currentChapterIndex;
        if (index == -1) {
            index = initialChapterIndex;
        }
        ChapterItem item = chapterAdapter.getChapter(index);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", PAGE_ID_COMIC_READ);
        params.put("mod_id", MOD_ID_READ_FEED);
        params.put("mod_name", "buttontools");
        if (open) {
            params.put("button_id", "follow_open");
        } else {
            params.put("button_id", "follow_close");
        }
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(item.chapter.comicId));
        params.put("vip_state", !item.expandable ? "2" : "1");
        params.put("latest_chapter", index == chapters.size() - 1 ? "yes" : "no");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    /**
     * With a top cutout, both the top bar spacer and the drawer spacer take the cutout's height,
     * so their content starts below it.
     */
    private void onTopCutoutFound(Rect rect) {
        hasTopCutout = true;
        ViewGroup.LayoutParams layoutParams = topBarSpacer.getLayoutParams();
        layoutParams.height = rect.height();
        topBarSpacer.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams1 = cutoutSpacer.getLayoutParams();
        layoutParams1.height = rect.height();
        cutoutSpacer.setLayoutParams(layoutParams1);
        Logger.log(TAG, "Has top cutout, bound = " + rect);
    }

    /**
     * Loads recommended comics for the current chapter. appendMode is passed on as
     * setChapterRecommend's scroll flag.
     */
    private void loadRecommendations(boolean appendMode) {
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(() -> {
            ComicDetailFragment.ComicDetailParams params = new ComicDetailFragment.ComicDetailParams();
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("/api/v1.7.0/Comic/getComicRecommend?comic_id=" + comicId);
            builder.setHeaders(CommonHeaders.getInstance());
            builder.putAttribute("_id", Integer.valueOf(30));
            builder.setCachePolicy(
                    AppUtils.isNetworkUnavailable(WeComicsApp.getInstance()) ?
                            RequestTag.CACHE_WIFI : RequestTag.CACHE_OTHER
            );
            HttpCall call = builder.build();
            ResponseParser parser = new ResponseParser(call.execute2());
            parser.prepare();
            Object obj = parser.parse();
            if (obj instanceof String) {
                ComicListResponse2 resp = ServerResponse.fromJson2((String) obj, ComicListResponse2.class);
                if (resp != null && resp.errorCode == 2) {
                    params.response = resp;
                }
            }
            // params is returned even on failure, with its response left null. hasChapterData then
            // stays false and no recommendation row appears. Because chapterData is no longer
            // null, onChapterShown will not request again for that chapter.
            return params;
        });
        taskFragment.setResultListener((s, i, s1, o) -> {
            if (o instanceof ComicDetailFragment.ComicDetailParams) {
                ComicDetailFragment.ComicDetailParams details = (ComicDetailFragment.ComicDetailParams) o;
                // The data is attached to whichever chapter is current when the result arrives.
                chapterAdapter.setChapterRecommend(details, currentChapterIndex, appendMode);
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    /**
     * If the chapter of the open purchase panel is in the newly loaded bought list, the panel is
     * closed.
     */
    private void onPurchasedChaptersLoaded(ArrayList<Long> chapters2) {
        if (purchaseUiShown) {
            ChapterItem item = chapterAdapter.getChapter(lastPosition2);
            if (chapters2.contains(item.chapter.comicId)) {
                Logger.log(TAG, "The user just logged in has purchased chapter " + item.chapter.chapterCount + " before, dismiss purchasing UI");
                hidePurchaseUi();
            }
        }
    }

    /**
     * Sends the time since the previous call, or since the page last came to the front, as the
     * stay duration for the chapter at newId, then restarts the clock.
     */
    private void logStayDuration(int newId) {
        // Calculate stay duration in millis.
        long nowInMillis = SystemClock.uptimeMillis();
        long stayInterval = nowInMillis - chapterStartTime;
        // The clock restarts even when the report below is skipped, so that interval is dropped.
        chapterStartTime = nowInMillis;

        ChapterItem chapterItem = chapterAdapter.getChapter(newId);
        // Reports only for chapters with a finished download (isLoaded), or with pages loaded and
        // fully unlocked.
        boolean startedLoad = chapterItem.isLoaded || chapterItem.viewType == 3 && chapterItem.expandable;

        if (!startedLoad) {
            if (Logger.enabled) {
                Logger.debug("ComicsPreview", "logStayDuration() called on an unloaded chapter " + chapterItem.chapter.chapterCount);
            }
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicReadPage");
        params.put("mod_id", "10040000");
        params.put("mod_name", "entire");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("comic_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapters.get(newId).comicId));
        params.put("du", String.valueOf(stayInterval));
        // 1: unpaid 2: paid
        String vipState = chapterItem.pageLoader != null && chapterItem.pageLoader.chapterPrice != 0 ? "2" : "1";
        params.put("vip_state", vipState);
        params.put("latest_chapter", newId == chapters.size() - 1 ? "yes" : "no");
        // first_look is 'yes' when the chapter's subscribed flag is set.
        params.put("first_look", !chapterItem.chapter.subscribed ? "no" : "yes");
        params.put("session_id", String.valueOf(fragmentId));
        BeaconWrapper.trackEventWithParams("OnReadingTime", params);
        FirebaseAnalyticsWrapper.logEvent("OnReadingTime", FirebaseAnalyticsWrapper.toBundle(params));

        // Whole seconds by integer division: 4,500 ms uploads '4'.
        uploadReadingTime(String.valueOf(comicId), String.valueOf(chapters.get(newId).comicId), String.valueOf(stayInterval / 1000L));

        if (Logger.enabled) {
            Logger.debug("ComicsPreview", "Stay in chapter " + chapters.get(newId).chapterCount
                    + " for " + stayInterval + " ms");
        }
    }

    /**
     * Finds the comment in the chapter's hot list and changes its count by one, never below 0, and
     * its like state. It then rebinds only that comment row on the chapter-end item. Example:
     * goodCount 0 with an unlike stays 0.
     */
    private void updateCommentLike(ArrayList<ChapterItem2> items, int chapterIndex, long commentId, boolean liked) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ChapterItem2 item = items.get(i);
                CommentListResponse.Comment comment = item.chapterInfo;
                if (comment.commentId == commentId) {
                    int likeCount = comment.goodCount;
                    if (liked) {
                        likeCount = likeCount + 1;
                    } else {
                        likeCount = Math.max(likeCount - 1, 0);
                    }
                    comment.goodCount = likeCount;
                    item.likeInfo.state = liked ? 2 : 1;
                    // getChapterItemCount returns the row position of the chapter-end item.
                    int position = chapterAdapter.getChapterItemCount(chapterIndex);
                    ChapterIndex payload = new ChapterIndex();
                    payload.index = i;
                    chapterAdapter.notifyItemChanged(position, payload);
                    return;
                }
            }
        }
    }

    /**
     * Linear search of chapters by chapter id. Returns -1 for the -1 id or when there is no match.
     */
    private int indexOfChapter(long chapterId) {
        if (chapterId == -1L) {
            return -1;
        }
        int size = chapters.size();
        for (int i = 0; i < size; i++) {
            if (chapters.get(i).comicId == chapterId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the OnPage report for one foreground period, with the previous page's name from the
     * session as refer.
     */
    private void reportPageView(long duration) {
        if (mPageReportDisabled) {
            return;
        }
        int chapterIndex = currentChapterIndex;
        if (chapterIndex == -1) {
            chapterIndex = initialChapterIndex;
        }
        ChapterItem chapterItem = chapterAdapter.getChapter(chapterIndex);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicReadPage");
        params.put("mod_id", "10040000");
        params.put("mod_name", "entire");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("comic_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapterItem.chapter.comicId));
        params.put("du", String.valueOf(duration));
        params.put("vip_state", !chapterItem.expandable ? "2" : "1");
        params.put("latest_chapter", chapterIndex == chapters.size() - 1 ? "yes" : "no");
        String refer = SessionMonitor.getInstance().getPrevPageName2(fragmentId);
        params.put("refer", refer == null ? "" : refer);
        BeaconWrapper.trackEventWithParams("OnPage", params);
    }

    /**
     * Loads one chapter off the main thread. While isDownloading is true, repeated calls for the same
     * index are ignored; applyChapterUpdate clears the flag.
     */
    private void loadChapterAsync(int index, boolean usePrefetched) {
        ChapterItem chapterItem = chapterAdapter.chapters[index];
        if (chapterItem.isDownloading) {
            return;
        }
        chapterItem.isDownloading = true;
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(() -> {
            ChapterLoadState result = new ChapterLoadState();
            ComicInfo chapter = chapters.get(index);
            // A finished download supplies the image list first. The result is null when there is
            // none or the service is not ready.
            result.chapterImages = buildChapterImagesFromDownloaded(comicId, chapter.comicId, chapter.chapterCount, chapterItem);
            // readProgress 2, with the chapter not bought but downloaded, sets hasUpdate.
            // applyChapterUpdate turns that into hasError and a one-time toast.
            if (chapter.readProgress == 2 && !getChapterList().contains(chapter.comicId) && result.chapterImages != null) {
                result.hasUpdate = true;
            }
            Object prefetched;
            ComicPictureResponse pictures;
            // additionalValue replaces the request only on the initial load, and only when it
            // holds a ComicPictureResponse.
            if (usePrefetched && (prefetched = additionalValue) instanceof ComicPictureResponse) {
                pictures = (ComicPictureResponse) prefetched;
            } else {
                pictures = fetchPictureList(comicId, chapter.comicId);
            }
            // With a null picture list nothing is filled in. The chapter then shows its download
            // if there is one, or the error row otherwise.
            fillChapterState(result, pictures, chapter);
            return result;
        });
        task.setResultListener((tag, code, message, data) -> {
            ChapterLoadState result = (ChapterLoadState) data;
            // Runs with the result: applyChapterUpdate clears isDownloading and reshapes the
            // chapter's rows.
            chapterAdapter.applyChapterUpdate(index, result);
            refreshLikeButton();
        });
        task.execBackgroundTask5(this, null, 0);
    }

    private void showPurchaseUI(int index) {
        // Nothing is shown while the mobile-data dialog is open.
        if (paused) {
            return;
        }
        Logger.debug("ComicsPreview", "showPurchaseUI");
        // Marks the panel shown and locks the drawer before the fragment is added.
        showPurchaseUi(index);
        ChapterItem chapterItem = chapterAdapter.getChapter(index);
        // Reports event 10063 with is_auto before the panel opens.
        reportChapterRead(chapterItem);
        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(this);
        launcher.setFragmentClass(autoPayEnabled ? AutoPurchaseChapterFragment.class : ChapterUnlockFragment.class);
        launcher.setContainerId(R.id.preview_content_root);
        // buildChapterArgs writes price fields into the chapter's ComicInfo before it is
        // parcelled.
        launcher.setArguments(buildChapterArgs(chapterItem, index));
        launcher.setTag("Preview_Purchase_Chapter_Tag");
        Transition enterTransition = new Slide(Gravity.BOTTOM);
        enterTransition.addTarget(R.id.cl_purchase_chapter_layout);
        launcher.setEnterTransition(enterTransition);
        Transition exitTransition = new Slide(Gravity.BOTTOM);
        exitTransition.addTarget(R.id.cl_purchase_chapter_layout);
        launcher.setExitTransition(exitTransition);
        // No back stack entry is added and the panel is added over the reader instead of replacing
        // it, so the purchase panel overlays the reader. State loss is allowed so the panel can show
        // after onSaveInstanceState.
        launcher.setAddToBackStack(false);
        launcher.setReplace(false);
        launcher.setCommitNow(true);
        launcher.build();
    }

    /**
     * Shows a short toast from any thread, moving to the UI thread when called from another one.
     */
    final void showToast(int resId) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ComicsPreviewActivity.this, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Enqueues the reading-time upload through Retrofit; success and failure are only logged.
     */
    private void uploadReadingTime(String comicId, String chapterId, String duration) {
        RetrofitManager.getInstance().createService(ComicApi.class).reportReadingTime(comicId, chapterId, duration).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (Logger.enabled && response.body() != null) {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        Logger.debug("TAG", "upload success:" + response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                if (Logger.enabled) {
                    Logger.debug("TAG", "upload failure:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Adds or removes the chapter like. secondaryEntry selects the analytics module: 10040002 from
     * the toolbar, 10040001 from the chapter end. While a request for the same chapter is still
     * attached as a fragment under its tag, the new request is skipped.
     */
    private void likeChapter(int index, boolean like, boolean secondaryEntry) {
        if (like) {
            if (secondaryEntry) {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", "ComicReadPage");
                params.put("mod_id", "10040002");
                params.put("comic_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                BeaconWrapper.trackEventWithParams("OnChapterLike", params);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", "ComicReadPage");
                params.put("mod_id", "10040001");
                params.put("comic_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                BeaconWrapper.trackEventWithParams("OnChapterLike", params);
            }
        } else if (secondaryEntry) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", "ComicReadPage");
            params.put("mod_id", "10040002");
            params.put("comic_id", String.valueOf(comicId));
            params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
            BeaconWrapper.trackEventWithParams("UnChapterLike", params);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", "ComicReadPage");
            params.put("mod_id", "10040001");
            params.put("comic_id", String.valueOf(comicId));
            params.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
            BeaconWrapper.trackEventWithParams("UnChapterLike", params);
        }
        long chapterId = chapters.get(index).comicId;
        String taskTag = "likeChapter#" + chapterId;
        // A fragment still attached under this chapter's tag means a like request for it is
        // running, so the tap is dropped with a warning.
        if (getSupportFragmentManager().findFragmentByTag(taskTag) != null) {
            Logger.warn("ComicsPreview",
                    "Skip request liking " + chapterId + ", there is already an SimpleTaskFragment working in the background");
            return;
        }
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(() -> {
            RequestBuilder builder = new RequestBuilder();
            if (like) {
                builder.setUrl("v1/Comic/chapterLike/add");
            } else {
                builder.setUrl("v1/Comic/chapterLike/del");
            }
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());
            HashMap requestParams = new HashMap<>();
            requestParams.put("comic_id", comicId);
            requestParams.put("chapter_id", chapterId);
            builder.setParams(requestParams);
            HttpCall call = builder.build();
            Object body = new ResponseParser(call.execute2()).parse();
            if (body instanceof String) {
                String json = (String) body;
                if (like) {
                    Logger.debug("ComicsPreview", "Resp(v1/Comic/chapterLike/add) = " + json);
                } else {
                    Logger.debug("ComicsPreview", "Resp(v1/Comic/chapterLike/del) = " + json);
                }
                ServerResponse response = ServerResponse.fromJson2(json, ServerResponse.class);
                if (response != null && response.errorCode == 2) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
        task.setResultListener((tag, code, message, data) -> {
            // The task returns the Boolean.TRUE constant, so this identity check matches exactly
            // the success path; failures are silent.
            if (data == Boolean.TRUE) {
                showToast(like ? R.string.like_added : R.string.like_removed);
                // setChapterLiked changes the stored count and state and rebinds the chapter's
                // last row.
                chapterAdapter.setChapterLiked(index, like);
                refreshLikeButton();
                // Event 303 tells other screens the comic id, the chapter id and the new liked
                // flag.
                WeComicsApp.getInstance().getNetClient().sendEvent(303, Long.valueOf(comicId), Long.valueOf(chapterId), Boolean.valueOf(like));
            }
        });
        task.execBackgroundTask5(this, taskTag, 0);
    }

    /**
     * Finds and wires the drawer, the bars and the page list, and builds chapterAdapter with one
     * placeholder per chapter. The adapter is attached only once the list has a size.
     */
    private void initViews(View rootView) {
        chapterListView = rootView.findViewById(R.id.preview_nav_root);
        cutoutSpacer = chapterListView.findViewById(R.id.v_nav_top_cutout);

        TextView comicNameTV = chapterListView.findViewById(R.id.tv_preview_comic_name);
        comicNameTV.setText(comicInfo.title);

        recyclerView = chapterListView.findViewById(R.id.rv_episode_list);
        recyclerView.setLayoutManager(new CenterLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        thumbnailAdapter = new EpisodeNavAdapter(false);
        recyclerView.setAdapter(thumbnailAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        toastContainer = rootView.findViewById(R.id.preview_content_root);

        topBar = toastContainer.findViewById(R.id.comics_preview_title_bar);
        topBarSpacer = topBar.findViewById(R.id.v_top_cutout_area);
        View iconBack = topBar.findViewById(R.id.iv_nav_back);
        iconBack.setOnClickListener(this);
        titleView = topBar.findViewById(R.id.tv_nav_title);
        View iconDetail = topBar.findViewById(R.id.iv_nav_details);
        iconDetail.setOnClickListener(this);
        View iconShare = topBar.findViewById(R.id.iv_nav_share);
        iconShare.setOnClickListener(this);
        View iconSetting = topBar.findViewById(R.id.iv_nav_settings);
        iconSetting.setOnClickListener(this);
        topBar.setVisibility(View.INVISIBLE);

        countView = toastContainer.findViewById(R.id.tv_read_to);

        recyclerView2 = toastContainer.findViewById(R.id.rv_images_list);

        RecyclerView.RecycledViewPool recycledViewPool = recyclerView2.getRecycledViewPool();
        // At most two picture holders (view type 1) are kept in the recycle pool.
        recycledViewPool.setMaxRecycledViews(1, 2);

        layoutManager = new PageLayoutManager(this);
        recyclerView2.setLayoutManager(layoutManager);

        int chapterCount = chapters.size();
        // The adapter's chapterId argument receives the comic id, which RecommendHolder uses as
        // its context id.
        chapterAdapter = new ChapterAdapter(comicId, chapterCount);
        // Every chapter starts as a one-row loading placeholder.
        for (int i = 0; i < chapterCount; i++) {
            ComicInfo comicInfo = chapters.get(i);
            chapterAdapter.addChapter(i, comicInfo);
        }

        recyclerView2.setHasFixedSize(true);
        recyclerView2.addOnScrollListener(new ChapterList());
        // The adapter is bound only after the list has a nonzero width, because mPageWidth and
        // screenHeight must be known first. The runnable reposts itself until layout has happened.
        recyclerView2.post(new Runnable() {
            @Override
            public void run() {
                // Wait until the list has been laid out before binding the adapter.
                int width = recyclerView2.getWidth();
                if (width <= 0) {
                    recyclerView2.post(this);
                    return;
                }

                mPageWidth = width;
                screenHeight = recyclerView2.getHeight();

                recyclerView2.setAdapter(chapterAdapter);
                // The initial scroll to initialChapterIndex happens here, after the adapter is set. Scrolling earlier
                // would have no items to target.
                layoutManager.scrollToPosition(initialChapterIndex);
            }
        });

        RecyclerView.ItemAnimator itemAnimator = recyclerView2.getItemAnimator();
        if (itemAnimator != null) {
            // A zero change duration makes rebinds, such as payload updates, swap in place without
            // a cross-fade.
            itemAnimator.setChangeDuration(0L);
        }

        // Enable scale on pictures.
        recyclerView2.setScaleEnabled(true);
        // Listen to single tap on picture.
        recyclerView2.setZoomGestureListener(() -> {
            // Taps are ignored while the mobile-data dialog holds the reader.
            if (!paused) {
                // Toggle bars visibility.
                if (bottomPanelShown) {
                    hideBars();
                } else {
                    showControls();
                }
            }
        });

        View coorDetector = toastContainer.findViewById(R.id.v_coor_detector);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) coorDetector.getLayoutParams();
        // DetectorBehavior on this view receives the page list's nested scrolls, and those drive
        // chapter switching and purchase stops.
        params.setBehavior(new DetectorBehavior());

        // Comment bar
        bottomBar = toastContainer.findViewById(R.id.comics_preview_bottom_bar);
        View commentBarInvisible = bottomBar.findViewById(R.id.ll_input_comment_layout);

        // Shows the comment count and opens the comments page.
        chapterNumberView = commentBarInvisible.findViewById(R.id.tv_comments_preview);
        chapterNumberView.setOnClickListener(this);
        mInputPuppet = commentBarInvisible.findViewById(R.id.tv_input_puppet_preview);
        mInputPuppet.setOnClickListener(this);
        mTextViewSendComment = commentBarInvisible.findViewById(R.id.tv_send_preview);
        mTextViewSendComment.setOnClickListener(this);

        View commentBarVisible = bottomBar.findViewById(R.id.cl_preview_bottom_bar);
        View iconChapterList = commentBarVisible.findViewById(R.id.iv_nav_show_list);
        iconChapterList.setOnClickListener(this);
        prevButton = commentBarVisible.findViewById(R.id.iv_nav_prev);
        prevButton.setOnClickListener(this);
        nextButton = commentBarVisible.findViewById(R.id.iv_nav_next);
        nextButton.setOnClickListener(this);
        likeButton = commentBarVisible.findViewById(R.id.iv_nav_like);
        likeButton.setOnClickListener(this);
        addFavButton = commentBarVisible.findViewById(R.id.iv_nav_favorite);
        addFavButton.setOnClickListener(this);

        // The favorite icon starts from the intent's _added_to_fav value.
        if (isFavorite) {
            addFavButton.setImageResource(R.drawable.ic_add_to_fav_added);
        } else {
            addFavButton.setImageResource(R.drawable.ic_add_to_fav_not_added);
        }

        // The bottom cutout spacer, resized by showBottomCutout.
        loadingView = bottomBar.findViewById(R.id.v_bottom_cutout_area);
        bottomBar.setVisibility(View.INVISIBLE);

        // The bars start invisible with bottomPanelShown false, so this call slides them in on
        // first show.
        showControls();
    }

    /**
     * Counts picture loads and failures, and offers switching to webp pictures once per process.
     * It goes on only when the config options are active, mFailureCount is at most
     * options.minValue, and failures make up at least options.maxValue percent. Example: maxValue
     * 50 with 2 failures in 3 loads gives 66, so the dialog shows.
     */
    private void checkWebpFallback(boolean failed, long chapterId) {
        mPendingCount ++;
        if (!failed) return;

        mFailureCount ++;

        LegacyRecord appConfig = WeComicsApp.getInstance().getAppConfig();
        if (appConfig == null) return;

        LegacyRecord.LegacyOptions options = appConfig.options;
        if (options == null) return;

        if (!options.active) return;

        if (options.minValue < mFailureCount) return;

        // Integer percent, rounded down: 1 failure in 3 loads gives 33.
        int percents = mFailureCount * 100 / mPendingCount;

        if (percents < options.maxValue) return;

        if (sNotifyCurrentyShown) return;

        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "FailToLoadPage");
        params.put("mod_name", "entire");
        params.put("mod_id", "10280000");
        // comic_id
        params.put("comic_id", String.valueOf(comicInfo.comicId));
        // chapter_id
        params.put("chapter_id", String.valueOf(chapterId));
        params.put("ext1", "sharpp");
        params.put("refer", "ComicReadPage");
        BeaconWrapper.trackEventWithParams("OnPageMod", params);

        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setRightButtonText(R.string.dlg_btn_switch_to_webp);
        dialogFragment.setLeftButtonText(R.string.dlg_btn_cancel);
        dialogFragment.setMessage(getString(R.string.dlg_content_switch_to_webp));
        dialogFragment.setCancelable(false);
        dialogFragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onLeftButtonClick() {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", "FailToLoadPage");
                params.put("mod_name", "buttontools");
                params.put("mod_id", "10280001");
                params.put("button_id", "cancel");
                // comic_id
                params.put("comic_id", String.valueOf(comicInfo.comicId));
                // chapter_id
                params.put("chapter_id", String.valueOf(chapterId));
                params.put("ext1", "sharpp");
                params.put("refer", "ComicReadPage");
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
            }

            @Override
            public boolean confirmRightButton() {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", "FailToLoadPage");
                params.put("mod_name", "buttontools");
                params.put("mod_id", "10280001");
                params.put("button_id", "switch");
                // comic_id
                params.put("comic_id", String.valueOf(comicInfo.comicId));
                // chapter_id
                params.put("chapter_id", String.valueOf(chapterId));
                params.put("ext1", "sharpp");
                params.put("refer", "ComicReadPage");
                BeaconWrapper.trackEventWithParams("OnPageClick", params);

                // _res_level 1 makes fetchPictureList ask for webp lists from now on.
                Prefs.putInt("_res_level", 1);

                // Marks every chapter dirty, so each chapter reloads in the new format when its
                // next reload check runs.
                for (int i = 0; i < chapterAdapter.chapterCount; i++) {
                    chapterAdapter.chapters[i].isVisible = true;
                }

                int firstIndex = layoutManager.findFirstVisibleItemPosition();
                int lastIndex = layoutManager.findLastVisibleItemPosition();
                if (firstIndex != RecyclerView.NO_POSITION && lastIndex != RecyclerView.NO_POSITION) {
                    // Reload the chapters that are currently visible.
                    chapterAdapter.findChapterByPosition(firstIndex, null);
                    firstIndex = chapterAdapter.chapterIndex;

                    chapterAdapter.findChapterByPosition(lastIndex, null);
                    lastIndex = chapterAdapter.chapterIndex;

                    if (Logger.enabled) {
                        Logger.debug("ComicsPreview", "Switched to webp, " + "chapters of index from " + firstIndex +
                                " to " + lastIndex + " are visible, mark data of these chapters dirty.");
                    }

                    // Reloads the visible chapters at once.
                    for (int i = firstIndex; i <= lastIndex; i++) {
                        if (chapterAdapter.needsImageLoad(i)) continue;

                        switchChapter(i, false);
                    }
                }
                return true;
            }
        });
        dialogFragment.show(getSupportFragmentManager(), null);
        sNotifyCurrentyShown = true;
    }

    /**
     * Opens a full-screen input popup for a new comment (position -1) or for a reply to
     * pageItems[position] of the chapter. The field is prefilled from the unsent draft for the
     * same target, else from a failed send for the same target, else left empty.
     */
    private void showCommentInput(int chapter, int position) {
        LayoutInflater tmpInflater = LayoutInflater.from(this);
        View commentView = tmpInflater.inflate(R.layout.include_comics_preview_comment_input, null);

        TextView tvCommentsCount = (TextView) commentView.findViewById(R.id.tv_comics_preview_comments_count);
        tvCommentsCount.setOnClickListener(this);

        final ChapterItem ii = chapterAdapter.chapters[chapter];

        // The header count is the chapter's comment count.
        tvCommentsCount.setText(AppUtils.formatCount(ii.loadedCount));

        final ImeEventEditText editText =
                (ImeEventEditText) commentView.findViewById(R.id.et_comics_preview_comment);
        if (commentText != null && lastFirstVisible == chapter && lastLastVisible == position) {
            Logger.d(TAG, "Hit saved comment");
            editText.setText("");
            editText.append(commentText);
        } else if (failedCommentText != null && failedCommentChapter == chapter
            && failedCommentPosition == position) {
            Logger.d(TAG, "Hit failed comment");
            editText.setText("");
            editText.append(failedCommentText);
        } else {
            Logger.d(TAG, "Hit nothing");
            editText.setText("");
        }

        // Replies put the target comment's nickname into the hint.
        if (position != -1) {
            editText.setHint(getString(R.string.fmt_reply_to_comment,
                ii.pageItems.get(position).chapterInfo.nickname));
        } else {
            editText.setHint(R.string.hint_input_comment);
        }

        View submitView = commentView.findViewById(R.id.tv_comics_preview_submit_comment);
        // The submit button sends for the same chapter and position the popup was opened for.
        submitView.setOnClickListener(view -> {
            submitComment(chapter, position, editText);
        });

        View blankView = commentView.findViewById(R.id.v_input_blank_area);
        // Touching the blank area above the input closes the popup and consumes the touch.
        blankView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissInputPopup();

                return true;
            }
        });

        // The popup is focusable, so the EditText inside it can take keyboard input.
        final PopupWindow commentPopup = new PopupWindow(commentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        commentPopup.setOutsideTouchable(true);
        commentPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // ADJUST_RESIZE lets the popup shrink above the keyboard.
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // remember the unsent text so it can be restored next time
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                String s;
                Editable et = editText.getText();
                // Whitespace-only text counts as empty, so no draft is kept for it.
                if (et != null) {
                    s = et.toString().trim();
                } else {
                    s = null;
                }
                if (s != null && s.length() > 0) {
                    lastFirstVisible = chapter;
                    lastLastVisible = position;
                    commentText = s;
                } else {
                    lastFirstVisible = -1;
                    lastLastVisible = -1;
                    commentText = null;
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        // listener for detecting input method showing or dismissing
        commentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                commentView.getRootView().getWindowVisibleDisplayFrame(r);

                // Treats the window as covered by the soft keyboard when the gap between
                // screenHeight and the visible frame's bottom is at least minSoftInputHeight; both fields
                // must already be set when the popup first lays out, or every layout counts as
                // keyboard shown or hidden.
                final boolean visible = screenHeight - r.bottom >= minSoftInputHeight;
                if (visible) {
                    keyboardShown = true;
                }

                // Once the keyboard has been seen, its closing also closes the popup.
                if (!visible && keyboardShown) {
                    commentPopup.dismiss();
                }
            }
        });
        try {
            // Any earlier popup is closed first, and its dismiss listener stores its own draft.
            dismissInputPopup();
            if (isFinishing()) {
                return;
            }
            commentPopup.showAtLocation(toastContainer, Gravity.BOTTOM, 0, 0);
            editText.requestFocus();
            // keyboardShown starts false for this popup.
            keyboardShown = false;

            ComicsPreviewActivity.this.commentPopup = commentPopup;
        } catch (Exception e) {
            CrashHelper.reportCustomException("CommentsInputUIShowingError",
                TAG,  e.getMessage(), null);
        }
    }

    /**
     * With a bottom cutout, the bottom spacer takes the cutout's height and the bounds are kept in
     * cutoutRect.
     */
    private void showBottomCutout(Rect bounds) {
        hasBottomCutout = true;
        cutoutRect = bounds;
        ViewGroup.LayoutParams lp = loadingView.getLayoutParams();
        lp.height = bounds.height();
        loadingView.setLayoutParams(lp);

        Logger.d(TAG, "Has bottom cutout, bound = " + bounds);
    }

    /**
     * Marks bought chapters that are still shown as not fully unlocked as dirty, so the next check
     * reloads them with all pages.
     */
    private void markChaptersLoaded(ArrayList<Long> chapters) {
        for (Long id : chapters) {
            int i = indexOfChapter(id);
            if (i != -1 && !chapterAdapter.getChapter(i).expandable) {
                chapterAdapter.getChapter(i).isVisible = true;
            }
        }
    }

    /**
     * Builds the image list from a finished download of the chapter, or returns null. It blocks
     * while waiting for the download service and for the query. Pictures with a missing url or
     * path, or whose size cannot be read, are skipped and counted as failures.
     */
    private DownloadHistoryManager.ChapterItem buildChapterImagesFromDownloaded(long comicId,
                                            final long chapterId, final int chapter, ChapterItem state) {
        DownloadItem task = null;
        int c = 0;
        int ec = 0;
        if (Logger.DEBUG) {
            Logger.d(TAG, "buildChapterImagesFromDownloaded() on chapter " + chapter);
        }
        downloadManager.waitServiceReady2(150);
        if (!downloadManager.isServiceReady()) {
            Logger.e(TAG, "buildChapterImagesFromDownloaded(), waiting download service to be " +
                    "connected for 3 seconds, still failure");
            return null;
        }
        DownloadClient.QueryArgs qa = new DownloadClient.QueryArgs(new String[]{
            "_extra1", "_extra2"
        }, new Object[]{comicId, chapterId}, -1);
        task = downloadManager.querySingleAndWait2(qa, 100);
        // Status 4 is the only download status accepted. The item is kept on the ChapterItem for
        // findCachedPath.
        if (task != null && task.status == 4) {
            state.isLoaded = true;
            state.downloadTask = task;
        } else {
            return null;
        }

        long now = SystemClock.uptimeMillis();
        DownloadHistoryManager.ChapterItem chapImages =
                new DownloadHistoryManager.ChapterItem();
        chapImages.comicId = comicId;
        chapImages.chapterId = chapterId;
        chapImages.order = chapter;
        chapImages.title = state.chapter.title;
        chapImages.updateInfo = state.chapter.coverUrl;

        final int len = task.urls.length;
        chapImages.images = new ArrayList<>(len);
        DecodeUtils.DecodeOptions options = new DecodeUtils.DecodeOptions();
        for (int j = 0; j < len; j++) {
            String uri = task.urls[j];
            String file = task.paths[j];
            if (uri == null || file == null) {
                ++ec;
                continue;
            }
            // Only the bounds are decoded, to get the size; sharpp files are recognised by their
            // url.
            DecodeUtils.decodeSize(file, CacheUtils.isSharpp(uri), options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width > 0 && height > 0) {
                DownloadHistoryManager.ChapterImage chapImage =
                        new DownloadHistoryManager.ChapterImage();
                chapImage.imageUrl = uri;
                chapImage.width = width;
                chapImage.height = height;
                chapImages.images.add(chapImage);
                ++c;
            } else {
                ++ec;
            }
        }
        long cost = SystemClock.uptimeMillis() - now;
        Logger.d(TAG, String.format(Locale.US,
                "Chapter %d total %d images, %d succeeded, %d failed, cost %d ms",
                chapter, len, c, ec, cost));

        return chapImages;
    }

    /**
     * Reports event 10063 with the chapter and whether auto-pay is on.
     */
    private void reportChapterRead(ChapterItem chapter) {
        HashMap<String, String> beaconParam = new HashMap<>();
        beaconParam.put("comic_id", String.valueOf(comicId));
        beaconParam.put("chapter_id", String.valueOf(chapter.chapter.comicId));
        beaconParam.put("is_auto", autoPayEnabled ? "1": "0");
        BeaconWrapper.trackEventWithParams("10063", beaconParam);
    }

    /**
     * Reloads a chapter's pictures, user like state and hot comments, each as its own task. toList
     * is passed on as loadChapterAsync's usePrefetched.
     */
    private void switchChapter(int index, boolean toList) {
        loadChapterAsync(index, toList);
        chapterAdapter.loadChapterInfo(index);
        chapterAdapter.loadHotComments(index);
    }

    /**
     * @return true if the back action has been consumed
     */
    @Override
    public boolean handleBackFallback(boolean forMenu) {
        Logger.d(TAG, "onNavBack");
        // With a purchase panel open, the back press is not consumed here.
        if (purchaseUiShown) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            return true;
        }
        // The intercept popup takes priority over the favorite prompt.
        if (checkInterceptionPopup()) {
            return true;
        }
        final ComicInfoFile file = ComicInfoFile.getInstance(getFileStreamPath
                ("comic_read_info"));
        // saved[0] starts true; showFavTipsDialog sets it false only when the stored info says not
        // to show.
        boolean[] saved = new boolean[]{true};
        final boolean popup = showFavTipsDialog(file, saved);

        // Otherwise a don't-show entry for this comic is written through ApiStatisticsLogger's
        // queue.
        if (saved[0]) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ComicInfoFile.ComicInfoBuilder builder = new ComicInfoFile.ComicInfoBuilder();
                    builder.setId(comicId);
                    builder.setShow(false);
                    file.saveInfo(builder.build());
                }
            };
            ApiStatisticsLogger.getInstance().post(r);
        } else {
            Logger.d(TAG, "No need to persist");
        }

        if (popup) {
            return true;
        }
        return false;
    }

    /**
     * Counts the distinct chapters read and reports the achievement once 15 are reached
     */
    private void recordReadChapters(ArrayList<Long> chapters) {
        // Once the achievement has been reported, later calls only log.
        boolean oldReported = SharedPrefs.getBoolean("_read_chapter_count_reported", false);
        if (!oldReported) {
            String jsonArray = SharedPrefs.getString("_read_chapter_count", "[]");
            HashSet<Long> parsedIds = parseIdSet(jsonArray);
            // Ids are kept in a set, so a chapter read twice counts once. Example: 12 stored ids
            // plus 5 new ones, 2 of them already stored, give 15, which reports the event and
            // deletes the stored list.
            parsedIds.addAll(chapters);
            int total = parsedIds.size();
            if (total >= 15) {
                SharedPrefs.putBoolean2("_read_chapter_count_reported", true);
                SharedPrefs.remove2("_read_chapter_count");
                FacebookAnalyticsWrapper.logEvent(this, "Achieve Level");
                Bundle param = new Bundle();
                param.putString("page_id", "ComicReadPage");
                param.putLong("comic_id", comicId);
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(this,
                    "Achieve_read_chapter_task", param);
                Logger.d(TAG, "'read at least 15 chapters' achieved");
            } else {
                // Below 15, the merged set is stored back for the next stop.
                SharedPrefs.putString2("_read_chapter_count", toJsonArray(parsedIds));
                Logger.d(TAG, "Read chapter count still less than 15, total now = " + total);
            }
        } else {
            Logger.d(TAG, "Event 'read at least 15 chapters' has been reported");
        }
    }

    /**
     * Result of loadChapterAsync's task. applyChapterUpdate copies enabled to expandable,
     * commentCount to loadedCount, count to imageCount and hasUpdate to hasError.
     */
    private static class ChapterLoadState {
        int chapterIndex;
        /**
         * Stays true when no picture list arrived, so a failed request leaves the chapter treated
         * as fully unlocked.
         */
        boolean enabled = true;
        com.tencent.wecomic.comic.data.ChapterListResponse.Chapter chapterInfo;
        DownloadHistoryManager.ChapterItem chapterImages;
        int commentCount;
        int count;
        boolean hasUpdate;
        /**
         * Set when a download's missing title or cover was filled in from the server;
         * applyChapterUpdate then copies them into the chapter.
         */
        boolean hasImages;
    }

    /**
     * Requests the chapter's picture list in webp or sharpp form, as _res_level says. Returns null
     * on any failure or on an errorCode other than 2.
     */
    private ComicPictureResponse fetchPictureList(final long comicId, final long chapterId) {
        boolean useWebp = Prefs.getInt("_res_level", 0) == 1;
        HttpCall lc;
        RequestBuilder builder = new RequestBuilder();
        String url;
        if (useWebp) {
            url = "v3" + "/Chapter/pictureList/comic_id/" + comicId + "/chapter_id/" + chapterId + "/webp";
        } else {
            url = "v3" + "/Chapter/pictureList/comic_id/" + comicId + "/chapter_id/" + chapterId + "/sharpp";
        }
        builder.setUrl(url);
        builder.setHeaders(CommonHeaders.getInstance());
        builder.putAttribute("_id", 7);
        lc = builder.build();

        ResponseParser rp = new ResponseParser(lc.execute2());
        Object o = rp.getResult();
        if (o instanceof String) {
            ComicPictureResponse chapterList =
                    ServerResponse.fromJson2((String) o, ComicPictureResponse.class);
            if (chapterList != null && chapterList.errorCode == 2) {
                return chapterList;
            }
        }

        return null;
    }

    /**
     * Reads a JSON array of ids. On malformed input, the ids read before the error are kept.
     */
    private HashSet<Long> parseIdSet(String jsonContent) {
        HashSet<Long> idSet = new HashSet<>();
        try {
            JSONArray array = new JSONArray(jsonContent);
            int total = array.length();
            for (int i = 0; i < total; i++) {
                idSet.add(array.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return idSet;
    }

    /**
     * Copies the server's chapter data into the load result. With a download, only a missing title
     * and cover are filled into the chapter and saved. Without one, the image list is built from
     * the server response.
     */
    private void fillChapterState(ChapterLoadState state, ComicPictureResponse chapterList,
                ComicInfo info) {
        if (state == null || chapterList == null) {
            return;
        }
        state.chapterInfo = chapterList.chapter;
        state.enabled = chapterList.allPicturesUnlocked;
        state.commentCount = state.chapterInfo.commentCount;
        state.count = state.chapterInfo.goodCount;
        if (state.chapterImages != null) {
            boolean changed = false;
            if (info.title == null || info.title.length() == 0) {
                info.title = chapterList.chapter.title;
                changed = true;
            }
            if (info.coverUrl == null || info.coverUrl.length() == 0) {
                info.coverUrl = chapterList.chapter.cover;
                changed = true;
            }
            if (changed) {
                state.hasImages = true;
                state.chapterImages.title = chapterList.chapter.title;
                state.chapterImages.updateInfo = chapterList.chapter.cover;
                // The download's saved record is updated with the new title and cover.
                WeComicsApp.getInstance().getDataStore().saveChapterItem(state.chapterImages);
            }
        } else {
            state.chapterIndex = 2;
            state.chapterImages = new DownloadHistoryManager.ChapterItem();
            state.chapterImages.comicId = comicId;
            state.chapterImages.chapterId = info.comicId;
            state.chapterImages.order = info.chapterCount;
            state.chapterImages.title = chapterList.chapter.title;
            state.chapterImages.updateInfo = chapterList.chapter.cover;
            chapterList.fillDownloads(state.chapterImages);
        }
    }

    /**
     * Reports a failed webp picture and offers a feedback dialog, once per process. Choosing
     * feedback sends the failure as a custom exception.
     */
    private void reportPageLoadFailure(final long chapterId, ErrorInfo info) {
        if (!failureReported) {
            HashMap<String, String> param = new HashMap<>();
            param.put("page_id", "FailToLoadPage");
            param.put("mod_name", "entire");
            param.put("mod_id", "10280000");
            param.put("comic_id", String.valueOf(comicInfo.comicId));
            param.put("chapter_id", String.valueOf(chapterId));
            param.put("ext1", "webp");
            param.put("refer", "ComicReadPage");
            BeaconWrapper.trackEventWithParams("OnPageMod", param);
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setRightButtonText(R.string.dlg_btn_webp_failed_feedback);
            dialog.setLeftButtonText(R.string.dlg_btn_cancel);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.dlg_content_webp_failed_feedback));
            dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                @Override
                public void onLeftButtonClick() {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("page_id", "FailToLoadPage");
                    param.put("mod_name", "buttontools");
                    param.put("mod_id", "10280001");
                    param.put("button_id", "cancel");
                    param.put("comic_id", String.valueOf(comicInfo.comicId));
                    param.put("chapter_id", String.valueOf(chapterId));
                    param.put("ext1", "webp");
                    param.put("refer", "ComicReadPage");
                    BeaconWrapper.trackEventWithParams("OnPageClick", param);
                }

                @Override
                public boolean confirmRightButton() {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("page_id", "FailToLoadPage");
                    param.put("mod_name", "buttontools");
                    param.put("mod_id", "10280001");
                    param.put("button_id", "feedback");
                    param.put("comic_id", String.valueOf(comicInfo.comicId));
                    param.put("chapter_id", String.valueOf(chapterId));
                    param.put("ext1", "webp");
                    param.put("refer", "ComicReadPage");
                    BeaconWrapper.trackEventWithParams("OnPageClick",
                            param);
                    reportImageFailure(chapterId, info, true);
                    return true;
                }
            });
            dialog.show(getSupportFragmentManager(), null);
            failureReported = true;
        }
    }

    /**
     * Builds the failure report from ErrorInfo. With shown true it goes to CrashHelper under a
     * name picked by errorCode (1 download, 2 out of memory, 3 decode, 4 other); with false it is
     * sent as an OnPictureFailed event.
     */
    private void reportImageFailure(long chapterId, ErrorInfo error, boolean shown) {
        HashMap<String, String> params = new HashMap<>();
        params.put("comic_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapterId));
        params.put("url", error.url);
        params.put("length", String.valueOf(error.curDownloadByte));
        params.put("written_bytes", String.valueOf(error.curDownloadByte));
        params.put("content_length", String.valueOf(error.contentLength));
        params.put("content_type", error.contentType);
        params.put("canceled", String.valueOf(error.canceled));
        params.put("headers", error.headers);
        params.put("error_code", String.valueOf(error.errorCode));
        params.put("error_msg", error.errorMsg);
        params.put("sub_error_code", String.valueOf(error.subErrorCode));
        params.put("sub_error_msg", error.subErrorMsg);
        params.put("md5", error.md5);
        params.put("local_res_level", Prefs.getInt("_res_level", 0) + "1");
        if (shown) {
            switch (error.errorCode) {
                case 1:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "DownloadFailed", "", params);
                    break;
                case 2:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "OOM", "", params);
                    break;
                case 3:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "DecodeFailed", "", params);
                    break;
                case 4:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "OtherError", "", params);
                    break;
                default:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "UnexpectedError", "", params);
                    break;
            }
        } else {
            BeaconWrapper.trackEventWithParams("OnPictureFailed", params);
        }
    }

    /**
     * Sends a new comment or a reply, after checking network, sign-in, non-empty text and that no
     * send is in flight.
     */
    private void submitComment(final int chapterIndex, final int commentPosition, final EditText commentView) {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(R.string.network_down);
            return;
        }

        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        if (user == null) {
            FragmentLauncher.startFragment(this, LoginFragment.class);
            return;
        }

        final String comment = commentView.getText().toString().trim();
        if (comment.length() == 0) {
            showToast(R.string.comment_must_not_be_empty);
            return;
        }

        // The task tag BTF_SubmitComment also serves as the in-flight check.
        if (getSupportFragmentManager().findFragmentByTag("BTF_SubmitComment") != null) {
            Logger.debug("ComicsPreview", "Already a submitting request...skip");
            return;
        }

        // Clearing the field before dismissing makes the dismiss listener see empty text and drop
        // the saved draft.
        commentView.setText("");
        dismissInputPopup();

        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(
                () -> {
                    RequestBuilder request = new RequestBuilder();
                    request.setMethod("POST");
                    request.setHeaders(CommonHeaders.getInstance());
                    // A reply targets the comment id of pageItems[commentPosition]; a new comment
                    // targets the chapter.
                    if (commentPosition != -1) {
                        // send a reply.
                        request.setUrl("v1/Comment/reply");
                        ChapterItem2 item = chapterAdapter.chapters[chapterIndex].pageItems.get(commentPosition);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("comment_id", item.chapterInfo.commentId);
                        params.put("content", comment);
                        request.setParams(params);
                    } else {
                        // send a comment.
                        request.setUrl("v1/Comment/create");
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("comic_id", comicId);
                        params.put("content", comment);
                        params.put("chapter_id", chapterAdapter.chapters[chapterIndex].chapter.comicId);
                        request.setParams(params);
                    }
                    HttpCall call = request.build();
                    Object result = new ResponseParser(call.execute2()).parse();
                    if (result instanceof String) {
                        String json = (String) result;
                        if (commentPosition != -1) {
                            Logger.info("ComicsPreview", "Resp(v1/Comment/reply) = " + json);
                        } else {
                            Logger.info("ComicsPreview", "Resp(v1/Comment/create) = " + json);
                        }
                        ServerResponse response = ServerResponse.fromJson2(json, ServerResponse.class);
                        if (response != null) {
                            if (response.errorCode == 2) {
                                // Success clears any saved failed text.
                                failedCommentText = null;
                                failedCommentChapter = -1;
                                failedCommentPosition = -1;

                                if (commentPosition == -1) {
                                    Bundle params = new Bundle();
                                    params.putString("page_id", "ComicReadPage");
                                    params.putLong("comic_id", comicId);
                                    FirebaseAnalyticsWrapper.logEventWithContextAndParams(
                                            this,
                                            "Send_comment",
                                            params
                                    );
                                    FacebookAnalyticsWrapper.logEventWithParams(this, "Send_comment", params);
                                }
                                // Results: 1 sent; 2 rejected with a server message (errorCode
                                // above 1000), which is shown from the task body through the
                                // thread-safe showToast; 3 any other failure, which keeps the text
                                // for the next popup on the same target.
                                return 1;
                            } else if (response.errorCode > 1000) {
                                // show error message.
                                showToast(response.message);
                                return 2;
                            }
                        }
                    }

                    // other errors, keep the text of the failed comment.
                    failedCommentText = comment;
                    failedCommentChapter = chapterIndex;
                    failedCommentPosition = commentPosition;
                    return 3;
                });

        task.setResultListener(
                (tag, taskId, msg, obj) -> {
                    int result = (Integer) obj;
                    if (result == 1) {
                        showToast(R.string.comment_sent);
                        // reloadChapter raises the local comment count and reloads the hot
                        // comments.
                        chapterAdapter.reloadChapter(chapterIndex);
                    } else if (result == 3) {
                        showToast(R.string.operation_failed);
                    }
                });
        task.execBackgroundTask5(this, "BTF_SubmitComment", 0);
    }

    /**
     * Copies the price fields from pageLoader onto the chapter before it is parcelled. With
     * auto-pay enabled only the cash price is copied, and the point and ad purchase flags keep
     * their earlier values. This changes the shared ComicInfo in place.
     */
    private Bundle buildChapterArgs(ChapterItem chapter, int chapterIndex) {
        Bundle args = new Bundle();
        long comicId = comicInfo.comicId;
        args.putLong("_comic_id", comicId);

        ChapterListResponse.Chapter instance = chapter.pageLoader;
        if (instance != null) {
            chapter.chapter.rank = instance.chapterPrice;
            if (!autoPayEnabled) {
                chapter.chapter.sortOrder = instance.chapterPoint;
                chapter.chapter.finished = instance.allowPointBuy;
                chapter.chapter.locked = instance.allowAdBuy;
            }
        }

        args.putParcelable("_chapter", chapter.chapter);
        args.putBoolean("_last_chapter", chapterIndex == (chapters.size() - 1));
        return args;
    }

    /**
     * Makes nextIndex the current chapter, in this order. First the old chapter's stay is logged
     * and any purchase panel closed. Then the bars are updated while currentChapterIndex still
     * holds the old value, and the index is switched and state loads started. Last, the chapter is
     * reloaded, or, when it is already loaded, the login guide or purchase panel is shown.
     */
    private void switchChapter(int nextIndex, boolean switchBySelect, boolean fromRecommend) {
        // hasRecommendHeader equals fromRecommend only during a switch that changes the chapter;
        // when the chapter does not change, the value stays set.
        hasRecommendHeader = fromRecommend;

        if (nextIndex != currentChapterIndex) {
            if (currentChapterIndex != -1) {
                logStayDuration(currentChapterIndex);
            }

            hidePurchaseUi();
            selectChapter(nextIndex);

            previousChapterIndex = currentChapterIndex;
            currentChapterIndex = nextIndex;

            onChapterShown(fromRecommend, nextIndex);

            hasRecommendHeader = false;

            // Placeholders and dirty chapters are reloaded. A loaded, clean chapter is checked
            // instead: a login-only chapter shows the guide, and a chapter awaiting purchase shows
            // the panel.
            if (!chapterAdapter.needsImageLoad(nextIndex)) {
                switchChapter(nextIndex, switchBySelect);
            } else {
                if (isPreviewOnly(nextIndex)) {
                    ComicInfo chapter = chapterAdapter.chapters[nextIndex].chapter;
                    GuideToLoginDialog.show(getSupportFragmentManager(), chapter.title, chapter.coverUrl);
                } else {
                    if (chapterAdapter.isChapterLoadable(nextIndex)) {
                        showPurchaseUI(nextIndex);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the auto-pay and favorite state, each of which skips when already loaded. It then
     * fetches recommendations once per chapter: right away when coming from a recommendation, and
     * 1 s later for the last chapter.
     */
    private void onChapterShown(boolean fromRecommend, int nextIndex) {
        loadAutoPayState2();

        loadAddedToFavState();

        // Reads currentChapterIndex, which every caller has already set to nextIndex.
        if (chapterAdapter.chapters[currentChapterIndex].chapterData != null) {
            return;
        }

        if (fromRecommend) {
            loadRecommendations(fromRecommend);
        } else {
            if (nextIndex == chapterAdapter.chapterCount - 1) {
                recyclerView2.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadRecommendations(false);
                            }
                        },
                        1000);
            }
        }
    }

    final void showToast(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ComicsPreviewActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Adds InterceptPopupFragment over the reader at once, without replace, transitions or back
     * stack.
     */
    private void showPopup(Bundle args) {
        BaseFragment.FragmentLauncher builder = new BaseFragment.FragmentLauncher(this);
        builder.setFragmentClass(InterceptPopupFragment.class);
        builder.setTag("ComicPreviewPopup");
        builder.setArguments(args);
        builder.setEnterTransition(null);
        builder.setExitTransition(null);
        builder.setCover(false);
        builder.setReplace(false);
        builder.setCommitNow(true);
        builder.setAddToBackStack(false);
        builder.build();
    }

    /**
     * Offers the add-to-favorites prompt on back press to a first-time reader who has read at
     * least two minutes without favoriting the comic. Returns whether the prompt was shown;
     * redo[0] becomes false only when the stored info says not to show.
     */
    private boolean showFavTipsDialog(ComicInfoFile data, boolean[] redo) {
        boolean shown = false;
        if (data.isShow(comicId)) {
            if (!isFavorite) {
                long now = SystemClock.uptimeMillis();
                long delta = now - sessionStartTime;
                // Reading time is what was stored in totalReadTime plus the time since the last
                // resume. 120000 ms is two minutes, so 90 s saved plus 30 s since resume is just
                // enough.
                if (totalReadTime + delta >= 120000L) {
                    // serverChapterId of -1 means the server returned no reading history. The local
                    // history must also be empty, so only first-time readers see the dialog.
                    if (serverChapterId == -1) {
                        if (WeComicsApp.getInstance().getUserSession().findHistory(comicId) == null) {
                            Logger.info("ComicsPreview", "showFavTipsDlg(), show now.");
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setTitleResId(R.string.dlg_title_add_to_fav);
                            dialog.setLeftButtonText(R.string.dlg_btn_cancel);
                            dialog.setRightButtonText(R.string.dlg_btn_confirm);
                            dialog.setMessage(getResources().getString(R.string.dlg_content_add_to_fav));
                            dialog.setCallback(
                                    new ConfirmDialogFragment.DialogCallback() {
                                        @Override
                                        public void onLeftButtonClick() {
                                            HashMap<String, String> pms = new HashMap<>();
                                            pms.put("page_id", "ComicReadPage");
                                            pms.put("mod_id", "10040005");
                                            pms.put("mod_name", "collectpopup");
                                            pms.put("item_type", "comic");
                                            pms.put("item_id", String.valueOf(comicId));
                                            pms.put(
                                                    "chapter_id",
                                                    String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                                            pms.put("button_id", "no");
                                            BeaconWrapper.trackEventWithParams("OnPageClick", pms);

                                            // Declining closes the screen.
                                            finish();
                                        }

                                        @Override
                                        public boolean confirmRightButton() {
                                            HashMap<String, String> pms = new HashMap<>();
                                            pms.put("page_id", "ComicReadPage");
                                            pms.put("mod_id", "10040005");
                                            pms.put("mod_name", "collectpopup");
                                            pms.put("item_type", "comic");
                                            pms.put("item_id", String.valueOf(comicId));
                                            pms.put(
                                                    "chapter_id",
                                                    String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                                            pms.put("button_id", "yes");
                                            BeaconWrapper.trackEventWithParams("OnPageClick", pms);

                                            UserProfile user = WeComicsApp.getInstance().getCurrentUser();
                                            // Signed-out users are sent to login and the dialog
                                            // stays open (false). Signed-in users add the comic,
                                            // and the screen closes when that finishes.
                                            if (user == null) {
                                                FragmentLauncher.startFragment(
                                                        ComicsPreviewActivity.this, LoginFragment.class);
                                                return false;
                                            } else {
                                                requestAddToFavorites(true);
                                            }
                                            return true;
                                        }
                                    });
                            dialog.show(getSupportFragmentManager(), "WDF_Show_Fav");
                            shown = true;

                            HashMap<String, String> pms = new HashMap<>();
                            pms.put("page_id", "ComicReadPage");
                            pms.put("mod_id", "10040005");
                            pms.put("mod_name", "collectpopup");
                            pms.put("item_type", "comic");
                            pms.put("item_id", String.valueOf(comicId));
                            pms.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));

                            BeaconWrapper.trackEventWithParams("OnPageMod", pms);
                        } else {
                            Logger.info("ComicsPreview", "showFavTipsDlg(), has history at local.");
                        }
                    } else {
                        Logger.info("ComicsPreview", "showFavTipsDlg(), has history on server.");
                    }
                } else {
                    Logger.info("ComicsPreview", "showFavTipsDlg(), less than 2 minutes.");
                }
            } else {
                Logger.info("ComicsPreview", "showFavTipsDlg(), already added to favorites.");
            }
        } else {
            Logger.info("ComicsPreview", "showFavTipsDlg(), saved data tell us not to show.");
            redo[0] = false;
        }

        return shown;
    }

    // Page inside the given chapter when the first visible item belongs to it, otherwise 0.
    private int getCurrentPageOfChapter(ChapterItem chapter) {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePosition != -1) {
            // findChapterByPosition sets currentPageCount to the row's offset inside its chapter.
            ChapterItem visibleChapter = chapterAdapter.findChapterByPosition(firstVisiblePosition, (int[]) null);
            if (chapter.chapter.comicId != visibleChapter.chapter.comicId) {
                return 0;
            }
            return chapterAdapter.currentPageCount;
        }
        return 0;
    }

    /**
     * Packs a chapter and page into one id: chapter 3, page 12 gives 30012. Ids stay unique while
     * pages stay under 10000.
     */
    private int combineIds(int chapterPosition, int repliesPosition) {
        return chapterPosition * 10000 + repliesPosition;
    }

    /**
     * Adds duration to the stored reading time until the total reaches 600,000 ms (10 minutes),
     * then reports the achievement once. Example: 8 minutes stored plus 3 minutes read gives 11
     * minutes and triggers it; after that the stored value is no longer updated.
     */
    private void reportReadTime(long duration) {
        boolean reported =
                SharedPrefs.getBoolean(
                        "_read_time_reported", false);
        if (!reported) {
            long accumulated =
                    SharedPrefs.getLong(
                            "_read_time", 0L);
            long totalDuration = accumulated + duration;
            if (totalDuration >= 600000L) {
                SharedPrefs.putBoolean2(
                        "_read_time_reported", true);

                FacebookAnalyticsWrapper.logEvent(this, "Unlock Achievement");

                Bundle event = new Bundle();
                event.putString("page_id", "ComicReadPage");
                event.putLong("comic_id", comicId);
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(
                        this,
                        "Achieve_read_time_task",
                        event);
                Logger.info("ComicsPreview", "'read time for 10 mins' achieved");
            } else {
                SharedPrefs.putLong2(
                        "_read_time", totalDuration);
                Logger.info(
                        "ComicsPreview",
                        "Read time still less than 10 mins, total now = "
                                + AppUtils.formatDuration(totalDuration));
            }
        } else {
            Logger.info("ComicsPreview", "Event 'read time for 10 mins' has been reported");
        }
    }

    private String toJsonArray(HashSet<Long> ids) {
        JSONArray array = new JSONArray();
        for (Long id : ids) {
            array.put(id);
        }
        return array.toString();
    }

    /**
     * One hot comment shown on a chapter end: the comment itself, whether its text is unfolded,
     * and the user's like state (2 liked, 1 not).
     */
    private static class ChapterItem2 {
        CommentListResponse.Comment chapterInfo;
        boolean expanded;
        LikeStateResponse2.LikeState likeInfo;
    }

    /**
     * Lays out every chapter as consecutive rows, with getItemCount2 giving each chapter's row
     * count. A loading or failed chapter has one row. A fully unlocked or downloaded chapter has
     * one row per picture, the end row and an optional recommendation row. A locked preview has
     * three rows. Positions are found by summing these counts.
     */
    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {

        /**
         * bind first resolves the position to its chapter and page, then passes chapterIndex and
         * currentPageCount to the hooks.
         */
        private abstract class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(View itemView) {
                super(itemView);
            }

            /**
             * Default hooks do nothing; each holder overrides only what it renders.
             */
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }

            protected void onBindWithPayloads(int position, ChapterItem chapter, int chIndex, int count, List<Object> payloads) {
            }

            final void bind(int position) {
                ChapterItem ch = findChapterByPosition(position, null);
                onBind(position, ch, chapterIndex, currentPageCount);
            }

            final void bindPositionWithPayloads(int position, List<Object> payloads) {
                ChapterItem ch = findChapterByPosition(position, null);
                onBindWithPayloads(position, ch, chapterIndex, currentPageCount, payloads);
            }
        }

        /**
         * Zero-height holder for unexpected view types.
         */
        private class EmptyViewHolder2 extends BaseChapterHolder {

            EmptyViewHolder2(View itemView) {
                super(itemView);
            }
        }

        private class EmptyViewHolder extends BaseChapterHolder {

            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }
        }

        private class BlankHolder extends BaseChapterHolder {

            BlankHolder(View itemView) {
                super(itemView);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }
        }

        private class LoadingViewHolder extends BaseChapterHolder {

            private TextView loadingText;

            LoadingViewHolder(View itemView) {
                super(itemView);
                loadingText = itemView.findViewById(R.id.tv_chapter_loading_text);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
                loadingText.setText(getString(R.string.fmt_loading_chapter, chapter.chapter.chapterCount));
            }
        }

        /**
         * The retry button carries its holder as tag for the adapter's onClick.
         */
        private class ChapterErrorHolder extends BaseChapterHolder{

            ChapterErrorHolder(View itemView) {
                super(itemView);
                View retryButton = itemView.findViewById(R.id.tv_chapter_retry);
                retryButton.setTag(this);
                retryButton.setOnClickListener(ChapterAdapter.this);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }
        }

        /**
         * One ChapterItem per chapter, indexed like the activity's chapters list.
         */
        private ChapterItem[] chapters;

        private int chapterCount;

        /**
         * Outputs of findChapterByPosition: the chapter index and the row's offset within that
         * chapter. Every lookup overwrites both.
         */
        int chapterIndex;

        int currentPageCount;

        /**
         * Holds the comic id passed by initViews; RecommendHolder uses it as its context id.
         */
        private long chapterId;

        /**
         * Result of likeComment's task: hasNext is the requested like state and hasPrevious
         * whether the server accepted it.
         */
        private class ChapterFlags {

            boolean hasNext,hasPrevious;
        }

        /**
         * Scrolls so the chapter's first row is at the top. Example: chapter 0 with 10 pictures
         * has 11 rows and chapter 1 is a one-row placeholder, so chapter 2 starts at row 12.
         */
        private void scrollToChapter(int idx) {
            int position = 0;
            for (int i=idx-1; i>=0; i--) {
                ChapterItem ci = chapters[i];
                if (ci.isEnabled)
                    position += ci.getItemCount2();
            }
            // With hasRecommendHeader set, commentPage is added to the target row.
            layoutManager.scrollToPositionWithOffset(hasRecommendHeader ? position + commentPage : position, 0);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (int i=0; i<chapterCount; i++) {
                ChapterItem ci = chapters[i];
                if (ci.isEnabled)
                    count += ci.getItemCount2();
            }
            return count;
        }

        // Types: 1 image, -1 chapter end, -2 empty chapter, -3 loading, -4 error, -5 locked preview, -7 recommendation.
        @Override
        public int getItemViewType(int position) {
            // Walks the chapters until the one holding position, then classifies the row by its
            // place inside that chapter. Example with 5 pictures and recommendations: 7 rows,
            // where rows 0-4 are pictures, row 5 is the end row and row 6 the recommendation.
            int count = 0;
            for (int i=0; i<chapterCount; i++) {
                ChapterItem ci = chapters[i];
                if (ci.isEnabled) {
                    count += ci.getItemCount2();
                    if (position < count) {
                        if (ci.hasChapterData() && position == count - 1)
                            return -7;
                        if (position == count - 1 || (ci.hasChapterData() && position == count - 2)) {
                            switch (ci.viewType) {
                                case 1:
                                    return -3;
                                case 2:
                                    return -4;
                                default:
                                    if (!ci.expandable && !ci.hasError)
                                        return -5;
                                    // A loaded chapter with no pictures shows the empty row.
                                    if (ci.comicInfo.images.size() == 0)
                                        return -2;
                                    return -1;
                            }
                        } else if (ci.expandable || ci.hasError) {
                            return 1;
                        } else {
                            // A locked preview has 3 rows: the first shows a picture and the rest
                            // are the unlock prompt.
                            if (position < count - 2)
                                return 1;
                            return -5;
                        }
                    }
                }
            }
            // Positions past the end map to 0, which onCreateViewHolder treats as an unknown type.
            return 0;
        }

        @Override
        public BaseChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch(viewType) {
                case 1:
                    return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_image, parent, false));
                case -1:
                    return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_end, parent, false));
                case -2:
                    return new BlankHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_empty, parent, false));
                case -3:
                    return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_loading, parent, false));
                case -4:
                    return new ChapterErrorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_error, parent, false));
                case -5:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_unlock_to_preview, parent, false);
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    // Prompt rows are half the list height; screenHeight is set before the adapter
                    // is attached.
                    lp.height = screenHeight / 2;
                    view.setLayoutParams(lp);
                    return new EmptyViewHolder(view);
                case -7:
                    return new RecommendHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_recommend_comic, parent, false), chapterId);
                default:
                    // An unknown type is reported as event 10059 and drawn as an empty row.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "ComicPreviewPage");
                    params.put("exception:msg", "Unexpected view type " + viewType);
                    BeaconWrapper.trackEventWithParams("10059", params);

                    Logger.error("ComicsPreview", "ImagesAdapter#onCreateViewHolder() with unknown view type " + viewType);
                    view = new View(ComicsPreviewActivity.this);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    return new EmptyViewHolder2(view);
            }
        }

        ChapterItem getChapter(int index) {
            return chapters[index];
        }

        /**
         * Row of the chapter's last item: the rows of chapters 0 to chapterIndex summed, minus
         * one. Rows 11, 1 and 7 give 18 for index 2. Unlike scrollToChapter, this counts every
         * chapter whatever isEnabled holds.
         */
        private int getChapterEndPosition(int chapterIndex) {
            int result = 0;
            for (int i = 0;i <= chapterIndex; i++) {
                result += chapters[i].getItemCount2();
            }
            result--;
            return result;
        }

        /**
         * True only for a chapter that has loaded (viewType not 1) and is not marked dirty;
         * callers reload when it is false.
         */
        boolean needsImageLoad(int chapterIndex) {
            ChapterItem chapterItem = chapters[chapterIndex];
            boolean needsLoad = chapterItem.viewType != 1;
            if (Logger.isDebug) {
                if (needsLoad && chapterItem.isVisible) {
                    Logger.debug("ComicsPreview", "Chapter images data at " + chapterIndex + " is dirty");
                }
            }

            return needsLoad && !chapterItem.isVisible;
        }

        /**
         * Author activity type 1 marks a login-only chapter; the activity's isPreviewOnly adds the
         * signed-out check.
         */
        boolean isPreviewOnly(int chapterIndex) {
            ChapterItem chapterItem = chapters[chapterIndex];

            return chapterItem != null && chapterItem.chapter.author != null &&
                    chapterItem.chapter.author.type == 1;

        }

        /**
         * Runs after a comment is sent: counts it locally, shows the loading state on the end row
         * with payload -5, and refetches the hot comments.
         */
        void reloadChapter(int chIndex) {
            ChapterItem chapter = this.chapters[chIndex];
            chapter.loadedCount ++;
            chapter.retryCount = 1;
            notifyItemChanged(getChapterItemCount(chIndex), -5);
            loadHotComments(chIndex);
        }

        /**
         * Likes or unlikes one hot comment after sign-in and network checks. On success the count
         * and state change by one and that comment row is rebound. Event 201 is then sent with the
         * activity's own watcher muted, so the change is not applied twice.
         */
        private void likeComment(int chapterIndex, int position, long id, boolean state) {
            if( WeComicsApp.getInstance().getCurrentUser()== null) {
                Intent intent = new Intent(ComicsPreviewActivity.this, BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", LoginFragment.class.getName());
                startActivity(intent);
            } else if (!AppUtils.isNetworkAvailable(ComicsPreviewActivity.this)) {
                showToast(R.string.network_down);
            } else {
                SimpleTaskFragment sf = new SimpleTaskFragment();
                sf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
                    @Override
                    public Object run() {
                        ChapterFlags cf = new ChapterFlags();
                        cf.hasNext = state;
                        RequestBuilder rb = new RequestBuilder();
                        if (state) {
                            rb.setUrl("v1/Comment/like/add");
                        } else {
                            rb.setUrl("v1/Comment/like/del");
                        }
                        rb.setMethod("POST");
                        HashMap<String, Object> rs = new HashMap<>();
                        rs.put("comment_id", id);
                        rb.setParams(rs);
                        rb.setHeaders(CommonHeaders.getInstance());
                        HttpCall cs = rb.build();
                        ResponseParser rp = new ResponseParser(cs.execute2());
                        Object res = rp.parse();
                        if (res instanceof String) {
                            String r = (String)res;
                            if (state) {
                                if (Logger.isDebug) Logger.debug("ComicsPreview", "Resp(v1/Comment/like/add) = " + r);
                            } else {
                                if (Logger.isDebug) Logger.debug("ComicsPreview", "Resp(v1/Comment/like/del) = " + r);
                            }
                            ServerResponse resp = ServerResponse.fromJson2(r,ServerResponse.class);
                            if (resp!=null && resp.errorCode == 2) {
                                cf.hasPrevious = true;
                            }
                        }
                        return cf;
                    }
                });
                sf.setResultListener(new SimpleTaskFragment.ResultListener() {

                    @Override
                    public void onTaskResult(String s, int i, String s1, Object o) {
                        ChapterFlags cf = (ChapterFlags)o;
                        if (cf.hasPrevious) {
                            ChapterItem ci = chapters[chapterIndex];
                            ChapterItem2 ci2 = ci.pageItems.get(position);
                            if (cf.hasNext) {
                                ci2.chapterInfo.goodCount++;
                                ci2.likeInfo.state = 2;
                            } else {
                                ci2.chapterInfo.goodCount--;
                                ci2.likeInfo.state = 1;
                            }
                            int itemCount2 = getChapterItemCount(chapterIndex);
                            ChapterIndex ci3 = new ChapterIndex();
                            ci3.index = position;
                            chapterAdapter.notifyItemChanged(itemCount2, ci3);
                            commentLikeListener.setEnabled(false);
                            WeComicsApp.getInstance().getNetClient().sendEvent(201, cf.hasNext, comicId
                                    , ci.chapter.comicId, ci2.chapterInfo.commentId);
                            commentLikeListener.setEnabled(true);
                        } else {
                            showToast(R.string.operation_failed);
                        }
                    }
                });
                sf.execBackgroundTask5(ComicsPreviewActivity.this, null, 0);
            }
        }

        /**
         * Opens the replies page for the pos-th hot comment of the chapter that holds the clicked
         * holder.
         */
        private void openCommentDetail(View view, int pos) {
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            if (position != -1) {
                ChapterItem ci = findChapterByPosition(position, null);
                Intent intent = new Intent(ComicsPreviewActivity.this, BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", CommentRepliesFragment.class.getName());
                Bundle args = new Bundle();
                ChapterItem2 ci2 = ci.pageItems.get(pos);
                args.putSerializable("_comment_item", ci2.chapterInfo);
                args.putBoolean("_liked", ci2.likeInfo.state == 2);
                intent.putExtra("_fragment_args", args);
                startActivity(intent);
            } else {
                Logger.error("ComicsPreview", "No adapter pos for " + holder);
            }
        }

        /**
         * Row clicks arrive here. The holder is in the view's tag and the comment row index is
         * under R.id.index.
         */
        @Override
        public void onClick(View v) {
            CommentViewHolder holder;
            ChapterItem2 ci2;
            int position;
            ChapterItem ci;
            switch (v.getId()) {
                case R.id.tv_like_status:
                    int pos1 = (int) v.getTag(R.id.index);
                    holder = (CommentViewHolder) v.getTag();
                    position = holder.getAdapterPosition();
                    if (position != -1) {
                        ci = findChapterByPosition(position, null);
                        ci2 = ci.pageItems.get(pos1);
                        // ChapterItem.state is the chapter index. A likeInfo state of 1 requests a
                        // like, any other value an unlike.
                        likeComment(ci.state,pos1,ci2.chapterInfo.commentId,ci2.likeInfo.state == 1);
                    }
                    break;
                case R.id.tv_replies_status:
                case R.id.vs_replies_layout:
                    int pos0 = (int) v.getTag(R.id.index);
                    openCommentDetail(v, pos0);
                    break;
                case R.id.cl_comment_layout:
                    int pos3 = (int) v.getTag(R.id.index);
                    holder = (CommentViewHolder) v.getTag();
                    position = holder.getAdapterPosition();
                    if (position != -1) {
                        ci = findChapterByPosition(position, null);
                        showCommentInput(ci.state, pos3);
                    } else {
                        Logger.error("ComicsPreview", "No adapter pos for " + holder);
                    }
                    break;
                case R.id.tv_more_comments:
                    holder = (CommentViewHolder) v.getTag();
                    if ((position = holder.getAdapterPosition()) != RecyclerView.NO_POSITION) {
                        ChapterItem item = findChapterByPosition(position, null);
                        Intent intent = new Intent(ComicsPreviewActivity.this, BaseActivity.class);
                        intent.putExtra("_single_fragment", true);
                        intent.putExtra("_fragment_name", CommentsFragment.class.getName());
                        Bundle args = new Bundle();
                        args.putLong("_comics_id", comicId);
                        args.putLong("_chapter_id", item.chapter.comicId);
                        args.putInt("_chapter_number", item.chapter.chapterCount);
                        intent.putExtra("_fragment_args", args);
                        startActivity(intent);
                    } else {
                        Logger.error("ComicsPreview", "No adapter pos for " + holder);
                    }
                    break;
                case R.id.tv_chapter_retry:
                    ChapterAdapter.BaseChapterHolder holder1 = (ChapterAdapter.BaseChapterHolder) v.getTag();
                    int type = holder1.getItemViewType();
                    position = holder1.getAdapterPosition();
                    if (type == -4) {
                        ChapterItem ch = findChapterByPosition(position, null);
                        // Retry puts the chapter back to placeholder and reloads it. chapterIndex
                        // was set by the findChapterByPosition call above.
                        ch.viewType = 1;
                        switchChapter(chapterIndex, false);
                        notifyItemChanged(position);
                    }
                    break;
                case R.id.fl_end_comments_error_parent:
                    holder = (CommentViewHolder) v.getTag();
                    if ((position = holder.getAdapterPosition()) != RecyclerView.NO_POSITION) {
                        ci = findChapterByPosition(position, null);
                        // Comment retry shows the loading state on the end row, then refetches.
                        ci.retryCount = 1;
                        notifyItemChanged(position, -5);
                        loadHotComments(chapterIndex);
                    } else {
                        Logger.error("ComicsPreview", "No adapter pos for " + holder);
                    }
                    break;
                case R.id.tv_image_retry:
                    holder1 = (ChapterAdapter.BaseChapterHolder) v.getTag();
                    type = holder1.getItemViewType();
                    position = holder1.getAdapterPosition();
                    if (type == 1) {
                        // Rebinding a picture row starts its load again.
                        notifyItemChanged(position);
                    }
                    break;
                case R.id.tv_content_action:
                    int pos2 = (int) v.getTag(R.id.index);
                    holder = (CommentViewHolder) v.getTag();
                    if ((position = holder.getAdapterPosition()) != -1) {
                        ci = findChapterByPosition(position, null);
                        ci2 = ci.pageItems.get(pos2);
                        if (ci2.expanded) {
                            // Switches that comment between folded and full text, and remembers
                            // the choice on the ChapterItem2.
                            holder.commentContentViews[pos2].setMaxLines(COMMENT_LINE_COUNT_NOT_FOLDED);
                            holder.commentActionViews[pos2].setText(R.string.full_text);
                            ci2.expanded = false;
                        } else {
                            holder.commentContentViews[pos2].setMaxLines(Integer.MAX_VALUE);
                            holder.commentActionViews[pos2].setText(R.string.collapse);
                            ci2.expanded = true;
                        }
                    }
                    break;
                case R.id.tv_chapter_end_share:
                    HashMap<String, String> params1 = new HashMap<>();
                    params1.put("page_id", "ComicReadPage");
                    params1.put("mod_id", "10040001");
                    params1.put("comic_id", String.valueOf(comicId));
                    params1.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                    params1.put("button_id", "103");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params1);
                    shareComic();
                    break;
                case R.id.tv_chapter_end_reward:
                    HashMap<String, String> params3 = new HashMap<>();
                    params3.put("page_id", "ComicReadPage");
                    params3.put("mod_id", "10040002");
                    params3.put("mod_name", "buttontools");
                    params3.put("button_id", "reward");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params3);
                    RewardEntryFragment.showFromActivity(ComicsPreviewActivity.this, comicId, comicInfo.title, comicInfo.squareCoverUrl, comicInfo.horizontalCoverUrl);
                    break;
                case R.id.tv_chapter_end_liked:
                    HashMap<String, String> params2 = new HashMap<>();
                    params2.put("page_id", "ComicReadPage");
                    params2.put("mod_id", "10040001");
                    params2.put("comic_id", String.valueOf(comicId));
                    params2.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.comicId));
                    params2.put("button_id", "101");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params2);
                    if (ensureLoggedIn()) {
                        ChapterAdapter.BaseChapterHolder holder2 = (ChapterAdapter.BaseChapterHolder) v.getTag();
                        position = holder2.getAdapterPosition();
                        if (position != -1) {
                            ci = findChapterByPosition(position, null);
                            // With no like state loaded the tap is refused; likeState 1 is passed
                            // to likeChapter as true, any other value as false.
                            if (ci.loadState != null) {
                                if (ci.loadState.likeState != 1) {
                                    likeChapter(ci.state, false, false);
                                } else {
                                    likeChapter(ci.state, true, false);
                                }
                            } else {
                                showToast(R.string.operation_not_permitted);
                            }
                        }
                    }
                    break;
                case R.id.tv_chapter_end_favorite:
                    BeaconWrapper.trackEventNoParams("10052");
                    onFavoriteClicked(false);
                    break;
                default:
                    break;
            }
        }

        /**
         * Fades in the 'read to chapter N' text, and after 3 s shrinks it and removes it from the
         * container. It is called only for the first load, so the view is used once.
         */
        private void showReadToast() {
            ComicInfo info = ComicsPreviewActivity.this.chapters.get(currentChapterIndex);
            countView.setText(getString(R.string.fmt_read_to, info.chapterCount));
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(countView);
            anim.alpha(1f);
            anim.setDuration(1200);
            countView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimatorCompat anim = ViewCompat.animate(countView);
                    anim.scaleX(0f);
                    anim.scaleY(0f);
                    anim.alpha(0.5f);
                    anim.setDuration(500);
                    anim.setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View v) {
                            if (countView.getParent() != null)
                                toastContainer.removeView(countView);
                        }
                    });
                }
            }, 3000);
        }

        ChapterAdapter(long chapterId, int chapterCount) {
            this.chapterCount = chapterCount;
            this.chapters = new ChapterItem[chapterCount];
            this.chapterId = chapterId;
        }

        /**
         * First row of a chapter: the rows of all earlier chapters summed.
         */
        private int countItemsBefore(int chapterIndex) {
            int count = 0;
            for (int i = 0; i < chapterIndex; ++i) {
                count += chapters[i].getItemCount2();
            }
            return count;
        }

        /**
         * Row of the chapter-end item: the chapter's last row, or the one before it when a
         * recommendation row follows.
         */
        private int getChapterItemCount(int chapterIndex) {
            int childCount = getChapterEndPosition(chapterIndex);
            ChapterItem chapter = chapters[chapterIndex];
            if (chapter.hasChapterData()) {
                childCount -= 1;
            }
            return childCount;
        }

        /**
         * Fetches the user's like state for the chapter. Signed-out users and failures give null,
         * which setChapterLikeData records as not loaded.
         */
        private void loadChapterInfo(final int chapterIndex) {
            SimpleTaskFragment task = new SimpleTaskFragment();
            task.addTask(
                    new SimpleTaskFragment.SimpleTaskBody() {
                        @Override
                        public Object run() {
                            UserProfile user = WeComicsApp.getInstance().getCurrentUser();
                            // Chapter info is user-specific, so a signed-out user gets null and
                            // setChapterLikeData receives null.
                            if (user == null) {
                                return null;
                            }

                            long chapterId = ComicsPreviewActivity.this.chapters.get(chapterIndex).comicId;

                            RequestBuilder request = new RequestBuilder();
                            request.setUrl(
                                    "v1/UserComicChapter/getUserChapterInfo"
                                            + "/comic_id/"
                                            + ComicsPreviewActivity.this.comicId
                                            + "/chapter_id/"
                                            + chapterId);
                            request.setHeaders(CommonHeaders.getInstance());
                            request.putAttribute("_id", 17);

                            HttpCall call = request.build();
                            Object result = new ResponseParser(call.execute2()).parse();
                            if (result instanceof String) {
                                LikeStateResponse data =
                                        ServerResponse.fromJson2((String) result, LikeStateResponse.class);
                                if (data != null && data.errorCode == 2) {
                                    return data;
                                }
                            }
                            return null;
                        }
                    });
            task.setResultListener(
                    new SimpleTaskFragment.ResultListener() {
                        @Override
                        public void onTaskResult(String ret, int id, String msg, Object obj) {
                            LikeStateResponse data = null;
                            if (obj instanceof LikeStateResponse) {
                                data = (LikeStateResponse) obj;
                            }
                            setChapterLikeData(chapterIndex, data);
                        }
                    });
            task.execBackgroundTask5(ComicsPreviewActivity.this, null, 0);
        }

        /**
         * Fetches the chapter's hottest comments and trims them to COMMENT_COUNT_IN_NESTED_PAGE.
         * For a signed-in user a second request fetches their like states. Comments without a
         * returned state default to not liked (1), and a failed second request makes the whole
         * result null.
         */
        private void loadHotComments(final int chapterIndex) {
            SimpleTaskFragment task = new SimpleTaskFragment();
            task.addTask(
                    new SimpleTaskFragment.SimpleTaskBody() {
                        @Override
                        public Object run() {
                            RequestBuilder request = new RequestBuilder();
                            long chapterId = ComicsPreviewActivity.this.chapters.get(chapterIndex).comicId;
                            request.setUrl(
                                    "v1/Comment/getList/hottest"
                                            + "/comic_id/"
                                            + ComicsPreviewActivity.this.comicId
                                            + "/chapter_id/"
                                            + chapterId
                                            + "/page/1");
                            request.setHeaders(CommonHeaders.getInstance());
                            request.putAttribute("_id", 15);

                            CommentListResponse comments = null;
                            HttpCall call = request.build();
                            Object result = new ResponseParser(call.execute2()).parse();
                            if (result instanceof String) {
                                String json = (String) result;
                                if (Logger.enabled) {
                                    Log.i("ComicsPreview", "Resp(v1/Comment/getList/hottest) = " + json);
                                }
                                comments = ServerResponse.fromJson2(json, CommentListResponse.class);
                                if (comments == null || comments.errorCode != 2) {
                                    comments = null;
                                } else {
                                    int count = comments.comments.size();
                                    // Only the first COMMENT_COUNT_IN_NESTED_PAGE hot comments are
                                    // kept. The loop removes from the end so the indexes still to
                                    // be visited do not shift.
                                    if (count > COMMENT_COUNT_IN_NESTED_PAGE) {
                                        for (int i = count - 1; i >= COMMENT_COUNT_IN_NESTED_PAGE; --i) {
                                            comments.comments.remove(i);
                                        }
                                    }
                                }
                            }

                            if (comments != null) {
                                ArrayList<ChapterItem2> response = new ArrayList<>();
                                int count = comments.comments.size();
                                if (count == 0) {
                                    // no comments.
                                    return response;
                                }

                                UserProfile user = WeComicsApp.getInstance().getCurrentUser();
                                if (user == null) {
                                    // user not logged in, every comment gets the default like state.
                                    for (int i = 0; i < count; ++i) {
                                        ChapterItem2 item = new ChapterItem2();
                                        item.chapterInfo = comments.comments.get(i);

                                        LikeStateResponse2.LikeState state = new LikeStateResponse2.LikeState();
                                        state.state = 1;
                                        state.commentId = item.chapterInfo.commentId;
                                        item.likeInfo = state;

                                        response.add(item);
                                    }

                                    return response;
                                }

                                RequestBuilder request2 = new RequestBuilder();
                                request2.setMethod("POST");
                                request2.setUrl("v1/Comment/likeList");
                                request2.setHeaders(CommonHeaders.getInstance());
                                JSONArray jsonArray = new JSONArray();
                                int size = comments.comments.size();
                                for (int i = 0; i < size; ++i) {
                                    jsonArray.put(comments.comments.get(i).commentId);
                                }
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("comment_id_list", jsonArray.toString());
                                request2.setParams(map);
                                request2.putAttribute("_id", 16);

                                HttpCall call2 = request2.build();
                                Object result2 = new ResponseParser(call2.execute2()).parse();
                                if (result2 instanceof String) {
                                    String json = (String) result2;
                                    if (Logger.enabled) {
                                        Log.i("ComicsPreview", "Resp(v1/Comment/likeList) = " + json);
                                    }
                                    LikeStateResponse2 states =
                                            ServerResponse.fromJson2(json, LikeStateResponse2.class);
                                    if (states == null || states.errorCode != 2) {
                                        // error.
                                        return null;
                                    }

                                    int count2 = states.likes.size();
                                    for (int i = 0; i < count; ++i) {
                                        ChapterItem2 item = new ChapterItem2();
                                        item.chapterInfo = comments.comments.get(i);

                                        // find the state for current comment.
                                        boolean found = false;
                                        for (int j = 0; j < count2; ++j) {
                                            LikeStateResponse2.LikeState state2 = states.likes.get(j);
                                            if (state2.commentId == item.chapterInfo.commentId) {
                                                found = true;
                                                item.likeInfo = state2;
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            LikeStateResponse2.LikeState state =
                                                    new LikeStateResponse2.LikeState();
                                            state.state = 1;
                                            state.commentId = item.chapterInfo.commentId;
                                            item.likeInfo = state;
                                        }

                                        response.add(item);
                                    }

                                    return response;
                                }
                            }

                            return null;
                        }
                    });
            task.setBlankOverlay(true);
            task.setResultListener(
                    new SimpleTaskFragment.ResultListener() {
                        @Override
                        public void onTaskResult(String ret, int id, String msg, Object obj) {
                            ArrayList<ChapterItem2> result = null;
                            if (obj instanceof ArrayList) {
                                result = (ArrayList<ChapterItem2>) obj;
                            }
                            // A null result shows the error state on the end row; a list, even an
                            // empty one, shows the comments or the empty message.
                            setChapterImages(chapterIndex, result);
                        }
                    });
            task.execBackgroundTask5(ComicsPreviewActivity.this, null, 0);
        }

        /**
         * imageCount is the chapter's like count. Payload -2 or -3 redraws the like button on the
         * chapter's last row.
         */
        void setChapterLiked(int chapterIndex, boolean like) {
            int itemIndex = 0;
            for (int i = 0; i <= chapterIndex; ++i) {
                itemIndex += chapters[i].getItemCount2();
            }
            if (like) {
                chapters[chapterIndex].loadState.likeState = 2;
                chapters[chapterIndex].imageCount++;
                notifyItemChanged(itemIndex - 1, -2);
            } else {
                chapters[chapterIndex].loadState.likeState = 1;
                chapters[chapterIndex].imageCount--;
                notifyItemChanged(itemIndex - 1, -3);
            }
        }

        /**
         * Sends payload -4 to every chapter-end row so its favorite button redraws.
         */
        void refreshAllLocks() {
            int itemCount = 0;
            for (int i = 0; i <= chapterCount - 1; ++i) {
                itemCount += chapters[i].getItemCount2();
                if (getItemViewType(itemCount - 1) == -1) {
                    notifyItemChanged(itemCount - 1, -4);
                }
            }
        }

        void refreshAllFooters(boolean darkBg) {
            int itemCount = 0;
            for (int i = 0; i <= chapterCount - 1; ++i) {
                itemCount += chapters[i].getItemCount2();
                if (getItemViewType(itemCount - 1) == -1) {
                    notifyItemChanged(itemCount - 1, -6);
                }
            }
        }

        /**
         * Empty: RecyclerView binds through the payload overload below, which does a full bind
         * when there are no payloads.
         */
        @Override
        public void onBindViewHolder(BaseChapterHolder holder, int position) {
        }

        @Override
        public void onBindViewHolder(BaseChapterHolder holder, int position, List<Object> payloads) {
            if (payloads.size() > 0) {
                holder.bindPositionWithPayloads(position, payloads);
            } else {
                holder.bind(position);
            }
        }

        /**
         * Maps a flat row to its chapter and stores the chapter index and the row's offset in
         * chapterIndex and currentPageCount. Example: with 11 rows in chapter 0 and 1 in chapter
         * 1, position 11 gives chapter 1 at offset 0. A position past all rows throws.
         */
        final ChapterItem findChapterByPosition(int pos, int[] tempIntArray) {
            int itemPos1 = 0;
            for (int i = 0; i < chapterCount; ++i) {
                ChapterItem c = chapters[i];
                if (c.isEnabled) {
                    int count = c.getItemCount2();
                    int itemPos2 = itemPos1 + count;
                    if (pos < itemPos2) {
                        chapterIndex = i;
                        currentPageCount = pos - itemPos1;
                        return c;
                    } else {
                        itemPos1 = itemPos2;
                    }
                }
            }
            throw new RuntimeException("Can not find chapter for view at pos " + pos);
        }

        /**
         * A new chapter starts as a loading placeholder (viewType 1) with its comment list in the
         * loading state (retryCount 1); state keeps the chapter index.
         */
        void addChapter(int index, ComicInfo chapterData) {
            if (index > (chapters.length - 1) || index < 0) {
                Logger.e("ComicsPreview", "addChapter index 越界！");
                return;
            }

            ChapterItem chapter = new ChapterItem();
            chapter.retryCount = 1;
            chapter.viewType = 1;
            chapter.state = index;
            chapter.chapter = chapterData;

            chapters[index] = chapter;
        }

        /**
         * A chapter is not loadable if its id is already in unlockedChapterIds, if it is blocked, if
         * it has no pageLoader, or if it is expandable.
         */
        boolean isChapterLoadable(int index) {
            ChapterItem chapter = chapters[index];
            if (unlockedChapterIds.contains(chapter.chapter.comicId)) {
                return false;
            }
            return !chapter.hasError && chapter.pageLoader != null && !chapter.expandable;
        }

        /**
         * Applies a finished chapter load. It finds where the chapter sits relative to the screen,
         * updates the ChapterItem, notifies the changed rows and scrolls where needed to keep the
         * view steady. On the first load it also restores the saved page, and for the current
         * chapter it may open the login guide or the purchase panel.
         */
        void applyChapterUpdate(int index, ChapterLoadState chapterData) {
            int offset = 0;
            int offsetLeft = 0;
            ChapterItem chapter = chapters[index];

            chapter.isDownloading = false;
            // Clears the dirty mark and the record of reported pages for this chapter.
            chapter.isVisible = false;
            chapter.selectedPages.clear();

            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            findChapterByPosition(firstVisible, null);
            int chapterAtTop = chapterIndex;
            findChapterByPosition(lastVisible, null);
            int chapterAtBottom = chapterIndex;

            boolean scrollResetParent = false;
            boolean scrollResetChild = false;
            // A chapter above the screen needs no anchor. As the top chapter with another below
            // it, it keeps the next chapter's top as the offset to restore after the row count
            // changes. As the only chapter on screen, it goes back to its start when rows are
            // removed.
            if (index < chapterAtTop) {
                Logger.i("ComicsPreview", "Chapter " + chapter.chapter.chapterCount + " got, above the device's top edge");
            } else if (index == chapterAtTop) {
                if (chapterAtTop == chapterAtBottom) {
                    Logger.i("ComicsPreview", "Chapter " + chapter.chapter.chapterCount + " got, we are exactly on the chapter");
                    scrollResetChild = true;
                } else {
                    Logger.i("ComicsPreview", "Chapter " + chapter.chapter.chapterCount + " got, can be partly seen on top of screen");
                    int nextChapterIndex = countItemsBefore(chapterAtBottom);
                    View nextChapterView = layoutManager.findViewByPosition(nextChapterIndex);
                    if (nextChapterView != null) {
                        offset = nextChapterView.getTop();
                    }
                    scrollResetParent = true;
                    Logger.i("ComicsPreview", "Next chapter's view is " + nextChapterView + ", top to parent = " + offset);
                }
            } else if (index > chapterAtTop) {
                if (index <= chapterAtBottom) {
                    Logger.i("ComicsPreview", "Chapter " + chapter.chapter.chapterCount + " got, can be partly seen on bottom of screen");
                } else {
                    Logger.i("ComicsPreview", "Chapter " + chapter.chapter.chapterCount + " got, under the device's bottom edge");
                }
            }

            // offsetLeft is the chapter's first row, counting only enabled chapters.
            for (int i = index - 1; i >= 0; --i) {
                ChapterItem c = chapters[i];
                if (c.isEnabled) {
                    offsetLeft += c.getItemCount2();
                }
            }

            // The old shape decides which rows need rebinding below.
            final int oldCount = chapter.getItemCount2();
            boolean wasPlaceholder = chapter.viewType == 1;
            boolean wasError = chapter.viewType == 2;
            boolean preNotScrollable = !wasPlaceholder && !wasError && !chapter.expandable;
            boolean wasExpanded = !wasPlaceholder && !wasError && chapter.expandable && chapter.comicInfo.images.size() == 0;

            DownloadHistoryManager.ChapterItem pages = chapterData.chapterImages;
            if (chapterData.hasImages) {
                chapter.chapter.title = pages.title;
                chapter.chapter.coverUrl = pages.updateInfo;
            }
            chapter.pageLoader = chapterData.chapterInfo;
            chapter.expandable = chapterData.enabled;
            chapter.loadedCount = chapterData.commentCount;
            chapter.imageCount = chapterData.count;
            chapter.hasError = chapterData.hasUpdate;

            // A downloaded but locked chapter shows the toast once, guarded by isExpanded.
            if (chapter.hasError && !chapter.isExpanded) {
                showToast(R.string.chapter_locked_but_downloaded);
                chapter.isExpanded = true;
            }

            if (pages != null) {
                chapter.viewType = 3;
                chapter.comicInfo = pages;
            } else {
                chapter.viewType = 2;
            }

            final int newCount = chapter.getItemCount2();
            // Example: a one-row placeholder that becomes 21 rows inserts 20 rows after the old
            // one and rebinds the old one.
            if (newCount > oldCount) {
                notifyItemRangeInserted(offsetLeft + oldCount, newCount - oldCount);
                if (wasPlaceholder || wasError || wasExpanded) {
                    notifyItemRangeChanged(offsetLeft, oldCount);
                } else if (preNotScrollable) {
                    notifyItemRangeChanged(offsetLeft + oldCount - 2, newCount - 2);
                }
                if (scrollResetParent) {
                    // Keeps the next chapter's first row at the same distance from the top.
                    layoutManager.scrollToPositionWithOffset(offsetLeft + newCount, offset);
                }
            } else if (newCount == oldCount) {
                notifyItemRangeChanged(offsetLeft, newCount);
            } else {
                notifyItemRangeRemoved(offsetLeft, oldCount - newCount);
                notifyItemRangeChanged(offsetLeft, newCount);
                if (scrollResetParent) {
                    layoutManager.scrollToPositionWithOffset(offsetLeft + newCount, offset);
                } else if (scrollResetChild) {
                    layoutManager.scrollToPositionWithOffset(offsetLeft, 0);
                }
            }

            if (firstLoad) {
                firstLoad = false;
                showReadToast();
                ReadHistoryResponse.ReadHistoryItem profile;
                UserSession item = WeComicsApp.getInstance().getUserSession().findHistory(comicId);
                // The saved page is restored only when the local history names this same chapter
                // and that page exists.
                if (item != null && (profile = item.userProfile).chapterId == chapter.chapter.comicId) {
                    int readIndex = profile.flag;
                    // scroll to the last read position
                    if (pages != null && readIndex < newCount) {
                        int chapterStart = 0;
                        for (int i = 0; i < index; ++i) {
                            ChapterItem c = chapters[i];
                            if (c.isEnabled) {
                                chapterStart += c.getItemCount2();
                            }
                        }
                        layoutManager.scrollToPosition(chapterStart + readIndex);
                    }
                }
            }

            // The login guide or purchase panel is opened from here only when the reader sits
            // wholly in this chapter.
            if (index == currentChapterIndex && scrollResetChild && isPreviewOnly(index)) {
                ComicInfo comicInfo = chapters[index].chapter;
                GuideToLoginDialog.show(getSupportFragmentManager(), comicInfo.title, comicInfo.coverUrl);
            } else if (index == currentChapterIndex && scrollResetChild && chapterAdapter.isChapterLoadable(index)) {
                // While the auto-pay state is still loading, the panel waits 500 ms.
                // showPurchaseUI picks its fragment from autoPayEnabled at the time it runs.
                if ((autoPayStateFlags & 0x40) != 0) {
                    recyclerView2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView2 != null) {
                                showPurchaseUI(index);
                            }
                        }
                    }, 500L);
                } else {
                    showPurchaseUI(index);
                }
            }

            if (index == currentChapterIndex) {
                chapterNumberView.setText(AppUtils.formatCount(chapter.loadedCount));
                if (chapter.chapter.title != null && chapter.chapter.title.length() > 0) {
                    titleView.setText(chapter.chapter.title);
                } else {
                    titleView.setText(getString(R.string.fmt_episode, chapter.chapter.chapterCount));
                }
            }
            // The drawer row may show a new title, cover or lock state.
            thumbnailAdapter.notifyItemChanged(index);
        }

        /**
         * readPosition 3 records loaded like data and 2 a missing or failed load; the like actions
         * proceed only at 3.
         */
        void setChapterLikeData(int index, LikeStateResponse data) {
            ChapterItem chapter = chapters[index];
            if (data != null) {
                chapter.readPosition = 3;
            } else {
                chapter.readPosition = 2;
            }
            chapter.loadState = data;

            boolean liked = (data != null && data.likeState == 2);
            int viewPosition = getChapterItemCount(index);
            if (getItemViewType(viewPosition) == -1) {
                notifyItemChanged(viewPosition, liked ? -2 : -3);
            }
            if (currentChapterIndex == index) {
                if (liked) {
                    likeButton.setImageResource(R.drawable.ic_like_liked);
                } else {
                    likeButton.setImageResource(R.drawable.ic_like_not_liked);
                }
            }
        }

        /**
         * retryCount 3 means loaded and 2 means failed; CommentViewHolder.updateListState reads
         * it.
         */
        private void setChapterImages(int index, ArrayList<ChapterItem2> data) {
            ChapterItem chapter = chapters[index];
            if (data != null) {
                chapter.retryCount = 3;
            } else {
                chapter.retryCount = 2;
            }
            chapter.pageItems = data;
            if (currentChapterIndex == index) {
                chapterNumberView.setText(AppUtils.formatCount(chapter.loadedCount));
            }
            int viewPosition = getChapterItemCount(index);
            if (getItemViewType(viewPosition) == -1) {
                notifyItemChanged(viewPosition, -5);
            }
        }

        /**
         * Attaches recommendations to the current chapter, which adds a row. If the chapter's last
         * row is now the recommendation row it is inserted, and scroll brings it into view.
         */
        public void setChapterRecommend(ComicDetailFragment.ComicDetailParams data, int position, boolean scroll) {
            chapterAdapter.chapters[currentChapterIndex].chapterData = data;
            int endPosition = getChapterEndPosition(position);
            if (getItemViewType(endPosition) == -7) {
                notifyItemInserted(endPosition);
                if (scroll) {
                    recyclerView2.scrollToPosition(endPosition);
                }
            }
        }

        private class RecommendHolder extends BaseChapterHolder {
            private ComicRowLayout.OnComicItemClickListener itemClickListener;
            private long contextId;
            private LinearLayout rootLayout;

            RecommendHolder(View view, long id) {
                super(view);
                this.contextId = id;
                rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
            }

            private void reportRecommendView(long itemId, int seq) {
                HashMap<String, String> data2 = new HashMap<>();
                data2.put("page_id", "ComicReadPage");
                data2.put("session_id", "10040006");
                data2.put("mod_id", "10040006");
                data2.put("mod_name", "recommend");
                data2.put("item_type", "comic");
                data2.put("context_type", "comic");
                data2.put("context_id", String.valueOf(contextId));
                data2.put("item_id", String.valueOf(itemId));
                data2.put("item_seq", String.valueOf(seq + 1));
                BeaconWrapper.trackEventWithParams("OnView", data2);
            }

            @Override
            protected void onBind(int position, ChapterItem pageItems, int chapterIndex, int chapterPage) {
                // The first row of three comics needs at least 3 results and the second row at
                // least 6. Child 0 of rootLayout is kept, and the rows at children 1 and 2 are
                // replaced on each bind.
                ArrayList<ComicListResponse2.ComicInfo> comics = pageItems.chapterData.response.comics;
                if (comics != null && comics.size() >= 3) {
                    if (itemClickListener == null) {
                        itemClickListener = new ComicRowLayout.OnComicItemClickListener() {
                            @Override
                            public void onComicItemClick(ComicListResponse2.ComicInfo item, int index) {
                                Bundle args = new Bundle();
                                args.putParcelable("_item", ComicCard.fromComic(item));
                                FragmentLauncher.startFragmentWithArgs(ComicsPreviewActivity.this, ComicDetailFragment.class, args);
                                reportRecommendClick(item.comicId, index);
                            }
                        };
                    }

                    if (rootLayout.getChildCount() > 1) {
                        rootLayout.removeViewAt(1);
                    }
                    ComicRowLayout comicRowLayout =
                            new ComicRowLayout(itemView.getContext(),
                                    comics.subList(0, 3), itemClickListener, 0);
                    rootLayout.addView(comicRowLayout, 1);

                    if (comics.size() >= 6) {
                        if (rootLayout.getChildCount() > 2) {
                            rootLayout.removeViewAt(2);
                        }
                        ComicRowLayout comicRowLayout2 =
                                new ComicRowLayout(itemView.getContext(),
                                        comics.subList(3, 6), itemClickListener, 3);
                        rootLayout.addView(comicRowLayout2, 2);
                    }
                }
                // 500 ms after each bind, a view is reported for every returned comic, including
                // any beyond the six shown.
                rootLayout.postDelayed(() -> bindRecommendItems(comics), 500L);
            }

            private void bindRecommendItems(List<ComicListResponse2.ComicInfo> comics) {
                if (comics != null && !comics.isEmpty()) {
                    for (int i = 0; i < comics.size(); ++i) {
                        reportRecommendView(comics.get(i).comicId, i);
                    }
                }
            }

            /**
             * Marks the page session's module before sending the click.
             */
            private void reportRecommendClick(long itemId, int seq) {
                PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(ComicsPreviewActivity.fragmentId);
                pageEditor.setModeId("10040006");
                pageEditor.setContent(true);
                HashMap<String, String> data2 = new HashMap<>();
                data2.put("page_id", "ComicReadPage");
                data2.put("session_id", "10040006");
                data2.put("mod_id", "10040006");
                data2.put("mod_name", "recommend");
                data2.put("item_type", "comic");
                data2.put("context_type", "comic");
                data2.put("context_id", String.valueOf(contextId));
                data2.put("item_id", String.valueOf(itemId));
                data2.put("item_seq", String.valueOf(seq + 1));
                BeaconWrapper.trackEventWithParams("OnClick", data2);
            }
        }

        /**
         * Chapter-end row with like, favorite, share and reward buttons and up to
         * COMMENT_COUNT_IN_NESTED_PAGE hot comments.
         */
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
            private TextView[] commentContentViews = new TextView[COMMENT_COUNT_IN_NESTED_PAGE];
            private TextView[] commentActionViews = new TextView[COMMENT_COUNT_IN_NESTED_PAGE];

            /**
             * All comment rows are inflated once here. Each clickable part carries this holder as
             * its tag and its row index under R.id.index.
             */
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
                for (int index = 0; index < COMMENT_COUNT_IN_NESTED_PAGE; index++) {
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
                // imageCount is the like count.
                likeButton.setText(AppUtils.formatCount(entry.imageCount));
                if (entry.loadState != null && entry.loadState.likeState == 2) {
                    Drawable drawable = resources.getDrawable(R.drawable.ic_like_liked);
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
                // The _preview_comment_close preference hides the whole comments area.
                if (SharedPrefs.getBoolean("_preview_comment_close", false)) {
                    commentsStarter.setVisibility(View.GONE);
                    commentsFrame.setVisibility(View.GONE);
                } else {
                    commentsStarter.setVisibility(View.VISIBLE);
                    commentsFrame.setVisibility(View.VISIBLE);
                }
            }

            /**
             * retryCount 1 shows loading, 2 shows the error, and any other value shows the list or
             * the empty message.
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
                // Only the first COMMENT_COUNT_IN_NESTED_PAGE rows exist, all inflated in the
                // constructor; extra page items are never shown, and rows beyond the page size are
                // hidden instead of removed so they can be reused.
                for (int index = 0; index < COMMENT_COUNT_IN_NESTED_PAGE; index++) {
                    View commentItemView = commentsListContainer.getChildAt(index);
                    if (pageItems.size() > index) {
                        commentItemView.setVisibility(View.VISIBLE);
                        bindCommentItem(pageItems.get(index), commentItemView, index);
                    } else {
                        commentItemView.setVisibility(View.GONE);
                    }
                }
            }
            /**
             * Fills one comment row; the margins depend on whether the author has an avatar frame.
             */
            private void bindCommentItem(
                    final ChapterItem2 entry, final View commentItemView, final int index) {
                final CommentListResponse.Comment chapterInfo = entry.chapterInfo;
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
                MediaUtils.setLeftMargin((ViewGroup) commentItemView.findViewById(R.id.riv_icon_container),
                        TextUtils.isEmpty(chapterInfo.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_16dp) : WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp));
                MediaUtils.setTopMargin(nicknameView,
                        TextUtils.isEmpty(chapterInfo.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) : WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentView,
                        TextUtils.isEmpty(chapterInfo.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);
                if (entry.expanded) {
                    commentContentViews[index].setMaxLines(Integer.MAX_VALUE);
                } else {
                    commentContentViews[index].setMaxLines(COMMENT_LINE_COUNT_NOT_FOLDED);
                }
                // Checks after layout whether the text is cut, and if so offers 'full text'. An
                // unfolded comment offers 'collapse', and otherwise the action is hidden.
                commentActionViews[index].post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = commentContentViews[index].getLayout();
                        if (layout != null) {
                            int lineCount = layout.getLineCount();
                            int maxLines = commentContentViews[index].getMaxLines();

                            boolean textTrimmed = false;
                            // More lines than allowed, or exactly maxLines with an ellipsis on the
                            // last line, both count as cut.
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
                ArrayList<CommentReplyResponse.CommentReply> lastReplies = chapterInfo.lastReplies;
                if (lastReplies != null) {
                    int numReplies = lastReplies.size();
                    if (numReplies > 0) {
                        // The replies area starts as a ViewStub and replaces itself with the real
                        // layout on its first inflate. Later binds of a recycled row find the
                        // inflated view under the same id, so the inflate only happens once; an
                        // earlier bind without replies may have hidden it.
                        if (repliesLayout instanceof ViewStub) {
                            repliesLayout = ((ViewStub) repliesLayout).inflate();
                        }
                        repliesLayout.setVisibility(View.VISIBLE);
                        repliesLayout.setTag(R.id.index, index);
                        repliesLayout.setTag(this);
                        repliesLayout.setOnClickListener(ChapterAdapter.this);
                        ViewClickCoolDownSet.setClickCoolDown(repliesLayout);
                        TextView firstReplyView = repliesLayout.findViewById(R.id.tv_first_reply);
                        TextView secondReplyView = repliesLayout.findViewById(R.id.tv_second_reply);
                        TextView moreRepliesView = repliesLayout.findViewById(R.id.tv_more_replies);
                        firstReplyView.setVisibility(View.GONE);
                        secondReplyView.setVisibility(View.GONE);
                        // The first reply is shown whenever there is one; the second only with two
                        // or more.
                        firstReplyView.setVisibility(View.VISIBLE);
                        CommentReplyResponse.CommentReply reply = chapterInfo.lastReplies.get(0);
                        SpanAppendBuilder spanAppendBuilder = new SpanAppendBuilder();
                        spanAppendBuilder.append(reply.nickname + ": ", new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Color and size spans cover the 'name: ' prefix up to, but not including,
                        // its last character.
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

                // The source label is filled in above but then hidden in every case.
                chapterIdView.setVisibility(View.GONE);

                TextView repliesStatusView = commentItemView.findViewById(R.id.tv_replies_status);
                repliesStatusView.setText(AppUtils.formatCount(chapterInfo.replyCount));

                TextView goodsStatusView = commentItemView.findViewById(R.id.tv_like_status);
                goodsStatusView.setText(AppUtils.formatCount(chapterInfo.goodCount));
                Drawable drawable;
                if (entry.likeInfo.state == 2) {
                    drawable = resources.getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = resources.getDrawable(R.drawable.ic_comment_not_liked);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                goodsStatusView.setCompoundDrawables(drawable, null, null, null);
            }

            /**
             * Payloads: -2 liked and -3 not liked, each with the count; -4 favorite state; -5
             * comment list state; -6 comments visibility; ChapterIndex a single comment's like.
             */
            @Override
            protected void onBindWithPayloads(int position, ChapterItem entry, int chapterCount, int pageCount, List<Object> payloads) {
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
                        // index.index must be a valid row both in pageItems and among the inflated
                        // children, otherwise get or getChildAt fails.
                        ChapterItem2 entry2 = entry.pageItems.get(index.index);
                        View commentItemView = commentsListContainer.getChildAt(index.index);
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

        private class ImageViewHolder extends BaseChapterHolder {

            private View itemView;
            private TextView retryButton;
            private ProgressImageView progressImage;

            ImageViewHolder(View chapterRoot) {
                super(chapterRoot);
                this.itemView = chapterRoot;
                retryButton = chapterRoot.findViewById(R.id.tv_image_retry);
                retryButton.setTag(this);
                retryButton.setOnClickListener(ChapterAdapter.this);
                progressImage = chapterRoot.findViewById(R.id.piv_preview_image);
            }

            @Override
            protected void onBind(int itemPosition, final ChapterItem chapterItem, final int chapterIndex, final int pageIndex) {
                if (Logger.enabled) {
                    Log.i("ComicsPreview", "ImageViewHolder.onBindView() at " + itemPosition);
                }
                // Progress -1 resets the view for the new page; the number shown is 1-based.
                progressImage.setProgress(-1);
                progressImage.setSeqNumber(pageIndex + 1);
                retryButton.setVisibility(View.GONE);
                final long chapterId = chapterItem.chapter.comicId;
                final DownloadHistoryManager.ChapterImage image = chapterItem.comicInfo.images.get(pageIndex);
                GlideImageLoader.loadOnlyCacheWithCallback(
                        ComicsPreviewActivity.this,
                        image.imageUrl,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                            @Override
                            public void onLoadFailed() {
                                boolean[] findSharpP = new boolean[] {false};
                                String path = findCachedPath(chapterItem, image, findSharpP);
                                if (path != null) {
                                    // Decoded down to the picture's recorded size.
                                    Bitmap bitmap = DecodeUtils.decodeSampledBitmapFromFile(path, findSharpP[0], image.width, image.height, null);
                                    if (bitmap != null) {
                                        // status 1 means shown from Glide's cache, 2 from a file
                                        // or the network.
                                        showLoadedImage(chapterItem, chapterId, pageIndex, image.imageUrl, bitmap, 2);
                                        return;
                                    }
                                }
                                loadImage(chapterItem, chapterId, image, chapterIndex, pageIndex);
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                showLoadedImage(chapterItem, chapterId, pageIndex, image.imageUrl, bitmap, 1);
                            }
                    });
            }

            private void showLoadedImage(ChapterItem chapterItem, long chapterId, int pageIndex, String imageUrl, Bitmap bitmap, int status) {
                progressImage.setImageBitmap(bitmap);
                progressImage.setProgress(100);

                recordFirstImageWait(chapterId, pageIndex);

                reportImageStatus(chapterItem, chapterId, pageIndex, imageUrl, status);
            }

            private void recordFirstImageWait(long chapterId, int pageIndex) {
                if (autoScroll) {
                    long timestamp = SystemClock.uptimeMillis();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", "ComicReadPage");
                    params.put("chapter_id", String.valueOf(chapterId));
                    params.put("comic_id", String.valueOf(comicId));
                    params.put("image_index", String.valueOf(pageIndex));
                    params.put("time", String.valueOf(timestamp - createdMillis));
                    BeaconWrapper.trackEventWithParams("reader_first_image_wait_time", params);
                    autoScroll = false;
                }
            }

            /**
             * Reports each page at most once per chapter load; applyChapterUpdate clears
             * selectedPages.
             */
            private void reportImageStatus(ChapterItem chapterItem, long chapterId, int pageIndex, String imageUrl, int status) {
                if (!chapterItem.selectedPages.contains(pageIndex)) {
                    chapterItem.selectedPages.add(pageIndex);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("comic_id", String.valueOf(chapterId));
                    params.put("chapter_id", String.valueOf(comicId));
                    params.put("pic_id", String.valueOf(IoUtils.md5(imageUrl)));
                    params.put("status", String.valueOf(status));
                    BeaconWrapper.trackEventWithParams("10069", params);
                }
            }

            /**
             * Path of the downloaded file for this url when that entry's progress is 100, else
             * null.
             */
            private String findCachedPath(ChapterItem chapterItem, DownloadHistoryManager.ChapterImage image, boolean[] findSharpP) {
                final DownloadItem downloadItem = chapterItem.downloadTask;
                if (downloadItem != null) {
                    final int numUrls = downloadItem.urls.length;
                    for (int i = 0; i < numUrls; i++) {
                        String sourceUrl = downloadItem.urls[i];
                        if (image.imageUrl.equals(sourceUrl)) {
                            boolean completed = downloadItem.progressPercents[i] == 100;
                            if (completed) {
                                findSharpP[0] = CacheUtils.isSharpp(image.imageUrl);
                                return downloadItem.paths[i];
                            }
                        }
                    }
                }
                return null;
            }

            private void loadImage(final ChapterItem chapterItem, final long chapterId, final DownloadHistoryManager.ChapterImage image, final int chapterIndex, final int pageIndex) {
                // A network load is started unless a network is up but it is not Wi-Fi, and
                // readWithNotify is still set. In that case a three-option dialog is shown instead,
                // but only when none is already open.
                boolean showPum = AppUtils.isNetworkAvailable(ComicsPreviewActivity.this)
                        && !AppUtils.isWifiConnected(ComicsPreviewActivity.this)
                        && readWithNotify;
                if (!showPum) {

                    // Records the page for the page-view upload, keyed by chapter id.
                    HashSet<Integer> requestIds = chapterImageIndexes.get(chapterId);
                    if (null == requestIds) {
                        requestIds = new HashSet<Integer>();
                        chapterImageIndexes.put(chapterId, requestIds);
                    }
                    final int requestId = combineIds(chapterIndex, pageIndex);
                    requestIds.add(requestId);

                    GlideImageLoader.loadWithCallback(
                            progressImage.getContext(), image.imageUrl, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                        @Override
                        public int getRequestId() {
                            return requestId;
                        }

                        @Override
                        public void onDownloadProgress(int segmentIndex, int segmentProgress) {
                            progressImage.setProgress(segmentProgress);
                        }

                        @Override
                        public void onLoadFailed() {
                            // A failed load shows the retry button and sets progress -2.
                            retryButton.setVisibility(View.VISIBLE);
                            progressImage.setProgress(-2);
                        }

                        @Override
                        public void onDownloadError(ErrorInfo errorInfo) {
                            retryButton.setVisibility(View.VISIBLE);
                            progressImage.setProgress(-2);
                            if (CacheUtils.isSharpp(image.imageUrl)) {
                                // For sharpp pictures only errorCode 3 counts as a failure in
                                // checkWebpFallback; other codes count as a load only.
                                boolean useWebp = errorInfo.errorCode == 3;
                                checkWebpFallback(useWebp, chapterId);
                            } else {
                                // Other pictures get the webp feedback dialog instead.
                                reportPageLoadFailure(chapterId, errorInfo);
                            }
                            reportImageFailure(chapterId, errorInfo, false);

                            BeaconWrapper.trackEventWithParams("10056", errorInfo.getErrorinfoMap());
                            ApiStatisticsLogger.getInstance().logApiEvent(1, false, errorInfo.costTime);
                        }

                        @Override
                        public void onDownloadCompleted(String url, long costTime, String type) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("time_cost", String.valueOf(costTime));
                            params.put("status", String.valueOf(2));
                            params.put("mime_type", type);
                            params.put("url", url);
                            BeaconWrapper.trackEventWithParams("10056", params);
                            ApiStatisticsLogger.getInstance().logApiEvent(1, true, costTime);
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            showLoadedImage(chapterItem, chapterId, pageIndex, image.imageUrl, bitmap, 2);
                        }
                    });

                } else if (!paused) {
                    // When the dialog is needed and none is open, it is shown and scrolling is
                    // frozen until an option is picked.
                    final ThreeOptionsDialog dialog = new ThreeOptionsDialog();
                    dialog.setTitle(R.string.dlg_title_pum);
                    dialog.setMessage(R.string.dlg_content_pum);
                    dialog.setOptionLabels(R.string.dlg_btn_pum_option1, R.string.dlg_btn_pum_option2, R.string.dlg_btn_pum_option3);
                    dialog.setCancelable(false);
                    ThreeOptionsDialog.OptionListener listener = new ThreeOptionsDialog.OptionListener() {
                        @Override
                        public void onOptionSelected(int which) {
                            paused = false;
                            layoutManager.setScrollEnabled(true);
                            // Option 0 also stops this notice in future through the preference.
                            // Options 0 and 1 both clear readWithNotify so images load, and any
                            // other option closes the activity.
                            if (which == 0) {
                                Prefs.putBoolean("_read_with_m_notify", false);
                            }
                            if (which == 0 || which == 1) {
                                readWithNotify = false;
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // notifyDataSetChanged is deferred while the list is
                                        // computing layout and retried on the next post.
                                        if (!recyclerView2.isComputingLayout()) {
                                            chapterAdapter.notifyDataSetChanged();
                                        } else {
                                            recyclerView2.post(this);
                                        }
                                    }
                                };
                                recyclerView2.post(runnable);
                            } else {
                                ComicsPreviewActivity.this.finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling closes the screen.
                            paused = false;
                            layoutManager.setScrollEnabled(true);
                            ComicsPreviewActivity.this.finish();
                        }
                    };
                    dialog.setListener(listener);
                    try {
                        dialog.show(ComicsPreviewActivity.this.getSupportFragmentManager(), "TODF_PUM");
                        layoutManager.setScrollEnabled(false);
                        paused = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Drawer list of chapters. reversed maps row n to chapter count - 1 - n. Payload 2 shows the
     * current-chapter mark and payload 1 hides it.
     */
    private class EpisodeNavAdapter extends RecyclerView.Adapter<EpisodeNavAdapter.EpisodeViewHolder> implements View.OnClickListener {

        private boolean reversed;

        EpisodeNavAdapter(boolean reversed) {
            this.reversed = reversed;
        }

        @Override
        public void onBindViewHolder(EpisodeViewHolder holder, int position) {
            holder.bindEpisode(position);
        }

        @Override
        public void onBindViewHolder(EpisodeViewHolder holder, int position, List<Object> payloads) {
            // Payload updates only switch the current mark on or off; without payloads the row is
            // fully rebound.
            if (payloads.size() > 0) {
                for (Object payload : payloads) {
                    if (!(payload instanceof Integer)) {
                        continue;
                    }
                    int code = (Integer) payload;
                    if (code == 2) {
                        holder.showCurrentMark();
                    } else if (code == 1) {
                        holder.hideCurrentMark();
                    }
                }
            } else {
                holder.bindEpisode(position);
            }
        }

        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.item_episode_navigation, parent, false);
            return new EpisodeViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return chapters.size();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.v_fg) {
                EpisodeViewHolder vh = (EpisodeViewHolder) v.getTag();
                int itemPosition = vh.getAdapterPosition();
                if (itemPosition != RecyclerView.NO_POSITION) {
                    if (reversed) {
                        // Jumps to the tapped chapter and closes the drawer.
                        jumpToChapter(getItemCount() - 1 - itemPosition, false);
                    } else {
                        jumpToChapter(itemPosition, false);
                    }
                    drawerLayout.closeDrawer(chapterListView, true);
                }
            }
        }

        private class EpisodeViewHolder extends RecyclerView.ViewHolder {

            private ImageView coverImage;
            private TextView nameText;
            private TextView extraText;
            private View lockMask;
            private View fastPassBadge;
            private View unlockedIcon;
            private View currentMark;

            EpisodeViewHolder(View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.iv_chapter_cover);
                nameText = itemView.findViewById(R.id.tv_chapter_name);
                lockMask = itemView.findViewById(R.id.v_mask_locked);
                fastPassBadge = itemView.findViewById(R.id.tv_cover_fast_pass);
                unlockedIcon = itemView.findViewById(R.id.iv_unlocked);
                extraText = itemView.findViewById(R.id.tv_extra_other);
                currentMark = itemView.findViewById(R.id.v_chapter_current);
                View foregroundView = itemView.findViewById(R.id.v_fg);
                foregroundView.setTag(this);
                foregroundView.setOnClickListener(EpisodeNavAdapter.this);
            }

            /**
             * Binds the cover, title, current mark, free or discount label and lock state. Free
             * means activity type 1, or type 2 with rank 0. Locked means not free, readProgress 2
             * and not bought.
             */
            void bindEpisode(int itemPosition) {
                boolean locked;
                if (reversed) {
                    itemPosition = chapters.size() - itemPosition - 1;
                }
                ComicInfo comicInfo = chapters.get(itemPosition);

                // The old cover is cleared first, so a recycled row does not keep the previous
                // chapter's cover while the new one loads.
                coverImage.setImageDrawable(null);
                GlideImageLoader.load(coverImage, comicInfo.coverUrl);

                String titleText = comicInfo.title;
                if (titleText != null && titleText.length() > 0) {
                    nameText.setText(comicInfo.title);
                } else {
                    nameText.setText(getString(R.string.fmt_episode, comicInfo.chapterCount));
                }
                if (itemPosition == currentChapterIndex) {
                    currentMark.setVisibility(View.VISIBLE);
                } else {
                    currentMark.setVisibility(View.INVISIBLE);
                }

                ChapterListResponse.Chapter.LimitedActivity activity;

                boolean free;
                if (episodeNavVisible && null != (activity = comicInfo.author)) {
                    int activityType = activity.type;
                    if (activityType == 1) {
                        free = true;
                        extraText.setVisibility(View.VISIBLE);
                        Drawable clock = resources.getDrawable(R.drawable.ic_time_white_9dp);
                        clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
                        extraText.setCompoundDrawables(clock, null, null, null);
                        extraText.setText(R.string.comic_extra_free);
                    } else if (activityType == 2) {
                        extraText.setVisibility(View.VISIBLE);
                        Drawable clock = resources.getDrawable(R.drawable.ic_time_white_9dp);
                        clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
                        extraText.setCompoundDrawables(clock, null, null, null);
                        // rank 0 is treated as free.
                        if (comicInfo.rank == 0) {
                            free = true;
                            extraText.setText(R.string.comic_extra_free);
                        } else {
                            free = false;
                            extraText.setText(resources.getString(R.string.fmt_comic_extra_discount, comicInfo.author.discount));
                        }
                    } else {
                        free = false;
                        extraText.setVisibility(View.GONE);
                    }
                } else {
                    free = false;
                    extraText.setVisibility(View.GONE);
                }

                boolean read = comicInfo.readProgress == 2;
                boolean flag = getChapterList().contains(comicInfo.comicId);
                locked = !free && read && ! flag;

                if (locked) {
                    lockMask.setVisibility(View.VISIBLE);
                } else {
                    lockMask.setVisibility(View.INVISIBLE);
                }
                // The unlocked icon shows for readProgress-2 chapters that are bought.
                if (read && flag) {
                    unlockedIcon.setVisibility(View.VISIBLE);
                } else {
                    unlockedIcon.setVisibility(View.INVISIBLE);
                }
                // The fast-pass badge shows for vip chapters when episodeNavVisible is set.
                if (episodeNavVisible && comicInfo.vip) {
                    fastPassBadge.setVisibility(View.VISIBLE);
                } else {
                    fastPassBadge.setVisibility(View.INVISIBLE);
                }

            }

            void hideCurrentMark() {
                currentMark.setVisibility(View.INVISIBLE);
            }

            void showCurrentMark() {
                currentMark.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Moves the current mark from the currentChapterIndex row to position. It must run before
         * currentChapterIndex changes.
         */
        void bindItem(int position) {
            int oldSelectedPosition, newSelectedPosition;
            if (reversed) {
                oldSelectedPosition = getItemCount() - 1 - currentChapterIndex;
                newSelectedPosition = getItemCount() - 1 - position;
            } else {
                oldSelectedPosition = currentChapterIndex;
                newSelectedPosition = position;
            }
            notifyItemChanged(oldSelectedPosition, 1);
            notifyItemChanged(newSelectedPosition, 2);
        }
    }

    private class ChapterList extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // A chapter is marked read once every visible item is an image item of the current
            // chapter and the chapter is not locked. This happens only once, because isHandled is
            // set afterwards.
            if (currentChapterIndex != -1) {
                ChapterAdapter adapter = chapterAdapter;
                ChapterItem chapterItem = adapter.getChapter(currentChapterIndex);
                if (!chapterItem.isHandled) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    if (first != -1 && last != -1) {
                        boolean cond = true;
                        cond: for (int j = first; j <= last; j++) {
                            if (adapter.getItemViewType(j) != 1
                                    || adapter.chapterIndex != currentChapterIndex) {
                                cond = false;
                                break cond;
                            }
                        }
                        // Login-only chapters for signed-out readers never count as read.
                        boolean locked = isPreviewOnly(currentChapterIndex);
                        if (locked) {
                            cond = false;
                        }
                        if (cond) {
                            if (Logger.enabled) {
                                Log.i("ComicsPreview", "Set chapter " + chapterItem.chapter.chapterCount + " already read");
                            }
                            chapterItem.isHandled = true;
                            if (Logger.enabled) {
                                Log.i("ComicsPreview", "////// Begin to load previous chapter and next chapter //////");
                            }
                            // Once a chapter is read, neighbours that are placeholders or dirty
                            // start loading.
                            int previousChapterIndex = currentChapterIndex - 1;
                            if (previousChapterIndex >= 0
                                    && !adapter.needsImageLoad(previousChapterIndex)) {
                                switchChapter(previousChapterIndex, false);
                            }
                            int nextChapterIndex = currentChapterIndex + 1;
                            if (nextChapterIndex <= adapter.chapterCount - 1
                                    && !adapter.needsImageLoad(nextChapterIndex)) {
                                switchChapter(nextChapterIndex, false);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    }

    /**
     * Layout manager that can freeze vertical scrolling, shifts rows by the zoom view's horizontal
     * offset, and sizes picture rows from their aspect ratio.
     */
    private class PageLayoutManager extends LinearLayoutManager {

        private boolean scrollEnabled = true;

        PageLayoutManager(Context context) {
            super(context);
        }

        void setScrollEnabled(boolean scrollEnabled) {
            this.scrollEnabled = scrollEnabled;
        }

        @Override
        public boolean canScrollVertically() {
            // Returning false stops user scrolling of the list.
            return scrollEnabled && super.canScrollVertically();
        }

        @Override
        public void layoutDecoratedWithMargins(@NonNull View child, int left, int top, int right, int bottom) {
            super.layoutDecoratedWithMargins(child, left, top, right, bottom);
            // Each row is shifted sideways by the zoom view's current offset.
            ViewCompat.offsetLeftAndRight(child, recyclerView2.getOffsetXInt());
        }

        @Override
        public void measureChildWithMargins(@NonNull View child, int widthUsed, int heightUsed) {
            final RecyclerView.ViewHolder vh = recyclerView2.getChildViewHolder(child);
            int heightHint = Integer.MIN_VALUE;
            // Only picture rows get a computed height; other rows keep lp.height.
            if (vh instanceof ChapterAdapter.ImageViewHolder) {
                int position = vh.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ChapterItem ch = chapterAdapter.findChapterByPosition(position, null);
                    int m = chapterAdapter.currentPageCount;
                    DownloadHistoryManager.ChapterImage pageLink = ch.comicInfo.images.get(m);
                    // Height is zoom x list width / image width x image height. An 800x1200
                    // picture on a 1080 px list at zoom 1 gives 1620 px.
                    heightHint = Math.round(recyclerView2.getZoomFactor() * getWidth() / pageLink.width * pageLink.height);
                }
            }
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Width is the list width times the zoom factor.
            final int widthSpec = getChildMeasureSpec((int) (getWidth() * recyclerView2.getZoomFactor()), getWidthMode(),
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width,
                    canScrollHorizontally());
            final int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed,
                    heightHint == Integer.MIN_VALUE ? lp.height : heightHint, canScrollVertically());
            child.measure(widthSpec, heightSpec);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Watches the page list's nested scrolls. It switches chapters as the reader crosses a
     * boundary, and consumes scroll to stop at chapters that are loading, failed, login-only or
     * awaiting purchase.
     */
    private class DetectorBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
            // Only nested scrolls from the page list are handled.
            return target.getId() == R.id.rv_images_list;
        }

        @Override
        public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
            // Any scroll hides the bars.
            if (bottomPanelShown) {
                hideBars();
            }
            // consumed[1] is the part of dy the list does not scroll; 0 lets all of it through.
            consumed[0] = consumed[1] = 0;
            if (currentChapterIndex == -1) {
                if (Logger.enabled) { Logger.debug("DetectorBehavior", "onNestedPreScroll(), current chapter index is invalid."); }
                return;
            }
            final int first = layoutManager.findFirstVisibleItemPosition();
            final int last = layoutManager.findLastVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
                if (Logger.enabled) { Logger.debug("DetectorBehavior", "onNestedPreScroll(), visible position(s) are invalid."); }
                return;
            }

            // Chapter indexes of the top and bottom visible rows.
            chapterAdapter.findChapterByPosition(first, null);
            int firstIndex = chapterAdapter.chapterIndex;

            chapterAdapter.findChapterByPosition(last, null);
            int lastIndex = chapterAdapter.chapterIndex;

            if (dy > 0) { // Scroll down
                final int lastType = chapterAdapter.getItemViewType(last);
                // A placeholder at the bottom starts its chapter's load.
                if (lastType == -3 && !chapterAdapter.needsImageLoad(lastIndex)) {
                    switchChapter(lastIndex, false);
                }
                if (lastIndex == firstIndex) {
                    // With one chapter on screen, scrolling onto its loading or error row is
                    // stopped.
                    if (lastType == -3 || lastType == -4) {
                        consumed[1] = dy;
                        recyclerView2.stopScroll();
                    }
                    int firstPos = chapterAdapter.countItemsBefore(lastIndex);
                    View child1 = layoutManager.findViewByPosition(firstPos);
                    // The chapter's first row at top 0 means its start is aligned with the screen
                    // top. A login-only chapter then shows the guide, a chapter awaiting purchase
                    // shows the panel, and the scroll is held.
                    boolean flag = child1 != null && child1.getTop() == 0;
                    if (flag && isPreviewOnly(lastIndex)) {
                        consumed[1] = dy;
                        ComicInfo ch = chapterAdapter.chapters[lastIndex].chapter;
                        GuideToLoginDialog.show(getSupportFragmentManager(), ch.title, ch.coverUrl);
                    } else if (flag && chapterAdapter.isChapterLoadable(lastIndex)) {
                        consumed[1] = dy;
                        showPurchaseUI(lastIndex);
                    }
                } else if (lastIndex > firstIndex) {
                    // Switch to the next chapter once its first item reaches the upper half of the screen
                    int firstPos = chapterAdapter.countItemsBefore(lastIndex);
                    View child2 = layoutManager.findViewByPosition(firstPos);
                    if (child2 != null) {
                        int top = child2.getTop();
                        // When the next chapter's top is in the upper half, for example at 1000 px
                        // or less on a 2000 px list, that chapter becomes current without a
                        // reload.
                        if (top <= screenHeight >> 1) {
                            if (currentChapterIndex != lastIndex) {
                                Logger.info("DetectorBehavior", "Scrolling to next chapter, and the next chapter takes up over 1/2 of screen height, switch to next chapter");

                                logStayDuration(currentChapterIndex);

                                // commentPage and pendingIndex remember the chapter left behind,
                                // for scrollToChapter and scrollToPendingPosition.
                                commentPage = chapterAdapter.chapters[currentChapterIndex].getItemCount2() - 1;
                                hasRecommendHeader = true;
                                pendingIndex = currentChapterIndex;

                                selectChapter(lastIndex);
                                currentChapterIndex = lastIndex;
                                onChapterShown(false, currentChapterIndex);
                            }
                        }
                        // Caps the scroll at the next chapter's top. With top 30 and dy 50, 20 is
                        // consumed, so the list moves 30 and the chapter start lands on the top
                        // edge.
                        if (top >= dy) {
                            consumed[1] = 0;
                        } else {
                            consumed[1] = dy - top;
                        }
                    }
                }
            } else if (dy < 0) { // Scroll up
                final int firstType = chapterAdapter.getItemViewType(first);
                // The same placeholder loading applies when scrolling up.
                if (firstType == -3 && !chapterAdapter.needsImageLoad(firstIndex)) {
                    switchChapter(firstIndex, false);
                }
                if (lastIndex == firstIndex) {
                    // clickNext means the chapter awaits purchase.
                    final boolean clickNext = chapterAdapter.isChapterLoadable(lastIndex);
                    // Scrolling up onto a loading or error row is stopped, and the guide or panel
                    // may open.
                    if (firstType == -3 || firstType == -4) {
                        consumed[1] = dy;
                        recyclerView2.stopScroll();
                        if (isPreviewOnly(lastIndex)) {
                            ComicInfo ch = chapterAdapter.chapters[lastIndex].chapter;
                            GuideToLoginDialog.show(getSupportFragmentManager(), ch.title, ch.coverUrl);
                        } else if (clickNext) {
                            consumed[1] = dy;
                            showPurchaseUI(lastIndex);
                        }
                    } else {
                        if (isPreviewOnly(lastIndex)) {
                            ComicInfo ch = chapterAdapter.chapters[lastIndex].chapter;
                            GuideToLoginDialog.show(getSupportFragmentManager(), ch.title, ch.coverUrl);
                        } else if (clickNext) {
                            int firstPos = chapterAdapter.countItemsBefore(firstIndex);
                            View child4 = layoutManager.findViewByPosition(firstPos);
                            if (child4 != null) {
                                int top = child4.getTop();
                                // top <= dy means the chapter start is more than this step above
                                // the screen, so the scroll passes. At exactly 0, with
                                // pendingIndex one below the current chapter, the panel closes;
                                // otherwise the scroll is held. In any other case the scroll is
                                // cut so the chapter start reaches the top, and the guide or panel
                                // opens.
                                if (top <= dy) {
                                    consumed[1] = 0;
                                } else if (top == 0) {
                                    if (firstIndex >= 1 && pendingIndex != -1 && pendingIndex == currentChapterIndex - 1) {
                                        consumed[1] = 0;
                                        hidePurchaseUi();
                                    } else {
                                        consumed[1] = dy;
                                    }
                                } else {
                                    consumed[1] = dy - top;
                                    if (isPreviewOnly(lastIndex)) {
                                        ComicInfo ch = chapterAdapter.chapters[lastIndex].chapter;
                                        GuideToLoginDialog.show(getSupportFragmentManager(), ch.title, ch.coverUrl);
                                    } else {
                                        showPurchaseUI(lastIndex);
                                    }
                                }
                            }
                        }
                    }
                } else if (lastIndex > firstIndex) {
                    // Row of the previous chapter's last item.
                    final int firstPos = chapterAdapter.getChapterEndPosition(firstIndex);
                    View child3 = layoutManager.findViewByPosition(firstPos);
                    if (child3 != null) {
                        // Switch to the previous chapter once its last item reaches the lower half of the screen
                        int bottom = child3.getBottom();
                        // spare is how far the previous chapter's last row ends below the screen
                        // bottom. Example: bottom 1900 on a 2000 px list gives -100. Then dy -150
                        // consumes -50, so the list moves up 100 and that row's bottom meets the
                        // screen bottom, while dy -50 passes whole.
                        int spare = bottom - screenHeight;
                        if (spare <= dy) {
                            consumed[1] = 0;
                        } else {
                            consumed[1] = dy - spare;
                        }
                        // When the previous chapter's end is in the lower half, that chapter
                        // becomes current and the chapter left becomes pendingIndex.
                        if (bottom >= screenHeight >> 1) {
                            if (currentChapterIndex != firstIndex) {
                                Logger.info("DetectorBehavior", "Scrolling to previous chapter, and the previous chapter takes up over 1/2 of screen height, switch to previous chapter");

                                logStayDuration(currentChapterIndex);

                                selectChapter(firstIndex);
                                hasRecommendHeader = false;
                                pendingIndex = currentChapterIndex;
                                currentChapterIndex = firstIndex;
                                onChapterShown(false, currentChapterIndex);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        }
    }

    /**
     * Per-chapter load and display state, owned by ChapterAdapter.
     */
    private static class ChapterItem {

        /**
         * 1 loading placeholder, 2 load failed, 3 pages loaded.
         */
        int viewType;

        /**
         * Copied from hasUpdate: the chapter is downloaded but not bought. Such chapters still
         * show all their pages.
         */
        boolean hasError;

        /**
         * Chapter index, set by addChapter.
         */
        int state;

        /**
         * allPicturesUnlocked from the picture list; true until the first load.
         */
        boolean expandable = true;

        /**
         * Whether the locked-but-downloaded toast has been shown for this chapter.
         */
        boolean isExpanded;

        /**
         * Image list of the chapter, from the download or the server.
         */
        DownloadHistoryManager.ChapterItem comicInfo;

        ComicInfo chapter;

        /**
         * Like count of the chapter.
         */
        int imageCount;

        /**
         * Hot comments, null until loaded or after a failed load.
         */
        ArrayList<ChapterItem2> pageItems;

        /**
         * Recommendations; once set, onChapterShown does not fetch them again.
         */
        ComicDetailFragment.ComicDetailParams chapterData;

        /**
         * Comment list state: 1 loading, 2 failed, 3 loaded.
         */
        int retryCount;

        /**
         * Price and unlock info from the picture list; isChapterLoadable needs it non-null.
         */
        ChapterListResponse.Chapter pageLoader;

        /**
         * The user's like state, null until loaded.
         */
        LikeStateResponse loadState;

        /**
         * Pages already reported by reportImageStatus since the last load.
         */
        HashSet<Integer> selectedPages = new HashSet<>();

        /**
         * Comment count of the chapter.
         */
        int loadedCount;

        /**
         * A finished download was found for this chapter.
         */
        boolean isLoaded;

        DownloadItem downloadTask;

        /**
         * Set while loadChapterAsync's task runs, so repeated calls are ignored.
         */
        boolean isDownloading;

        /**
         * Like-state load: 2 missing or failed, 3 loaded.
         */
        int readPosition;

        /**
         * Set once the chapter's pages filled the screen; onStop records such chapters as read.
         */
        boolean isHandled;

        boolean isNotified;

        /**
         * Dirty mark: true makes the next check reload the chapter; applyChapterUpdate clears it.
         */
        boolean isVisible = true;

        /**
         * Only enabled chapters count in scrollToChapter, getItemCount, getItemViewType and
         * findChapterByPosition.
         */
        boolean isEnabled = true;

        private boolean hasChapterData() {
            return chapterData != null && chapterData.response != null;
        }

        /**
         * Row count for the chapter. Example: 20 pictures fully unlocked with recommendations give
         * 1 + 20 + 1 = 22 rows; a locked preview gives 3; a chapter with no pictures gives 1.
         */
        int getItemCount2() {
            if (viewType == 1 || viewType == 2) {
                return 1;
            }
            if (expandable || hasError) {
                return comicInfo.images.size() == 0 ? 1
                        : (1 + comicInfo.images.size() + (hasChapterData() ? 1 : 0));
            } else {
                return 3;
            }
        }
    }

    /**
     * Sends page-view counts, one POST per chapter; responses are only logged.
     */
    private static class PageViewCountUploader implements Runnable {

        private long comicId;

        //chapter id -> page view count
        private HashMap<Long, Integer> pageViewCounts;

        /**
         * Copies only the set sizes, so the caller may clear its map afterwards.
         */
        PageViewCountUploader(long comicId, HashMap<Long, HashSet<Integer>> pageViewCounts) {
            this.comicId = comicId;
            this.pageViewCounts = new HashMap<>();
            for (Long chapterId : pageViewCounts.keySet()) {
                this.pageViewCounts.put(chapterId, pageViewCounts.get(chapterId).size());
            }
        }

        @Override
        public void run() {
            for (Long chapterId : pageViewCounts.keySet()) {
                RequestBuilder reqBuilder = new RequestBuilder();
                reqBuilder.setUrl("v1/Chapter/incrPgvCount");
                reqBuilder.setMethod("POST");
                reqBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                params.put("comic_id", comicId);
                params.put("chapter_id", chapterId);
                params.put("count", pageViewCounts.get(chapterId));
                reqBuilder.setParams(params);
                reqBuilder.putAttribute("_id", Integer.valueOf(19));

                HttpCall call = reqBuilder.build();
                Object response = (new ResponseParser(call.execute2())).parse();
                if (response instanceof String) {
                    String text = (String) response;
                    if (Logger.enabled) { Log.i("ComicsPreview", "Resp(v1/Chapter/incrPgvCount) = " + text); }
                }
            }
        }
    }
}
