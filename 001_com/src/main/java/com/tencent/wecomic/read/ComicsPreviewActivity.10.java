package com.tencent.wecomic.read;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.brabeza.library.download.DownloadItem;
import com.tencent.wecomic.ApiStatisticsLogger;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.ThreeOptionsDialog;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.fragments.ProgressImageView;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;
import com.tencent.wecomic.imgloader.utils.CacheUtils;
import com.tencent.wecomic.imgloader.utils.DecodeUtils;
import com.tencent.wecomic.ChapterImage;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static final int commentLineCountNotFolded = AppConfigs.getInt("CommentLineCountNotFolded", 3);

    private static boolean flagShown;
    private boolean paused;

    private boolean followed;
    private Resources resources;

    private ViewGroup container;
    private ZoomRecyclerView recyclerView2;

    private ArrayList<ComicInfo> chapters;
    private long comicId;

    private ChapterAdapter chapterAdapter;
    private HashMap<Long, HashSet<Integer>> chapterImageIndexes = new HashMap<Long, HashSet<Integer>>();
    private int currentChapterIndex = -1;
    private long lastChapterId2 = -1;
    private PageLayoutManager layoutManager;
    private long createdMillis;
    private long startTime;

    private ImageView nextButton;

    private boolean autoScroll = true;
    private int lastPosition2 = -1;

    private DrawerLayout drawerLayout;
    private View chapterListView;
    private boolean episodeNavVisible;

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
            // Payload 2 shows the current mark and 1 hides it. Other payload types are skipped. An
            // empty payload list means a full rebind.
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
                        // The list may be shown newest-first, so a reversed row position is mapped
                        // back to its index in chapters before jumping; with 10 chapters, row 0
                        // becomes chapter 9.
                        jumpToChapter(getItemCount() - 1 - itemPosition, false);
                    } else {
                        jumpToChapter(itemPosition, false);
                    }
                    drawerLayout.a(chapterListView, true);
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

            void bindEpisode(int itemPosition) {
                boolean locked;
                if (reversed) {
                    // Turns the row position into an index into chapters when the list is
                    // reversed, so the row count and chapters.size() must stay equal.
                    itemPosition = chapters.size() - itemPosition - 1;
                }
                ComicInfo comicInfo = chapters.get(itemPosition);

                // The old cover is cleared first so a recycled row does not show the previous
                // chapter's cover while the new one loads.
                coverImage.setImageDrawable(null);
                GlideImageLoader.load(coverImage, comicInfo.coverUrl);

                String titleText = comicInfo.title;
                if (titleText != null && titleText.length() > 0) {
                    nameText.setText(comicInfo.title);
                } else {
                    // Falls back to a numbered episode label when the title is null or empty.
                    nameText.setText(getString(R.string.fmt_episode, comicInfo.chapterCount));
                }
                if (itemPosition == currentChapterIndex) {
                    currentMark.setVisibility(View.VISIBLE);
                } else {
                    currentMark.setVisibility(View.INVISIBLE);
                }

                ChapterListResponse.Chapter.LimitedActivity activity;

                boolean free;
                // Badges for limited activities only show while episodeNavVisible is set. Type 1
                // is always free. Type 2 is free only when rank is 0, and otherwise shows the
                // discount. Any other type, or no activity, is not free and hides the extra text.
                if (episodeNavVisible && null != (activity = comicInfo.limitedActivity)) {
                    int activityType = activity.type;
                    if (activityType == 1) {
                        free = true;
                        extraText.setVisibility(View.VISIBLE);
                        Drawable clock = resources.getDrawable(R.drawable.ic_time_white_9dp);
                        // Compound drawables set through setCompoundDrawables draw nothing until
                        // bounds are set, so the intrinsic size is applied first.
                        clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
                        extraText.setCompoundDrawables(clock, null, null, null);
                        extraText.setText(R.string.comic_extra_free);
                    } else if (activityType == 2) {
                        extraText.setVisibility(View.VISIBLE);
                        Drawable clock = resources.getDrawable(R.drawable.ic_time_white_9dp);
                        clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
                        extraText.setCompoundDrawables(clock, null, null, null);
                        if (comicInfo.rank == 0) {
                            free = true;
                            extraText.setText(R.string.comic_extra_free);
                        } else {
                            free = false;
                            extraText.setText(resources.getString(R.string.fmt_comic_extra_discount, comicInfo.limitedActivity.discount));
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
                // A chapter shows as locked only when it is not free, its readProgress is 2, and
                // it is not in getChapterList(). A chapter that matches the last two shows the
                // unlocked icon instead.
                locked = !free && read && ! flag;

                if (locked) {
                    lockMask.setVisibility(View.VISIBLE);
                } else {
                    lockMask.setVisibility(View.INVISIBLE);
                }
                if (read && flag) {
                    unlockedIcon.setVisibility(View.VISIBLE);
                } else {
                    unlockedIcon.setVisibility(View.INVISIBLE);
                }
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

        void bindItem(int position) {
            int oldSelectedPosition, newSelectedPosition;
            if (reversed) {
                // Moves the current-chapter mark by sending payload 1 to the old row and 2 to the
                // new row, so only the mark changes instead of a full rebind. In a reversed list
                // of 10, chapter 2 sits at row 7.
                oldSelectedPosition = getItemCount() - 1 - currentChapterIndex;
                newSelectedPosition = getItemCount() - 1 - position;
            } else {
                oldSelectedPosition = currentChapterIndex;
                newSelectedPosition = position;
            }
            // This must run before currentChapterIndex is updated, because the old row is worked
            // out from it.
            notifyItemChanged(oldSelectedPosition, 1);
            notifyItemChanged(newSelectedPosition, 2);
        }
    }

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {

        int chapterIndex;
        int currentPageCount;
        private long chapterId;

        private class EmptyViewHolder extends BaseChapterHolder {

            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            protected void onBind(int position, ChapterItem chapterItem, int chapter, int pageCount) {
            }
        }

        private class LoadingViewHolder extends BaseChapterHolder {

            private TextView loadingText;

            LoadingViewHolder(View itemView) {
                super(itemView);
                loadingText = itemView.findViewById(R.id.tv_chapter_loading_text);
            }

            @Override
            protected void onBind(int position, ChapterItem chapterItem, int chapter, int pageCount) {
                loadingText.setText(getString(R.string.fmt_loading_chapter, chapterItem.chapter.vipState));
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
                // The progress and retry state are reset first, because holders are recycled and
                // could still show the previous page's result.
                progressImage.setProgress(-1);
                // The page number shown counts from 1, while pageIndex counts from 0.
                progressImage.setSeqNumber(pageIndex + 1);
                retryButton.setVisibility(View.GONE);
                final long chapterId = chapterItem.chapter.chapterId;
                final ChapterImage image = chapterItem.comicInfo.images.get(pageIndex);
                // The image is tried from Glide's cache only first. On a miss, the finished
                // download file is tried next, and only after that is a network load started.
                GlideImageLoader.loadOnlyCacheWithCallback(
                        ComicsPreviewActivity.this,
                        image.imageUrl,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                            @Override
                            public void onLoadFailed() {
                                // A one-element array acts as an out-parameter, so findCachedPath
                                // can also report whether the file is in SharpP format for
                                // decoding.
                                boolean[] findSharpP = new boolean[] {false};
                                String path = findCachedPath(chapterItem, image, findSharpP);
                                if (path != null) {
                                    Bitmap bitmap = DecodeUtils.decodeSampledBitmapFromFile(path, findSharpP[0], image.width, image.height, null);
                                    if (bitmap != null) {
                                        // Status 1 is sent for a Glide cache hit and 2 for an
                                        // image decoded from the download or loaded from the
                                        // network.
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
                // The first image wait is recorded only once per activity, measured from
                // createdMillis. Clearing autoScroll stops later images from reporting again.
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

            private void reportImageStatus(ChapterItem chapterItem, long chapterId, int pageIndex, String imageUrl, int status) {
                // Each page of a chapter item is reported only once, even when its row is bound
                // again after scrolling.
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

            private String findCachedPath(ChapterItem chapterItem, ChapterImage image, boolean[] findSharpP) {
                final DownloadItem downloadItem = chapterItem.downloadTask;
                if (downloadItem != null) {
                    final int numUrls = downloadItem.urls.length;
                    for (int i = 0; i < numUrls; i++) {
                        String sourceUrl = downloadItem.urls[i];
                        if (image.imageUrl.equals(sourceUrl)) {
                            // A path is used only when its download reached 100 percent. A partial
                            // file is never decoded.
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

            private void loadImage(final ChapterItem chapterItem, final long chapterId, final ChapterImage image, final int chapterIndex, final int pageIndex) {
                // A network load is started unless the network is unavailable, Wi-Fi is off and
                // followed is still set. In that case a three-option dialog is shown instead, but
                // only when none is already open.
                boolean showPum = AppUtils.isNetworkUnavailable(ComicsPreviewActivity.this)
                        && !AppUtils.isWifiConnected(ComicsPreviewActivity.this)
                        && followed;
                if (!showPum) {

                    HashSet<Integer> requestIds = chapterImageIndexes.get(chapterId);
                    if (null == requestIds) {
                        requestIds = new HashSet<Integer>();
                        chapterImageIndexes.put(chapterId, requestIds);
                    }
                    // The request id combines chapter and page index. It is stored per chapter in
                    // chapterImageIndexes, so all of a chapter's pending requests can be found by
                    // chapterId.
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
                            retryButton.setVisibility(View.VISIBLE);
                            // Progress -2 marks a failed load, and -1 is the state before any
                            // progress.
                            progressImage.setProgress(-2);
                        }

                        @Override
                        public void onDownloadError(ErrorInfo errorInfo) {
                            retryButton.setVisibility(View.VISIBLE);
                            progressImage.setProgress(-2);
                            // For SharpP URLs, error code 3 decides the WebP fallback check. For
                            // other formats, the page failure is reported instead.
                            if (CacheUtils.isSharpp(image.imageUrl)) {
                                boolean useWebp = errorInfo.errorCode == 3;
                                checkWebpFallback(useWebp, chapterId);
                            } else {
                                reportPageLoadFailure(chapterId, errorInfo);
                            }
                            reportImageFailure(chapterId, errorInfo, false);

                            BeaconWrapper.trackEventWithParams("10056", errorInfo.getErrorinfoMap());
                            ApiStatisticsLogger.getInstance().logApiEvent3(1, false, errorInfo.costTime);
                        }

                        @Override
                        public void onDownloadCompleted(String url, long costTime, String type) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("time_cost", String.valueOf(costTime));
                            params.put("status", String.valueOf(2));
                            params.put("mime_type", type);
                            params.put("url", url);
                            BeaconWrapper.trackEventWithParams("10056", params);
                            ApiStatisticsLogger.getInstance().logApiEvent3(1, true, costTime);
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            showLoadedImage(chapterItem, chapterId, pageIndex, image.imageUrl, bitmap, 2);
                        }
                    });

                } else if (!paused) {
                    final ThreeOptionsDialog dialog = new ThreeOptionsDialog();
                    dialog.setTitle(R.string.dlg_title_pum);
                    dialog.setMessage(R.string.dlg_content_pum);
                    dialog.setOptionLabels(R.string.dlg_btn_pum_option1, R.string.dlg_btn_pum_option2, R.string.dlg_btn_pum_option3);
                    // The dialog cannot be dismissed, so the reader has to choose an option or
                    // cancel, and cancelling closes the activity.
                    dialog.setDismissible(false);
                    ThreeOptionsDialog.OptionListener listener = new ThreeOptionsDialog.OptionListener() {
                        @Override
                        public void onOptionSelected(int which) {
                            // Every choice clears paused and turns scrolling back on, since these
                            // were changed when the dialog was shown.
                            paused = false;
                            layoutManager.setScrollEnabled(true);
                            // Option 0 also stops this notice in future through the preference.
                            // Options 0 and 1 both clear followed so images load, and any other
                            // option closes the activity.
                            if (which == 0) {
                                Prefs.putBoolean("_read_with_m_notify", false);
                            }
                            if (which == 0 || which == 1) {
                                followed = false;
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // notifyDataSetChanged is not allowed while the
                                        // RecyclerView is computing layout, so the runnable posts
                                        // itself again until layout has finished.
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
                            paused = false;
                            layoutManager.setScrollEnabled(true);
                            ComicsPreviewActivity.this.finish();
                        }
                    };
                    dialog.setListener(listener);
                    try {
                        dialog.show(ComicsPreviewActivity.this.getSupportFragmentManager(), "TODF_PUM");
                        // Scrolling is disabled and paused is set only after show() succeeds, so a
                        // failed show does not leave the reader frozen.
                        layoutManager.setScrollEnabled(false);
                        paused = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private abstract class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(View itemView) {
                super(itemView);
            }

            protected void onBind(int position, ChapterItem chapterItem, int chapterIndex, int pageCount) {

            }

            final void bind(int position) {
                // Binding goes through findChapterByPosition, so the adapter's chapterIndex and
                // currentPageCount are passed to every holder as they are at bind time.
                ChapterItem chapterItem = findChapterByPosition(position, null);
                this.onBind(position, chapterItem, chapterIndex, currentPageCount);
            }

            final void bindPositionWithPayloads(int position, List<Object> payloads) {
                ChapterItem chapterItem = findChapterByPosition(position, null);
                onBindWithPayloads(position, chapterItem, chapterIndex, currentPageCount, payloads);
            }

            protected void onBindWithPayloads(int position, ChapterItem chapterItem, int chapterIndex, int pageCount, List<Object> payloads) {

            }

        }

        private class EmptyViewHolder2 extends BaseChapterHolder {

            EmptyViewHolder2(View itemView) {
                super(itemView);
            }
        }
    }

    private static class ChapterIndex {
        int index;
    }

    private class ChapterList extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // A chapter is marked read once every visible item is an image item of the current
            // chapter and the chapter is not locked. This happens only once, because isSelected is
            // set afterwards.
            if (currentChapterIndex != -1) {
                ChapterAdapter adapter = chapterAdapter;
                ChapterItem chapterItem = adapter.getChapter(currentChapterIndex);
                if (!chapterItem.isSelected) {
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
                        boolean locked = isChapterLocked(currentChapterIndex);
                        if (locked) {
                            cond = false;
                        }
                        if (cond) {
                            if (Logger.enabled) {
                                Log.i("ComicsPreview", "Set chapter " + chapterItem.chapter.vipState + " already read");
                            }
                            chapterItem.isSelected = true;
                            if (Logger.enabled) {
                                Log.i("ComicsPreview", "////// Begin to load previous chapter and next chapter //////");
                            }
                            // Once the current chapter is marked read, the neighbouring chapters
                            // on both sides are switched in without jumping, as long as they exist
                            // and do not need an image load.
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

}
