/*
 * Shows the user's downloaded comics as a list with per-comic chapter progress, an edit mode for
 * selecting and deleting entries, and a bar with storage usage. Rows are built from the download
 * history store. A DownloadClient connection opened on the first load then pushes item changes
 * that adjust each row's done-chapter count and the saved summaries. Edit mode is toggled from the
 * manage button and from the parent LibraryFragment, which gets selection counts and edit-option
 * show/hide calls back. App events reload or partly rebind rows, and the used-space figure is
 * computed off the UI thread, cached in preferences and shown while the view is attached.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brabeza.library.download.DownloadClient;
import com.brabeza.library.download.DownloadItem;
import com.tencent.wecomic.ChapterUrlFetcher;
import com.tencent.wecomic.DownloadHistoryManager;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.ComicListResponse2.ComicInfo;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as both the manage button's click listener and the editable page the parent
 * LibraryFragment drives through onEditStart, onEditEnd and onNavBackRequested.
 */
public class LibraryDownloadsFragment extends BaseFragment implements View.OnClickListener, LibraryFragment.EditablePage {
    private View downloadCountContainer;
    private TextView downloadCountView;
    private TextView manageView;

    private DownloadsAdapter adapter;

    private View diskSpaceLayout;

    /**
     * Stays null until the first loadList(1) builds and connects it; onLoadDone uses that null
     * check to choose between connecting and querying, and deleteComics calls it directly.
     */
    private DownloadClient downloadTask;

    /**
     * Time in milliseconds of the last started used-space calculation; -1 means none has run yet,
     * which lets the first non-forced request through the 10-second throttle.
     */
    private long lastCalcTime = -1;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_library_downloads2;
    }

    @Override
    protected void onFindViews(View view) {
        downloadCountContainer = view.findViewById(R.id.abl_lib_downloads);
        downloadCountView = downloadCountContainer.findViewById(R.id.tv_download_count);
        manageView = downloadCountContainer.findViewById(R.id.tv_manage);
        manageView.setOnClickListener(this);

        adapter = new DownloadsAdapter(this, view);
        adapter.setLoadMoreEnabled(true);
        // Gives every row that has an adapter position a 14dp top gap; views whose position is -1
        // (no adapter position) get no offset.
        adapter.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos >= 0) {
                    outRect.set(0, getDimension(R.dimen.dimen_14dp), 0, 0);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        });
        // Loading starts here; onLoadDone below reacts when a load completes and sets up or
        // queries the download client.
        adapter.startLoading();

        diskSpaceLayout = view.findViewById(R.id.fl_lib_download_bottom_layout);
        // show the last known used space until the new calculation is done
        long lastSize = Prefs.getLong(DOWNLOAD_USED_SPACE, -1);
        // The saved value is -1 when nothing has been stored yet, and updateDiskSpace then shows
        // the used part as "---".
        updateDiskSpace(lastSize);

        // Forced, so the throttle in calcDownloadUsedSpace never skips this first fresh
        // measurement.
        calcDownloadUsedSpace(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the service connection opened in loadList; it is null if no load ever finished.
        if (downloadTask != null) {
            downloadTask.closeConnection();
        }
    }

    /**
     * One watcher handles all five event types registered below, and each branch finds the
     * affected row by comic id and skips comics not in the list (position -1).
     */
    private EventManager.Watcher eventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventType, Object... args) {
            if (eventType == 3) {
                // A comic newly added to the downloads: the list is read again from the store.
                adapter.reload();
            } else if (eventType == 4) {
                long comicId = (long) args[0];
                int pos = adapter.findPosition(comicId);
                if (pos != -1) {
                    // Re-reads the stored record so the row shows the latest saved version before
                    // a full rebind (null payload).
                    DownloadHistoryManager.DownloadItem item = WeComicsApp.getInstance().getDataStore().getDownload(comicId);
                    if (item != null) {
                        ItemState state = adapter.getItem(pos);
                        state.comic = item;
                        onItemRefresh(state);
                        adapter.notifyPayload(pos, null);
                    }
                }
            } else if (eventType == 5) {
                calcDownloadUsedSpace(true);
            } else if (eventType == -97) {
                // The event carries fresh comic info: it is written into the stored record,
                // persisted, and copied into the row state so the FLAG_REFRESH rebind shows the
                // new update number and count.
                ComicInfo ci = (ComicInfo) args[0];
                long comicId = ci.comicId;
                int pos = adapter.findPosition(comicId);
                if (pos != -1) {
                    DownloadHistoryManager ds = WeComicsApp.getInstance().getDataStore();
                    DownloadHistoryManager.DownloadItem item = ds.getDownload(comicId);
                    if (item != null) {
                        item.comic = ci;
                        ds.persistDownloads2();
                        ItemState state = adapter.getItem(pos);
                        state.comic.comic = ci;
                    }
                    // Sent even when the store has no record, so the row still rebinds its update
                    // and count text from its current state.
                    adapter.notifyPayload(pos, FLAG_REFRESH);
                }
            } else if (eventType == 1) {
                // A full rebind makes bindData look up the reading history again and refresh the
                // read-status text for that comic.
                UserSession us = (UserSession) args[0];
                long comicId = us.userAccount.comicId;
                int pos = adapter.findPosition(comicId);
                if (pos != -1) {
                    adapter.notifyPayload(pos, null);
                }
            }
        }
    };

    @Override
    protected void onRegisterEventWatchers() {
        // The unregister list below must name the same five types and the same watcher instance,
        // or events keep arriving after the page stops watching.
        EventManager em = WeComicsApp.getInstance().getNetClient();
        em.register(3, eventListener);
        em.register(5, eventListener);
        em.register(4, eventListener);
        em.register(-97, eventListener);
        em.register(1, eventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager em = WeComicsApp.getInstance().getNetClient();
        em.unregister(3, eventListener);
        em.unregister(5, eventListener);
        em.unregister(4, eventListener);
        em.unregister(-97, eventListener);
        em.unregister(1, eventListener);
    }

    @Override
    public String getPageName() {
        return "LibraryPage";
    }

    @Override
    protected void onVisibleChanged(boolean visibleToUser) {
        // Becoming visible reports view events for visible rows not yet reported. Hiding clears
        // those flags so the next visit reports again, and it also leaves edit mode.
        if (visibleToUser) {
            adapter.reportExposure();
        } else {
            adapter.clearExposedFlags();

            adapter.onLoseFocus2();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_manage) {
            // setEditMode ignores its argument except in the empty-list guard, so this toggles
            // edit mode, and does nothing at all when the list is empty.
            adapter.setEditMode(false);
        }
    }

    @Override
    protected BaseFragment.FragmentMonitor onCreateFragmentMonitor() {
        // The page-duration report carries this page's module id and an empty referrer.
        return new BaseFragment.PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> map) {
                map.put("mod_id", "10080003");
                map.put("refer", "");
            }
        };
    }

    private void updateCountText() {
        // The count bar is hidden entirely when the list is empty and otherwise shows the number
        // of comics.
        int count = adapter.getItemCount();
        if (count == 0) {
            downloadCountContainer.setVisibility(View.GONE);
        } else {
            downloadCountContainer.setVisibility(View.VISIBLE);
            downloadCountView.setText(getStringSafe(R.string.fmt_comic_count, count));
        }
    }

    @Override
    public void onEditStart() {
        // The parent's edit-start action is mapped to select-all / select-none.
        adapter.toggleSelectAll();
    }

    @Override
    public void onEditEnd() {
        // Removes the selected rows and their stored downloads, then refreshes the count bar to
        // the smaller total.
        adapter.deleteSelected();
        updateCountText();
    }

    @Override
    public void onNavBackRequested() {
        // Back navigation only leaves edit mode here; it does not consume or block the navigation
        // itself.
        adapter.onLoseFocus2();
    }

    /**
     * Per-row state. comic is the stored download record, and doneChapters is the finished-chapter
     * count, with -1 when no summary was saved. selected marks the row in edit mode, and exposed
     * records whether a view event was already sent for it.
     */
    static class ItemState {
        DownloadHistoryManager.DownloadItem comic;
        int doneChapters;
        boolean selected;
        boolean exposed;
    }

    /**
     * Adapter over all stored downloads; every row uses one layout, and rows are refreshed by
     * integer payload flags instead of full rebinds where possible.
     */
    private class DownloadsAdapter extends BaseListAdapter<Void, ItemState, Void> implements View.OnClickListener {

        /**
         * Read by bindData and by the cover click handler, so a freshly bound or clicked row
         * follows the current mode.
         */
        private boolean editMode;

        DownloadsAdapter(Fragment bf, View container) {
            super(bf, container);
        }

        @Override
        protected <ID> boolean matchesId(ItemState item, ID id) {
            return item.comic.comic.comicId == (Long) id;
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            layouts.put(0, R.layout.item_downloads);
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            return new ItemHolder();
        }

        @Override
        protected void onLoadDone(boolean firstPage, boolean noMoreData) {
            // Reason 1 is the first load, which connects the download client; later loads query it.
            loadList(downloadTask == null ? 1 : 0);
        }

        @Override
        protected ArrayList<ItemState> loadPage(int offset, int count) {
            setPageLimit(Integer.MAX_VALUE); // load all records

            DownloadHistoryManager dm = WeComicsApp.getInstance().getDataStore();

            ArrayList<DownloadHistoryManager.DownloadItem> comicList = dm.getDownloads();
            int count0 = comicList.size();

            ArrayList<ItemState> items = new ArrayList<>(count0);
            for (int i = 0; i < count0; i++) {
                DownloadHistoryManager.DownloadItem item = comicList.get(i);
                ItemState state = new ItemState();
                state.comic = item;

                // A saved summary gives the done-chapter count at once; without one the row gets
                // -1, which bindData renders as a generic "downloading" state.
                DownloadHistoryManager.ComicSummary comicSummary = dm.getComicSummary(item.comic.comicId);
                if (comicSummary != null) {
                    state.doneChapters = comicSummary.chapterCount;
                } else {
                    state.doneChapters = -1;
                }

                items.add(state);
            }

            return items;
        }

        /**
         * Flips editMode whatever the argument; the argument only lets a call with true proceed on
         * an empty list, while a call with false on an empty list returns early. Leaving edit mode
         * clears every selection first, so no row stays selected for the next session.
         */
        void setEditMode(boolean on) {

            int size = getItemCount();

            if (size == 0 && !on) {
                Logger.debug(TAG, "Toggle edit mode on an empty or null list, skip");
                return;
            }

            // cancel all selections
            if (editMode) {
                for (int i = 0; i < size; i++) {
                    ItemState state = getItem(i);
                    if (state.selected) {
                        state.selected = false;
                        notifyPayload(i, FLAG_ITEM_UNSELECTED);
                    }
                }
            }

            // Toggled only after the selections are cleared, because the clearing loop runs only
            // while editMode is still true.
            editMode = !editMode;

            if (editMode) {
                // Every row gets the mode flag so its checker and read-status views switch without
                // a full rebind.
                notifyAllItems(FLAG_EDIT_MODE_ON);
            } else {
                notifyAllItems(FLAG_EDIT_MODE_OFF);
            }

            // Updates the manage button text and tells the parent to show or hide its edit
            // options.
            onEditModeChanged2(editMode);
        }

        @Override
        public void onClick(View view) {
            // Only the cover view has this listener; the holder stored in its tag gives the row
            // position.
            if (view.getId() == R.id.v_fg_cover) {
                if (!editMode) {
                    // un-editable mode, go download page
                    ViewHolder h = (ItemHolder) view.getTag();
                    ItemState selected = getItem(h.getPosition());
                    DownloadHistoryManager.DownloadItem downloadItem = selected.comic;

                    Bundle args = new Bundle();
                    args.putLong("_comic_id", downloadItem.comic.comicId);
                    args.putSerializable("_comic_item", downloadItem.comic);
                    // The target page gets the comic id, the serialized comic info and mode 3, and
                    // it reads these under the same keys.
                    args.putInt("_mode", 3);

                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(LibraryDownloadsFragment.this.getContext(), DownloadingFragment.class, args);

                    // Marks the current page session as having opened content from this module
                    // before the click event is sent.
                    PageEditor pe2 = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                    pe2.setModeId("10080003");
                    pe2.setContent(true);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("page_id", getPageName());
                    map.put("data_type", "content");
                    map.put("mod_id", "10080003");
                    map.put("item_type", "comic");
                    map.put("item_id", String.valueOf(selected.comic.comic.comicId));
                    // item_seq is 1-based: the first row sends "1".
                    map.put("item_seq", String.valueOf(h.getPosition() + 1));
                    map.put("session_id", "10080003");
                    BeaconWrapper.trackEventWithParams("OnClick", map);
                } else {
                    // editable mode, mark as selected
                    ItemHolder h2 = (ItemHolder) view.getTag();
                    int pos = h2.getPosition();
                    ItemState state2 = getItem(pos);
                    // The state is flipped first, and the checker is set directly so the tap shows
                    // at once; the payload keeps a later rebind of the row in agreement.
                    state2.selected = !state2.selected;

                    h2.checkerView.setSelected(state2.selected);

                    adapter.notifyPayload(pos, state2.selected ? FLAG_ITEM_SELECTED : FLAG_ITEM_UNSELECTED);
                    // The parent gets the new selected/total pair after every single tap.
                    refreshSelectionCount();
                }
            }
        }

        /**
         * Counts the selected rows first. Example: with 3 rows and 2 selected, only the unselected
         * one is set and notified. With 3 of 3 selected, all are cleared. Does nothing on an empty
         * list.
         */
        void toggleSelectAll() {

            int size = getItemCount();

            if (size == 0) {
                return;
            }

            int selectedCount = 0;
            for (int i = 0; i < size; i++) {
                ItemState state = getItem(i);
                if (state.selected) {
                    selectedCount++;
                }
            }

            // all selected, perform a select none
            if (size == selectedCount) {
                for (int i = 0; i < size; i++) {
                    ItemState state = getItem(i);
                    state.selected = false;
                    notifyPayload(i, FLAG_ITEM_UNSELECTED);
                }
            } else {
                // Only rows that change state get a payload, so already selected rows are not
                // rebound.
                for (int i = 0; i < size; i++) {
                    ItemState state = getItem(i);
                    if (!state.selected) {
                        state.selected = true;
                        notifyPayload(i, FLAG_ITEM_SELECTED);
                    }
                }
            }

            refreshSelectionCount();
        }

        /**
         * Counts the selected rows and passes the selected/total pair to the parent. With an empty
         * list it first calls setEditMode(true), which gets past the empty-list guard and flips
         * editMode.
         */
        private void refreshSelectionCount() {

            int count = getItemCount();
            int selected = 0;

            for (int i = 0; i < count; i++) {
                ItemState state = getItem(i);
                if (state.selected) {
                    selected++;
                }
            }

            if (count == 0) {
                setEditMode(true);
            }

            onSelectedCountChanged2(selected, count);
        }

        /**
         * Resets only the flags, sending nothing; reportExposure then treats every visible row as
         * new.
         */
        public void clearExposedFlags() {
            int size = getItemCount();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    getItem(i).exposed = false;
                }
            }
        }

        /**
         * Sends one view event per visible row whose exposed flag is not yet set, then sets it, so
         * each row is reported once per visible period.
         */
        public void reportExposure() {

            int[] range = new int[2];

            // Nothing is reported when no visible range can be obtained; the range is inclusive at
            // both ends.
            if (getVisibleRange(range)) {
                int firstVisiblePosition = range[0];
                int lastVisiblePosition = range[1];

                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    ItemState state = getItem(i);

                    if (!state.exposed) {
                        getItem(i).exposed = true; // exposed

                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", getPageName());
                        map.put("data_type", "content");
                        map.put("mod_id", "10080003");
                        map.put("item_type", "comic");
                        map.put("item_id", String.valueOf(state.comic.comic.comicId));
                        map.put("item_seq", String.valueOf(i + 1));
                        map.put("session_id", "10080003");

                        BeaconWrapper.trackEventWithParams("OnView", map);

                        if (Logger.debugEnabled) {
                            logE("10080003 {" + i + "} exposed");
                        }
                    }
                }
            }
        }

        /**
         * Same per-row reporting as reportExposure, fired by scrolling, but only while the
         * fragment is visible; rows scrolled into view while hidden are picked up later by
         * reportExposure.
         */
        @Override
        protected void onVisibleRangeChanged(int first, int end) {
            if (mIsVisibleToUser) {
                for (int i = first; i <= end; i++) {
                    ItemState state = getItem(i);

                    if (!state.exposed) {
                        getItem(i).exposed = true; // exposed

                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", getPageName());
                        map.put("data_type", "content");
                        map.put("mod_id", "10080003");
                        map.put("item_type", "comic");
                        map.put("item_id", String.valueOf(state.comic.comic.comicId));
                        map.put("item_seq", String.valueOf(i + 1));
                        map.put("session_id", "10080003");

                        BeaconWrapper.trackEventWithParams("OnView", map);

                        if (Logger.debugEnabled) {
                            logE("10080003 {" + i + "} exposed");
                        }
                    }
                }
            }
        }

        /**
         * Removes selected rows in place, so each removal shifts later rows down by one. rem
         * counts removals, and i - rem is the current index of original row i. Example: rows A, B,
         * C with A and B selected: i=0 removes index 0, i=1 also removes index 0 (B), i=2 reads
         * index 0 (C) and keeps it.
         */
        void deleteSelected() {
            int size = getItemCount();

            ArrayList<Long> comicIds = new ArrayList<>();

            int rem = 0;
            for (int i = 0; i < size; i++) {
                int pos = i - rem;
                ItemState state = getItem(pos);
                if (state.selected) {
                    comicIds.add(state.comic.comic.comicId);

                    removeData(pos);
                    ++rem;
                }
            }

            // Run after all removals so the parent sees the reduced total with zero selected.
            refreshSelectionCount();

            // Stored records and downloaded files are removed only after the rows are gone from
            // the list.
            deleteComics(comicIds);
        }

        /**
         * Used on page hide and back navigation: when in edit mode, setEditMode flips it off and
         * clears selections, then the count is sent to the parent.
         */
        void onLoseFocus2() {
            Logger.debug(TAG, "onLoseFocus()");
            if (editMode) {
                setEditMode(true);
                refreshSelectionCount();
            }
        }

        /**
         * Views of one download row; the full bind and the payload bind below must agree on the
         * visibility and text rules they share.
         */
        private class ItemHolder extends BaseListAdapter<Void, ItemState, Void>.ItemViewHolder {

            private ImageView checkerView;
            private ImageView iconView;
            private TextView freshnessView;
            private TextView nameView;
            private TextView updateInfoView;
            private TextView downloadInfoView;
            private TextView readStatusView;
            private View coverView;

            @Override
            public void initViews(View itemView) {
                checkerView = itemView.findViewById(R.id.iv_download_checker);
                iconView = itemView.findViewById(R.id.iv_icon);
                freshnessView = itemView.findViewById(R.id.tv_freshness);
                nameView = itemView.findViewById(R.id.tv_name);
                updateInfoView = itemView.findViewById(R.id.tv_update_info);
                downloadInfoView = itemView.findViewById(R.id.tv_download_info);
                readStatusView = itemView.findViewById(R.id.tv_read_status);
                coverView = itemView.findViewById(R.id.v_fg_cover);

                // The holder is stored as the cover's tag so the adapter's shared click listener
                // can find the row.
                coverView.setTag(this);
                coverView.setOnClickListener(DownloadsAdapter.this);
            }

            @Override
            protected void bindData(ItemState state) {
                DownloadHistoryManager.DownloadItem item = state.comic;

                int pos = getPosition();

                if (editMode) {
                    checkerView.setVisibility(View.VISIBLE);
                } else {
                    checkerView.setVisibility(View.GONE);
                }
                checkerView.setSelected(state.selected);

                // Starts as the "new" text and is replaced by the chapter-number text when the
                // user session has reading history for this comic.
                readStatusView.setText(R.string.read_status_new);
                WeComicsApp app = WeComicsApp.getInstance();
                UserSession session = app.getUserSession().findHistory(item.comic.comicId);
                if (session != null) {
                    readStatusView.setText(getStringSafe(R.string.fmt_read_to_chapter_number, session.userProfile.chapterSeqno));
                }
                if (editMode) {
                    readStatusView.setVisibility(View.GONE);
                } else {
                    readStatusView.setVisibility(View.VISIBLE);
                }

                // Cleared first so a recycled row does not keep the previous comic's cover while
                // the new one loads.
                iconView.setImageDrawable(null);
                GlideImageLoader.loadWithCallback(mBaseActivity, item.comic.squareCoverUrl, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public int getRequestId() {
                        // The request id is the row's current position, read when the loader asks.
                        return getPosition();
                    }

                    @Override
                    public void onSuccess(Bitmap resource) {
                        iconView.setImageBitmap(resource);
                    }
                });
                updateInfoView.setText(getStringSafe(R.string.fmt_chapter_updated_to, item.comic.latedSeqno));
                nameView.setText(item.comic.title);
                // The pgvCount value is shown through formatFileSize.
                freshnessView.setText(AppUtils.formatFileSize(item.comic.pgvCount));

                int chCount = state.comic.chapters.size();
                int doneCount = state.doneChapters;
                // -1 (no summary) shows a generic progress text with the downloading icon.
                // Otherwise fewer done than total chapters shows "done/total" with the icon, e.g.
                // 3 of 10. Done equal to or above the total shows the total count in grey with no
                // icon.
                if (doneCount == -1) {
                    onItemRefresh(state);
                    downloadInfoView.setText(getStringSafe(R.string.download_comics_item_overview_progress));
                    downloadInfoView.setTextColor(getColor(R.color.app_text_color_downloading));
                    Drawable iconDrawable = getDrawable(R.drawable.ic_downloading);
                    iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                    downloadInfoView.setCompoundDrawables(iconDrawable, null, null, null);
                } else {
                    if (doneCount < chCount) {
                        downloadInfoView.setText(getStringSafe(R.string.fmt_download_comics_item_overview_progress, doneCount, chCount));
                        downloadInfoView.setTextColor(getColor(R.color.app_text_color_downloading));
                        Drawable iconDrawable = getDrawable(R.drawable.ic_downloading);
                        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                        downloadInfoView.setCompoundDrawables(iconDrawable, null, null, null);
                    } else {
                        downloadInfoView.setText(getStringSafe(R.string.fmt_downloaded_count, chCount));
                        downloadInfoView.setTextColor(getColor(R.color.app_main_text_color_grey));
                        downloadInfoView.setCompoundDrawables(null, null, null, null);
                    }
                }
            }


            @Override
            protected void bindPayloads(ItemState state, List payloads) {
                DownloadHistoryManager.DownloadItem item = state.comic;

                for (Object obj : payloads) {

                    if (obj instanceof Integer) {

                        Integer value = (Integer) obj;

                        // Same progress rules as bindData, except that -1 gets no separate
                        // handling here.
                        if (value == FLAG_DL_PROGRESS) {
                            int chCount = item.chapters.size();
                            int doneCount = state.doneChapters;
                            if (doneCount < chCount) {
                                downloadInfoView.setText(getStringSafe(R.string.fmt_download_comics_item_overview_progress, doneCount, chCount));
                                downloadInfoView.setTextColor(getColor(R.color.app_text_color_downloading));
                                Drawable iconDrawable = getDrawable(R.drawable.ic_downloading);
                                iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                                downloadInfoView.setCompoundDrawables(iconDrawable, null, null, null);
                            } else {
                                downloadInfoView.setText(getStringSafe(R.string.fmt_downloaded_count, chCount));
                                downloadInfoView.setTextColor(getColor(R.color.app_main_text_color_grey));
                                downloadInfoView.setCompoundDrawables(null, null, null, null);
                            }
                        } else if (value == FLAG_REFRESH) {
                            // Only the two views fed by the refreshed comic info are updated.
                            updateInfoView.setText(getStringSafe(R.string.fmt_chapter_updated_to, item.comic.latedSeqno));
                            freshnessView.setText(AppUtils.formatFileSize(item.comic.pgvCount));
                        } else if (value == FLAG_EDIT_MODE_ON) {
                            checkerView.setVisibility(View.VISIBLE);
                            readStatusView.setVisibility(View.GONE);
                        } else if (value == FLAG_EDIT_MODE_OFF) {
                            checkerView.setVisibility(View.GONE);
                            readStatusView.setVisibility(View.VISIBLE);
                        } else if (value == FLAG_ITEM_SELECTED) {
                            this.checkerView.setSelected(true);
                        } else if (value == FLAG_ITEM_UNSELECTED) {
                            this.checkerView.setSelected(false);
                        }
                    }
                }
            }
        }
    }

    static void onItemRefresh(ItemState itemState) {}

    @Override
    public boolean isRootPage() {
        return true;
    }

    /**
     * Notifies the parent page that the number of selected items has changed so that
     * it can update its UI accordingly
     *
     * @param selectedCount selected item count
     * @param total         total item count
     */
    void onSelectedCountChanged2(int selectedCount, int total) {
        // Only a LibraryFragment parent is handled; with no parent the count change is just
        // logged.
        LibraryFragment parent = (LibraryFragment) getParentFragment();
        if (parent != null) {
            parent.updateSelectionUi(selectedCount, total);
        } else {
            Logger.warn(TAG, "onSelectedCountChanged(), null target fragment, expecting LibraryFragment");
        }
    }

    /**
     * The manage button reads "cancel" while editing and "manage" otherwise, and the parent's edit
     * options follow the same mode.
     */
    void onEditModeChanged2(boolean editMode) {
        if (editMode) {
            manageView.setText(R.string.cancel);
        } else {
            manageView.setText(R.string.manage);
        }

        // edit options
        LibraryFragment disp = (LibraryFragment) getParentFragment();
        // Without a parent only the button text changes, and a warning is logged.
        if (disp != null) {
            if (editMode) {
                disp.showEditOptions();
            } else {
                disp.hideEditOptions();
            }
        } else {
            Logger.warn(TAG, "onEditModeChanged(), null target fragment, expecting LibraryFragment");
        }
    }

    /**
     * For each comic it drops the saved summary and the download record and marks the comic as
     * removed in the chapter URL fetcher. The store is persisted once after the loop, then the
     * download client is asked to delete the matching items.
     */
    void deleteComics(ArrayList<Long> comicList) {
        DownloadHistoryManager dm = WeComicsApp.getInstance().getDataStore();
        ChapterUrlFetcher cf = ChapterUrlFetcher.getInstance();

        for (Long comicId : comicList) {
            dm.deleteComicSummary(comicId);
            dm.removeDownload(comicId);
            cf.setRemovedByComicId(comicId);
        }

        // A single persist covers all removals instead of one per comic.
        dm.persistDownloads2();

        // Items are matched by their "_extra1" field against the array of removed comic ids.
        String[] names = new String[]{"_extra1"};
        Object[] values = new Object[]{AppUtils.toLongArray(comicList)};
        downloadTask.delete2(new DownloadClient.QueryArgs(names, values, 1), new DownloadClient.DeleteListener() {
            @Override
            public void onResult(boolean ok, ArrayList<DownloadItem> items) {
                // The used space is recomputed (forced) whether the delete succeeded or not.
                calcDownloadUsedSpace(true);
            }
        });
    }

    /**
     * Flag 1 builds and connects the download client; any other value runs a query, but only if
     * the service is already ready. Both paths do nothing once the view is detached, and the count
     * bar is refreshed first in either case.
     */
    private void loadList(int flag) {
        logI("onLoadListEnd(), reason = " + flag);
        if (!mViewAttached) {
            return;
        }

        updateCountText();

        // The client's listener stays active for the client's lifetime, and onDestroy closes it.
        if (flag == 1) {
            DownloadClient.Builder builder = new DownloadClient.Builder(mBaseActivity);
            builder.setIdentifier(getLogTag());
            // Each service callback goes to its handler: changed items update the done counts,
            // added ones are reported, removed ones lower the counts.
            builder.setQuery(
                    new DownloadClient.QueryArgs(
                            null,
                            null,
                            4209
                    ),
                    new DownloadClient.EmptyItemListener() {
                        // Each service callback goes to its handler below: changed items update
                        // the done counts, added items are reported, and removed items lower the
                        // counts.
                        @Override
                        public void onItemChanged(DownloadItem item) {
                            onDownloadItemUpdated(item);
                        }

                        @Override
                        public void onItemAdded(DownloadItem item) {
                            onDownloadItemInserted(item);
                        }

                        @Override
                        public void onItemRemoved(DownloadItem item) {
                            onDownloadItemDeleted(item);
                        }
                    }
            );
            downloadTask = builder.build();
            // Connected with a null argument.
            downloadTask.startConnection2(null);
        } else if (downloadTask.isServiceReady()) {

            // On later loads the whole result set is used to recount done chapters per comic; a
            // failed query leaves the rows as they are.
            downloadTask.query2(
                    new DownloadClient.QueryArgs(
                            null,
                            null,
                            113
                    ),
                    new DownloadClient.QueryListener() {
                        @Override
                        public void onResult(boolean ok, ArrayList<DownloadItem> items) {
                            if (ok) {
                                syncDoneChapters(items);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Reports an added download item with its comic and chapter ids; the status is "2" when some
     * bytes were already downloaded and "1" otherwise.
     */
    private void onDownloadItemInserted(DownloadItem item) {
        HashMap<String, String> map = new HashMap<>();
        map.put("comic_id", String.valueOf(item.extra1));
        map.put("chapter_id", String.valueOf(item.extra2));
        if (item.totalDownloaded > 0) {
            map.put("status", "2");
        } else {
            map.put("status", "1");
        }
        BeaconWrapper.trackEventWithParams("10067", map);
    }

    /**
     * Only removals with status 4 change counts. Both the saved summary and the row are lowered by
     * one but never below zero, and a found row is always redrawn with the progress payload.
     */
    private void onDownloadItemDeleted(DownloadItem item) {
        // update number of done chapters
        long comicId = item.extra1;

        // a deleted done chapter lowers the saved done-chapter count
        if (item.status == 4) {
            DownloadHistoryManager dm = WeComicsApp.getInstance().getDataStore();
            DownloadHistoryManager.ComicSummary summary = dm.getComicSummary(comicId);
            // A missing summary or a zero count is left untouched, so the saved value never goes
            // negative.
            if (summary != null && summary.chapterCount > 0) {
                --summary.chapterCount;
                dm.saveComicSummary(comicId, summary);
            }
        }

        int pos = adapter.findPosition(comicId);
        if (pos != -1) {
            ItemState state = adapter.getItem(pos);
            if (item.status == 4) {
                // A row at 0 or -1 is not lowered; the mismatch is only logged.
                if (state.doneChapters > 0) {
                    state.doneChapters--;
                } else {
                    Logger.warn(TAG, "onDownloadItemDeleted(), done chapter count = " + state.doneChapters);
                }
            }
            adapter.notifyPayload(pos, FLAG_DL_PROGRESS);
        } else {
            Logger.warn(TAG, "onDownloadItemDeleted(), can not find item position for comic " + comicId);
        }
    }

    /**
     * Posted to the UI thread by calcDownloadUsedSpace. It saves and shows the measured size only
     * while the view is attached, so a result arriving after detach is dropped, including the
     * preference write.
     */
    private class DiskUsageUpdater implements Runnable {
        long bytesUsed;

        DiskUsageUpdater(long bytesUsed) {
            this.bytesUsed = bytesUsed;
        }

        @Override
        public void run() {
            if (mViewAttached) {
                Prefs.putLong(DOWNLOAD_USED_SPACE, bytesUsed);
                updateDiskSpace(bytesUsed);
            }
        }
    }

    /**
     * A status-4 update counts one more finished chapter for its comic and saves the new count as
     * the comic's summary. It then asks for a throttled space recalculation and sends a tracking
     * event; statuses 2, 5 and 6 are sent with the status as err_code.
     */
    private void onDownloadItemUpdated(DownloadItem item) {
        if (item.status == 4) {
            long comicId = item.extra1;
            int pos = adapter.findPosition(comicId);
            if (pos != -1) {
                ItemState state = adapter.getItem(pos);
                // -1 (no summary) is first raised to 0, so the first finished chapter gives 1; 2
                // becomes 3.
                state.doneChapters = Math.max(state.doneChapters, 0) + 1;

                adapter.notifyPayload(pos, FLAG_DL_PROGRESS);

                // A new summary holding only the row's count replaces the saved one.
                DownloadHistoryManager dm = WeComicsApp.getInstance().getDataStore();
                DownloadHistoryManager.ComicSummary summary = new DownloadHistoryManager.ComicSummary();
                summary.chapterCount = state.doneChapters;
                dm.saveComicSummary(comicId, summary);
            } else {
                Logger.warn(TAG, "onDownloadItemUpdated(), download done, but can not find item position for comic " + item.extra1);
            }

            // update used space
            calcDownloadUsedSpace(false);
        }

        // Status 4 goes to the else-if branch, so each update sends at most one event.
        if (item.status == 2 || item.status == 6 || item.status == 5) {
            HashMap<String, String> map = new HashMap<>();
            map.put("comic_id", String.valueOf(item.extra1));
            map.put("chapter_id", String.valueOf(item.extra2));
            map.put("status", "1");
            map.put("err_code", String.valueOf(item.status));
            BeaconWrapper.trackEventWithParams("10068", map);
        } else if (item.status == 4) {
            HashMap<String, String> map = new HashMap<>();
            map.put("comic_id", String.valueOf(item.extra1));
            map.put("chapter_id", String.valueOf(item.extra2));
            map.put("status", "2");
            BeaconWrapper.trackEventWithParams("10068", map);
        }
    }

    /**
     * The progress bar shows how full the whole external storage is, while the first text shows
     * the bytes used by downloads alone; both texts are skipped in favour of a "not available"
     * message when storage figures are missing or inconsistent.
     */
    private void updateDiskSpace(long bytesUsed) {
        if (!mViewAttached) {
            return;
        }

        ProgressBar progressBar = diskSpaceLayout.findViewById(R.id.pb_disk_space);
        TextView tx1 = diskSpaceLayout.findViewById(R.id.tv_used_space);
        TextView tx2 = diskSpaceLayout.findViewById(R.id.tv_available_space);

        // Index 0 holds total bytes and index 1 available bytes.
        long[] storage = AppUtils.getExternalStorageSpace();
        long total = storage[0];
        long availBytes = storage[1];
        if (availBytes > 0 && total > 0 && total > availBytes) {
            double usedBytes = total - availBytes;
            // Used fraction in ten-thousandths. Example: total 64 GB with 16 GB free gives 48/64 =
            // 0.75, progress 7500.
            progressBar.setProgress(Math.round((float) (usedBytes / total * 10_000.0)));
            // A negative byte count (no saved measurement yet) is shown as "---".
            tx1.setText(getStringSafe(R.string.fmt_used_disk_space, bytesUsed >= 0 ? AppUtils.formatFileSize(bytesUsed) : "---"));
            tx2.setText(getStringSafe(R.string.fmt_available_disk_space, AppUtils.formatFileSize(availBytes)));
        } else {
            tx1.setText(getStringSafe(R.string.disk_not_available));
            tx2.setText("");
        }
    }

    /**
     * Recounts finished (status 4) items per comic from the full query result and writes any
     * changed count to the row and to its saved summary.
     */
    private void syncDoneChapters(ArrayList<DownloadItem> items) {

        Logger.debug(TAG, "onDownloadItemsGot(), " + items.size() + " items");

        // a comicId to done-chapter-count map
        androidx.collection.LongSparseArray<Integer> doneChapterCounter = new androidx.collection.LongSparseArray<>();
        // Example: four items for comic 7, three with status 4, give a count of 3; other statuses
        // add nothing.
        for (DownloadItem item : items) {
            long comicId = item.extra1;
            if (item.status == 4) {
                Integer val = doneChapterCounter.get(comicId);
                if (val != null) {
                    val = val + 1;
                    doneChapterCounter.put(comicId, val);
                } else {
                    doneChapterCounter.put(comicId, 1);
                }
            }
        }

        DownloadHistoryManager dm = WeComicsApp.getInstance().getDataStore();
        int count = adapter.getItemCount();
        // Every row is checked, so comics missing from the result fall to 0 and also replace a -1
        // from a missing summary.
        if (count > 0) {

            for (int i = 0; i < count; i++) {

                ItemState state = adapter.getItem(i);
                long comicId = state.comic.comic.comicId;
                Integer nullableInt = doneChapterCounter.get(comicId);
                int doneChData;

                // no done chapter of this comic in the download list
                if (nullableInt != null) {
                    doneChData = nullableInt;
                } else {
                    doneChData = 0;
                }

                // Unchanged rows are neither rebound nor saved again.
                if (state.doneChapters != doneChData) {
                    if (Logger.debugEnabled) {
                        Log.i(TAG, "Number of done chapters of comic " + comicId + " has changed, old = " + state.doneChapters + ", now = " + doneChData);
                    }
                    state.doneChapters = doneChData;
                    adapter.notifyPayload(i, FLAG_DL_PROGRESS);
                    DownloadHistoryManager.ComicSummary comicSummary = new DownloadHistoryManager.ComicSummary();
                    comicSummary.chapterCount = doneChData;
                    dm.saveComicSummary(comicId, comicSummary);
                } else {
                    if (Logger.debugEnabled) {
                        Log.i(TAG, "Number of done chapters of comic " + comicId + " has not changed");
                    }
                }
            }
        }
    }

    /**
     * Payload flags for bindPayloads; they must stay distinct because each value selects exactly
     * one branch there.
     */
    private static final int FLAG_EDIT_MODE_ON = 11;
    private static final int FLAG_EDIT_MODE_OFF = 12;
    private static final int FLAG_ITEM_SELECTED = 2;
    private static final int FLAG_ITEM_UNSELECTED = 3;
    private static final int FLAG_DL_PROGRESS = 21;
    private static final int FLAG_REFRESH = 22;

    /**
     * Preference key holding the last measured download size in bytes, shown at start before a new
     * measurement finishes.
     */
    private static final String DOWNLOAD_USED_SPACE = "wc_dl_bytes";

    private static final String TAG = "LibraryDownloads";

    /**
     * A non-forced call made within 10 seconds of the last started one is skipped; e.g. a request
     * 5 s after the last start does nothing, one 12 s after runs. Forced calls always run.
     */
    private void calcDownloadUsedSpace(final boolean force) {

        long nowMs = System.currentTimeMillis();

        if (!force && lastCalcTime != -1 && nowMs - lastCalcTime < 10_000L) {
            return;
        }

        if (Logger.debugEnabled) {
            logI("calcDownloadUsedSpaceInBackground() now.");
        }

        // Set before the work is queued, so requests arriving while a measurement is still running
        // are also throttled.
        lastCalcTime = nowMs;

        // The directory walk runs on the shared executor so a large download folder does not block
        // the UI thread.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                DownloadHistoryManager dhm = WeComicsApp.getInstance().getDataStore();
                File dlDir = dhm.getDownloadDir();
                // With no download directory nothing is measured and the shown value stays as it
                // was.
                if (dlDir != null) {
                    long ms0 = System.currentTimeMillis();
                    long size = IoUtils.directorySize(dlDir);
                    long ms1 = System.currentTimeMillis();

                    logI(dlDir + " takes up " + size + " bytes, cost " + (ms1 - ms0) + " ms");

                    // The result is handed back to the UI thread only if the activity is still
                    // set; the updater checks the view again there.
                    if (mBaseActivity != null) {
                        mBaseActivity.runOnUiThread(new DiskUsageUpdater(size));
                    }
                }
            }
        });
    }
}
