package com.tencent.wecomic.read;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.Preferences;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.FeedbackPrompt;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.ChapterInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.EnabledStateResponse;
import com.tencent.wecomic.comic.data.LikeInfoResponse;
import com.tencent.wecomic.comic.data.LikeState;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.detail.ChapterDetailFragment;
import com.tencent.wecomic.fragments.SelectChaptersFragment;
import com.tencent.wecomic.thirdparty.AnalyticsTracker;
import com.tencent.wecomic.thirdparty.AppEventTracker;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.RequestTag;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ComicsPreview";
    private static final String PAGE_ID_COMIC_READ = "ComicReadPage";
    private static final String MOD_ID_READ_FEED = "10040002";
    private static final String MOD_ID_LATEST = "10040001";
    private static final int commentLineCountNotFolded = AppConfigs.getInt("CommentLineCountNotFolded", 3);
    private static final int AUTOPAY_STATE_LOADING = 0x40;
    private static final int AUTOPAY_STATE_LOADED = 0x20;
    private static final int AUTOPAY_STATE_ENABLED = 0x10;

    private static boolean flagShown;

    private boolean hasTopCutout;
    private ZoomRecyclerView recyclerView2;
    private PageLayoutManager layoutManager;
    private long lastChapterId2 = -1L;
    private int lastPosition2 = -1;
    private Rect cutoutRect;
    private TextView countView;
    private ImageView addFavButton;
    private ImageView likeButton;
    private TextView chapterNumberView;

    private boolean bottomBarShown;
    private View cutoutSpacer;
    private View topBarSpacer;
    private boolean pendingJumpEnabled = false;
    private boolean autoPayEnabled;
    private ArrayList<ComicInfo> chapters;
    private ArrayList<Long> chapterIdList;
    private long comicId;
    private int initialChapterIndex;
    private boolean isFavorite;
    private RecyclerView recyclerView;
    private ImageView prevButton;
    private ImageView nextButton;
    private TextView titleView;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ChapterAdapter chapterAdapter;
    private ComicListResponse2.ComicInfo comicInfo;
    private int currentChapterIndex = -1;
    private HashSet<Long> loadedChapterIds = new HashSet<>();
    private EpisodeNavAdapter thumbnailAdapter;
    private int autoPayStateFlags;

    /**
     * Posts the reading position for one chapter. It makes a blocking network call, so it must run
     * off the main thread.
     */
    private static class ReadHistoryTask implements Runnable {
        private long comicId;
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
            // The chapter's id is held in its comicId field. The comic itself is sent separately
            // as comic_id.
            map.put("chapter_id", chapter.chapter.comicId);
            builder.setParams(map);
            HttpCall call = builder.build();
            ResponseParser parser = new ResponseParser(call.execute2());
            Object obj = parser.parse();
            if (obj instanceof String) {
                ServerResponse resp = ServerResponse.fromJson2((String) obj, ServerResponse.class);
                if (resp != null && resp.errorCode == 2) {
                    // The task runs on a background thread, so the follow-up event is posted to
                    // the main looper rather than sent from here.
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

    private static class ChapterItem2 {
        boolean expanded;
        ChapterInfoResponse.ChapterInfo chapterInfo;
        LikeInfoResponse.LikeInfo likeInfo;
    }

    /**
     * Loads the auto-pay state at most once at a time and only until it succeeds. The flags are
     * bits: LOADING stops a second request, LOADED stops reloading after success, and ENABLED
     * mirrors autoPayEnabled.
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
        // With no signed-in user nothing is requested. The state is marked loaded and disabled, so
        // later calls return early until the flags are reset.
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_ENABLED;
            autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_LOADING;
            autoPayStateFlags = autoPayStateFlags | AUTOPAY_STATE_LOADED;
            Logger.log(TAG, "loadAutoPayState(), not logged in, mark false.");
            return;
        }

        Logger.log(TAG, "loadAutoPayState(), begins...");
        // Set before the task starts, so a call made while the request is in flight returns at the
        // LOADING check instead of sending a duplicate.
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
                    // Here and in the other requests, errorCode 2 is the only result treated as
                    // success. Any other code, or a body that does not parse, yields null.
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
                // Always cleared, on success and failure alike, so a failed request does not block
                // later attempts.
                autoPayStateFlags = autoPayStateFlags & ~AUTOPAY_STATE_LOADING;
                if (o instanceof EnabledStateResponse) {
                    autoPayEnabled = ((EnabledStateResponse) o).enabled;
                    autoPayStateFlags = autoPayStateFlags | AUTOPAY_STATE_LOADED;
                } else {
                    // On failure LOADED is cleared so the next call tries again. autoPayEnabled
                    // keeps its previous value and drives the ENABLED bit below.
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
        // -1 means the layout has no visible items yet, for example before the first layout pass.
        // In that case there is nothing to check.
        if (start == -1 || end == -1) {
            return;
        }
        // findChapterByPosition reports its result through chapterAdapter.chapterIndex rather than
        // a return value. Each index must be read right after its own call, before the next call
        // overwrites it.
        chapterAdapter.findChapterByPosition(start, (int[]) null);
        int chapterStart = chapterAdapter.chapterIndex;
        chapterAdapter.findChapterByPosition(end, (int[]) null);
        int chapterEnd = chapterAdapter.chapterIndex;
        if (Logger.enabled) {
            Logger.log(TAG, "Logged in, chapters of index from "
                    + chapterStart + " to " + chapterEnd + " are visible, check if these chapters need to reload.");
        }
        // The range is inclusive. A single chapter filling the screen gives chapterStart ==
        // chapterEnd and one iteration.
        for (int i = chapterStart; i <= chapterEnd; ++i) {
            if (!chapterAdapter.needsImageLoad(i)) {
                loadChapter(i, false);
            }
        }
    }

    /**
     * Show a page with chapters choose mode.
     */
    public void openChapterList() {
        if (!AppUtils.isNetworkUnavailable(this)) {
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

    void refreshLikeButton() {
        // currentChapterIndex must be a valid index here; unlike the report methods, there is no
        // fallback for -1.
        LikeState state = chapterAdapter.chapters[currentChapterIndex].loadState;
        if (state != null && state.likeState == 2) {
            likeButton.setImageResource(R.drawable.ic_like_liked);
        } else {
            likeButton.setImageResource(R.drawable.ic_like_not_liked);
        }
    }

    public Rect getTopCutoutBound() {
        return cutoutRect;
    }

    private int pendingIndex = -1;
    private int commentPage = 0;

    /**
     * Performs a queued chapter jump once, and only while pendingJumpEnabled is set. It returns
     * true when a jump happened.
     */
    public boolean scrollToPendingPosition() {
        if (pendingIndex != -1) {
            if (pendingJumpEnabled) {
                // Any fling in progress is stopped first, so the ongoing scroll does not move the
                // list away from the chapter just switched to.
                recyclerView2.stopScroll();
                switchChapter(pendingIndex, false, true);
                // Cleared after the switch, so the same pending jump is not repeated on the next
                // call. The comment page also restarts from 0 for the new chapter.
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
        while (index < chapterCount && chapters.get(index).chapterCount < chapterIndex) {
            ++index;
        }
        if (index == chapterCount) {
            index = chapterCount - 1;
        }
        return index;
    }

    /**
     * Adds the comic to the favorites. When finishAfter is true, a blocking progress UI is shown
     * and the activity finishes once the result arrives, whether it succeeded or failed.
     */
    private void requestAddToFavorites(boolean finishAfter) {
        Preferences.putBoolean("_has_fav_action_in_preview_page", true);
        // Disabled while the request runs to prevent duplicate adds. It is re-enabled below on
        // both outcomes.
        addFavButton.setEnabled(false);
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        if (finishAfter) {
            taskFragment.setShowProgress(true);
            taskFragment.setBlocking(true);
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
                // The task body only ever returns Boolean.TRUE or Boolean.FALSE, so this unboxing
                // does not meet null.
                if ((Boolean) o) {
                    // Keep this activity's own receiver from reacting to the event it posts.
                    ComicsPreviewActivity.this.eventReceiver.setEnabled(false);
                    // Event 2 carries the comic id and true, telling other listeners this comic
                    // became a favorite.
                    WeComicsApp.getInstance().getNetClient().send(2, Long.valueOf(ComicsPreviewActivity.this.comicId), Boolean.valueOf(true));
                    ComicsPreviewActivity.this.eventReceiver.setEnabled(true);
                    // Local state is updated only after the server confirms. A failed request
                    // leaves isFavorite and the icon as they were.
                    ComicsPreviewActivity.this.isFavorite = true;
                    ComicsPreviewActivity.this.addFavButton.setImageResource(R.drawable.ic_add_to_fav_added);
                    ComicsPreviewActivity.this.chapterAdapter.onFavoriteAdded();
                    ComicsPreviewActivity.this.showToast(R.string.add_to_fav_suc);
                    FeedbackPrompt prompt = new FeedbackPrompt();
                    if (prompt.shouldShow(true)) {
                        prompt.show(ComicsPreviewActivity.this);
                    }
                } else {
                    ComicsPreviewActivity.this.showToast(R.string.add_to_fav_failed);
                }
                ComicsPreviewActivity.this.addFavButton.setEnabled(true);
                if (finishAfter) {
                    ComicsPreviewActivity.this.finish();
                }
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    /**
     * Records which chapter the purchase bar belongs to. onPurchasedChaptersLoaded reads
     * lastPosition2 and bottomBarShown later.
     */
    private void showPurchaseUi(int chapterIndex) {
        bottomBarShown = true;
        this.lastPosition2 = chapterIndex;
        showPurchaseBar();
        updatePurchaseBar();
    }

    private void jumpToChapter(int chapterIndex) {
        // -1 is passed as the second argument to scrollToChapter.
        scrollToChapter(chapterIndex, -1);
    }

    private void reportChapterNavigation(boolean next) {
        // Before any chapter has been selected, currentChapterIndex is -1, so the report falls
        // back to the chapter the activity opened with. The toggle reports below do the same.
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
        // vip_state is "1" for VIP chapters and "2" otherwise.
        params.put("vip_state", !item.isVip ? "2" : "1");
        // "yes" only when the reported chapter is the last one in the list.
        params.put("latest_chapter", index == chapters.size() - 1 ? "yes" : "no");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    private void selectChapter(int index) {
        // Selecting the chapter that is already current does nothing, so the title, likes and
        // buttons are not refreshed.
        if (index != currentChapterIndex) {
            recyclerView.scrollToPosition(index);
            ChapterItem item = chapterAdapter.chapters[index];
            ComicInfo chapter = item.chapter;
            String title = chapter.title;
            // Chapters without a title fall back to a formatted episode number taken from
            // chapterCount.
            if (title != null && title.length() > 0) {
                titleView.setText(chapter.title);
            } else {
                titleView.setText(getString(R.string.fmt_episode, Integer.valueOf(chapter.chapterCount)));
            }
            countView.setText(AppUtils.formatCount(item.likeCount));
            LikeState state = item.loadState;
            // likeState 2 is shown as liked. Any other value, or no loaded state, is shown as not
            // liked.
            if (state != null && state.likeState == 2) {
                likeButton.setImageResource(R.drawable.ic_like_liked);
            } else {
                likeButton.setImageResource(R.drawable.ic_like_not_liked);
            }
            thumbnailAdapter.setSelectedIndex(index);
            // The next button is dimmed at the last chapter and the previous button at the first.
            // With a single chapter, both are disabled.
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

    public void onCommentToggled(boolean closed) {
        // The adapter is updated before the event is reported, so the report does not depend on
        // the UI change.
        chapterAdapter.setCommentClosed(closed);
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
        params.put("vip_state", !item.isVip ? "2" : "1");
        params.put("latest_chapter", index == chapters.size() - 1 ? "yes" : "no");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    public void setAutoPayEnabled(boolean autoPayEnabled) {
        this.autoPayEnabled = autoPayEnabled;
    }

    /**
     * Preview-only applies just to users who are not signed in. A signed-in user is never limited
     * by the preview flag.
     */
    private boolean isPreviewOnly(int chapterIndex) {
        return !WeComicsApp.getInstance().isLoggedIn() && chapterAdapter.isPreviewChapter(chapterIndex);
    }

    /**
     * Favorite clicks from the toolbar are reported under the read-feed module, and other clicks
     * under the latest module. The toggle itself runs only after checkLoggedIn() passes.
     */
    private void onFavoriteClicked(boolean fromToolbar) {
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
        if (checkLoggedIn()) {
            // An existing favorite is removed; otherwise the comic is added. Each branch first
            // sends its own analytics events.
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
                AppEventTracker.logEvent(this, "Add to Wishlist", bundle);
                Bundle bundle1 = new Bundle();
                bundle1.putString("page_id", PAGE_ID_COMIC_READ);
                bundle1.putLong("comic_id", comicId);
                bundle1.putString("button_id", "favourite");
                AnalyticsTracker.logEvent(this, "Favourite_comics", bundle1);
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
                addToFavorites();
            }
        }
    }

    /**
     * Sets the window brightness in the range 0..255, or -1 to follow the system setting.
     */
    public void setScreenBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // -1 is the window value meaning "use the system brightness". Other values map linearly:
        // 255 gives 1.0 and 128 gives about 0.502.
        if (brightness == -1) {
            attributes.screenBrightness = -1.0F;
        } else {
            attributes.screenBrightness = brightness / 255.0F;
        }
        window.setAttributes(attributes);
    }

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
        params.put("vip_state", !item.isVip ? "2" : "1");
        params.put("latest_chapter", index == chapters.size() - 1 ? "yes" : "no");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    /**
     * Both spacers take the cutout's height, so the top bar and the content clear the notch by the
     * same amount.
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

    private void loadRecommendations(boolean appendMode) {
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        // The result is always a params object, even when the request fails. In that case
        // params.response stays unset and the listener still passes the object to the adapter.
        taskFragment.addTask(() -> {
            ChapterDetailFragment.ComicDetailParams params = new ChapterDetailFragment.ComicDetailParams();
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("/api/v1.7.0/Comic/getComicRecommend?comic_id=" + comicId);
            builder.setHeaders(CommonHeaders.getInstance());
            // Attribute _id is set to 30 on this request.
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
            return params;
        });
        taskFragment.setResultListener((s, i, s1, o) -> {
            if (o instanceof ChapterDetailFragment.ComicDetailParams) {
                ChapterDetailFragment.ComicDetailParams details = (ChapterDetailFragment.ComicDetailParams) o;
                // Recommendations are placed relative to the current chapter. appendMode is passed
                // through to decide how they are inserted.
                chapterAdapter.insertChapterItem(details, currentChapterIndex, appendMode);
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    /**
     * Runs only while the purchase bar is shown. If the newly signed-in user already owns the
     * chapter recorded in lastPosition2, the bar is hidden.
     */
    private void onPurchasedChaptersLoaded(ArrayList<Long> chapters2) {
        if (bottomBarShown) {
            ChapterItem item = chapterAdapter.getChapter(lastPosition2);
            if (chapters2.contains(item.chapter.comicId)) {
                Logger.log(TAG, "The user just logged in has purchased chapter " + item.chapter.chapterCount + " before, dismiss purchasing UI");
                hidePurchaseUi();
            }
        }
    }

    static class ChapterIndex {
        int index;
    }
}
