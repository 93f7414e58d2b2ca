package com.tencent.wecomic.read;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brabeza.library.download.DownloadClient;
import com.tencent.wecomic.ChapterInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.PopupInfo;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistory;
import com.tencent.wecomic.ReadHistoryManager;
import com.tencent.wecomic.RemoteConfig;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.debug.settings.DebugSettings;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.RateDialogFragment;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.util2.FireMarkManager;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.model.comic.ComicItem;
import com.tencent.wecomic.comic.data.ReadHistoryItem;
import com.tencent.wecomic.comic.data.LikeState;
import com.tencent.wecomic.comic.data.PopupItem;
import com.tencent.wecomic.session.SessionEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import d.h.n.e0;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.AppConfigs;
import app.config.Logger;
import app.config.Prefs;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ComicsPreview";

    private static final int commentLineCountNotFolded;

    static {
        commentLineCountNotFolded = AppConfigs.getInt("CommentLineCountNotFolded", 3);
    }

    private static int fragmentId = 999;

    private long comicId;

    private DownloadClient downloadClient;

    private DrawerLayout drawerLayout;

    private TextView titleView;

    private boolean firstLoad = true;

    private int minSoftInputHeight;
    private Resources resources;
    // Accumulated reading time of this page.
    private long totalReadTime;
    private boolean finishing;

    private ViewGroup topBar;
    private View bottomView;

    private InputMethodManager inputMethodManager;
    private long createdMillis;
    private PopupWindow commentPopup;
    private boolean readWithNotify;

    private int commentPage = 0;

    private ViewGroup panelContainer;

    private RecyclerView recyclerView;

    private static boolean flagShown;
    private boolean resumed;
    private Runnable pendingRunnable;
    private ArrayList<ChapterInfo> chapters;
    private int initialChapterIndex;
    private boolean isFavorite;
    private ImageView addFavButton;
    private ImageView nextButton;
    private ArrayList<Long> displayChapters;
    private boolean purchaseUiShown;

    private ChapterAdapter chapterAdapter;
    private HashSet<Long> loadedChapterIds = new HashSet<>();

    private HashMap<Long, HashSet<Integer>> chapterImageIndexes = new HashMap<>();

    private long serverChapterId;
    private ArrayList<Long> purchasedChapterIds;
    // Bit 1: added to favorites, bit 2: state loaded, bit 4: state loading.
    private int favStateFlags;
    private boolean autoPayEnabled;
    private ComicItem comicInfo;
    private boolean barsShown;
    private int currentChapterIndex = -1;
    private int pendingIndex = -1;
    private View chapterListView;
    // Delay in seconds before the rate dialog shows up.
    private int rateDialogDelay;

    private View contentView;

    private long chapterStartTime = -1L;
    private long sessionStartTime = -1L;
    private int lastPosition = -1;
    private ZoomRecyclerView comicRecyclerView;
    private ViewGroup bottomBar;
    private Object additionalValue;
    private String contentSource;
    private boolean itemUpdated;

    static class ChapterIndex {
        int index;
    }

    private static class CommentItem {
        boolean expanded;
        CommentListResponse.Comment comment;
        LikeState likeState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null is passed instead of the saved state, so framework state such as fragments is not
        // restored. savedInstanceState is still used below to restore the chapter.
        super.onCreate(null);
        Logger.d(TAG, "onCreate()");
        hideSystemUi();
        Intent intent = getIntent();
        comicInfo = (ComicItem) intent.getSerializableExtra("_item");
        itemUpdated = intent.getBooleanExtra("_item_updated", true);
        chapters = intent.getParcelableArrayListExtra("_chapters");
        purchasedChapterIds = (ArrayList<Long>) intent.getSerializableExtra("_purchased_chapters");
        // All four extras are required. If any is missing, or the chapter list is empty, the
        // activity finishes at once. The finishing flag makes onDestroy skip cleanup of things
        // that were never set up.
        if (comicInfo == null || chapters == null || chapters.size() == 0 || purchasedChapterIds == null) {
            finishing = true;
            finish();
            return;
        }
        String additionalKey = intent.getStringExtra("_add_obj_key");
        if (additionalKey != null) {
            // The additional object is removed from StaticDataManager, so it can be taken out only
            // once.
            additionalValue = StaticDataManager.getInstance().removePendingData(additionalKey);
            Logger.d(TAG, "Additional key = " + additionalKey);
            Logger.d(TAG, "Additional value = " + additionalValue);
        }
        // Set brightness from shared preference.
        int brightness = SharedPrefs.getInt("_preview_brightness", -1);
        setScreenBrightness(brightness);
        // Get parameters.
        comicId = comicInfo.id;

        // Start new page action
        fragmentId = BaseFragment.generateFragmentID();
        SessionEditor editor = SessionMonitor.getInstance().beginInsertToSession();
        editor.setPageId(fragmentId);
        editor.setPageName("ComicReadPage");
        editor.setEnterOrLeavePageName("ComicReadPage");
        editor.commit();
        contentSource = SessionMonitor.getInstance().getContentSourceDesc(fragmentId);
        if (contentSource == null) {
            contentSource = "";
        }

        // Connect to the download client for this comic.
        DownloadClient.Builder builder = new DownloadClient.Builder(this);
        builder.setIdentifier("ComicsPreview");
        // The query matches downloads whose "_extra1" equals this comic id.
        DownloadClient.QueryArgs args = new DownloadClient.QueryArgs(new String[] {"_extra1"}, new Object[] {comicId}, 80);
        builder.setQuery(args, null);
        downloadClient = builder.build();
        downloadClient.connect(null);

        resources = getResources();

        minSoftInputHeight = resources.getDimensionPixelSize(R.dimen.min_soft_input_height);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        readWithNotify = Prefs.getBoolean("_read_with_m_notify", true);
        intent.getIntExtra("_launch_from", 2);
        isFavorite = intent.getBooleanExtra("_added_to_fav", false);
        serverChapterId = intent.getLongExtra("_server_chp_id", -1L);
        intent.getIntExtra("_server_chp_number", -1);
        autoPayEnabled = intent.getBooleanExtra("_auto_pay", false);

        // Init current index.
        long chapterId = savedInstanceState != null ? savedInstanceState.getLong("_last_chapter_id", -1L)
                : intent.getLongExtra("_chapter_id", -1L);
        initialChapterIndex = indexOfChapter(chapterId);
        if (initialChapterIndex == -1) {
            initialChapterIndex = findChapterIndex(intent.getIntExtra("_chapter_number", -1));
        }

        setContentView(R.layout.activity_comics_preview);
        // Initialize view components.
        drawerLayout = (DrawerLayout) findViewById(R.id.dl_comics_preview);
        drawerLayout.setScrimColor(d.h.e.a.a(this, R.color.default_mask));

        androidx.appcompat.app.b drawerToggle = new androidx.appcompat.app.b(this,
                drawerLayout, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.a(drawerToggle);
        drawerToggle.b();

        initViews(drawerLayout);
        applyWindowInsets();
        setupRateDialog();

        EventManager eventManager = WeComicsApp.getInstance().getEventManager();
        eventManager.register(360, favoriteListener);
        eventManager.register(2, favoriteListener);
        eventManager.register(201, purchaseListener);
        eventManager.register(202, unlockListener);
        eventManager.register(100, loginListener);

        showCurrentChapter();

        // The first-reading event is sent at most once per install, and only for devices whose id
        // was generated by this same version.
        if (!SharedPrefs.getBoolean("_fb_first_read", false)
                && "1.8.0.3".equals(SharedPrefs.getString("_device_id_generated_v", null))) {
            FirebaseAnalyticsWrapper.logCommonEvent("First_reading");
            FacebookAnalyticsWrapper.logEvent(this, "First_reading");
            SharedPrefs.putBoolean("_fb_first_read", true);
        }
        this.createdMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup runs only when onCreate got past its early finish. Before that point the
        // listeners, download client and session page do not exist.
        if (!finishing) {
            reportReadTime(totalReadTime);
            SessionMonitor.getInstance().removePage(fragmentId);

            EventManager eventManager = WeComicsApp.getInstance().getEventManager();
            eventManager.unregister(2, favoriteListener);
            eventManager.unregister(360, favoriteListener);
            eventManager.unregister(100, loginListener);
            eventManager.unregister(202, unlockListener);
            eventManager.unregister(201, purchaseListener);
            downloadClient.disconnect();
            // Release resources.
            GlideImageLoader.clearMemory(WeComicsApp.getInstance());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bounds check keeps a state save made before any chapter is selected (index -1) from
        // failing.
        if (currentChapterIndex >= 0 && currentChapterIndex < chapters.size()) {
            outState.putLong("_last_chapter_id", chapters.get(currentChapterIndex).id);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both clocks restart here. onStop adds only the time since this point to totalReadTime,
        // so time spent in the background is never counted.
        sessionStartTime = chapterStartTime = SystemClock.uptimeMillis();

        if (pendingRunnable != null) {
            // rateDialogDelay is in seconds and totalReadTime in milliseconds. For example, a 60 s
            // delay after 45 000 ms of reading posts the dialog 15 000 ms later. If the delay is
            // already used up (negative), nothing is posted, so the dialog only shows on a start
            // that falls before the delay runs out.
            long delay = rateDialogDelay * 1_000L - totalReadTime;
            if (delay >= 0) {
                drawerLayout.postDelayed(pendingRunnable, delay);
            }
        }
        resumed = true;
    }

    @Override
    public void onStop() {
        resumed = false;

        // The visible time of this session is added to totalReadTime before the pending rate
        // dialog is cancelled, so the next onStart computes the remaining delay correctly.
        long time = SystemClock.uptimeMillis() - sessionStartTime;
        logPageView(time);
        totalReadTime += time;

        dismissInputPopup();

        // The posted runnable is removed on stop, and it also checks resumed itself, so the dialog
        // is not shown while the page is hidden.
        if (pendingRunnable != null) {
            drawerLayout.removeCallbacks(pendingRunnable);
        }

        ReadHistoryManager historyManager = WeComicsApp.getInstance().getReadHistoryManager();
        ReadHistory history = historyManager.findHistory(comicId);
        HashSet<Long> readChapterIds = history != null ? history.readChapterIds : null;
        // The history's read-chapter set is reused and added to in place when one exists;
        // otherwise a new set starts it.
        if (readChapterIds == null) {
            readChapterIds = new HashSet<Long>();
        }
        ArrayList<Long> viewedIds = new ArrayList<>();
        int itemCount = chapterAdapter.itemCount;
        for (int i = 0; i < itemCount; i++) {
            ChapterItem chapterItem = chapterAdapter.getChapter(i);
            if (chapterItem.isSelected) {
                viewedIds.add(chapterItem.chapter.id);
            }
            if (chapterItem.isSelected) {
                readChapterIds.add(chapterItem.chapter.id);
                WeComicsApp.getInstance().getEventManager().sendEvent(
                        302, comicId, chapterItem.chapter.id);
            }
        }
        recordReadChapters(viewedIds);

        if (currentChapterIndex != -1) {
            logStayDuration(currentChapterIndex);

            boolean saveCurrent = false;
            ChapterItem chapterItem = chapterAdapter.items[currentChapterIndex];
            // The current chapter is saved only when it is of view type 3, cannot be loaded and is
            // not locked. Otherwise the pending chapter is saved, if there is one.
            if (chapterItem.viewType == 3
                    && !chapterAdapter.isChapterLoadable(currentChapterIndex)
                    && !isChapterLocked(currentChapterIndex)) {
                saveCurrent = true;
            }
            // Save the history of the current chapter or of the pending one.
            if (saveCurrent || pendingIndex != -1) {
                if (!saveCurrent) {
                    chapterItem = chapterAdapter.items[pendingIndex];
                }
                ReadHistoryItem item = new ReadHistoryItem();
                item.comicId = this.comicId;
                item.chapterId = chapterItem.chapter.id;
                item.chapterNumber = chapterItem.chapter.number;
                item.position = getChapterPosition(chapterItem);

                ReadHistory newHistory = new ReadHistory();
                newHistory.item = item;
                newHistory.comic = comicInfo;
                newHistory.readChapterIds = readChapterIds;

                historyManager.addHistory(newHistory);
                historyManager.persistHistories();
                WeComicsApp.getInstance().getEventManager().sendEvent(1, newHistory);
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    ThreadPools.executor.execute(new ReadHistoryTask(comicId, chapterItem));
                }
            }
            // Page-view counts are handed to a background uploader and the map is then cleared, so
            // counts already handed off are not collected again on the next stop.
            ThreadPools.executor.execute(new PageViewCountUploader(comicId, chapterImageIndexes));
            this.chapterImageIndexes.clear();
        }
        super.onStop();
    }

    private static class ReadHistoryTask implements Runnable {

        private long comicId;
        private ChapterItem chapter;

        ReadHistoryTask(long comicId, ChapterItem chapter) {
            this.comicId = comicId;
            this.chapter = chapter;
        }

        @Override
        public void run() {
            RequestBuilder request = new RequestBuilder();
            request.setPath("v1/Comic/readHistory/add");
            request.setMethod("POST");
            request.setHeaders(CommonHeaders.getInstance());

            HashMap<String, Object> param = new HashMap<>();
            param.put("comic_id", comicId);
            param.put("chapter_id", chapter.chapter.id);
            request.setParams(param);
            HttpCall call = request.build();
            Object resp = new ResponseParser(call.execute()).parse();
            if (resp instanceof String) {
                ServerResponse response = ServerResponse.fromJson((String) resp, ServerResponse.class);
                // Response code 2 means success here, and event 6 is sent on the main looper
                // because event listeners touch UI state.
                if (response != null && response.code == 2) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            WeComicsApp.getInstance().getEventManager().sendEvent(6);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again whenever focus comes back, because dialogs and popups
        // can bring the system bars back.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void resetReadingState() {
        addToFavorites(false);
    }

    private void setupRateDialog() {
        RemoteConfig appConfig = WeComicsApp.getInstance().getRemoteConfig();
        // rateDialogDelay is assigned inside the condition. No runnable is created when the remote
        // config is absent, the delay is zero or less, or this version was already rated, so
        // onStart posts nothing.
        if (appConfig == null || (rateDialogDelay = appConfig.rateDialogDelay) <= 0 || hasRatedThisVersion()) {
            Logger.d(TAG, "App rate dialog has showed before");
            return;
        }
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!resumed) {
                    return;
                }
                try {
                    RateDialogFragment dialog = new RateDialogFragment();
                    dialog.a(false);
                    dialog.a(f(), "RDF");
                    // The rating marker is stored only after the dialog call succeeds. If showing
                    // fails, the exception is reported and the dialog can be tried again later.
                    Prefs.putString("_wecomics_rating_info", "1.8.0.3");
                } catch (Exception e) {
                    HashMap<String, String> m = new HashMap<>();
                    m.put("source", "ShowRateDialog");
                    m.put("exception:class", e.getClass().getName());
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = "";
                    }
                    m.put("exception:msg", msg);
                    BeaconWrapper.trackEvent("10059", m);
                }
            }
        };
        Logger.d(TAG, "App rate dialog has never showed for this version");
    }

    private boolean checkInterceptionPopup() {
        Logger.d(TAG, "checkInterceptionPopup() called.");
        // Check for new users.
        long firstOpenTime = SharedPrefs.getLong("_first_open_time", 0L);
        PopupItem item = null;
        // A "new user" is one whose first open was less than 24 h (86 400 000 ms) ago. A missing
        // first-open time reads as 0, which makes the user count as old.
        if ((System.currentTimeMillis() - firstOpenTime) < 24 * 60 * 60 * 1_000) {
            Logger.d(TAG, "New user(app was installed in less than 24 hours)");
            // Check for popup config info.
            synchronized (StaticDataManager.getInstance().getLock()) {
                PopupInfo data = StaticDataManager.getInstance().getPopupInfo(
                        WeComicsApp.getInstance().getLocaleTag());
                if (data != null && data.items != null) {
                    for (PopupItem i : data.items) {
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
        // The counter stops at 3. The popup can appear once, on the third counted leave; calls
        // after that return early.
        if (count >= 3) {
            Logger.d(TAG, "Popup already showed in comic preview page for this user.");
            return false;
        }
        // Check enter count.
        count++;
        SharedPrefs.putInt("_enter_preview_page_num", count);
        Logger.d(TAG, "Unexpected leaving, total count = " + count);
        if (count < 3) {
            return false;
        }
        // Check elapsed time.
        if (SharedPrefs.getLong("_read_time", 0L) >= item.readMinShortTime * 1_000L) {
            Logger.d(TAG, "Total read time exceeds target duration.");
            return false;
        }
        if (DebugSettings.enabled) {
            return false;
        }
        // Bring up the popup window.
        Logger.d(TAG, "Bring up intercept popup window.");
        Bundle bundle = new Bundle();
        bundle.putParcelable("_pp_item", item);
        showPopup(bundle);
        return true;
    }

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

    private void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void dismissInputPopup() {
        // commentPopup is cleared even if dismiss throws, so a failed dismiss is never retried on
        // the same popup.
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

    private ArrayList<Long> getChapterList() {
        // The display list, when set, takes the place of the purchased ids.
        return this.displayChapters != null ? this.displayChapters : this.purchasedChapterIds;
    }

    private void showCurrentChapter() {
        selectChapter(initialChapterIndex, true);
    }

    private void hidePurchaseUi() {
        // This returns early when the purchase UI is not shown, so scrolling is stopped and the
        // drawer unlocked only on a real transition.
        if (!purchaseUiShown) {
            return;
        }
        comicRecyclerView.stopScroll();
        comicRecyclerView.stopNestedScroll();
        purchaseUiShown = false;
        Logger.d(TAG, "hidePurchaseUI");
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        androidx.fragment.app.n fragmentManager = f();
        Fragment dialog = fragmentManager.c("Preview_Purchase_Chapter_Tag");
        if (dialog != null) {
            androidx.fragment.app.x transaction = fragmentManager.b();
            transaction.d(dialog);
            transaction.b();
        }
    }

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
        // barsShown guards the slide transitions, so a repeated call does not animate again.
        if (!barsShown) return;
        barsShown = false;
        d.t.q.a(topBar, new d.t.n(Gravity.TOP));
        topBar.setVisibility(View.INVISIBLE);
        d.t.q.a(bottomBar, new d.t.n(Gravity.BOTTOM));
        bottomBar.setVisibility(View.INVISIBLE);
        hideSystemUi();
    }

    private void applyWindowInsets() {
        d.h.n.w.a(getWindow().getDecorView(), new d.h.n.s() {
            @Override
            public e0 onApplyWindowInsets(View v, e0 insets) {
                d.h.n.c_2 cutouts = insets.d();
                if (cutouts == null) {
                    return insets;
                }
                List<Rect> boundingRects = cutouts.a();
                if (boundingRects == null) {
                    return insets;
                }
                for (int i = 0; i < boundingRects.size(); i++) {
                    Rect rect = boundingRects.get(i);
                    // A cutout whose top is 0 is treated as a top cutout; any other cutout goes to
                    // the bottom handler.
                    if (rect.top == 0) {
                        applyTopCutout(rect);
                    } else if (rect.top > 0) {
                        showBottomCutout(rect);
                    }
                }
                return insets;
            }
        });
    }

    private boolean hasRatedThisVersion() {
        String info = Prefs.getString("_wecomics_rating_info", null);
        return "1.8.0.3".equals(info);
    }

    private void loadAddedToFavState() {
        // favStateFlags bits: 1 = comic is a favorite, 2 = state has been loaded, 4 = a load is in
        // flight. The in-flight check comes first so a second call made while a request runs
        // starts no duplicate task.
        if ((favStateFlags & 4) != 0) {
            Logger.d(TAG, "loadAddedToFavState(), is being loaded.");
            return;
        }
        if ((favStateFlags & 2) != 0) {
            Logger.d(TAG, "loadAddedToFavState(), has loaded.");
            return;
        }
        // With no user, the state is settled locally as "loaded, not a favorite", and no request
        // is sent.
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            favStateFlags &= ~1;
            favStateFlags &= ~4;
            favStateFlags |= 2;
            Logger.d(TAG, "loadAddedToFavState(), not logged in, mark false.");
            return;
        }
        Logger.d(TAG, "loadAddedToFavState(), begins...");
        // Bit 4 is cleared again only in the result listener, so until that listener runs every
        // later call returns early.
        favStateFlags |= 4;
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.setTask(new SimpleTaskFragment.Task() {
            @Override
            public Object run() {
                // Construct a request.
                RequestBuilder builder = new RequestBuilder();
                builder.setPath("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object value = new ResponseParser(call.execute()).parse();
                // Parse result.
                if (value instanceof String) {
                    String json = (String) value;
                    if (Logger.debugEnabled) {
                        Logger.d(TAG, "Resp(v1/UserComicChapter/getUserComicInfo) = " + json);
                    }
                    UserComicInfoResponse uResponse = ServerResponse.fromJson(json, UserComicInfoResponse.class);
                    // Compare with the local data.
                    if (WeComicsApp.getInstance().getCurrentUser() == null && uResponse != null
                            && uResponse.collectionState != 2
                            && FireMarkManager.getInstance().containsComic(comicId)) {
                        uResponse.collectionState = 2;
                    }
                    // Only a response with code 2 counts as a result; any other outcome, a parse
                    // failure included, yields null.
                    if (uResponse != null && uResponse.code == 2) {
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
                // On failure bit 2 is cleared, so the next call retries the request; isFavorite
                // keeps its earlier value in that case.
                favStateFlags &= ~4;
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
                // Chapter locks can depend on the favorite state, so every lock is recomputed
                // after each load, failed ones included.
                chapterAdapter.refreshAllLocks();
            }
        });
        task.execute(this, null, 0);
    }
}
