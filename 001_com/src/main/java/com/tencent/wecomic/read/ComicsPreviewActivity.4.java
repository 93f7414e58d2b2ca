package com.tencent.wecomic.read;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.LegacyRecord;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.CenterLayoutManager;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.base.FragmentLauncher;
import com.tencent.wecomic.cache.CachedChapter;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.fragments.AutoPurchaseChapterFragment;
import com.tencent.wecomic.model.BaseResponse;
import com.tencent.wecomic.model.ChapterPictures;
import com.tencent.wecomic.model.chapter.ChapterPageInfo;
import com.tencent.wecomic.model.comic.ComicDetail;
import com.tencent.wecomic.model.comment.CommentInfo;
import com.tencent.wecomic.comic.data.LikeState;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.report.PageTracker;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.Logger;
import app.config.Prefs;

import j.d0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

  // True once the dialog offering to switch to webp has been shown.
  private static boolean sNotifyCurrentyShown;
  private static boolean sHintShown;
  private static int sFragmentId = 999;

  private int mPos;
  private Object mPrefetchedData;
  private long mComicId;
  private ComicDetail mComicInfo;
  private ArrayList<ComicInfo> mCatalogChapters;
  private DrawerLayout mDrawerLayout;
  // Number of failed image loads.
  private int mFailureCount;
  private View mContentView;
  // Number of all image loads.
  private int mPendingCount;
  private View mNavTopCutout;
  private String mFragmentTag;
  private RecyclerView mEpisodeList;
  private ViewGroup mContentRootView;
  private ViewGroup mTitleBarLayout;
  private View mTopCutoutView;
  private TextView mBottomBarTitle;
  private TextView mBottomBarReadTo;
  private ZoomRecyclerView mChapterContentList;
  private PageLayoutManager mPageLayoutManager;
  private ViewGroup mBottomBarLayout;
  private boolean mUiLocked;
  private TextView mTitleInputComment;
  private TextView mInputPuppet;
  private TextView mTextViewSendComment;
  private ImageView mButtonChapterListPrev;
  private ImageView mButtonChapterListNext;
  private ImageView mButtonChapterListStar;
  private ImageView mButtonChapterListCollection;
  private View mBottomCutoutView;
  private boolean mIsFavorited;
  private long mEnterTime;
  private boolean mIsAutoPurchase;
  private boolean mBottomUIVisible;
  private EpisodeNavAdapter mEpisodeNavAdapter;
  private ChapterAdapterEx mChapterListAdapter;
  private int mScreenHeight;
  private int mPageWidth;
  private boolean mPageReportDisabled;
  private int mCurrentChapterIndex = -1;
  private long mLastLogStayInMillis = -1L;

  static class ItemChangedPayload {
    int index;
  }

  private static class CommentItem {
    boolean expanded;
    CommentInfo comment;
    LikeState likeState;
  }

  private static class ChapterLoadResult {
    int status;
    ChapterPageInfo pageInfo;
    CachedChapter cachedChapter;
    int startIndex;
    int endIndex;
    boolean cachedButLocked;
    boolean fromNetwork;
    boolean success = true;
  }

  /**
   * Sends the time since the previous call as the stay duration for the chapter at newId, then
   * restarts the clock. The first call measures from -1 in uptime millis, so its duration is about
   * the whole uptime.
   */
  private void logStayDuration(int newId) {
    // Calculate stay duration in millis.
    long nowInMillis = SystemClock.uptimeMillis();
    long stayInterval = nowInMillis - mLastLogStayInMillis;
    // The timestamp is updated before the loaded check, so time spent on an unloaded chapter is
    // dropped rather than added to the next report.
    mLastLogStayInMillis = nowInMillis;

    ChapterItem chapterItem = mChapterListAdapter.getChapter(newId);
    // A chapter counts as read if its pages were loaded, or if it is view type 3 and expandable.
    boolean startedLoad = chapterItem.isLoaded || chapterItem.viewType == 3 && chapterItem.expandable;

    if (!startedLoad) {
      if (Logger.enabled) {
        Logger.debug("ComicsPreview", "logStayDuration() called on an unloaded chapter " + chapterItem.chapter.chapterNo);
      }
      return;
    }

    HashMap<String, String> params = new HashMap<>();
    params.put("page_id", "ComicReadPage");
    params.put("mod_id", "10040000");
    params.put("mod_name", "entire");
    params.put("item_type", "comic");
    params.put("item_id", String.valueOf(mComicId));
    params.put("context_type", "comic");
    params.put("context_id", String.valueOf(mComicId));
    params.put("comic_id", String.valueOf(mComicId));
    params.put("chapter_id", String.valueOf(mCatalogChapters.get(newId).chapterId));
    params.put("du", String.valueOf(stayInterval));
    // 1: unpaid 2: paid
    String vipState = chapterItem.pageLoader != null && chapterItem.pageLoader.chapterPrice != 0 ? "2" : "1";
    params.put("vip_state", vipState);
    params.put("latest_chapter", newId == mCatalogChapters.size() - 1 ? "yes" : "no");
    params.put("first_look", !chapterItem.chapter.allowDownload ? "no" : "yes");
    params.put("session_id", mFragmentTag);
    BeaconWrapper.trackEventWithParams("OnReadingTime", params);
    FirebaseAnalyticsWrapper.logEvent("OnReadingTime", FirebaseAnalyticsWrapper.toBundle(params));

    // The server receives whole seconds, truncated: 4999 ms uploads as "4". Analytics events above
    // keep milliseconds.
    uploadReadingTime(String.valueOf(mComicId), String.valueOf(mCatalogChapters.get(newId).chapterId), String.valueOf(stayInterval / 1000L));

    if (Logger.enabled) {
      Logger.debug("ComicsPreview", "Stay in chapter " + mCatalogChapters.get(newId).chapterNo
          + " for " + stayInterval + " ms");
    }
  }

  private void switchChapter(int pos, boolean logImpression) {
    switchChapter(pos, logImpression, false);
  }

  /**
   * Applies a like toggle to the cached comment with the given id and redraws only that row. A
   * missing list or unknown id does nothing.
   */
  private void updateCommentLike(ArrayList<CommentItem> items, int chapterIndex, long commentId, boolean liked) {
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        CommentItem item = items.get(i);
        CommentInfo comment = item.comment;
        if (comment.id == commentId) {
          int likeCount = comment.likeCount;
          if (liked) {
            likeCount = likeCount + 1;
          } else {
            // Unliking never drives the count below zero, even if the cached count is already 0.
            likeCount = Math.max(likeCount - 1, 0);
          }
          comment.likeCount = likeCount;
          item.likeState.state = liked ? 2 : 1;
          int position = mChapterListAdapter.getChapterPosition(chapterIndex);
          ItemChangedPayload payload = new ItemChangedPayload();
          // The payload carries the comment's index so the adapter can do a partial rebind of the
          // chapter item instead of a full redraw.
          payload.index = i;
          mChapterListAdapter.notifyItemChanged(position, payload);
          return;
        }
      }
    }
  }

  /**
   * Returns -1 for the sentinel id -1 and for ids not in the catalog. Otherwise it returns the
   * first matching index, by linear scan.
   */
  private int indexOfChapter(long chapterId) {
    if (chapterId == -1L) {
      return -1;
    }
    int size = mCatalogChapters.size();
    for (int i = 0; i < size; i++) {
      if (mCatalogChapters.get(i).chapterId == chapterId) {
        return i;
      }
    }
    return -1;
  }

  private void reportPageView(long duration) {
    if (mPageReportDisabled) {
      return;
    }
    // Before any chapter has become current, the report falls back to the starting position.
    int chapterIndex = mCurrentChapterIndex;
    if (chapterIndex == -1) {
      chapterIndex = mPos;
    }
    ChapterItem chapterItem = mChapterListAdapter.getChapter(chapterIndex);
    HashMap<String, String> params = new HashMap<>();
    params.put("page_id", "ComicReadPage");
    params.put("mod_id", "10040000");
    params.put("mod_name", "entire");
    params.put("item_type", "comic");
    params.put("item_id", String.valueOf(mComicId));
    params.put("context_type", "comic");
    params.put("context_id", String.valueOf(mComicId));
    params.put("comic_id", String.valueOf(mComicId));
    params.put("chapter_id", String.valueOf(chapterItem.chapter.chapterId));
    params.put("du", String.valueOf(duration));
    params.put("vip_state", !chapterItem.expandable ? "2" : "1");
    params.put("latest_chapter", chapterIndex == mCatalogChapters.size() - 1 ? "yes" : "no");
    String refer = PageTracker.getInstance().getRefer(sFragmentId);
    params.put("refer", refer == null ? "" : refer);
    BeaconWrapper.trackEventWithParams("OnPage", params);
  }

  /**
   * Loads one chapter off the main thread. While isLoading is true, repeated calls for the same
   * index are ignored. Presumably onChapterLoaded clears the flag.
   */
  private void loadChapterAsync(int index, boolean usePrefetched) {
    ChapterItem chapterItem = mChapterListAdapter.mChapterItems[index];
    if (chapterItem.isLoading) {
      return;
    }
    chapterItem.isLoading = true;
    SimpleTaskFragment task = new SimpleTaskFragment();
    task.setTask(() -> {
      ChapterLoadResult result = new ChapterLoadResult();
      ComicInfo chapter = mCatalogChapters.get(index);
      result.cachedChapter = loadCachedChapter(mComicId, chapter.chapterId, chapter.chapterNo, chapterItem);
      // A cached copy of a charge type 2 chapter that is not in the unlocked set is still returned
      // but flagged as locked.
      if (chapter.chargeType == 2 && !getUnlockedChapterIds().contains(chapter.chapterId) && result.cachedChapter != null) {
        result.cachedButLocked = true;
      }
      Object prefetched;
      ChapterPictures pictures;
      // Prefetched data is used only when the caller asks for it and it has the expected type.
      // Otherwise the pictures are loaded again.
      if (usePrefetched && (prefetched = mPrefetchedData) instanceof ChapterPictures) {
        pictures = (ChapterPictures) prefetched;
      } else {
        pictures = loadChapterPictures(mComicId, chapter.chapterId);
      }
      fillLoadResult(result, pictures, chapter);
      return result;
    });
    task.setCallback((tag, code, message, data) -> {
      ChapterLoadResult result = (ChapterLoadResult) data;
      mChapterListAdapter.onChapterLoaded(index, result);
      updateNavigationState();
    });
    task.execute(this, null, 0);
  }

  private void showPurchaseUI(int index) {
    // While the UI is locked, purchase requests are dropped rather than queued.
    if (mUiLocked) {
      return;
    }
    Logger.debug("ComicsPreview", "showPurchaseUI");
    preparePurchase(index);
    ChapterItem chapterItem = mChapterListAdapter.getChapter(index);
    onPurchaseChapter(chapterItem);
    FragmentLauncher launcher = new FragmentLauncher(this);
    launcher.setFragmentClass(mIsAutoPurchase ? AutoPurchaseChapterFragment.class : PurchaseChapterFragment.class);
    launcher.setContainerId(R.id.preview_content_root);
    launcher.setArguments(buildPurchaseArguments(chapterItem, index));
    launcher.setTag("Preview_Purchase_Chapter_Tag");
    d.t.o enterTransition = new d.t.n(Gravity.BOTTOM);
    enterTransition.a(R.id.cl_purchase_chapter_layout);
    launcher.setEnterTransition(enterTransition);
    d.t.o exitTransition = new d.t.n(Gravity.BOTTOM);
    exitTransition.a(R.id.cl_purchase_chapter_layout);
    launcher.setExitTransition(exitTransition);
    // No back stack entry is added and the current fragment stays visible, so the purchase panel
    // overlays the reader. State loss is allowed so show() can run after onSaveInstanceState.
    launcher.setAddToBackStack(false);
    launcher.setHideCurrent(false);
    launcher.setAllowStateLoss(true);
    launcher.show();
  }

  final void showToast(int resId) {
    // Toasts must be created on the main thread. Callers from background tasks are posted through
    // runOnUiThread.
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

  private void uploadReadingTime(String comicId, String chapterId, String duration) {
    RetrofitManager.getInstance().createService(ComicApi.class).reportReadingTime(comicId, chapterId, duration).a(new m.d_2<d0>() {
      @Override
      public void a(m.b<d0> call, m.m_2<d0> response) {
        if (Logger.enabled && response.a() != null) {
          try {
            if (false) {
              throw (IOException) null;
            }
            Logger.debug("TAG", "upload success:" + response.a().f());
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public void a(m.b<d0> call, Throwable e) {
        if (Logger.enabled) {
          Logger.debug("TAG", "upload failure:" + e.getMessage());
        }
      }
    });
  }

  /**
   * Analytics always use the current chapter, while the request uses the chapter at index. These
   * can differ when the two indices differ.
   */
  private void likeChapter(int index, boolean like, boolean secondaryEntry) {
    if (like) {
      if (secondaryEntry) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicReadPage");
        params.put("mod_id", "10040002");
        params.put("comic_id", String.valueOf(mComicId));
        params.put("chapter_id", String.valueOf(mChapterListAdapter.getChapter(mCurrentChapterIndex).chapter.chapterId));
        BeaconWrapper.trackEventWithParams("OnChapterLike", params);
      } else {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicReadPage");
        params.put("mod_id", "10040001");
        params.put("comic_id", String.valueOf(mComicId));
        params.put("chapter_id", String.valueOf(mChapterListAdapter.getChapter(mCurrentChapterIndex).chapter.chapterId));
        BeaconWrapper.trackEventWithParams("OnChapterLike", params);
      }
    } else if (secondaryEntry) {
      HashMap<String, String> params = new HashMap<>();
      params.put("page_id", "ComicReadPage");
      params.put("mod_id", "10040002");
      params.put("comic_id", String.valueOf(mComicId));
      params.put("chapter_id", String.valueOf(mChapterListAdapter.getChapter(mCurrentChapterIndex).chapter.chapterId));
      BeaconWrapper.trackEventWithParams("UnChapterLike", params);
    } else {
      HashMap<String, String> params = new HashMap<>();
      params.put("page_id", "ComicReadPage");
      params.put("mod_id", "10040001");
      params.put("comic_id", String.valueOf(mComicId));
      params.put("chapter_id", String.valueOf(mChapterListAdapter.getChapter(mCurrentChapterIndex).chapter.chapterId));
      BeaconWrapper.trackEventWithParams("UnChapterLike", params);
    }
    long chapterId = mCatalogChapters.get(index).chapterId;
    String taskTag = "likeChapter#" + chapterId;
    // The fragment tag is per chapter, so only one like or unlike request per chapter runs at a
    // time. A second tap is skipped, not queued.
    if (getSupportFragmentManager().findFragmentByTag(taskTag) != null) {
      Logger.warn("ComicsPreview",
          "Skip request liking " + chapterId + ", there is already an SimpleTaskFragment working in the background");
      return;
    }
    SimpleTaskFragment task = new SimpleTaskFragment();
    task.setExclusive(true);
    task.setTask(() -> {
      RequestBuilder builder = new RequestBuilder();
      if (like) {
        builder.setPath("v1/Comic/chapterLike/add");
      } else {
        builder.setPath("v1/Comic/chapterLike/del");
      }
      builder.setMethod("POST");
      builder.setHeaders(CommonHeaders.get());
      HashMap requestParams = new HashMap<>();
      requestParams.put("comic_id", mComicId);
      requestParams.put("chapter_id", chapterId);
      builder.setParams(requestParams);
      HttpCall call = builder.build();
      Object body = new ResponseParser(call.execute()).parse();
      if (body instanceof String) {
        String json = (String) body;
        if (like) {
          Logger.debug("ComicsPreview", "Resp(v1/Comic/chapterLike/add) = " + json);
        } else {
          Logger.debug("ComicsPreview", "Resp(v1/Comic/chapterLike/del) = " + json);
        }
        BaseResponse response = BaseResponse.fromJson(json, BaseResponse.class);
        // Only a parsed response with state 2 counts as success. Anything else, including a
        // non-string body, yields FALSE and no UI change.
        if (response != null && response.state == 2) {
          return Boolean.TRUE;
        }
      }
      return Boolean.FALSE;
    });
    task.setCallback((tag, code, message, data) -> {
      // Identity comparison works because the task returns only the Boolean.TRUE and Boolean.FALSE
      // constants.
      if (data == Boolean.TRUE) {
        showToast(like ? R.string.like_added : R.string.like_removed);
        mChapterListAdapter.setChapterLiked(index, like);
        updateNavigationState();
        // Event 303 carries comic id, chapter id and the new like state, in that order, for other
        // listeners.
        WeComicsApp.getInstance().getEventHub().post(303, Long.valueOf(mComicId), Long.valueOf(chapterId), Boolean.valueOf(like));
      }
    });
    task.execute(this, taskTag, 0);
  }

  private void initViews(View rootView) {
    mContentView = rootView.findViewById(R.id.preview_nav_root);
    mNavTopCutout = mContentView.findViewById(R.id.v_nav_top_cutout);

    TextView comicNameTV = mContentView.findViewById(R.id.tv_preview_comic_name);
    comicNameTV.setText(mComicInfo.title);

    mEpisodeList = mContentView.findViewById(R.id.rv_episode_list);
    mEpisodeList.setLayoutManager(new CenterLayoutManager(this));
    mEpisodeList.setHasFixedSize(true);
    mEpisodeNavAdapter = new EpisodeNavAdapter(false);
    mEpisodeList.setAdapter(mEpisodeNavAdapter);
    mEpisodeList.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
      }
    });

    mContentRootView = rootView.findViewById(R.id.preview_content_root);

    mTitleBarLayout = mContentRootView.findViewById(R.id.comics_preview_title_bar);
    mTopCutoutView = mTitleBarLayout.findViewById(R.id.v_top_cutout_area);
    View iconBack = mTitleBarLayout.findViewById(R.id.iv_nav_back);
    iconBack.setOnClickListener(this);
    mBottomBarTitle = mTitleBarLayout.findViewById(R.id.tv_nav_title);
    View iconDetail = mTitleBarLayout.findViewById(R.id.iv_nav_details);
    iconDetail.setOnClickListener(this);
    View iconShare = mTitleBarLayout.findViewById(R.id.iv_nav_share);
    iconShare.setOnClickListener(this);
    View iconSetting = mTitleBarLayout.findViewById(R.id.iv_nav_settings);
    iconSetting.setOnClickListener(this);
    mTitleBarLayout.setVisibility(View.INVISIBLE);

    mBottomBarReadTo = mContentRootView.findViewById(R.id.tv_read_to);

    mChapterContentList = mContentRootView.findViewById(R.id.rv_images_list);

    RecyclerView.RecycledViewPool recycledViewPool = mChapterContentList.getRecycledViewPool();
    // Keeps at most two recycled views of view type 1 in the pool.
    recycledViewPool.setMaxRecycledViews(1, 2);

    mPageLayoutManager = new PageLayoutManager(this);
    mChapterContentList.setLayoutManager(mPageLayoutManager);

    int chapterCount = mCatalogChapters.size();
    mChapterListAdapter = new ChapterAdapterEx(mComicId, chapterCount);
    for (int i = 0; i < chapterCount; i++) {
      ComicInfo comicInfo = mCatalogChapters.get(i);
      mChapterListAdapter.addChapter(i, comicInfo);
    }

    mChapterContentList.setHasFixedSize(true);
    mChapterContentList.addOnScrollListener(new ChapterList());
    // The adapter is bound only after the list has a nonzero width, because mPageWidth and
    // mScreenHeight must be known first. The runnable reposts itself until layout has happened.
    mChapterContentList.post(new Runnable() {
      @Override
      public void run() {
        // Wait until the list has been laid out before binding the adapter.
        int width = mChapterContentList.getWidth();
        if (width <= 0) {
          mChapterContentList.post(this);
          return;
        }

        mPageWidth = width;
        mScreenHeight = mChapterContentList.getHeight();

        mChapterContentList.setAdapter(mChapterListAdapter);
        // The initial scroll to mPos happens here, after the adapter is set. Scrolling earlier
        // would have no items to target.
        mPageLayoutManager.scrollToPosition(mPos);
      }
    });

    RecyclerView.ItemAnimator itemAnimator = mChapterContentList.getItemAnimator();
    if (itemAnimator != null) {
      itemAnimator.b(0L);
    }

    // Enable scale on pictures.
    mChapterContentList.setScaleEnabled(true);
    // Listen to single tap on picture.
    mChapterContentList.setZoomGestureListener(() -> {
      // While the UI is locked, taps on pictures neither show nor hide the bars.
      if (!mUiLocked) {
        // Toggle bars visibility.
        if (mBottomUIVisible) {
          hideBottomPanels();
        } else {
          showControls();
        }
      }
    });

    View coorDetector = mContentRootView.findViewById(R.id.v_coor_detector);
    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) coorDetector.getLayoutParams();
    params.setBehavior(new DetectorBehavior());

    // Comment bar
    mBottomBarLayout = mContentRootView.findViewById(R.id.comics_preview_bottom_bar);
    View commentBarInvisible = mBottomBarLayout.findViewById(R.id.ll_input_comment_layout);

    mTitleInputComment = commentBarInvisible.findViewById(R.id.tv_comments_preview);
    mTitleInputComment.setOnClickListener(this);
    mInputPuppet = commentBarInvisible.findViewById(R.id.tv_input_puppet_preview);
    mInputPuppet.setOnClickListener(this);
    mTextViewSendComment = commentBarInvisible.findViewById(R.id.tv_send_preview);
    mTextViewSendComment.setOnClickListener(this);

    View commentBarVisible = mBottomBarLayout.findViewById(R.id.cl_preview_bottom_bar);
    View iconChapterList = commentBarVisible.findViewById(R.id.iv_nav_show_list);
    iconChapterList.setOnClickListener(this);
    mButtonChapterListPrev = commentBarVisible.findViewById(R.id.iv_nav_prev);
    mButtonChapterListPrev.setOnClickListener(this);
    mButtonChapterListNext = commentBarVisible.findViewById(R.id.iv_nav_next);
    mButtonChapterListNext.setOnClickListener(this);
    mButtonChapterListStar = commentBarVisible.findViewById(R.id.iv_nav_like);
    mButtonChapterListStar.setOnClickListener(this);
    mButtonChapterListCollection = commentBarVisible.findViewById(R.id.iv_nav_favorite);
    mButtonChapterListCollection.setOnClickListener(this);

    if (mIsFavorited) {
      mButtonChapterListCollection.setImageResource(R.drawable.ic_add_to_fav_added);
    } else {
      mButtonChapterListCollection.setImageResource(R.drawable.ic_add_to_fav_not_added);
    }

    mBottomCutoutView = mBottomBarLayout.findViewById(R.id.v_bottom_cutout_area);
    // Both bars start invisible. The showControls call that follows brings them up in their
    // initial state.
    mBottomBarLayout.setVisibility(View.INVISIBLE);

    showControls();
  }

  /**
   * Counts every image load and, on failure, decides whether to offer the webp switch dialog.
   * mPendingCount grows on every call, success or failure, so it is the divisor for the failure
   * rate below.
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

    // The dialog is only offered while the failure count has not passed options.minValue. Once it
    // does, every later failure returns here.
    if (options.minValue < mFailureCount) return;

    // Integer percentage, rounded down. Example: 3 failures out of 12 loads gives 3 * 100 / 12 =
    // 25. mPendingCount is at least 1 here because it was incremented above.
    int percents = mFailureCount * 100 / mPendingCount;

    // options.maxValue works as the lowest failure percentage that shows the dialog. With maxValue
    // 30, the 25 above returns without showing it.
    if (percents < options.maxValue) return;

    // The flag is static, so the dialog appears at most once per process across all instances of
    // this activity. It is set only after show() is called.
    if (sNotifyCurrentyShown) return;

    HashMap<String, String> params = new HashMap<>();
    params.put("page_id", "FailToLoadPage");
    params.put("mod_name", "entire");
    params.put("mod_id", "10280000");
    // comic_id
    params.put("comic_id", String.valueOf(mComicInfo.comicId));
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
        params.put("comic_id", String.valueOf(mComicInfo.comicId));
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
        params.put("comic_id", String.valueOf(mComicInfo.comicId));
        // chapter_id
        params.put("chapter_id", String.valueOf(chapterId));
        params.put("ext1", "sharpp");
        params.put("refer", "ComicReadPage");
        BeaconWrapper.trackEventWithParams("OnPageClick", params);

        // Persists the resolution level before reloading, so the chapters reloaded below and any
        // later loads read the new setting.
        Prefs.putInt("_res_level", 1);

        // Every chapter is marked updated, not just the visible ones, so chapters scrolled to
        // later also pick up the new level.
        for (int i = 0; i < mChapterListAdapter.mChapterCount; i++) {
          mChapterListAdapter.mChapterItems[i].isUpdated = true;
        }

        int firstIndex = mPageLayoutManager.findFirstVisibleItemPosition();
        int lastIndex = mPageLayoutManager.findLastVisibleItemPosition();
        // Both ends must be real adapter positions. If nothing is laid out, only the flags above
        // are changed and no reload starts.
        if (firstIndex != RecyclerView.NO_POSITION && lastIndex != RecyclerView.NO_POSITION) {
          // Reload the chapters that are currently visible.
          mChapterListAdapter.findChapterByPosition(firstIndex, null);
          firstIndex = mChapterListAdapter.mChapterIndex;

          mChapterListAdapter.findChapterByPosition(lastIndex, null);
          lastIndex = mChapterListAdapter.mChapterIndex;

          if (Logger.enabled) {
            Logger.debug("ComicsPreview", "Switched to webp, " + "chapters of index from " + firstIndex +
                " to " + lastIndex + " are visible, mark data of these chapters dirty.");
          }

          // The range is inclusive of the last visible chapter. Chapters for which needsImageLoad
          // is true are skipped here.
          for (int i = firstIndex; i <= lastIndex; i++) {
            if (mChapterListAdapter.needsImageLoad(i)) continue;

            reloadChapter(i, false);
          }
        }
        return true;
      }
    });
    dialogFragment.show(getSupportFragmentManager(), null);
    sNotifyCurrentyShown = true;
  }

}
