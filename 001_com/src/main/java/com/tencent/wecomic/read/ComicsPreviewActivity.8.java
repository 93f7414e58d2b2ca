package com.tencent.wecomic.read;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfigs;
import app.config.Logger;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.DownloadHistoryManager;
import com.tencent.wecomic.HistoryItem;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.chapter.detail.ComicDetailFragment;
import com.tencent.wecomic.chapter.ComicDetailParams;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.read.recommend.ComicRowLayout;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {
    private static final int COMMENT_LINES_NOT_FOLDED = AppConfigs.getInt("CommentLineCountNotFolded", 3);

    private static int fragmentId = 999;
    private static boolean flagShown = false;
    private long comicId;
    private ZoomRecyclerView recyclerView2;
    private HashSet<Long> loadedChapterIds = new HashSet<>();
    private ChapterAdapter chapterAdapter;
    private PageLayoutManager layoutManager;
    private boolean firstLoad = true;
    private ViewGroup contentRoot;
    private View loadingView;
    private TextView titleView;
    private TextView chapterNumberView;
    private boolean isFavorite;
    private ImageView likeButton;
    private EpisodeNavAdapter thumbnailAdapter;
    private int currentChapterIndex = -1;
    private int autoPayStateFlags;
    private boolean hasRecommendHeader = false;
    private int lastPosition2 = -1;
    private long lastChapterId2 = -1L;
    private long startTime;

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {
        private int chapterCount;
        private ChapterItem[] chapters;
        private long chapterId;
        int currentPageCount;
        int chapterIndex;

        private abstract class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(View v) {
                super(v);
            }

            protected void onBind(int pageCount, ChapterItem holder, int chapIndex, int position) {}

            protected void onBindWithPayloads(int pageCount, ChapterItem holder, int chapIndex, int position, List<Object> payloads) {}

            /**
             * bind() passes the adapter position as the first argument and the within-chapter page
             * as the last, while onBind names them pageCount and position; overrides must go by
             * this call order, not the parameter names.
             */
            final void bind(int index) {
                // findChapterByPosition sets chapterIndex and currentPageCount as a side effect,
                // so those fields must be read only after this call and before any other lookup.
                ChapterItem i = findChapterByPosition(index, null);
                onBind(index, i, chapterIndex, currentPageCount);
            }

            final void bindPositionWithPayloads(int index, List<Object> payloads) {
                ChapterItem i = findChapterByPosition(index, null);
                onBindWithPayloads(index, i, chapterIndex, currentPageCount, payloads);
            }
        }

        /**
         * Finds the chapter's last row (the running total minus one) and changes its like state:
         * payload -2 for liked, -3 for not liked. imageCount moves by one in the same direction.
         */
        void setChapterLiked(int chapterIndex, boolean like) {
            int itemIndex = 0;
            for (int i = 0; i <= chapterIndex; ++i) {
                itemIndex += chapters[i].getItemCount2();
            }
            // Nothing here checks the current state, so two likes in a row bump imageCount twice.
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
         * Rebinds the last row of each chapter with payload -4 when that row has view type -1.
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

        /**
         * Same walk as refreshAllLocks, with payload -6; darkBg is not read here.
         */
        void refreshAllFooters(boolean darkBg) {
            int itemCount = 0;
            for (int i = 0; i <= chapterCount - 1; ++i) {
                itemCount += chapters[i].getItemCount2();
                if (getItemViewType(itemCount - 1) == -1) {
                    notifyItemChanged(itemCount - 1, -6);
                }
            }
        }

        @Override
        public void onBindViewHolder(BaseChapterHolder holder, int position) {
        }

        @Override
        public void onBindViewHolder(BaseChapterHolder holder, int position, List<Object> payloads) {
            // A non-empty payload list means a partial update, such as a like or lock change on a
            // chapter's last row, so the row's full bind is skipped.
            if (payloads.size() > 0) {
                holder.bindPositionWithPayloads(position, payloads);
            } else {
                holder.bind(position);
            }
        }

        /**
         * Maps a flat adapter position to its chapter by summing getItemCount2 over enabled
         * chapters only; disabled chapters take no positions. Example: enabled chapters of 4 and 6
         * items put position 7 in the second chapter at page 3.
         */
        final ChapterItem findChapterByPosition(int pos, int[] tempIntArray) {
            int itemPos1 = 0;
            for (int i = 0; i < chapterCount; ++i) {
                ChapterItem c = chapters[i];
                if (c.isEnabled) {
                    int count = c.getItemCount2();
                    int itemPos2 = itemPos1 + count;
                    // The check is strict because itemPos2 is the first position of the next
                    // chapter.
                    if (pos < itemPos2) {
                        chapterIndex = i;
                        currentPageCount = pos - itemPos1;
                        return c;
                    } else {
                        itemPos1 = itemPos2;
                    }
                }
            }
            // Reached when pos is at or past the total item count of enabled chapters, for example
            // a -1 from a layout manager with no visible child.
            throw new RuntimeException("Can not find chapter for view at pos " + pos);
        }

        void addChapter(int index, ComicInfo chapterData) {
            // An index out of range is logged and ignored rather than thrown.
            if (index > (chapters.length - 1) || index < 0) {
                Logger.e("ComicsPreview", "addChapter index 越界！");
                return;
            }

            // New chapters start as placeholders (viewType 1) with retryCount 1, the value
            // setChapterImages replaces with 2 on failure and 3 on success.
            ChapterItem chapter = new ChapterItem();
            chapter.retryCount = 1;
            chapter.viewType = 1;
            chapter.state = index;
            chapter.chapter = chapterData;

            chapters[index] = chapter;
        }

        /**
         * A chapter is not loadable if its id is already in loadedChapterIds, if it is blocked, if
         * it has no pageLoader, or if it is expandable.
         */
        boolean isChapterLoadable(int index) {
            ChapterItem chapter = chapters[index];
            if (loadedChapterIds.contains(chapter.chapter.comicId)) {
                return false;
            }
            return !chapter.isBlocked && chapter.pageLoader != null && !chapter.expandable;
        }

        /**
         * Replaces a chapter's placeholder, error or page rows with the loaded result and sends
         * RecyclerView the exact inserted, removed or changed ranges so the rows in view keep
         * their place on screen.
         */
        void applyChapterUpdate(int index, ChapterLoadState chapterData) {
            int offset = 0;
            int offsetLeft = 0;
            ChapterItem chapter = chapters[index];

            chapter.isDownloading = false;
            chapter.isVisible = false;
            chapter.selectedPages.clear();

            // Both edges are resolved before the chapter's item count changes, because the scroll
            // correction below depends on which chapter was on screen before the update.
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // The chapter index is read from the field right after each lookup, since the next
            // lookup overwrites it.
            findChapterByPosition(firstVisible, null);
            int chapterAtTop = chapterIndex;
            findChapterByPosition(lastVisible, null);
            int chapterAtBottom = chapterIndex;

            boolean scrollResetParent = false;
            boolean scrollResetChild = false;
            // Which case applies decides the scroll correction: above the screen needs none, the
            // only visible chapter resets to its top, and a chapter cut off at the top pins the
            // next chapter's view at its current pixel offset.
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
                        // When the view is not laid out, offset stays 0 and the next chapter is
                        // pinned to the top edge.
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

            // offsetLeft is the chapter's first adapter position, counting only enabled chapters
            // to match findChapterByPosition.
            for (int i = index - 1; i >= 0; --i) {
                ChapterItem c = chapters[i];
                if (c.isEnabled) {
                    offsetLeft += c.getItemCount2();
                }
            }

            // Captured before any field changes so the notify ranges below compare the old and new
            // row counts of this chapter.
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
            chapter.loadedCount = chapterData.isFree;
            chapter.imageCount = chapterData.count;
            chapter.hasError = chapterData.hasUpdate;

            // The toast shows once per chapter; isExpanded stays true so later updates of the same
            // chapter stay quiet.
            if (chapter.hasError && !chapter.isExpanded) {
                showToast(R.string.chapter_locked_but_downloaded);
                chapter.isExpanded = true;
            }

            // A null chapterImages marks the chapter as an error row (viewType 2); otherwise it
            // becomes a pages row (viewType 3). viewType 1 is the placeholder set in addChapter.
            if (pages != null) {
                chapter.viewType = 3;
                chapter.comicInfo = pages;
            } else {
                chapter.viewType = 2;
            }

            final int newCount = chapter.getItemCount2();
            // Growth is reported as an insert at the old end of the chapter, so rows before it
            // keep their identity. Example: offsetLeft 10, 1 old row, 12 new rows inserts 11 at
            // position 11.
            if (newCount > oldCount) {
                notifyItemRangeInserted(offsetLeft + oldCount, newCount - oldCount);
                // Placeholder, error or empty expanded rows change type in place, so all the old
                // rows are rebound too.
                if (wasPlaceholder || wasError || wasExpanded) {
                    notifyItemRangeChanged(offsetLeft, oldCount);
                } else if (preNotScrollable) {
                    // Only the trailing two old rows are rebound, as those rows change when pages
                    // are added after them.
                    notifyItemRangeChanged(offsetLeft + oldCount - 2, newCount - 2);
                }
                // Puts the next chapter's first row back at the pixel top it had before, so growth
                // above the screen does not move the content in view.
                if (scrollResetParent) {
                    layoutManager.scrollToPositionWithOffset(offsetLeft + newCount, offset);
                }
            } else if (newCount == oldCount) {
                notifyItemRangeChanged(offsetLeft, newCount);
            } else {
                // Shrinking is reported as removal at the chapter start and the remaining rows are
                // rebound.
                notifyItemRangeRemoved(offsetLeft, oldCount - newCount);
                notifyItemRangeChanged(offsetLeft, newCount);
                if (scrollResetParent) {
                    layoutManager.scrollToPositionWithOffset(offsetLeft + newCount, offset);
                } else if (scrollResetChild) {
                    layoutManager.scrollToPositionWithOffset(offsetLeft, 0);
                }
            }

            // The first chapter result shows the read toast and restores the saved position only
            // once per activity; later updates leave the scroll alone.
            if (firstLoad) {
                firstLoad = false;
                showReadToast();
                ReadHistoryResponse.ReadHistoryItem profile;
                HistoryItem item = WeComicsApp.getInstance().getUserSession().findHistory(comicId);
                if (item != null && (profile = item.userProfile).comicId == chapter.chapter.comicId) {
                    int readIndex = profile.readIndex;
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

            // Only the current chapter, shown alone on screen, opens the login guide or the
            // purchase UI, so chapters loaded off screen never do.
            if (index == currentChapterIndex && scrollResetChild && isChapterLocked(index)) {
                ComicInfo comicInfo = chapters[index].chapter;
                GuideToLoginDialog.show(getFragmentHost(), comicInfo.title, comicInfo.coverUrl);
            } else if (index == currentChapterIndex && scrollResetChild && chapterAdapter.isChapterLoadable(index)) {
                // With flag 0x40 set, the purchase UI waits 500 ms, and is skipped if
                // recyclerView2 was cleared in the meantime.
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
            thumbnailAdapter.notifyItemChanged(index);
        }

        /**
         * readPosition is 3 when like data arrived and 2 when it is null; a null result is treated
         * as not liked.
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
         * Sets the recommend data on the current chapter, not on the chapter at position; the row
         * is inserted only when the end position then reports view type -7.
         */
        public void setChapterRecommend(ComicDetailParams data, int position, boolean scroll) {
            chapterAdapter.chapters[currentChapterIndex].chapterData = data;
            int endPosition = getChapterEndPosition(position);
            if (getItemViewType(endPosition) == -7) {
                notifyItemInserted(endPosition);
                if (scroll) {
                    recyclerView2.scrollToPosition(endPosition);
                }
            }
        }

        private class BlankHolder extends BaseChapterHolder {

            BlankHolder(View view) {
                super(view);
            }

            @Override
            protected void onBind(int position, ChapterItem pageItems, int chapterIndex, int chapterPage) {
            }
        }

        private class ChapterFlags {
            boolean hasNext;
            boolean hasPrevious;
        }

        private class LoadingViewHolder extends BaseChapterHolder {
            private TextView loadingText;

            LoadingViewHolder(View view) {
                super(view);
                loadingText = (TextView) view.findViewById(R.id.tv_chapter_loading_text);
            }

            @Override
            protected void onBind(int position, ChapterItem pageItems, int chapterIndex, int chapterPage) {
                loadingText.setText(getString(R.string.fmt_loading_chapter, pageItems.chapter.chapterCount));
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
                // item_seq counts from 1, while index counts from 0.
                data2.put("item_seq", String.valueOf(seq + 1));
                BeaconWrapper.trackEventWithParams("OnView", data2);
            }

            @Override
            protected void onBind(int position, ChapterItem pageItems, int chapterIndex, int chapterPage) {
                ArrayList<ComicListResponse2.ComicInfo> comics = pageItems.chapterData.recommendResponse.comics;
                // At least three comics fill the first row and six fill the second; with fewer
                // than three no row is built, though the views are still reported.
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

                    // Holders are recycled, so any row from an earlier bind is removed first;
                    // child 0 is left in place.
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
                // View events go out 500 ms after bind, once per bind, so a rebind reports the
                // same comics again.
                rootLayout.postDelayed(() -> bindRecommendItems(comics), 500L);
            }

            private void bindRecommendItems(List<ComicListResponse2.ComicInfo> comics) {
                if (comics != null && !comics.isEmpty()) {
                    for (int i = 0; i < comics.size(); ++i) {
                        reportRecommendView(comics.get(i).comicId, i);
                    }
                }
            }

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

        private class ChapterErrorHolder extends BaseChapterHolder {
            ChapterErrorHolder(View view) {
                super(view);
                View retry = view.findViewById(R.id.tv_chapter_retry);
                // The tag lets the adapter's shared click listener find which holder's retry
                // button was pressed.
                retry.setTag(this);
                retry.setOnClickListener(ChapterAdapter.this);
            }

            @Override
            protected void onBind(int position, ChapterItem pageItems, int chapterIndex, int chapterPage) {
            }
        }

        private class EmptyViewHolder extends BaseChapterHolder {
            EmptyViewHolder(View item) {
                super(item);
            }

            @Override
            protected void onBind(int position, ChapterItem pageItems, int chapterIndex, int chapterPage) {

            }
        }

        private class EmptyViewHolder2 extends BaseChapterHolder {
            EmptyViewHolder2(View item) {
                super(item);
            }
        }

    }

    private static class ChapterLoadState {
        boolean enabled = true;
        int isFree;
        int count;
        boolean hasImages;
        int chapterIndex;
        ChapterListResponse.Chapter chapterInfo;
        DownloadHistoryManager.ChapterItem chapterImages;
        boolean hasUpdate;
    }

    static class ChapterIndex {
        int index;
    }

    private static class ChapterItem2 {
        LikeStateResponse2.LikeState likeInfo;
        CommentListResponse.Comment chapterInfo;
        boolean expanded;
    }
}
