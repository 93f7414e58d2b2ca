/*
 * Shows the chapters of one comic that are queued for download and attaches live download progress
 * to each row. onCreate reads the comic id and its stored download record. onFindViews creates
 * ChapterAdapter, whose loadPage turns the record's chapter list into rows. When loading ends,
 * onLoadEnded2 binds a download service over Messenger, and ClientHandler passes the service's
 * replies to onDownloadItemsGot2, onDownloadItemInserted2 and onDownloadItemUpdated2, which put
 * each DownloadItem on its row by chapter id. The bottom buttons change meaning with the adapter's
 * manageMode and the shared allPaused flag. App events from EventManager can reload the list or
 * refresh single rows.
 */
package com.tencent.wecomic.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brabeza.library.download.DownloadItem;
import com.brabeza.library.download.DownloadService;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.ChapterUrlFetcher;
import com.tencent.wecomic.DownloadHistoryManager;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A page displays chapter items which are downloading.
 */
public class DownloadingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Handles four app event types. Every branch first compares the event's comic id with comicId,
     * so events for other comics are ignored.
     */
    private EventManager.Watcher eventListener = new EventManager.Watcher() {

        @Override
        public void onEvent(int eventType, Object... argv) {
            // Event 4 carries only a comic id. On a match the record is read again and the list is
            // reloaded. The start button is greyed out here, and onDownloadItemsGot2 is the only
            // place that enables it again.
            if (eventType == 4) {
                long updatedComicId = (Long)argv[0];
                if (updatedComicId == comicId) {
                    comicDetail = WeComicsApp.getInstance().getDataStore().getDownload(comicId);
                    status = 2;
                    pausing = false;
                    allPaused = false;
                    startButton.setEnabled(false);
                    startButton.setAlpha(0.3f);
                    chapterAdapter.reload();
                }
            } else if (eventType == 301) {
                // Event 301 arguments in order are a success flag, comic id, chapter id and
                // chapter number. A fifth argument, the fetched chapter record, is read only when
                // success is true, so chapterItem stays null on failure.
                boolean success = (Boolean)argv[0];
                long targetComicId = (Long)argv[1];
                long chapterId = (Long)argv[2];
                int chapterNumber = (Integer)argv[3];
                DownloadHistoryManager.ChapterItem chapterItem = null;
                if (success) {
                    chapterItem = (DownloadHistoryManager.ChapterItem)argv[4];
                }
                if (targetComicId == comicId) {
                    // The row is looked up by chapter id rather than by position because rows can
                    // be deleted between the request and this reply. A result of -1 means the row
                    // no longer exists.
                    int pos = chapterAdapter.findPosition(chapterId);
                    if (pos != -1) {
                        ChapterItem item = chapterAdapter.getItem(pos);
                        if (chapterItem != null) {
                            logI("Load images of chapter " + item.chapterNumber + " successfully");
                            item.comicChapter = chapterItem;
                            // imageState 1 makes bindData and bindPayloads show the chapter size.
                            // 2 shows the failure text and 0 shows the fetching text.
                            item.imageState = 1;
                        } else {
                            logI("Load images of chapter " + item.chapterNumber + " failed");
                            item.imageState = 2; // failed
                        }
                        // The chapterSizeMarker payload rebinds only the size text. The title is
                        // also recomputed because its total size sums every row in state 1, and
                        // this row has just joined or left that set.
                        chapterAdapter.notifyPayload(pos, chapterAdapter.chapterSizeMarker);
                        updateTitleText();
                    } else {
                        logW("Image urls of chapter [number = " + chapterNumber + "] loaded, but item was removed");
                    }
                }
            } else if (eventType == 302) {
                // Event 302 carries a comic id and a chapter id, and marks that chapter's stored
                // record complete.
                long targetComicId = (Long)argv[0];
                long chapterId = (Long)argv[1];
                if (targetComicId == comicId) {
                    int pos = chapterAdapter.findPosition(chapterId);
                    if (pos != -1) {
                        ChapterItem item = chapterAdapter.getItem(pos);
                        DownloadHistoryManager.ChapterItem chapterItem = item.comicChapter;
                        if (chapterItem != null) {
                            // A row without a chapter record has no flag to set, but it is still
                            // refreshed.
                            chapterItem.complete = true;
                        }
                        // The read-status text is set only in bindData, and bindPayloads ignores a
                        // null payload, so the row is notified without a marker.
                        chapterAdapter.notifyPayload(pos, null);
                    }
                }
            } else if (eventType == 1) {
                // Event 1 carries a UserSession whose userProfile names the comic and the chapter
                // last read.
                UserSession session = (UserSession)argv[0];
                ReadHistoryResponse.ReadHistoryItem history = session.userProfile;
                long id = history.comicId;
                long chapterId = history.chapterId;
                if (id == comicId) {
                    int chapterIndex = chapterAdapter.findPosition(chapterId);
                    if (chapterIndex != -1) {
                        // The new last-read row is refreshed, and so is the row recorded in
                        // continueIndex, so the continue label can move from the old row to the
                        // new one. bindData updates continueIndex when the new row is rebound.
                        chapterAdapter.lastReadChapterId = chapterId;
                        chapterAdapter.notifyPayload(chapterIndex, null);
                        if (chapterAdapter.continueIndex != -1) {
                            chapterAdapter.notifyPayload(chapterAdapter.continueIndex, null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Read from the "_comic_id" argument, with -1 when the argument is missing.
     */
    private long comicId;
    /**
     * Download record from the data store. Its chapters list is the source of the rows and stays
     * index-aligned with them; removeChapters edits both together. It may be null, and loadPage
     * then builds no rows.
     */
    private DownloadHistoryManager.DownloadItem comicDetail;
    private int status;
    /**
     * True when no row holds an active download. Outside manage mode it selects the start button's
     * resume or pause text and the branch taken in toggleAllDownloads.
     */
    private boolean allPaused;
    /**
     * Set true when a pause-all request is sent, and false on resume-all or on event 4.
     */
    private boolean pausing;

    /**
     * Comic summary from the "_comic_item" argument. Its title feeds the page title, logs and task
     * titles, and the object itself is passed on to the reader screens.
     */
    private ComicListResponse2.ComicInfo comicItem;

    @Override
    protected String getTitleStr() {
        // Requires the "_comic_item" argument; comicItem is not null-checked here.
        return comicItem.title;
    }

    //
    // View control
    //
    private TextView downloadingTitleView;
    /**
     * Owns the rows and selection state. Most button actions are carried out by it.
     */
    private ChapterAdapter chapterAdapter;
    private TextView manageButton;
    /**
     * Acts as select all or unselect all in manage mode, and as pause all or resume all otherwise.
     */
    private TextView startButton;
    /**
     * Acts as delete in manage mode and as add chapters otherwise.
     */
    private TextView endButton;

    @Override
    public void onClick(View view) {
        // Each adapter method called here checks manageMode itself to pick which of its two
        // meanings to carry out.
        switch (view.getId()) {
        case R.id.tv_manage:
            chapterAdapter.toggleManageMode();
            break;
        case R.id.tv_bottom_start:
            chapterAdapter.toggleAllDownloads();
            break;
        case R.id.tv_bottom_end:
            chapterAdapter.deleteSelected();
            break;
        }
    }

    //
    // BaseFragment lifecycles
    //

    @Override
    protected int getLayoutResource() {
        return R.layout.f_comics_item_downloading;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        // The id must be read before the record lookup below, which is keyed on it.
        comicId = arguments.getLong("_comic_id", -1);
        comicItem = (ComicListResponse2.ComicInfo)arguments.getSerializable("_comic_item");
        arguments.getInt("_mode", 1);
        // Read before the views exist, so loadPage can build rows from it as soon as the adapter
        // starts loading.
        comicDetail = WeComicsApp.getInstance().getDataStore().getDownload(comicId);
        if (doLogsMatter()) {
            logI("Comic name: " + comicItem.title);
        }
    }

    @Override
    protected void onFindViews(View view) {
        // Initialize title region
        View titleRegion = view.findViewById(R.id.cl_downloading_title);
        downloadingTitleView = titleRegion.findViewById(R.id.tv_downloading_text);
        manageButton = titleRegion.findViewById(R.id.tv_manage);
        manageButton.setOnClickListener(this);

        // Initialize main region
        View itemList = view.findViewById(R.id.downloading_list);
        // The adapter constructor reads the last-read chapter from the user session, so comicId
        // must already be set here.
        chapterAdapter = new ChapterAdapter(this, itemList);
        // loadPage returns every chapter in one page with the page size set to Integer.MAX_VALUE,
        // so load-more has nothing further to fetch.
        chapterAdapter.setLoadMoreEnabled(false);
        chapterAdapter.startLoading();

        // Initialize bottom region
        View bottom = view.findViewById(R.id.ll_downloading_bottom_layout);
        startButton = bottom.findViewById(R.id.tv_bottom_start);
        startButton.setOnClickListener(this);
        // Pause and resume need the service's download state. The button stays disabled and dimmed
        // until onDownloadItemsGot2 enables it.
        startButton.setEnabled(false);
        startButton.setAlpha(0.3f);
        endButton = bottom.findViewById(R.id.tv_bottom_end);
        endButton.setOnClickListener(this);
    }

    @Override
    protected void onRegisterEventWatchers() {
        // The event manager is obtained through getNetClient.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        // The same four ids are unregistered in onUnregisterEventWatchers. Any id added here must
        // be added there too.
        eventManager.register(4, eventListener);
        eventManager.register(301, eventListener);
        eventManager.register(302, eventListener);
        eventManager.register(1, eventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(4, eventListener);
        eventManager.unregister(301, eventListener);
        eventManager.unregister(302, eventListener);
        eventManager.unregister(1, eventListener);
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // Becoming visible reports rows that are now on screen. Becoming hidden clears the exposed
        // flags, so the next time the page shows, each visible row is reported once more.
        if (visible) {
            chapterAdapter.reportExposure();
        } else {
            chapterAdapter.resetExposure();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is bound lazily in onLoadEnded2. unbindDownloadService does nothing if no
        // binding was attempted.
        unbindDownloadService();
    }

    @Override
    public boolean onNavBack(boolean fromSwipeBack) {
        // While in manage mode, back only leaves manage mode and reports that the event was
        // handled.
        if (chapterAdapter.manageMode) {
            chapterAdapter.toggleManageMode();
            return true;
        } else {
            return super.onNavBack(fromSwipeBack);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        // Page name reported on enter and leave.
        return "ChaptersDownloadingPage";
    }

    @Override
    public String getPageName() {
        // Also sent as page_id in the exposure and click analytics maps.
        return "DownloadPage";
    }

    //
    // ChapterAdapter
    //

    private static class ChapterItem {

        /**
         * Stored chapter record. It is null until the chapter's images have been fetched; loadPage
         * or event 301 sets it.
         */
        DownloadHistoryManager.ChapterItem comicChapter;
        /**
         * The service's record for this chapter. It is null until the service reports it through
         * ClientHandler.
         */
        DownloadItem downloadItem;
        long chapterId;
        int chapterNumber;
        int imageState = 0; // 0: loading, 1: done, 2: failed
        /**
         * Only meaningful in manage mode. toggleManageMode clears it when leaving that mode.
         */
        boolean selected;
        /**
         * Whether an OnView event was already sent for this row since the last resetExposure.
         */
        boolean exposed;
    }

    /**
     * Rows are matched by chapterId through matchesId and use a single view type. Selection,
     * manage mode and the bulk download actions live here.
     */
    private class ChapterAdapter extends BaseListAdapter<Void, ChapterItem, Void>
            implements View.OnClickListener {

        /**
         * Binds one row. Full binds go through bindData and partial updates go through
         * bindPayloads.
         */
        private class ChapterViewHolder extends BaseListAdapter<Void, ChapterItem, Void>.ItemViewHolder {

            private ImageView checkerView;
            private TextView chapterNumberView;
            private ProgressBar progressBar;
            private TextView diskSizeView;
            private TextView downloadStatusView;
            private TextView readStatusView;
            private ImageView actionButton;

            ChapterViewHolder() {
                super();
            }

            /**
             * Maps the service item to row UI. Status 4 shows the done icon and disables the
             * button. Status 3 shows the pause icon. Otherwise, when bit 1 of extra5 is set, the
             * waiting text and the pause icon are shown; with none of these, the start icon is
             * shown. Progress always comes from totalPercent.
             */
            void updateDownloadState(DownloadItem item) {
                // Clickability is first set from manageMode. The status-4 branch below can then
                // turn it off even outside manage mode.
                if (manageMode) {
                    actionButton.setClickable(false);
                } else {
                    actionButton.setClickable(true);
                }
                // Status is checked before the extra5 bit, so a finished item never shows the
                // waiting text.
                if (item.status == 4) {
                    actionButton.setClickable(false);
                    actionButton.setImageResource(R.drawable.ic_download_done);
                } else if (item.status == 3) {
                    actionButton.setImageResource(R.drawable.ic_download_pause);
                } else if ((item.extra5 & 1) != 0) {
                    downloadStatusView.setVisibility(View.VISIBLE);
                    downloadStatusView.setText(R.string.download_status_waiting);
                    actionButton.setImageResource(R.drawable.ic_download_pause);
                } else {
                    actionButton.setImageResource(R.drawable.ic_download_start);
                }
                progressBar.setProgress(item.totalPercent);
            }

            @Override
            protected void bindData(ChapterItem data, int pos, int vtype) {
                // The status text starts hidden. Only the waiting branch of updateDownloadState
                // shows it again.
                downloadStatusView.setVisibility(View.GONE);
                if (manageMode) {
                    checkerView.setVisibility(View.VISIBLE);
                    actionButton.setClickable(false);
                } else {
                    checkerView.setVisibility(View.GONE);
                    actionButton.setClickable(true);
                }
                checkerView.setSelected(data.selected);
                // continueIndex is assigned only here, so it stays -1 until the last-read row has
                // been bound at least once.
                if (data.chapterId == lastReadChapterId) {
                    continueIndex = pos;
                    readStatusView.setText(R.string.read_status_continue);
                } else {
                    if (data.comicChapter != null && data.comicChapter.complete) {
                        readStatusView.setText(R.string.read_status_already_read);
                    } else {
                        readStatusView.setText(R.string.read_status_new);
                    }
                }
                chapterNumberView.setText(String.valueOf(data.chapterNumber));
                if (data.imageState == 1) {
                    // The record's updateTime is formatted as a file size. updateTitleText sums
                    // the same field for its total.
                    diskSizeView.setText(AppUtils.formatFileSize(data.comicChapter.updateTime));
                } else if (data.imageState == 2) {
                    diskSizeView.setText(R.string.fetching_chapter_images_failed);
                } else {
                    diskSizeView.setText(R.string.fetching_chapter_images);
                }
                DownloadItem downloadItem = data.downloadItem;
                // A row without a service item shows zero progress and the start icon.
                if (downloadItem != null) {
                    updateDownloadState(downloadItem);
                } else {
                    progressBar.setProgress(0);
                    actionButton.setImageResource(R.drawable.ic_download_start);
                }
            }

            @Override
            protected void bindPayloads(ChapterItem data, List payloads) {
                // The status text is hidden first. A DownloadItem payload that is waiting shows it
                // again in updateDownloadState.
                downloadStatusView.setVisibility(View.GONE);
                checkerView.setSelected(data.selected);
                for (final Object o : payloads) {
                    if (o instanceof DownloadItem) {
                        final DownloadItem downloadItem = (DownloadItem)o;
                        updateDownloadState(downloadItem);
                    } else if (o == normalMarker) {
                        actionButton.setClickable(false);
                        checkerView.setVisibility(View.VISIBLE);
                    } else if (o == manageOffMarker) {
                        actionButton.setClickable(true);
                        checkerView.setVisibility(View.GONE);
                    } else if (o == unselectedMarker) {
                        checkerView.setSelected(false);
                    } else if (o == selectedMarker) {
                        checkerView.setSelected(true);
                    } else if (o == chapterSizeMarker) {
                        if (data.imageState == 1) {
                            diskSizeView.setText(AppUtils.formatFileSize(data.comicChapter.updateTime));
                        } else if (data.imageState == 2) {
                            diskSizeView.setText(R.string.fetching_chapter_images_failed);
                        } else {
                            diskSizeView.setText(R.string.fetching_chapter_images);
                        }
                    }
                }
            }

            @Override
            public void initViews(View view) {
                View clickable = view.findViewById(R.id.v_downloading_item_click_area);
                clickable.setTag(this);
                clickable.setOnClickListener(ChapterAdapter.this);
                // Applies a click cool-down to the row's click area.
                ViewClickCoolDownSet.setClickCoolDown(clickable);
                checkerView = (ImageView)view.findViewById(R.id.iv_downloading_checker);
                checkerView.setTag(this);
                checkerView.setOnClickListener(ChapterAdapter.this);
                chapterNumberView = view.findViewById(R.id.tv_downloading_chapter_number);
                readStatusView = view.findViewById(R.id.tv_read_status);
                progressBar = view.findViewById(R.id.pb_downloading);
                diskSizeView = view.findViewById(R.id.tv_disk_size);
                downloadStatusView = view.findViewById(R.id.tv_download_status);
                actionButton = (ImageView) view.findViewById(R.id.iv_downloading_action);
                actionButton.setTag(this);
                actionButton.setOnClickListener(ChapterAdapter.this);
            }
        }

        /**
         * Takes the last-read chapter from the reading history, if any. Otherwise
         * lastReadChapterId keeps its default of -1, which matches no row.
         */
        ChapterAdapter(Fragment fragment, View targetView) {
            super(fragment, targetView);
            UserSession session = WeComicsApp.getInstance()
                    .getUserSession()
                    .findHistory(comicId);
            if (session != null) {
                lastReadChapterId = session.userProfile.chapterId;
            }
        }

        private boolean manageMode;
        /**
         * Five separate zero-length arrays used only as identity tokens in payloads. Their
         * contents are equal, so bindPayloads tells them apart by reference.
         */
        final byte[] normalMarker = new byte[0];
        final byte[] selectedMarker = new byte[0];
        final byte[] unselectedMarker = new byte[0];
        final byte[] manageOffMarker = new byte[0];
        final byte[] chapterSizeMarker  = new byte[0];

        /**
         * Chapter id that gets the continue label in bindData, or -1 for none.
         */
        long lastReadChapterId = -1;
        /**
         * Position of the row last bound with the continue label, or -1 when it has not been bound
         * yet.
         */
        int continueIndex = -1;

        /**
         * Removes rows from both comicDetail.chapters and the adapter at the same index, which
         * keeps the two lists aligned as loadPage built them. chapterIndexes must be ascending
         * positions taken before any removal.
         */
        void removeChapters(ArrayList<Integer> chapterIndexes) {
            DownloadHistoryManager dataStore = WeComicsApp.getInstance().getDataStore();
            int removed = 0;
            ChapterUrlFetcher fetcher = ChapterUrlFetcher.getInstance();
            for (Integer chapterIndex : chapterIndexes) {
                // Each earlier removal shifts later rows left by one, so the count removed so far
                // is subtracted. For example, original positions [1, 3, 4] become removals at 1,
                // then 3 - 1 = 2, then 4 - 2 = 2.
                chapterIndex -= removed;
                DownloadHistoryManager.ChapterId chapterId
                        = comicDetail.chapters.remove(chapterIndex.intValue());

                // Deletes the stored images and tells the fetcher the chapter was removed, both
                // before the row itself goes.
                dataStore.deleteChapterImages(comicId, chapterId.chapterId);
                fetcher.setRemovedByChapterId(chapterId.chapterId);

                removeData(chapterIndex);
                removed++;
            }
            // The record is updated and persisted once, after all removals.
            dataStore.updateDownload(comicDetail);
            dataStore.persistDownloads2();
            updateTitleText();
            // The watcher is switched off only around these two sends. Its event 4 branch would
            // otherwise re-read the record and reload the whole list.
            eventListener.setEnabled(false);
            WeComicsApp.getInstance().getNetClient().sendEvent(
                    4,
                    comicId
            );
            WeComicsApp.getInstance().getNetClient().sendEvent(
                    5,
                    comicId
            );
            eventListener.setEnabled(true);
        }

        /**
         * Counts the selected rows and passes the count, together with the total, to the bottom
         * buttons.
         */
        void updateSelectionState() {
            int count = getDataCount();
            int selected = 0;
            for (int i = 0; i < count; ++i) {
                ChapterItem chapterItem = getItem(i);
                if (chapterItem.selected) {
                    ++selected;
                }
            }
            updateActionButtons(selected, count);
        }

        void updateManageUi(boolean manageMode) {
            updateManageMode(manageMode);
        }

        /**
         * When leaving manage mode, selections are cleared with unselectedMarker first. The flag
         * is then flipped, and every row gets a marker that shows or hides its checkbox; the title
         * and bottom texts follow.
         */
        void toggleManageMode() {
            if (manageMode) {
                int count = getDataCount();
                for (int i = 0; i < count; ++i) {
                    ChapterItem chapterItem = getItem(i);
                    if (chapterItem.selected) {
                        chapterItem.selected = false;
                        notifyPayload(i, unselectedMarker);
                    }
                }
            }
            manageMode = !manageMode;
            notifyAllItems(manageMode ? normalMarker : manageOffMarker);
            updateManageUi(manageMode);
        }

        void deleteSelected() {
            // In manage mode the end button deletes the selected rows. Otherwise it opens the
            // chapter chooser.
            if (manageMode) { // Delete button
                ArrayList<Integer> chapterIndexes = new ArrayList<>();
                ArrayList<Long> downloadIds = new ArrayList<>();
                int count = getDataCount();
                int restCount = 0;
                // Positions are collected in ascending order, as removeChapters requires. Download
                // ids are collected only for rows the service knows about.
                for (int i = 0; i < count; ++i) {
                    ChapterItem chapterItem = getItem(i);
                    if (chapterItem.selected) {
                        if (chapterItem.downloadItem != null) {
                            downloadIds.add(chapterItem.downloadItem.downloadId);
                        }
                        chapterIndexes.add(i);
                    } else {
                        ++restCount;
                    }
                }
                int size = downloadIds.size();
                if (size > 0) {
                    long[] temp = new long[size];
                    for (int i = 0; i < size; ++i) {
                        temp[i] = downloadIds.get(i);
                    }
                    // Message 13 with the id list goes to the service only while connected. The
                    // stored chapters below are removed either way.
                    if (serviceMessenger != null) {
                        Message msg = Message.obtain(null, 13);
                        msg.getData().putLongArray("_id_list", temp);
                        try {
                            serviceMessenger.send(msg);
                        } catch (RemoteException ignored) {
                        }
                    }
                }
                removeChapters(chapterIndexes);
                int removeCount = chapterIndexes.size();
                // When every row was removed, manage mode is left. With an empty list 0 equals 0,
                // so pressing delete then also leaves manage mode.
                if (removeCount == count) {
                    toggleManageMode();
                } else if (removeCount > 0) {
                    // Some rows remain and none are selected now, so the buttons return to their
                    // zero-selection state.
                    updateActionButtons(0, restCount);
                }
            } else { // Add chapters button
                // Opens SelectChaptersFragment over this page, sliding in from the end edge, for
                // the same comic.
                Bundle args = new Bundle();
                args.putInt("_mode", 1);
                args.putInt("_from", 2);
                args.putLong("_comic_id", comicId);
                FragmentLauncher launcher = new FragmentLauncher(DownloadingFragment.this);
                launcher.setFragmentClass(SelectChaptersFragment.class);
                launcher.setArguments(args);
                launcher.setEnterTransition(new androidx.transition.Slide(Gravity.END));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            // A row already active (status 3 or the extra5 waiting bit) sends message 5 with its
            // download id. Any other row needs network. It then sends message 6 for an existing
            // service item, starts a download from the stored record, or queues a fetch of chapter
            // images.
            case R.id.iv_downloading_action: {
                int pos = ((ChapterViewHolder)view.getTag()).getItemPosition();
                ChapterItem item = getItem(pos);
                DownloadItem tdi = item.downloadItem;
                if (tdi != null && (tdi.status == 3
                                            || (tdi.extra5 & 1) != 0)) {
                    Messenger serviceMessenger2;
                    // Leaves the switch without sending while the service is not connected.
                    if ((serviceMessenger2 = serviceMessenger) == null) {
                        break;
                    }
                    Message msg = Message.obtain(null, 5);
                    msg.getData().putLong("_id", tdi.downloadId);
                    try {
                        serviceMessenger2.send(msg);
                    } catch (RemoteException ignored) {
                    }
                } else {
                    if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                        showToast(R.string.network_down);
                    } else if (tdi != null) {
                        Messenger serviceMessenger2;
                        if ((serviceMessenger2 = serviceMessenger) == null) {
                            break;
                        }
                        Message msg = Message.obtain(null, 6);
                        msg.getData().putLong("_id", tdi.downloadId);
                        try {
                            serviceMessenger2.send(msg);
                        } catch (RemoteException ignored) {
                        }
                    } else {
                        // A stored record means the images are known, so the download starts
                        // directly. Results 2 and 1 are logged with the reasons their messages
                        // give, and other results are not logged.
                        if (item.comicChapter != null) {
                            final int result = ChapterUrlFetcher.getInstance()
                                    .startDownloadChapterItem(item.comicChapter);
                            if (result == 2) {
                                if (doLogsMatter()) logW("startDownloadChapterItem() for chapter " + item.comicChapter.title + " failed: download service disconnected.");
                            } else if (result == 1) {
                                if (doLogsMatter()) logW("startDownloadChapterItem() for chapter " + item.comicChapter.title + " failed: external storage may not be writable.");
                            }
                        } else {
                            ChapterUrlFetcher.ChapterTask chapterTask = new ChapterUrlFetcher.ChapterTask();
                            chapterTask.comicId = comicId;
                            chapterTask.chapterId = item.chapterId;
                            chapterTask.index = item.chapterNumber;
                            // For example, chapter 7 of a comic titled "X" gives "Ch.7 of X".
                            // Locale.US keeps the digits in ASCII.
                            chapterTask.title = String.format(Locale.US, "Ch.%d of %s", item.chapterNumber, comicItem.title);
                            ChapterUrlFetcher.getInstance().enqueue(chapterTask);
                        }
                    }
                }
                break;
            }
            // Outside manage mode, only a row whose service item has status 4 opens the reader.
            // With network it goes through ChapterLoadFragment with a fallback chapter list;
            // without network ComicsPreviewActivity is started directly.
            case R.id.v_downloading_item_click_area:
                if (!manageMode) {
                    int itemPos = ((ChapterViewHolder)view.getTag()).getItemPosition();
                    ChapterItem item = getItem(itemPos);
                    DownloadItem tdi = item.downloadItem;
                    if (tdi != null && tdi.status == 4) {
                        if (AppUtils.isNetworkAvailable(mBaseActivity)) {
                            Bundle arguments = new Bundle();
                            arguments.putInt("_mode", 2);
                            arguments.putSerializable("_comics_item", comicItem);
                            arguments.putLong("_chapter_id", item.chapterId);
                            arguments.putInt("_chapter_number", item.chapterNumber);
                            arguments.putBoolean("_still_preview_if_failed", true);
                            // Holds only the rows that have stored chapter records.
                            arguments.putParcelableArrayList("_chapters_to_preview_if_failed", buildChapterList());
                            arguments.putBoolean("_launch_cd", true);
                            FragmentLauncher launcher = new FragmentLauncher(DownloadingFragment.this);
                            launcher.setFragmentClass(ChapterLoadFragment.class);
                            launcher.setArguments(arguments);
                            launcher.setAddToBackStack(false);
                            launcher.setReplace(false);
                            launcher.setEnterTransition(null);
                            launcher.setExitTransition(null);
                            launcher.build();
                        } else {
                            Bundle arguments = new Bundle();
                            arguments.putSerializable("_item", comicItem);
                            arguments.putParcelableArrayList("_chapters", buildChapterList());
                            arguments.putSerializable("_purchased_chapters", new ArrayList<Integer>());
                            arguments.putLong("_chapter_id", item.chapterId);
                            arguments.putInt("_chapter_number", item.chapterNumber);
                            arguments.putBoolean("_added_to_fav", false);
                            arguments.putInt("_launch_from", 1);
                            Intent intent = new Intent(mBaseActivity, ComicsPreviewActivity.class);
                            intent.putExtras(arguments);
                            mBaseActivity.startActivity(intent);
                        }
                        // Click analytics: item_seq is the 1-based row position, so row 0 is sent
                        // as "1".
                        PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                        pageEditor.setModeId("10090001");
                        pageEditor.setContent(true);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", getPageName());
                        map.put("data_type", "content");
                        map.put("mod_id", "10090001");
                        map.put("item_type", "comic");
                        map.put("item_id", String.valueOf(comicId));
                        map.put("item_seq", String.valueOf(itemPos + 1));
                        map.put("session_id", "10090001");
                        BeaconWrapper.trackEventWithParams("OnClick", map);
                    }
                    // This break sits inside the manageMode check. In manage mode control falls
                    // through to the checker case.
                    break;
                }
                // In manage mode a click on the item toggles its selection
            case R.id.iv_downloading_checker: { // Select
                // Flips the row's selection, sends the matching marker, then recounts every
                // selected row for the buttons.
                int pos = ((ChapterViewHolder)view.getTag()).getItemPosition();
                ChapterItem item = getItem(pos);
                if (item.selected) {
                    item.selected = false;
                    notifyPayload(pos, unselectedMarker);
                } else {
                    item.selected = true;
                    notifyPayload(pos, selectedMarker);
                }
                updateSelectionState();
                break;
            }
            }
        }

        @Override
        protected void registerLayouts(SparseIntArray layoutResIds) {
            // One layout registered under view type 0, which every row uses.
            layoutResIds.put(0, R.layout.item_chapter_downloading);
        }

        @Override
        protected ViewHolder createViewHolder(int vtype) {
            return new ChapterViewHolder();
        }

        @Override
        protected <ID> boolean matchesId(ChapterItem data, ID id) {
            // The id must be a Long. Callers pass chapter ids.
            Long cid = (Long)id;
            return data.chapterId == cid;
        }

        @Override
        protected void onLoadDone(boolean firstPage, boolean noMoreData) {
            // The first page maps to load-end reason 1 and any other page to 0.
            onLoadEnded2(firstPage ? 1 : 0);
        }

        @Override
        protected ArrayList<ChapterItem> loadPage(int loadFlag, int cursor) {
            final ArrayList<DownloadHistoryManager.ChapterId> chapterIdArrayList;
            int chapterCount = 0;
            // With an effectively unlimited page size, all chapters load in one page.
            setPageSize(Integer.MAX_VALUE);
            // A null record or a null chapters list both give zero rows.
            if (comicDetail != null) {
                chapterIdArrayList = comicDetail.chapters;
                if (chapterIdArrayList != null) {
                    chapterCount = chapterIdArrayList.size();
                }
            } else {
                chapterIdArrayList = null;
            }
            DownloadHistoryManager dataStore = WeComicsApp.getInstance().getDataStore();
            ArrayList<ChapterItem> items = new ArrayList<>(chapterCount);
            for (int i = 0; i < chapterCount; ++i) {
                DownloadHistoryManager.ChapterId chapterId = chapterIdArrayList.get(i);
                ChapterItem item = new ChapterItem();
                // The row's number comes from the chapter's chapterIndex, and its id from
                // chapterId.
                item.chapterNumber = chapterId.chapterIndex;
                item.chapterId = chapterId.chapterId;
                // A stored chapter record means its images were already fetched, so the row starts
                // in state 1. Otherwise it stays 0 until event 301 reports back.
                item.comicChapter = dataStore.queryChapterItem2(comicId, chapterId.chapterId);
                if (item.comicChapter != null) {
                    item.imageState = 1;
                }
                items.add(item);
            }
            return items;
        }

        /**
         * Clears every row's exposed flag so rows can be reported again.
         */
        public void resetExposure(){
            int totals = getDataCount();
            if (totals > 0){
                for (int i = 0; i < totals; i++) {
                    getItem(i).exposed = false;
                }
            }
        }

        public void reportExposure() {
            int[] range = new int[2];
            // getVisibleRange fills the first and last visible positions, inclusive. When it
            // returns false nothing is reported.
            if (getVisibleRange(range)) {
                for (int i = range[0]; i <= range[1]; i++) {
                    if (!getItem(i).exposed) {
                        // The flag is set before sending, so each row yields one OnView per
                        // visibility period.
                        getItem(i).exposed = true;
                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", getPageName());
                        map.put("data_type", "content");
                        map.put("mod_id", "10090001");
                        map.put("item_type", "comic");
                        map.put("item_id", String.valueOf(comicId));
                        map.put("item_seq", String.valueOf(i + 1));
                        map.put("session_id", "10090001");
                        BeaconWrapper.trackEventWithParams("OnView", map);
                        if (doLogsMatter()) {
                            logE("10090001 {" + i + "} exposed");
                        }
                    }
                }
            }
        }

        @Override
        protected void onVisibleRangeChanged(int first, int last) {
            // Runs only while the fragment is visible to the user. The flags stop repeat reports
            // for rows that scroll out and back.
            if (mIsVisibleToUser) {
                for(int i = first; i <= last; i++) {
                    if(!getItem(i).exposed){
                        getItem(i).exposed = true;
                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", getPageName());
                        map.put("data_type", "content");
                        map.put("mod_id", "10090001");
                        map.put("item_type", "comic");
                        map.put("item_id", String.valueOf(comicId));
                        map.put("item_seq", String.valueOf(i + 1));
                        map.put("session_id", "10090001");
                        BeaconWrapper.trackEventWithParams("OnView", map);
                        if (doLogsMatter()) {
                            logE("10090001 {" +  i + "} exposed");
                        }
                    }
                }
            }
        }

        /**
         * Converts every row that has a stored record into a ComicInfo, in row order, for the
         * reader screens.
         */
        private ArrayList<ComicInfo> buildChapterList() {
            ArrayList<ComicInfo> chapters = new ArrayList<>();
            int count = getDataCount();
            DownloadHistoryManager.ChapterItem chapterItem;
            for (int i = 0; i < count; ++i) {
                chapterItem = getItem(i).comicChapter;
                if (chapterItem != null) {
                    chapters.add(ComicInfo.fromReadRecord(chapterItem));
                }
            }
            return chapters;
        }

        /**
         * Carries out the start button. It selects or unselects all in manage mode, resumes all
         * when allPaused is set, and otherwise pauses all.
         */
        void toggleAllDownloads() {
            final DownloadingFragment fragment = DownloadingFragment.this;
            if (manageMode) { // Select all button
                int count = getDataCount();
                int selected = 0;
                for (int i = 0; i < count; ++i) {
                    ChapterItem chapterItem = getItem(i);
                    if (chapterItem.selected) {
                        ++selected;
                    }
                }
                // Selects all unless every row is already selected, in which case it clears all.
                // For example, 3 of 5 selected selects the other 2 and shows (5, 5); 5 of 5 clears
                // them all and shows (0, 5).
                if (selected != count) {
                    for (int i = 0; i < count; ++i) {
                        ChapterItem chapterItem = getItem(i);
                        if (!chapterItem.selected) {
                            chapterItem.selected = true;
                            notifyPayload(i, selectedMarker);
                        }
                    }
                    fragment.updateActionButtons(count, count);
                } else {
                    for (int i = 0; i < count; ++i) {
                        ChapterItem chapterItem = getItem(i);
                        if (chapterItem.selected) {
                            chapterItem.selected = false;
                            notifyPayload(i, unselectedMarker);
                        }
                    }
                    fragment.updateActionButtons(0, count);
                }
            } else if (allPaused) { // Resume all button
                // Resuming needs at least one unfinished row and a network connection. Each
                // failure shows its own toast.
                if (hasUnfinishedDownload()) {
                    if (AppUtils.isNetworkAvailable(mBaseActivity)) {
                        logI("Resume all");
                        // The fetcher's pause state for this comic is cleared before any task is
                        // resumed or queued.
                        ChapterUrlFetcher.getInstance().setPauseState(comicId, false);
                        ArrayList<ChapterUrlFetcher.ChapterTask> tasks = new ArrayList<>();
                        int count = chapterAdapter.getDataCount();
                        int comicCount = 0;
                        int comicCount2 = 0;
                        // Each row goes one of four ways. An unfinished service item gets message
                        // 6. A finished one is counted in comicCount. A row with a stored record
                        // but no service item starts a download, counted in comicCount2. A row
                        // with neither gets a fetch task.
                        for (int i = 0; i < count; ++i) {
                            ChapterItem chapterItem = chapterAdapter.getItem(i);
                            if (chapterItem.downloadItem != null) {
                                if (chapterItem.downloadItem.status != 4) {
                                    Messenger tempMessenger = serviceMessenger;
                                    if (tempMessenger != null) {
                                        Message msg = Message.obtain(null, 6);
                                        msg.getData().putLong("_id",
                                                chapterItem.downloadItem.downloadId);
                                        try {
                                            tempMessenger.send(msg);
                                        } catch (RemoteException ignored) {
                                        }
                                    }
                                } else {
                                    ++comicCount;
                                }
                            } else if (chapterItem.comicChapter != null) {
                                ++comicCount2;
                                int result = ChapterUrlFetcher.getInstance()
                                        .startDownloadChapterItem(chapterItem.comicChapter);
                                if (result == 2) {
                                    if (doLogsMatter()) logW("startDownloadChapterItem() for chapter " + chapterItem.comicChapter.title + " failed: download service disconnected.");
                                } else if (result == 1) {
                                    if (doLogsMatter()) logW("startDownloadChapterItem() for chapter " + chapterItem.comicChapter.title + " failed: external storage may not be writable.");
                                }
                            } else {
                                ChapterUrlFetcher.ChapterTask task = new ChapterUrlFetcher.ChapterTask();
                                task.comicId = comicId;
                                task.chapterId = chapterItem.chapterId;
                                task.index = chapterItem.chapterNumber;
                                task.title = String.format(Locale.US, "Ch.%d of %s",
                                        chapterItem.chapterNumber, comicItem.title);
                                tasks.add(task);
                            }
                        }
                        int total = count;
                        count = tasks.size();
                        if (count > 0) {
                            // All collected fetch tasks are queued in one call.
                            ChapterUrlFetcher.getInstance().enqueueAll(tasks);
                        }
                        if (doLogsMatter()) logI("Resuming... total " + total + " chapters, " + comicCount + " skipped, 0 with id, "+ comicCount2 + " synchronized, " + count + " not synchronized");
                        // The resumed state is set at once, without waiting for a reply from the
                        // service.
                        fragment.onAllResumed2();
                        pausing = false;
                    } else {
                        logW("Resume all, but no network connected");
                        showToast(R.string.network_down);
                    }
                } else {
                    logW("Resume all, all downloads are completed");
                    showToast(R.string.all_completed);
                }
            } else { // Pause all button
                logI("Pause all");
                // The fetcher is marked paused for this comic before the service is asked to
                // pause.
                ChapterUrlFetcher.getInstance().setPauseState(comicId, true);
                ArrayList<Long> downloadIds = new ArrayList<>();
                int count = chapterAdapter.getDataCount();
                int total = count;
                int skipped = 0;
                for (int i = 0; i < count; ++i) {
                    DownloadItem downloadItem = chapterAdapter.getItem(i).downloadItem;
                    // Rows without a service item, or already finished, are counted as skipped.
                    if (downloadItem != null && downloadItem.status != 4) {
                        downloadIds.add(downloadItem.downloadId);
                    } else {
                        ++skipped;
                    }
                }
                count = downloadIds.size();
                if (count > 0) {
                    long[] temp = new long[count];
                    for (int i = 0; i < count; ++i) {
                        temp[i] = downloadIds.get(i);
                    }
                    Messenger tempMessenger = serviceMessenger;
                    Messenger tempReplyMessenger = replyMessenger;
                    // Nothing is sent unless both messengers exist. Only the service connection
                    // sets them.
                    if (tempMessenger != null && tempReplyMessenger != null) {
                        // Message 32 carries the ids, a reply messenger and this fragment's
                        // hashCode as request id. ClientHandler calls onAllPaused2 only when reply
                        // 102 carries the same id, so allPaused changes only on the service's
                        // answer.
                        Message msg = Message.obtain(null, 32);
                        msg.replyTo = tempReplyMessenger;
                        Bundle bundle = msg.getData();
                        bundle.putLongArray("_id_list", temp);
                        bundle.putInt("_request_id", fragment.hashCode());
                        try {
                            tempMessenger.send(msg);
                        } catch (RemoteException ignored) {
                        }
                    }
                }
                if (doLogsMatter()) logI("Pausing... total " + total + " chapters, " + skipped + " skipped, " + count + " to pause");
                // Set even if no pause message was sent.
                pausing = true;
            }
        }

    } // ChapterAdapter

    /**
     * True as soon as any row's service item has status 3 or the extra5 waiting bit. Rows without
     * a service item never count.
     */
    private boolean hasActiveDownload() {
        int chapterCount = chapterAdapter.getDataCount();
        boolean active = false;
        DownloadItem downloadItem;
        for (int i = 0; i < chapterCount; ++i) {
            ChapterItem chapterItem = chapterAdapter.getItem(i);
            downloadItem = chapterItem.downloadItem;
            if (downloadItem != null) {
                if ((downloadItem.status == 3)
                        || (downloadItem.extra5 & 1)
                                != 0) {
                    active = true;
                    break;
                }
            }
        }
        return active;
    }

    /**
     * True as soon as any row lacks a stored record, lacks a service item, or has a status other
     * than 4. An empty list gives false, so resume-all then shows the all-completed toast.
     */
    private boolean hasUnfinishedDownload() {
        int chapterCount = chapterAdapter.getDataCount();
        DownloadItem downloadItem;
        boolean active = false;
        for (int i = 0; i < chapterCount; ++i) {
            ChapterItem chapterItem = chapterAdapter.getItem(i);
            downloadItem = chapterItem.downloadItem;
            if (chapterItem.comicChapter == null || downloadItem == null
                    || (downloadItem.status != 4)) {
                active = true;
                break;
            }
        }
        return active;
    }

    //
    // Download service
    //

    private Messenger replyMessenger;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Senders copy it to a local
     * first and null-check that copy.
     */
    private Messenger serviceMessenger;
    /**
     * Set when the service sends message 1. It lets onLoadEnded2 request items again after later
     * loads.
     */
    private boolean serviceReady;
    /**
     * Non-null once a bind was attempted. onLoadEnded2 uses it to bind only once, and
     * unbindDownloadService to skip when there was no bind.
     */
    private ServiceConnection serviceConnection;

    /**
     * Runs on the main looper, so callbacks can touch views directly. The weak reference lets
     * pending messages arrive after the fragment is gone without holding it.
     */
    private static class ClientHandler extends Handler {

        WeakReference<DownloadingFragment> fragmentRef;

        ClientHandler(DownloadingFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Replies are dropped once the fragment has no activity, since the handlers update
            // views.
            if (fragment.mBaseActivity == null) {
                fragment.logI("ClientHandler, the host fragment is detached from activity");
                return;
            }
            switch (msg.what) {
            case 1: {
                fragment.onDownloadServiceReady2();
                break;
            }
            case 21: {
                Bundle bundle = msg.getData();
                // The class loader is set before the parcelables are read, so DownloadItem can be
                // unparceled from the bundle.
                bundle.setClassLoader(DownloadItem.class.getClassLoader());
                ArrayList<DownloadItem> items = bundle.getParcelableArrayList("_items");
                fragment.onDownloadItemsGot2(items);
                break;
            }
            case 4: {
                Bundle bundle = msg.getData();
                bundle.setClassLoader(DownloadItem.class.getClassLoader());
                fragment.onDownloadItemInserted2((DownloadItem)bundle.getParcelable("_item"));
                break;
            }
            case 6: {
                Bundle bundle = msg.getData();
                bundle.setClassLoader(DownloadItem.class.getClassLoader());
                fragment.onDownloadItemUpdated2((DownloadItem)bundle.getParcelable("_item"));
                break;
            }
            case 102: {
                Bundle bundle = msg.getData();
                int requestId = bundle.getInt("_request_id");
                // Accepts only the pause reply whose request id matches the hashCode sent in
                // toggleAllDownloads.
                if (requestId == fragment.hashCode()) {
                    fragment.onAllPaused2();
                } else {
                    fragment.logE("Received MSG_S2C_RESPOND_PAUSE_TASKS_AND_WAIT_THEM_TO_DIE, but request id does not match");
                }
                break;
            }
            }
        }
    }

    /**
     * Binds DownloadService. On connect it creates both messengers and sends message 103 with a
     * filter keyed on this comic id. replyTo tells the service where to send its answers, which
     * ClientHandler then receives.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(mBaseActivity, DownloadService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Both messengers are created before the first send, so any reply has a handler
                // ready.
                serviceMessenger = new Messenger(service);
                replyMessenger = new Messenger(new ClientHandler(DownloadingFragment.this));
                Message msg = Message.obtain(null, 103);
                Bundle bundle = msg.getData();
                bundle.putInt("_filled_flags", 24689);
                bundle.putStringArray("_keys", new String[] { "_extra1" });
                bundle.putLong("_value0", comicId);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both makes every sender skip until a new connection sets them again.
                replyMessenger = null;
                serviceMessenger = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not running.
        mBaseActivity.bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
        );
    }

    private void unbindDownloadService() {
        if (serviceConnection != null) {
            try {
                // Exceptions from unbinding are ignored, for example when the connection is not
                // registered.
                mBaseActivity.unbindService(serviceConnection);
            } catch (Exception ignored) {
            }
            Messenger serviceMessenger2 = serviceMessenger;
            Messenger replyMessenger2 = replyMessenger;
            if (serviceMessenger2 != null && replyMessenger2 != null) {
                // Message 104 is sent with the reply messenger only when both messengers are still
                // set.
                Message msg = Message.obtain(null, 104);
                msg.replyTo = replyMessenger2;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }
        }
    }

    /**
     * Called when the service confirms the pause request. The button text is changed only outside
     * manage mode, where it shows pause or resume.
     */
    private void onAllPaused2() {
        logI("onAllPaused()");
        allPaused = true;
        if (!chapterAdapter.manageMode) {
            startButton.setText(R.string.resume_all);
        }
    }

    /**
     * Called right after resume-all sends its requests.
     */
    private void onAllResumed2() {
        logI("onAllResumed()");
        allPaused = false;
        if (!chapterAdapter.manageMode) {
            startButton.setText(R.string.pause_all);
        }
    }

    /**
     * Sends message 22 with the same filter bundle as the connect-time message 103, asking again
     * for this comic's items. Nothing is sent while either messenger is null.
     */
    private void requestDownloadItems() {
        Messenger tempMessenger = serviceMessenger;
        Messenger tempReplyMessenger = replyMessenger;
        if (tempMessenger != null && tempReplyMessenger != null) {
            Message msg = Message.obtain(null, 22);
            Bundle bundle = msg.getData();
            bundle.putInt("_filled_flags", 24689);
            bundle.putStringArray("_keys", new String[]{"_extra1"});
            bundle.putLong("_value0", comicId);
            msg.replyTo = tempReplyMessenger;
            try {
                tempMessenger.send(msg);
            } catch (RemoteException ignored) {
            }
        }
    }

    //
    // Bottom and title buttons
    //

    private void updateManageMode(boolean manage) {
        // Manage mode shows cancel, select all and a disabled delete. Leaving it shows manage,
        // pause or resume chosen by allPaused, and an enabled add-chapter button.
        if (manage) {
            manageButton.setText(R.string.cancel);
            startButton.setText(R.string.select_all);
            endButton.setText(R.string.delete);
            endButton.setEnabled(false);
            endButton.setAlpha(0.3f);
        } else {
            manageButton.setText(R.string.manage);
            if (allPaused) {
                startButton.setText(R.string.resume_all);
            } else {
                startButton.setText(R.string.pause_all);
            }
            endButton.setText(R.string.add_chapter);
            endButton.setEnabled(true);
            endButton.setAlpha(1.0f);
        }
    }

    /**
     * With nothing selected, delete is disabled. Otherwise delete shows the count, and the start
     * button reads unselect all only when every row is selected. For example, 2 of 5 shows the
     * delete count with 2 and select all, while 5 of 5 shows unselect all.
     */
    private void updateActionButtons(int selected, int total) {
        if (selected == 0) {
            startButton.setText(R.string.select_all);
            endButton.setText(R.string.delete);
            endButton.setEnabled(false);
            endButton.setAlpha(0.3f);
        } else {
            endButton.setText(getStringSafe(R.string.fmt_delete_count, selected));
            endButton.setEnabled(true);
            endButton.setAlpha(1.0f);
            if (selected < total) {
                startButton.setText(R.string.select_all);
            } else {
                startButton.setText(R.string.unselect_all);
            }

        }
    }

    /**
     * On a download item updated by the download service. Wired with {@link ClientHandler}.
     *
     * @param updatedItem item updated
     */
    private void onDownloadItemUpdated2(DownloadItem updatedItem) {
        // extra2 is used as the chapter id for finding the row.
        int pos = chapterAdapter.findPosition(updatedItem.extra2);
        if (pos != -1) {
            chapterAdapter.getItem(pos).downloadItem = updatedItem;
            chapterAdapter.notifyPayload(pos, updatedItem);
            // Status 3 means active straight away. Any other status rescans all rows with
            // hasActiveDownload. The text changes only when allPaused actually flips and the page
            // is not in manage mode.
            if (updatedItem.status == 3) {
                if (!chapterAdapter.manageMode && allPaused) {
                    startButton.setText(R.string.pause_all);
                }
                allPaused = false;
            } else {
                if (hasActiveDownload()) {
                    if (!chapterAdapter.manageMode && allPaused) {
                        startButton.setText(R.string.pause_all);
                    }
                    allPaused = false;
                } else {
                    if (!chapterAdapter.manageMode && !allPaused) {
                        startButton.setText(R.string.resume_all);
                    }
                    allPaused = true;
                }
            }
        } else {
            logE("onDownloadItemUpdated(), can not find item position for chapter id " + updatedItem.extra2);
        }
    }

    /**
     * On the download service ready, requests the download items of current comic.
     */
    void onDownloadServiceReady2() {
        logI("onDownloadServiceReady()");
        // serviceReady is set before the request, so later list loads re-request items through
        // onLoadEnded2.
        serviceReady = true;
        requestDownloadItems();
    }

    //
    // Title text update
    //

    private void updateTitleText() {
        // Counts every row and sums the size field only for rows in imageState 1. For example, 3
        // rows with two loaded at 1000 and 2000 show 3 and the formatted 3000.
        ArrayList<ChapterItem> items = chapterAdapter.getItems();
        if (items != null) {
            long size = 0;
            for (ChapterItem item : items) {
                if (item.imageState == 1) {
                    size += item.comicChapter.updateTime;
                }
            }
            downloadingTitleView.setText(
                    getStringSafe(R.string.fmt_downloading_title,
                            items.size(),
                            AppUtils.formatFileSize(size)));
        } else {
            // Without items the title shows zero chapters and a formatted size of 0.
            downloadingTitleView.setText(
                    getStringSafe(R.string.fmt_downloading_title, 0, AppUtils.formatFileSize(0L)));
        }
    }

    /**
     * The argument is the load-end reason. Reason 1 binds the service unless it is already bound;
     * otherwise items are re-requested only once the service has reported ready.
     */
    private void onLoadEnded2(int effectCount) {
        logI("onLoadEnded(), reason = " + effectCount);
        // Ignored once the view is detached, because the title and buttons are views.
        if (!mViewAttached) {
            return;
        }
        updateTitleText();
        // The first page's end binds the service if no bind was attempted yet. Other ends request
        // items again only once the service is ready; before that, onDownloadServiceReady2 makes
        // the request.
        if (effectCount == 1 && serviceConnection == null) {
            bindDownloadService();
        } else {
            if (serviceReady) {
                requestDownloadItems();
            }
        }
    }

    /**
     * On a download item inserted by the download service. Wired with {@link ClientHandler}.
     *
     * @param insertedItem item inserted
     */
    private void onDownloadItemInserted2(DownloadItem insertedItem) {
        // extra2 is used as the chapter id. The row gets the new item and a payload that redraws
        // its download state.
        int pos = chapterAdapter.findPosition(insertedItem.extra2);
        if (pos != -1) {
            chapterAdapter.getItem(pos).downloadItem = insertedItem;
            chapterAdapter.notifyPayload(pos, insertedItem);
        } else {
            logE("onDownloadItemInserted(), can not find item position for chapter id " + insertedItem.extra2);
        }
    }

    /**
     * On all history downloads of current comic got.
     *
     * @param items
     *            all download chapter items
     */
    private void onDownloadItemsGot2(ArrayList<DownloadItem> items) {
        // Attaches each reported item to its row by chapter id and logs items whose row was
        // removed.
        logI("onDownloadItemsGot(), " + items.size() + " items");
        for (DownloadItem item : items) {
            int pos = chapterAdapter.findPosition(item.extra2);
            if (pos != -1) {
                chapterAdapter.getItem(pos).downloadItem = item;
                chapterAdapter.notifyPayload(pos, item);
            } else {
                logE("onDownloadItemsGot(), can not find item position for chapter id " + item.extra2);
            }
        }
        // allPaused is derived from all rows only after every item is attached. The start button
        // text follows unless the page is in manage mode.
        if (hasActiveDownload()) {
            allPaused = false;
            if (!chapterAdapter.manageMode) {
                startButton.setText(R.string.pause_all);
            }
        } else {
            allPaused = true;
            if (!chapterAdapter.manageMode) {
                startButton.setText(R.string.resume_all);
            }
        }
        // The only place the start button is enabled, after the first item list arrives and again
        // after each later one.
        startButton.setAlpha(1.0f);
        startButton.setEnabled(true);
    }
}
