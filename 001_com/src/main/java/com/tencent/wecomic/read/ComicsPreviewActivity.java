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
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.brabeza.library.download.DownloadClient;
import com.tencent.wecomic.ChapterInfo;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.event.EventListener;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.fragments.PreviewSettingsFragment;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.model.CollectionStateResponse;
import com.tencent.wecomic.model.ComicResponse;
import com.tencent.wecomic.model.CommentResponse;
import com.tencent.wecomic.comic.data.EnabledStateResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentUtils;
import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    static class ChapterIndex {
        int index;
    }

    private static class ChapterItem2 {
        boolean expanded;
        CommentResponse.Comment comment;
        LikeStateResponse.LikeState likeState;
    }

    // Adds the chapter to the read history; on success event 6 is posted on the main thread.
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
            builder.setPath("v1/Comic/readHistory/add");
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("comic_id", comicId);
            params.put("chapter_id", chapter.chapter.id);
            builder.setParams(params);
            HttpCall call = builder.build();
            Object content = new ResponseParser(call.execute()).parse();
            if (!(content instanceof String))
                return;
            ServerResponse response = ServerResponse.fromJson2((String) content, ServerResponse.class);
            if (response != null && response.errorCode == 2) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        WeComicsApp.getInstance().getNetClient().sendEvent(6);
                    }
                });
            }
        }
    }

    private static boolean sFirstOpen;
    private static boolean sGuideShown;
    private static final int COMMENT_COUNT_IN_NESTED_PAGE = AppConfigs.getInt("CommentCountInNestedPage");
    private static final int COMMENT_LINE_COUNT_NOT_FOLDED = AppConfigs.getInt("CommentLineCountNotFolded", 3);
    private static int sCountLimit = 999;
    private InputMethodManager inputMethodManager;
    private int initialChapterIndex;
    private boolean hasTopCutout;
    private boolean hasBottomCutout;
    private Object additionalValue;
    private Rect visibleRect;
    private long comicId;
    private boolean paused;
    private ComicResponse.ComicInfo comicInfo;
    private Runnable pendingTask;
    private ArrayList<ChapterInfo> chapters;
    private int lastScrollY;
    private ArrayList<Long> readChapterIds;
    private boolean chapterListLoaded;
    private boolean fromDetailPage;
    private boolean commentsVisible;
    private ArrayList<Long> jumpChapters;
    private DownloadClient downloadManager;
    private long createdMillis;
    private DrawerLayout drawerLayout;
    private int screenWidth;
    private View chapterListView;
    private int screenHeight;
    private View menuView;
    private String chapterTitle;
    private RecyclerView recyclerView;
    private int autoPayStateFlags;
    private ViewGroup commentsContainer;
    private PopupWindow commentPopup;
    private ViewGroup bottomContainer;
    private boolean episodeNavVisible;
    private View loadingView;
    private String sourcePage;
    private TextView titleView;
    private TextView chapterNumberView;
    private String commentDraft;
    private ZoomRecyclerView comicListView;
    private PageLayoutManager layoutManager;
    private ViewGroup bottomBar;
    private boolean bottomBarShown;
    private TextView commentCountView;
    private TextView commentsPreviewView;
    private TextView priceText;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView likeButton;
    private ImageView addFavButton;
    private View inputBar;
    private boolean isFavorite;
    private long enterTime;
    private boolean autoPayEnabled;
    private boolean bottomPanelShown;
    private EpisodeNavAdapter thumbnailAdapter;
    private ChapterAdapter chapterAdapter;
    private int topBarHeight;
    private int bottomBarHeight;
    private int statusBarHeight;
    private Resources resources;
    private boolean destroyed;
    private long lastClickTime;
    private HashSet<Long> unlockedChapterIds = new HashSet<>();
    private HashMap<Long, HashSet<Integer>> chapterPageIndexes = new HashMap<>();
    private boolean firstLoad = true;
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

    // Updates the like state of a comment in the chapter it belongs to.
    private EventListener commentLikeListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object... args) {
            if (((Long) args[1]).longValue() == comicId) {
                int index = indexOfChapter(((Long) args[2]).longValue());
                if (index != -1) {
                    updateCommentLike(chapterAdapter.chapters[index].items, index,
                            ((Long) args[3]).longValue(), ((Boolean) args[0]).booleanValue());
                }
            }
        }
    };

    // Event 360 jumps to a chapter, event 2 reports a change of the collection state.
    private EventListener comicEventListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object... args) {
            if (eventId == 360) {
                long chapterId = (Long) args[0];
                int chapterNumber = (Integer) args[1];
                int index = indexOfChapter(chapterId);
                int target = index == -1 ? indexOfChapterNumber(chapterNumber) : index;
                jumpToChapter(target, false);
            } else if (eventId == 2 && args != null && args.length >= 2) {
                long id = (Long) args[0];
                boolean favorite = (Boolean) args[1];
                if (id == comicId) {
                    isFavorite = favorite;
                    addFavButton.setImageResource(favorite
                            ? R.drawable.ic_add_to_fav_added
                            : R.drawable.ic_add_to_fav_not_added);
                    chapterAdapter.refreshAllLocks();
                }
            }
        }
    };

    private EventListener chapterBoughtListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object... args) {
            long id = (Long) args[0];
            long chapterId = (Long) args[1];
            if (id == comicId) {
                int index = indexOfChapter(chapterId);
                if (index != -1) {
                    unlockedChapterIds.add(chapterId);
                    getJumpChapters().add(Long.valueOf(chapterId));
                    thumbnailAdapter.notifyItemChanged(index);
                    loadChapter(index, false);
                    if (index == trackedChapterIndex) {
                        reportReadTime();
                        markReadStartTime();
                    }
                }
            }
        }
    };

    private EventListener loginStateListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object... args) {
            autoPayEnabled = false;
            isFavorite = false;
            ReadStateCache.clear();
            loadComicState();
            MidasPayManager.getInstance(ComicsPreviewActivity.this).refresh(ComicsPreviewActivity.this, true);
        }
    };

    private void loadComicState() {
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null)
                    return new ArrayList<Long>();
                RequestBuilder builder = new RequestBuilder();
                builder.setPath("v1/Pay/android/getChapterBuyList/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute()).parse();
                if (!(content instanceof String))
                    return null;
                ChapterBuyStateResponse response = ServerResponse.fromJson2((String) content, ChapterBuyStateResponse.class);
                if (response != null && response.errorCode == 2) {
                    response.boughtChapters.addAll(response.tempUnlockChapters);
                    return response.boughtChapters;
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
                builder.setPath("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute()).parse();
                if (!(content instanceof String))
                    return false;
                boolean debug = Logger.DEBUG;
                CollectionStateResponse response = ServerResponse.fromJson2((String) content, CollectionStateResponse.class);
                if (response != null && response.errorCode == 2) {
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
                builder.setPath("v1/Pay/android/checkAutoBuy/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute()).parse();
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
                jumpChapters = (ArrayList<Long>) values[0];
                isFavorite = (Boolean) values[1];
                autoPayEnabled = (Boolean) values[2];
                Logger.log("ComicsPreview", "Collection state = " + isFavorite);
                Logger.log("ComicsPreview", "Auto pay state = " + autoPayEnabled);
                thumbnailAdapter.notifyDataSetChanged();
                ArrayList<Long> boughtChapterIds = getJumpChapters();
                onPurchasedChaptersLoaded(boughtChapterIds);
                markChaptersLoaded(boughtChapterIds);
                checkVisibleChapters();
            }
        });
        taskFragment.setAddToContent(true);
        taskFragment.setUseContainerLayout(true);
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    private void showSettingsPanel() {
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
        map.put("chapter_id", String.valueOf(ch.chapter.id));
        map.put("vip_state", ch.isFree ? "1" : "2");
        map.put("latest_chapter", chapter == chapters.size() - 1 ? "yes" : "");
        BeaconWrapper.trackEventWithParams("OnPageClick", map);
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.addTarget(R.id.cl_preview_settings_layout);
        new BaseFragment.FragmentLauncher(this).setFragmentClass(PreviewSettingsFragment.class)
                .setEnterTransition(transition).setExitTransition(null).setReplace(false)
                .setAddToBackStack(false).build();
    }

    private void removeFromFavorites() {
        addFavButton.setEnabled(false);
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.setBlankOverlay(true);
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setPath("v1/Comic/collection/del");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("comic_id_list", AppUtils.toJsonArray(new long[]{comicId}));
                builder.setParams(params);
                HttpCall call = builder.build();
                Object content = new ResponseParser(call.execute()).parse();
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
                    chapterAdapter.refreshAllLocks();
                    showToast(R.string.remove_from_fav_suc);
                    CollectionPresetModel.addDeleted(comicId);
                } else {
                    showToast(R.string.remove_from_fav_failed);
                }
                addFavButton.setEnabled(true);
            }
        });
        taskFragment.execBackgroundTask5(this, null, 0);
    }

    private void markReadStartTime() {
        startTime = SystemClock.uptimeMillis();
    }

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

    private void showControls() {
        if (bottomPanelShown)
            return;
        bottomPanelShown = true;
        TransitionManager.beginDelayedTransition(bottomContainer, new Slide(Gravity.TOP));
        bottomContainer.setVisibility(View.VISIBLE);
        TransitionManager.beginDelayedTransition(bottomBar, new Slide(Gravity.BOTTOM));
        bottomBar.setVisibility(View.VISIBLE);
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_comics_preview_comments_count:
                dismissInputPopup();
                // falls through to open the comments page

            case R.id.tv_comments_preview:
                ChapterItem chapter = chapterAdapter.chapters[currentChapterIndex];
                Intent intent = new Intent(this, BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", CommentsFragment.class.getName());
                Bundle args = new Bundle();
                args.putLong("_comics_id", comicId);
                args.putLong("_chapter_id", chapter.chapter.id);
                args.putInt("_chapter_number", chapter.chapter.number);
                intent.putExtra("_fragment_args", args);
                startActivity(intent);
                break;

            case R.id.iv_nav_back:
                navBack(false);
                break;

            case R.id.tv_send_preview:
            case R.id.tv_input_puppet_preview:
                hideBottomPanels();
                scrollToIndex(currentChapterIndex);
                break;

            case R.id.iv_nav_prev:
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
                onCollectionClick(true);
                break;

            case R.id.iv_nav_like:
                BeaconWrapper.trackEventNoParams("10054");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("page_id", "ComicReadPage");
                map.put("mod_id", "");
                map.put("comic_id", String.valueOf(comicId));
                map.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.id));
                map.put("button_id", "108");
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                if (ensureLoggedIn()) {
                    ChapterItem likedChapter = chapterAdapter.chapters[currentChapterIndex];
                    if (likedChapter.loadState != 3 || likedChapter.likeInfo == null) {
                        showToast(R.string.operation_not_permitted);
                        break;
                    }
                    final int chapterIndex = currentChapterIndex;
                    boolean hasLiked = (likedChapter.likeInfo.likeState == 1);
                    toggleChapterLike(chapterIndex, hasLiked, true);
                }
                break;

            case R.id.iv_nav_details:
                map = new HashMap<String, String>();
                map.put("page_id", "ComicReadPage");
                map.put("mod_id", "");
                map.put("mod_name", "buttontools");
                map.put("item_type", "comic");
                map.put("item_id", String.valueOf(comicId));
                map.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.id));
                map.put("button_id", "comic_detail");
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                Bundle fragArgs = new Bundle();
                fragArgs.putParcelable("_item", ComicCard.fromComic(comicInfo));
                fragArgs.putInt("_from_page", 1);
                FragmentUtils.startFragment(this, ComicDetailFragment.class, fragArgs);
                WeComicsApp.getInstance().getNetClient().sendEvent(361, Long.valueOf(comicId));
                break;

            case R.id.iv_nav_show_list:
                drawerLayout.openDrawer(chapterListView, true);
                break;

            case R.id.iv_nav_share:
                map = new HashMap<String, String>();
                map.put("page_id", "ComicReadPage");
                map.put("mod_id", "");
                map.put("comic_id", String.valueOf(comicId));
                map.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.id));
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

}
