package com.tencent.wecomic.read;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabeza.library.download.DownloadTask;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.data.ChapterDetail;
import com.tencent.wecomic.data.ChapterInfoList;
import com.tencent.wecomic.data.LikeInfoList;
import com.tencent.wecomic.data.LoadStateInfo;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.extra.chapter.ChapterExtraData;
import com.tencent.wecomic.model.ChapterContent;
import com.tencent.wecomic.model.ImageInfo;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static boolean failureReported;

    private static final int commentLineCountNotFolded = AppConfigs.getInt("CommentLineCountNotFolded", 3);

    private View contentView;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ZoomRecyclerView recyclerView2;
    private PageLayoutManager layoutManager;

    private ImageView nextButton;

    private View loadingView;

    private int currentChapterIndex = -1;

    private int pendingIndex = -1;

    private EpisodeNavAdapter thumbnailAdapter;

    private ChapterAdapter chapterAdapter;

    private boolean bottomPanelShown;

    private int commentPage = 0;

    private boolean hasRecommendHeader = false;

    private int lastPosition2 = -1;

    private boolean isFavorite;

    private long lastChapterId;

    private int screenHeight;

    private static boolean flagShown;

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
            // Lets scrolling be switched off without touching the rest of the manager's behaviour.
            return scrollEnabled && super.canScrollVertically();
        }

        @Override
        public void layoutDecoratedWithMargins(@NonNull View child, int left, int top, int right, int bottom) {
            super.layoutDecoratedWithMargins(child, left, top, right, bottom);
            // Every laid-out child is passed the list's current horizontal offset as a whole
            // number, so children positioned after zooming or panning use the same offset.
            d.h.n.w.d(child, recyclerView2.getOffsetXInt());
        }

        @Override
        public void measureChildWithMargins(@NonNull View child, int widthUsed, int heightUsed) {
            final RecyclerView.ViewHolder vh = recyclerView2.getChildViewHolder(child);
            // Integer.MIN_VALUE marks "no hint"; the child's own layout height is then used
            // instead.
            int heightHint = Integer.MIN_VALUE;
            if (vh instanceof ChapterAdapter.ImageViewHolder) {
                int position = vh.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ChapterItem ch = chapterAdapter.findChapterByPosition(position, null);
                    int m = chapterAdapter.currentPageCount;
                    ImageInfo pageLink = ch.comicInfo.images.get(m);
                    // Scales the page to the zoomed width while keeping its aspect ratio; e.g.
                    // width 1080, zoom 1.5 and an 800x1200 page give round(1.5*1080/800*1200) =
                    // 2430. A zero page width would divide by zero.
                    heightHint = Math.round(recyclerView2.getZoomFactor() * getWidth() / pageLink.width * pageLink.height);
                }
            }
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Children are measured against the zoomed width, so a zoom above 1 makes them wider
            // than the list.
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
            // Predictive animations are turned off.
            return false;
        }
    }

    private class DetectorBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
            // Reacts only to nested scrolls from the image list, so other scrolling children are
            // ignored.
            return target.getId() == R.id.rv_images_list;
        }

        @Override
        public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
            if (bottomPanelShown) {
                hideBottomPanels();
            }
            // Reset first so every early return below lets the whole scroll through.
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

            // Only the index the adapter records as a side effect is used, not the returned item;
            // the two lookups must stay in this order so each index is read straight after its own
            // call.
            chapterAdapter.findChapterByPosition(first, null);
            int firstIndex = chapterAdapter.chapterIndex;

            chapterAdapter.findChapterByPosition(last, null);
            int lastIndex = chapterAdapter.chapterIndex;

            if (dy > 0) { // Scroll down
                final int lastType = chapterAdapter.getItemViewType(last);
                // Item types -3 and -4 are treated as the chapter's boundary items: reaching one
                // stops the scroll, and a -3 whose images need no load also switches chapters.
                if (lastType == -3 && !chapterAdapter.needsImageLoad(lastIndex)) {
                    switchChapter(lastIndex, false);
                }
                if (lastIndex == firstIndex) {
                    if (lastType == -3 || lastType == -4) {
                        consumed[1] = dy;
                        recyclerView2.stopScroll();
                    }
                    int firstPos = chapterAdapter.countItemsBefore(lastIndex);
                    View child1 = layoutManager.findViewByPosition(firstPos);
                    // The lock or purchase prompt fires only when the chapter's first item sits
                    // exactly at the top of the list, so a partly scrolled chapter is not
                    // interrupted.
                    boolean flag = child1 != null && child1.getTop() == 0;
                    if (flag && isChapterLocked(lastIndex)) {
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
                        // screenHeight >> 1 is half the screen; e.g. at 1920 px the next chapter
                        // becomes current once its first item's top reaches 960 or above.
                        if (top <= screenHeight >> 1) {
                            if (currentChapterIndex != lastIndex) {
                                Logger.info("DetectorBehavior", "Scrolling to next chapter, and the next chapter takes up over 1/2 of screen height, switch to next chapter");

                                logStayDuration2(currentChapterIndex);

                                // Taken from the chapter being left before currentChapterIndex is
                                // reassigned, so the order of these lines matters.
                                commentPage = chapterAdapter.chapters[currentChapterIndex].getItemCount2() - 1;
                                hasRecommendHeader = true;
                                pendingIndex = currentChapterIndex;

                                updateChapterUi(lastIndex);
                                currentChapterIndex = lastIndex;
                                onChapterShown(false, currentChapterIndex);
                            }
                        }
                        // Lets the list move only until the next chapter's first item reaches the
                        // top; e.g. top 40 and dy 100 withholds 60. The first branch zeroes it
                        // even if a switch just happened above.
                        if (top >= dy) {
                            consumed[1] = 0;
                        } else {
                            consumed[1] = dy - top;
                        }
                    }
                }
            } else if (dy < 0) { // Scroll up
                final int firstType = chapterAdapter.getItemViewType(first);
                if (firstType == -3 && !chapterAdapter.needsImageLoad(firstIndex)) {
                    switchChapter(firstIndex, false);
                }
                if (lastIndex == firstIndex) {
                    final boolean clickNext = chapterAdapter.isChapterLoadable(lastIndex);
                    if (firstType == -3 || firstType == -4) {
                        consumed[1] = dy;
                        recyclerView2.stopScroll();
                        if (isChapterLocked(lastIndex)) {
                            ComicInfo ch = chapterAdapter.chapters[lastIndex].chapter;
                            GuideToLoginDialog.show(getSupportFragmentManager(), ch.title, ch.coverUrl);
                        } else if (clickNext) {
                            consumed[1] = dy;
                            showPurchaseUI(lastIndex);
                        }
                    } else {
                        if (isChapterLocked(lastIndex)) {
                            ComicInfo ch = chapterAdapter.chapters[lastIndex].chapter;
                            GuideToLoginDialog.show(getSupportFragmentManager(), ch.title, ch.coverUrl);
                        } else if (clickNext) {
                            int firstPos = chapterAdapter.countItemsBefore(firstIndex);
                            View child4 = layoutManager.findViewByPosition(firstPos);
                            if (child4 != null) {
                                int top = child4.getTop();
                                // Same rule in the upward direction: when the chapter's first item
                                // is still far enough below the top, nothing is withheld.
                                if (top <= dy) {
                                    consumed[1] = 0;
                                } else if (top == 0) {
                                    // At top 0 the upward scroll is let through only when
                                    // returning to the chapter directly above the one we came
                                    // from; otherwise the whole scroll is withheld.
                                    if (firstIndex >= 1 && pendingIndex != -1 && pendingIndex == currentChapterIndex - 1) {
                                        consumed[1] = 0;
                                        hidePurchaseUi();
                                    } else {
                                        consumed[1] = dy;
                                    }
                                } else {
                                    consumed[1] = dy - top;
                                    if (isChapterLocked(lastIndex)) {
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
                    final int firstPos = chapterAdapter.getChapterEndPosition(firstIndex);
                    View child3 = layoutManager.findViewByPosition(firstPos);
                    if (child3 != null) {
                        // Switch to the previous chapter once its last item reaches the lower half of the screen
                        int bottom = child3.getBottom();
                        // How far the previous chapter's last item still reaches past the screen
                        // bottom; dy is negative here, so e.g. spare 30 with dy -100 withholds
                        // -130.
                        int spare = bottom - screenHeight;
                        if (spare <= dy) {
                            consumed[1] = 0;
                        } else {
                            consumed[1] = dy - spare;
                        }
                        // The previous chapter becomes current once its last item's bottom is at
                        // or below mid-screen. hasRecommendHeader is cleared going up and set
                        // going down.
                        if (bottom >= screenHeight >> 1) {
                            if (currentChapterIndex != firstIndex) {
                                Logger.info("DetectorBehavior", "Scrolling to previous chapter, and the previous chapter takes up over 1/2 of screen height, switch to previous chapter");

                                logStayDuration2(currentChapterIndex);

                                updateChapterUi(firstIndex);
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

    static class ChapterIndex {
        int index;
    }

    private static class ChapterItem {

        int viewType;

        boolean hasError;

        int state;

        boolean expandable = true;

        boolean isExpanded;

        ChapterContent comicInfo;

        ComicInfo chapter;

        int imageCount;

        ArrayList<ChapterItem2> pageItems;

        ChapterExtraData chapterData;

        int retryCount;

        ChapterDetail.Data pageLoader;

        LoadStateInfo loadState;

        HashSet<Integer> selectedPages = new HashSet<>();

        int loadedCount;

        boolean isLoaded;

        DownloadTask downloadTask;

        boolean isDownloading;

        int readPosition;

        boolean isHandled;

        boolean isNotified;

        boolean isVisible = true;

        /**
         * True only when both the extra data holder and its payload are present, so the extra item
         * is never counted for a half-filled holder.
         */
        private boolean hasChapterData() {
            return chapterData != null && chapterData.data != null;
        }

        /**
         * Header, one per image and an optional extra item when expandable or in error; e.g. 12
         * images with chapter data gives 1 + 12 + 1 = 14. No images collapses to a single item,
         * types 1 and 2 always count as one, and the folded form is always 3.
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

    private static class ChapterItem2 {

        ChapterInfoList.Item chapterInfo;

        LikeInfoList.Item likeInfo;

        boolean expanded;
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
            RequestBuilder reqBuilder = new RequestBuilder();
            reqBuilder.setUrl("v1/Comic/readHistory/add");
            reqBuilder.setMethod("POST");
            reqBuilder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, Object> params = new HashMap<>();
            params.put("comic_id", comicId);
            params.put("chapter_id", chapter.chapter.id);
            reqBuilder.setParams(params);

            HttpCall call = reqBuilder.build();
            // Blocking network call, so run() belongs on a background thread. A response that is
            // not a String is dropped without notice.
            Object response = (new ResponseParser(call.execute2())).parse();
            if (response instanceof String) {
                final ServerResponse resp = ServerResponse.fromJson2((String) response, ServerResponse.class);
                // Error code 2 triggers status notification 6 on the client; posting to the main
                // looper keeps that call off this background thread.
                if (resp != null && resp.errorCode == 2) {
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WeComicsApp.getInstance().getNetClient().notifyStatus(6);
                        }
                    });
                }
            }
        }
    }

    private static class PageViewCountUploader implements Runnable {

        private long comicId;

        //chapter id -> page view count
        private HashMap<Long, Integer> pageViewCounts;

        /**
         * Stores only the count of distinct page numbers per chapter, so each page counts once
         * however often it was seen. A chapter mapped to a null set would throw here.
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
            // Sends one request per chapter, each carrying its own count.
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
                // Tags every one of these requests with the attribute "_id" set to 19.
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

    private static class ChapterLoadState {
        int chapterIndex;
        ChapterDetail.Data chapterInfo;
        ChapterContent chapterImages;
        int count;
        int isFree;
        boolean hasImages;
        boolean hasUpdate;
        boolean isAvailable = true;
    }
}
