/*
 * Shows the reader's history as a paged list inside a parent LibraryFragment, with an edit mode
 * for selecting and deleting entries. HistoryAdapter picks its data source from syncState. Guests
 * and users whose history was synced before get the local ReadHistoryManager list as one page.
 * Users never synced page through the server; after the last page they are saved locally, the
 * state is recomputed and the list reloads from the local copy. Event watchers keep rows current:
 * account events reload or clear, a history change moves the comic to the top, and a comic update
 * refreshes its info. Deletion runs as a background task whose result edits the local store, the
 * list and the header count.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistoryManager;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.PullToRefreshLoadingBar;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.config.Logger;
import app.net.request.RequestBuilder;
import app.net.request.HttpCall;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The EditablePage callbacks lead into the adapter: onEditStart selects all, onEditEnd deletes the
 * selection, and onNavBackRequested leaves edit mode.
 */
public class LibraryHistoryFragment extends BaseFragment implements View.OnClickListener, LibraryFragment.EditablePage {
    private View headerView;
    private TextView manageButton;
    private TextView countText;
    /**
     * Created in onFindViews; the watchers and callbacks below dereference it, so they rely on the
     * views having been found first.
     */
    private HistoryAdapter adapter;

    // Account events: 100 and 102 reload the list, 101 clears it
    private EventManager.Watcher mainEventWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            switch (eventId) {
                case 100:
                case 102:
                    // clearData and updateSyncState come before reload because loadPage branches
                    // on syncState, so the reload reads from the source that matches the new
                    // account state.
                    adapter.clearData();
                    adapter.updateSyncState();
                    adapter.reload();
                    break;
                case 101:
                    adapter.updateSyncState();
                    adapter.clearData();
                    // Zeroing the count before updateCountView makes the header hide instead of
                    // showing a stale number.
                    adapter.totalCount = 0;
                    updateCountView();
                    break;
            }
        }
    };

    /**
     * Registered for event 1. params[0] is a UserSession whose userAccount holds the comic and
     * whose userProfile holds the chapter reached.
     */
    private EventManager.Watcher historyChangedWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            Logger.debug("LibraryHistory", "Histories changed");
            UserSession session = (UserSession) params[0];
            ComicListResponse2.ComicInfo comicInfo = session.userAccount;
            ReadHistoryResponse.ReadHistoryItem item = session.userProfile;
            long chapterId = item.chapterId;
            int chapterNo = item.chapterSeqno;
            long comicId = comicInfo.comicId;
            // findPosition matches rows through matchesId, that is by comic id, so at most the
            // first row with that comic is updated.
            int pos = adapter.findPosition(comicId);
            Logger.debug("LibraryHistory", "Finding comics " + comicId + ", found pos = " + pos);
            if (pos != -1) {
                HistoryItem historyItem = adapter.getData(pos);
                // The chapter fields are written into the row's own session, so a later full
                // rebind of this row shows the new chapter too.
                historyItem.session.userProfile.chapterId = chapterId;
                historyItem.session.userProfile.chapterSeqno = chapterNo;
                // A comic found at, say, position 3 is removed and reinserted at 0, so the most
                // recently read comic heads the list. If it is already at 0, only its read-info
                // text is rebound through a ChapterHolder payload.
                if (pos != 0) {
                    adapter.removeData(pos);
                    adapter.insertData(historyItem, 0);
                } else {
                    adapter.notifyPayload(0, new ChapterHolder(chapterNo));
                }
            } else {
                // A comic not in the list gets a new row at the top. Only this branch raises
                // totalCount, since a moved row is already counted.
                HistoryItem historyItem = new HistoryItem();
                historyItem.session = session;
                adapter.insertData(historyItem, 0);
                ++adapter.totalCount;
                updateCountView();
            }
        }
    };

    /**
     * Registered for event -97 with the new ComicInfo in params[0]. Comics with no row here are
     * ignored completely, including their local store entry, because the store lookup sits inside
     * the pos != -1 branch.
     */
    private EventManager.Watcher comicUpdateWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            ComicListResponse2.ComicInfo upComic = (ComicListResponse2.ComicInfo) params[0];
            long comicId = upComic.comicId;
            int pos = adapter.findPosition(comicId);
            if (pos != -1) {
                HistoryItem item = adapter.getData(pos);
                UserSession session = item.session;
                session.userAccount = upComic;
                ReadHistoryManager userSession = WeComicsApp.getInstance().getUserSession();
                // The stored session is a separate lookup, so the stored copy is updated and
                // persisted only when ReadHistoryManager has the comic.
                UserSession sess = userSession.findHistory(comicId);
                if (sess != null) {
                    sess.userAccount = upComic;
                    userSession.persistHistories();
                }
                // Payload 13 rebinds only the update-info and popularity texts from the new
                // userAccount; the cover and title are not redrawn.
                adapter.notifyPayload(pos, Integer.valueOf(13));
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.f_library_history2;
    }

    /**
     * Watchers and load callbacks call this even when no view is attached, so the header is
     * touched only while mViewAttached is set. A count of 0 hides the whole header. A count of 7
     * shows the count text formatted with 7.
     */
    private void updateCountView() {
        if (mViewAttached) {
            if (adapter.totalCount == 0) {
                headerView.setVisibility(View.GONE);
            } else {
                countText.setText(getStringSafe(R.string.fmt_comic_count, adapter.totalCount));
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point used by HistoryAdapter.onLoadDone, so the header follows every finished page
     * load.
     */
    void refresh() {
        updateCountView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_manage:
                // Not forced, so tapping manage on an empty list does nothing instead of entering
                // edit mode.
                adapter.toggleEditMode(false);
                break;
        }
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> reportParams) {
                // The same mod_id is used by every exposure and click report in this file.
                reportParams.put("mod_id", "10080002");
                reportParams.put("refer", "");
            }
        };
    }

    @Override
    protected void onFindViews(View view) {
        headerView = view.findViewById(R.id.abl_lib_history);
        countText = headerView.findViewById(R.id.tv_read_history_count);
        manageButton = headerView.findViewById(R.id.tv_manage);
        manageButton.setOnClickListener(this);
        View historyList = view.findViewById(R.id.history_list);
        adapter = new HistoryAdapter(this, historyList);
        // Every view with an adapter position gets a 14dp top gap. Views whose
        // getChildAdapterPosition is RecyclerView.NO_POSITION (-1), such as ones being removed,
        // get no offset.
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
        // Load-more is turned on before startLoading so the first load can page. The count view
        // then runs with the initial totalCount of 0, which hides the header until a load
        // finishes.
        adapter.setLoadMoreEnabled(true);
        adapter.startLoading();
        updateCountView();
    }

    @Override
    protected void onRegisterEventWatchers() {
        // The EventManager comes from getNetClient. Each id registered here must be unregistered
        // with the same watcher below, or the watcher outlives the view.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(100, mainEventWatcher);
        eventManager.register(101, mainEventWatcher);
        eventManager.register(102, mainEventWatcher);
        eventManager.register(1, historyChangedWatcher);
        eventManager.register(-97, comicUpdateWatcher);
    }

    @Override
    public void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(100, mainEventWatcher);
        eventManager.unregister(101, mainEventWatcher);
        eventManager.unregister(102, mainEventWatcher);
        eventManager.unregister(1, historyChangedWatcher);
        eventManager.unregister(-97, comicUpdateWatcher);
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            // Becoming visible reports rows already on screen, which onVisibleRangeChanged skips
            // while mIsVisibleToUser is false.
            adapter.reportVisibleExposure();
        } else {
            // Clearing the exposed flags on hide means each row is reported once per visible
            // period. onLoseFocus also leaves edit mode so the selection does not survive leaving
            // the page.
            adapter.resetExposedFlags();
            adapter.onLoseFocus();
        }
    }

    /**
     * One list row. selected is used only in edit mode; exposed stops a row from being reported
     * twice while the page stays visible.
     */
    static class HistoryItem {
        UserSession session;
        boolean selected;
        boolean exposed;
    }

    /**
     * A payload type for a changed chapter number. bindPayloads tells it apart from the Integer
     * state payloads by its class.
     */
    static class ChapterHolder {
        private int chapterNumber;

        ChapterHolder(int chapterNumber) {
            this.chapterNumber = chapterNumber;
        }

        int getChapterNumber() {
            return chapterNumber;
        }
    }

    @Override
    public void onEditStart() {
        adapter.toggleSelectAll();
    }

    @Override
    public void onNavBackRequested() {
        adapter.onLoseFocus();
    }

    /**
     * Holds list state that the fragment reads directly. totalCount is the number reported by the
     * server or the size of the local history list, not the number of rows loaded so far, so
     * during server paging it can exceed getDataCount.
     */
    class HistoryAdapter extends BaseListAdapter<Void, HistoryItem, Void> implements View.OnClickListener {
        private int totalCount;
        private boolean editMode;
        // 1: guest, 2: history already synced with server, 3: never synced
        int syncState;

        /**
         * syncState is set before any load so the first loadPage call already knows which source
         * to read.
         */
        HistoryAdapter(Fragment fragment, View refreshLayout) {
            super(fragment, refreshLayout);
            updateSyncState();
        }

        /**
         * Counts selected rows and reports them to the parent; for example 2 of 5 selected gives
         * notifySelectedCount(2, 5). If deletions emptied the list while in edit mode, edit mode
         * is forced off first, since the non-forced toggle skips empty lists.
         */
        private void updateSelectedCount() {
            int cnt = 0;
            int total = getDataCount();
            for (int i = 0; i < total; i++) {
                HistoryItem item = getData(i);
                if (item.selected) {
                    ++cnt;
                }
            }
            if (total == 0 && editMode) {
                toggleEditMode(true);
            }
            notifySelectedCount(cnt, total);
        }

        @Override
        protected void onLoadDone(boolean loaded, boolean isEnd) {
            LibraryHistoryFragment.this.refresh();
            if (syncState == 3 && isEnd) {
                Logger.debug("LibraryHistory", "Fetched all the historically read comics, persist them all");
                ReadHistoryManager userSession = WeComicsApp.getInstance().getUserSession();
                int total = getDataCount();
                int n = 0;
                for (int i = 0; i < total; ++i) {
                    HistoryItem item = getData(i);
                    UserSession history = item.session;
                    // Comics already in the local store are skipped, so existing entries are not
                    // added a second time. n counts only the new additions.
                    if (userSession.findHistory(history.userAccount.comicId) == null) {
                        userSession.addHistory(history, true);
                        ++n;
                    }
                }
                // createDataFile runs before the posted updateSyncState, which reads hasDataFile
                // to choose between states 2 and 3.
                userSession.createDataFile();
                Logger.debug("LibraryHistory", n + " newly synced comics items");
                // Histories are written out only when at least one comic was added.
                if (n > 0) {
                    userSession.persistHistories();
                }
                View view = getView();
                if (view != null) {
                    // The reload is posted to the view's message queue, so it starts after this
                    // load callback has returned rather than inside it. With no view, nothing is
                    // reloaded.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSyncState();
                            reload();
                        }
                    });
                }
            }
        }

        /**
         * Clears every row's exposed flag so the next visible period reports them again.
         */
        public void resetExposedFlags() {
            int total = getDataCount();
            if (total > 0) {
                for (int i = 0; i < total; i++) {
                    HistoryItem item = getData(i);
                    item.exposed = false;
                }
            }
        }

        /**
         * Collects comic ids of selected rows in list order. Rows are not removed here;
         * deleteHistory removes them only after its task reports success. An empty selection still
         * starts the task, with an empty id list.
         */
        void deleteSelected() {
            int total = getDataCount();
            ArrayList<Long> deleted = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                HistoryItem item = getData(i);
                if (item.selected) {
                    deleted.add(item.session.userAccount.comicId);
                }
            }
            deleteHistory(deleted);
        }

        /**
         * Leaves edit mode by force, so it works even on an empty list; the selections are cleared
         * first. The recount then reports 0 selected to the parent.
         */
        void onLoseFocus() {
            Logger.debug("LibraryHistory", "onLoseFocus()");
            if (editMode) {
                toggleEditMode(true);
                updateSelectedCount();
            }
        }

        /**
         * getVisibleRange fills the array with the first and last visible positions. Each
         * unexposed row in that range is flagged and sends one OnView event. item_seq is 1-based,
         * so row 0 reports "1". Positions where getData returns null are skipped.
         */
        public void reportVisibleExposure() {
            int[] lastScale = new int[2];
            if (getVisibleRange(lastScale)) {
                int startPos = lastScale[0];
                int endPos = lastScale[1];
                for (int i = startPos; i <= endPos; i++) {
                    HistoryItem historyItem = getData(i);
                    if (historyItem != null && !historyItem.exposed) {
                        historyItem.exposed = true;
                        HashMap<String, String> exposeParams = new HashMap<>();
                        exposeParams.put("page_id", getPageName());
                        exposeParams.put("data_type", "content");
                        exposeParams.put("mod_id", "10080002");
                        exposeParams.put("item_type", "comic");
                        exposeParams.put("item_id", String.valueOf(historyItem.session.userAccount.comicId));
                        exposeParams.put("item_seq", String.valueOf(i + 1));
                        exposeParams.put("session_id", "10080002");
                        BeaconWrapper.trackEventWithParams("OnView", exposeParams);
                        if (Logger.enabled) {
                            logE("10080002 {" + i + "} exposed");
                        }
                    }
                }
            }
        }

        /**
         * An empty list does nothing. If every row is selected, all are deselected with payload 3.
         * Otherwise only the unselected rows get payload 2, so 1 of 4 selected becomes 4 of 4 with
         * three rebinds.
         */
        void toggleSelectAll() {
            int total = getDataCount();
            if (total == 0) return;
            int i;
            int cnt = 0;
            for (i = 0; i < total; i++) {
                HistoryItem item = getData(i);
                if (item.selected) {
                    cnt++;
                }
            }
            if (total == cnt) {
                for (i = 0; i < total; i++) {
                    HistoryItem item = getData(i);
                    item.selected = false;
                    notifyPayload(i, Integer.valueOf(3));
                }
            } else {
                for (i = 0; i < total; i++) {
                    HistoryItem item = getData(i);
                    if (!item.selected) {
                        item.selected = true;
                        notifyPayload(i, Integer.valueOf(2));
                    }
                }
            }
            updateSelectedCount();
        }

        /**
         * Without a current user the state is 1, whatever local data exists. With a user,
         * hasDataFile alone decides between 2 and 3.
         */
        void updateSyncState() {
            if (WeComicsApp.getInstance().getCurrentUser() == null) {
                this.syncState = 1;
            } else {
                this.syncState = WeComicsApp.getInstance().getUserSession().hasDataFile() ? 2 : 3;
            }
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            return new ViewHolder();
        }

        /**
         * force lets callers leave edit mode even when the list is empty. The non-forced manage
         * button skips empty lists. When leaving, selections are cleared with payload 3 before the
         * flag flips.
         */
        void toggleEditMode(boolean force) {
            int total = getDataCount();
            if (total == 0 && !force) {
                Logger.debug("LibraryHistory", "Toggle edit mode on an empty or null list, skip");
                return;
            }
            if (editMode) {
                for (int i = 0; i < total; i++) {
                    HistoryItem item = getData(i);
                    if (item.selected) {
                        item.selected = false;
                        notifyPayload(i, Integer.valueOf(3));
                    }
                }
            }
            editMode = !editMode;
            if (editMode) {
                // Load-more is off while in edit mode, so no new rows are paged in while the user
                // selects. Leaving turns it back on, and the full rebind plus payload 12 restores
                // normal-mode row views.
                setLoadMoreEnabled(false);
                notifyAllItems(Integer.valueOf(11));
            } else {
                setLoadMoreEnabled(true);
                notifyDataSetChanged();
                notifyAllItems(Integer.valueOf(12));
            }
            // The fragment then switches the manage button label and shows or hides the parent's
            // edit options.
            setEditMode(editMode);
        }

        @Override
        protected void registerLayouts(SparseIntArray layoutResId) {
            // A single view type, 0, for every row.
            layoutResId.put(0, R.layout.item_history);
        }

        @Override
        protected <ID> boolean matchesId(HistoryItem item, ID id) {
            // The id is cast to Long and unboxed before comparing, so callers must pass a Long
            // comic id; any other type throws ClassCastException.
            Long userId = (Long) id;
            return item.session.userAccount.comicId == userId;
        }

        @Override
        public void onClick(View view) {
            // The holder comes from the tag set in initViews. A position of -1 means the holder no
            // longer maps to a row, and the click is dropped.
            ViewHolder holder = (ViewHolder) view.getTag();
            int pos = holder.getItemPosition();
            if (pos == -1) return;
            HistoryItem item = getData(pos);
            UserSession userSession = item.session;
            switch (view.getId()) {
                // Only clickable in edit mode (see bindData). It flips this row's selection, sets
                // the checker directly, queues payload 2 or 3, and reports the new count.
                case R.id.v_fg_item_layout:
                    item.selected = !item.selected;
                    holder.checkerView.setSelected(item.selected);
                    adapter.notifyPayload(pos, Integer.valueOf(item.selected ? 2 : 3));
                    updateSelectedCount();
                    break;
                case R.id.tv_continue:
                    // Outside edit mode this reports an OnClick event with sub_mod_id 102 and a
                    // 1-based item_seq before the network check, so the click is counted even
                    // offline.
                    if (editMode) return;
                    HashMap<String, String> continueParams = new HashMap<>();
                    continueParams.put("page_id", getPageName());
                    continueParams.put("data_type", "content");
                    continueParams.put("mod_id", "10080002");
                    continueParams.put("sub_mod_id", "102");
                    continueParams.put("item_type", "comic");
                    continueParams.put("item_id", String.valueOf(userSession.userAccount.comicId));
                    continueParams.put("item_seq", String.valueOf(pos + 1));
                    continueParams.put("session_id", "10080002");
                    BeaconWrapper.trackEventWithParams("OnClick", continueParams);
                    if (AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                        PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                        pageEditor.setModeId("10080002");
                        pageEditor.setContent(true);
                        Bundle args = new Bundle();
                        // The chapter loader gets mode 2 plus the comic id, chapter id and chapter
                        // number from this row's session.
                        args.putInt("_mode", 2);
                        args.putLong("_comic_id", userSession.userAccount.comicId);
                        args.putLong("_chapter_id", userSession.userProfile.chapterId);
                        args.putInt("_chapter_number", userSession.userProfile.chapterSeqno);
                        args.putBoolean("_launch_cd", true);
                        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(LibraryHistoryFragment.this);
                        launcher.setFragmentClass(ChapterLoadFragment.class);
                        launcher.setArguments(args);
                        // The chapter loader is added on top of this fragment without replacing it
                        // or using the back stack, and with no transitions.
                        launcher.setAddToBackStack(false);
                        launcher.setReplace(false);
                        launcher.setEnterTransition(null);
                        launcher.setExitTransition(null);
                        launcher.build();
                    } else {
                        showToast(R.string.network_down);
                    }
                    break;
                case R.id.v_fg_icon:
                    // Also inert in edit mode, where bindData makes the icon unclickable. The
                    // report uses sub_mod_id 101, and no network check is made before opening the
                    // detail page.
                    if (editMode) return;
                    HashMap<String, String> iconParams = new HashMap<>();
                    iconParams.put("page_id", getPageName());
                    iconParams.put("data_type", "content");
                    iconParams.put("mod_id", "10080002");
                    iconParams.put("sub_mod_id", "101");
                    iconParams.put("item_type", "comic");
                    iconParams.put("item_id", String.valueOf(userSession.userAccount.comicId));
                    iconParams.put("item_seq", String.valueOf(pos + 1));
                    iconParams.put("session_id", "10080002");
                    BeaconWrapper.trackEventWithParams("OnClick", iconParams);
                    PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                    pageEditor.setModeId("10080002");
                    pageEditor.setContent(true);
                    Bundle args = new Bundle();
                    // The detail page receives a ComicCard built from this row's comic info under
                    // the "_item" key.
                    args.putParcelable("_item", ComicCard.fromComic(userSession.userAccount));
                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), ComicDetailFragment.class, args);
                    break;
            }
        }

        @Override
        protected ArrayList<HistoryItem> loadPage(int start, int count) {
            // States 1 and 2 read the whole local history list at once.
            // setPageLimit(Integer.MAX_VALUE) is the same call the server branch makes when no
            // next page exists, so the local list acts as a single final page.
            if (syncState == 1 || syncState == 2) {
                if (syncState == 1) {
                    Logger.debug("LibraryHistory", "Guest, use local read histories cache");
                } else {
                    Logger.debug("LibraryHistory", "User's read history has synced with server before.");
                }
                ArrayList<UserSession> sessions = WeComicsApp.getInstance().getUserSession().getHistories();
                setPageLimit(Integer.MAX_VALUE);
                // totalCount is set to the local list size inside the capacity argument, so the
                // header count matches the rows returned.
                ArrayList<HistoryItem> result = new ArrayList<>(this.totalCount = sessions.size());
                if (this.totalCount > 0) {
                    for (int i = 0; i < this.totalCount; i++) {
                        HistoryItem hi = new HistoryItem();
                        hi.session = sessions.get(i);
                        result.add(hi);
                    }
                }
                return result;
            } else {
                // State 3 pulls history from the server 20 items per request, passing start as the
                // page parameter.
                Logger.debug("LibraryHistory", "User's read history has never been synced before, syn now...");
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setUrl("/api/v1.6.0/Comic/readHistory/getComicList");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                params.put("page", start);
                params.put("page_size", 20);
                requestBuilder.setParams(params);
                HttpCall request = requestBuilder.build();
                ResponseParser parser = new ResponseParser(request.execute2());
                Object result = parser.parse();
                if (result instanceof String) {
                    String resp = (String) result;
                    if (Logger.enabled) {
                        Logger.debug("LibraryHistory", "Resp(v2/Comic/readHistory/getComicList) = " + resp);
                    }
                    ReadHistoryResponse response = ServerResponse.fromJson2(resp, ReadHistoryResponse.class);
                    // errorCode 2 is the success code here, as in deleteHistory. hasNextPage
                    // chooses between setPageLimit(0) and Integer.MAX_VALUE, the latter marking
                    // the last page.
                    if (response != null && response.errorCode == 2) {
                        if (response.hasNextPage) {
                            setPageLimit(0);
                        } else {
                            setPageLimit(Integer.MAX_VALUE);
                        }
                        // totalCount takes the server's full count, which may exceed the rows
                        // loaded so far.
                        totalCount = response.count;
                        Logger.debug("LibraryHistory", "History total count = " + totalCount);
                        // readHistories and comics are paired by index, and the row count comes
                        // from readHistories, so comics must hold at least as many entries.
                        int n = response.readHistories.size();
                        ArrayList<HistoryItem> list = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            UserSession userSession = new UserSession();
                            userSession.userAccount = response.comics.get(i);
                            userSession.userProfile = response.readHistories.get(i);
                            HistoryItem hi = new HistoryItem();
                            hi.session = userSession;
                            list.add(hi);
                        }
                        return list;
                    }
                }
                // A non-String parse result, a null response or any other error code returns null.
                return null;
            }
        }

        @Override
        protected void onVisibleRangeChanged(int fPos, int lPos) {
            // Reports newly visible rows only while the page is visible to the user;
            // reportVisibleExposure covers rows already on screen when it becomes visible. Unlike
            // that method, it does not check getData for null.
            if (mIsVisibleToUser) {
                for (int i = fPos; i <= lPos; i++) {
                    HistoryItem historyItem = getData(i);
                    if (!historyItem.exposed) {
                        getData(i).exposed = true;
                        HashMap<String, String> exposeParams = new HashMap<>();
                        exposeParams.put("page_id", getPageName());
                        exposeParams.put("data_type", "content");
                        exposeParams.put("mod_id", "10080002");
                        exposeParams.put("item_type", "comic");
                        exposeParams.put("item_id", String.valueOf(historyItem.session.userAccount.comicId));
                        exposeParams.put("item_seq", String.valueOf(i + 1));
                        exposeParams.put("session_id", "10080002");
                        BeaconWrapper.trackEventWithParams("OnView", exposeParams);
                        if (Logger.enabled) {
                            logE("10080002 {" + i + "} exposed");
                        }
                    }
                }
            }
        }

        /**
         * Each clickable view carries this holder as its tag so HistoryAdapter.onClick can find
         * the row. The continue and icon views get ViewClickCoolDownSet, but the selection layout
         * does not.
         */
        private class ViewHolder extends ItemViewHolder {
            private ImageView coverImage;
            private TextView updateInfoText, continueText, nameText, readInfoText, freshnessText;
            private View checkerView, itemLayout, iconView;

            @Override
            public void initViews(View view) {
                checkerView = view.findViewById(R.id.iv_read_history_checker);
                iconView = view.findViewById(R.id.v_fg_icon);
                iconView.setTag(this);
                iconView.setOnClickListener(HistoryAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(iconView);
                coverImage = (ImageView) view.findViewById(R.id.iv_icon);
                updateInfoText = (TextView) view.findViewById(R.id.tv_update_info);
                freshnessText = (TextView) view.findViewById(R.id.tv_freshness);
                nameText = (TextView) view.findViewById(R.id.tv_name);
                readInfoText = (TextView) view.findViewById(R.id.tv_read_info);
                continueText = (TextView) view.findViewById(R.id.tv_continue);
                continueText.setTag(this);
                continueText.setOnClickListener(HistoryAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(continueText);
                itemLayout = view.findViewById(R.id.v_fg_item_layout);
                itemLayout.setTag(this);
                itemLayout.setOnClickListener(HistoryAdapter.this);
            }

            @Override
            protected void bindData(HistoryItem item) {
                if (editMode) {
                    itemLayout.setClickable(true);
                    continueText.setVisibility(View.INVISIBLE);
                    iconView.setClickable(false);
                    checkerView.setVisibility(View.VISIBLE);
                    if (footerView instanceof PullToRefreshLoadingBar) {
                        footerView.setVisibility(View.GONE);
                    }
                } else {
                    itemLayout.setClickable(false);
                    continueText.setVisibility(View.VISIBLE);
                    iconView.setClickable(true);
                    checkerView.setVisibility(View.GONE);
                    if (footerView instanceof PullToRefreshLoadingBar) {
                        if (getItemPosition() == getDataCount() - 1) {
                            footerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                checkerView.setSelected(item.selected);
                UserSession session = item.session;
                // The drawable is cleared before the async load, so a recycled row does not keep
                // the previous comic's cover while the new one loads. getRequestId gives the
                // holder's current position.
                coverImage.setImageDrawable(null);
                GlideImageLoader.loadWithCallback(getContext(), session.userAccount.squareCoverUrl, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public int getRequestId() {
                        return ViewHolder.this.getItemPosition();
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        coverImage.setImageBitmap(bitmap);
                    }
                });
                nameText.setText(session.userAccount.title);
                updateInfoText.setText(getStringSafe(R.string.fmt_chapter_updated_to, session.userAccount.latedSeqno));
                freshnessText.setText(AppUtils.formatCount(session.userAccount.pgvCount));
                readInfoText.setText(getStringSafe(R.string.fmt_read_to_chapter_number, session.userProfile.chapterSeqno));
            }

            // Payloads: 11 edit mode, 12 normal mode, 2 selected, 3 deselected, 13 comic info updated
            @Override
            protected void bindPayloads(HistoryItem item, List<Object> payloads) {
                ComicListResponse2.ComicInfo comicInfo;
                int chapterNo;
                // Payloads are applied in queue order, so several updates queued for one row, such
                // as 11 then 2, combine in one pass.
                for (Object payload : payloads) {
                    if (Integer.class.isInstance(payload)) {
                        int state = (Integer) payload;
                        if (state == 11) {
                            itemLayout.setClickable(true);
                            continueText.setVisibility(View.INVISIBLE);
                            iconView.setClickable(false);
                            checkerView.setVisibility(View.VISIBLE);
                            if (footerView instanceof PullToRefreshLoadingBar) {
                                footerView.setVisibility(View.GONE);
                            }
                        } else if (state == 12) {
                            itemLayout.setClickable(false);
                            continueText.setVisibility(View.VISIBLE);
                            iconView.setClickable(true);
                            checkerView.setVisibility(View.GONE);
                            if (footerView instanceof PullToRefreshLoadingBar) {
                                if (getItemPosition() == getDataCount() - 1) {
                                    footerView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (state == 2) {
                            checkerView.setSelected(true);
                        } else if (state == 3) {
                            checkerView.setSelected(false);
                        } else if (state == 13) {
                            comicInfo = item.session.userAccount;
                            updateInfoText.setText(getStringSafe(R.string.fmt_chapter_updated_to, comicInfo.latedSeqno));
                            freshnessText.setText(AppUtils.formatCount(comicInfo.pgvCount));
                        }
                    } else if (ChapterHolder.class.isInstance(payload)) {
                        // A ChapterHolder changes only the read-to text; the rest of the row is
                        // left as bound.
                        chapterNo = ((ChapterHolder) payload).getChapterNumber();
                        readInfoText.setText(getStringSafe(R.string.fmt_read_to_chapter_number, chapterNo));
                    }
                }
            }

            private ViewHolder() {
                super();
            }
        }

    }

    @Override
    public String getPageName() {
        return "LibraryPage";
    }

    /**
     * The label switches between cancel and manage. The parent is cast to LibraryFragment, so a
     * parent of another type throws ClassCastException, while no parent only logs a warning.
     */
    void setEditMode(boolean editMode) {
        if (editMode) {
            manageButton.setText(R.string.cancel);
        } else {
            manageButton.setText(R.string.manage);
        }
        LibraryFragment target = (LibraryFragment) getParentFragment();
        if (target != null) {
            if (editMode) {
                target.showEditOptions();
            } else {
                target.hideEditOptions();
            }
        } else {
            Logger.warn("LibraryHistory", "onEditModeChanged(), null target fragment, expecting LibraryFragment");
        }
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    @Override
    public void onEditEnd() {
        // Deletion covers only the selected rows; edit mode itself is not switched off here.
        adapter.deleteSelected();
    }

    void notifySelectedCount(int selectedCount, int totalCount) {
        // Forwards the counts from updateSelectedCount to the parent's selection UI, with the same
        // cast and null handling as setEditMode.
        LibraryFragment target = (LibraryFragment) getParentFragment();
        if (target != null) {
            target.updateSelectionUi(selectedCount, totalCount);
        } else {
            Logger.warn("LibraryHistory", "onSelectedCountChanged(), null target fragment, expecting LibraryFragment");
        }
    }

    void deleteHistory(final ArrayList<Long> comicIds) {
        SimpleTaskFragment simpleTask = new SimpleTaskFragment();
        simpleTask.setUseContainerLayout(true);
        simpleTask.setAddToContent(true);
        simpleTask.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // Guests get success with no network call, so their deletion touches only the
                // local store and the list.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return true;
                }
                // A logged-in user who is offline gets FALSE, which leads to the failure toast.
                if (AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                    final RequestBuilder requestBuilder = new RequestBuilder();
                    requestBuilder.setUrl("v1/Comic/readHistory/del");
                    requestBuilder.setMethod("POST");
                    requestBuilder.setHeaders(CommonHeaders.getInstance());
                    HashMap<String, Object> params = new HashMap<>();
                    int n = comicIds.size();
                    long[] ids = new long[n];
                    for (int i = 0; i < n; ++i) {
                        ids[i] = comicIds.get(i);
                    }
                    // The ids go into comic_id_list as a single JSON array string, in the order
                    // deleteSelected collected them.
                    String comicIdsJson = AppUtils.toJsonArray(ids);
                    params.put("comic_id_list", comicIdsJson);
                    requestBuilder.setParams(params);
                    HttpCall request = requestBuilder.build();
                    ResponseParser parser = new ResponseParser(request.execute2());
                    Object result = parser.parse();
                    if (result instanceof String) {
                        String resp = (String) result;
                        Logger.debug("LibraryHistory", "Resp(v1/Comic/readHistory/del) = " + resp);
                        ServerResponse response = ServerResponse.fromJson2(resp, ServerResponse.class);
                        return response != null && response.errorCode == 2 ? Boolean.TRUE : Boolean.FALSE;
                    }
                } else {
                    return Boolean.FALSE;
                }
                return Boolean.FALSE;
            }
        });
        simpleTask.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int id, String reqId, Object result) {
                // The result is compared by identity with Boolean.TRUE. The guest branch's
                // autoboxed true is Boolean.valueOf(true), which is that same cached object, so it
                // matches.
                if (result == Boolean.TRUE) {
                    ReadHistoryManager userSession = WeComicsApp.getInstance().getUserSession();
                    for (long comicId : comicIds) {
                        userSession.removeHistory(comicId);
                    }
                    userSession.persistHistories();
                    // After the store is persisted, event 11 is sent with the deleted comic ids.
                    WeComicsApp.getInstance().getNetClient().sendEvent(11, comicIds);
                    int total = adapter.getDataCount();
                    int deleted = 0;
                    for (int i = 0; i < total; i++) {
                        // The index shifts left by the number already removed. For example, with 4
                        // rows and rows 1 and 2 selected: i=1 removes pos 1; i=2 removes pos 1
                        // again (the old row 2); i=3 checks pos 1 (the old row 3) and keeps it.
                        int pos = i - deleted;
                        HistoryItem item = adapter.getData(pos);
                        if (item.selected) {
                            adapter.removeData(pos);
                            ++deleted;
                        }
                    }
                    // totalCount drops by the number of ids sent. updateSelectedCount then reports
                    // the new count and leaves edit mode if the list is now empty, and reload
                    // rereads the data source.
                    adapter.totalCount -= comicIds.size();
                    adapter.updateSelectedCount();
                    updateCountView();
                    adapter.reload();
                } else {
                    // On a false result nothing is removed and the selection stays, so the user
                    // can retry.
                    showToast(R.string.del_read_history_failed);
                }
            }
        });
        simpleTask.execBackgroundTask4(this, null, 1);
    }
}
