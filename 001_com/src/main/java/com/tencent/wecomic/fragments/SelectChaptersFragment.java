/*
 * Shows a comic's chapters as a grid of numbered cells and lets the user select some, either to
 * download them (mode 1) or to unlock them (any other mode). onFindViews starts two background
 * loads, one for the comic detail and one for the purchased chapters, and opens a DownloadClient
 * connection that is closed in onClearViews. onPostResult marks each load finished, and
 * tryShowContent fills the adapter only once both have arrived, then queries the comic's existing
 * download records. Download-record changes, purchase events and unlock results then update
 * ChapterAdapter's per-chapter flags, and updateButtons recomputes the action and select-all
 * labels from those flags. Downloads go through checkMobileDataThenDownload and then
 * startDownload, which queues fetch tasks and records the comic in download history.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabeza.library.download.DownloadClient;
import com.brabeza.library.download.DownloadItem;
import com.tencent.wecomic.ChapterUrlFetcher;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.DownloadHistoryManager;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.ThreeOptionsDialog;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import androidx.transition.Slide;
import androidx.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Chapter entries are ComicInfo objects built by ComicInfo.fromChapter, and throughout this class
 * their comicId field is matched against chapter ids: purchased ids, currentChapterId,
 * download-record extra2 and history ChapterId.chapterId.
 */
public class SelectChaptersFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes passed to execBackgroundTask3; onPostResult switches on them to route each
     * background result to its handler.
     */
    private static final int REQUEST_GET_COMIC_DETAIL = 1;
    private static final int REQUEST_GET_PURCHASED_CHAPTERS = 2;
    private static final int REQUEST_GET_DOWNLOAD_ITEMS = 3;

    /**
     * Fragment-manager tags under which the mobile-data warning dialog and the post-download guide
     * dialog are shown.
     */
    private static final String TAG_DATA_USAGE_COST_DIALOG = "TODF_DUM";
    private static final String TAG_TIPS_DIALOG = "WDF_DL_TIPS";

    /**
     * Preference key for whether to warn before downloading on a non-Wi-Fi network. It reads as
     * true when it is unset, and only the first option of the warning dialog sets it to false.
     */
    private static final String PREFS_NAME_DOWNLOAD_WITH_DATA_USAGE = "_dl_with_m_notify";

    /**
     * Number of grid columns, fixed in onCreate. onFindViews builds the GridLayoutManager with it,
     * and the item decoration uses it to find each cell's column.
     */
    private int spanCount;
    private TextView episodeCountView;
    private RecyclerView episodeListView;
    private ChapterAdapter adapter;
    private View loadingView;
    private TextView selectAllView;
    private TextView actionButton;
    /**
     * Set by onPostResult even when a load failed, so tryShowContent can tell "finished with no
     * data" apart from "still loading" and show the failure toast.
     */
    private boolean chapterInfoLoaded;
    private boolean purchaseLoaded;
    /**
     * Guards the one-time work in tryShowContent, so a forced reload of purchases (event 100) does
     * not set the count text again or start a second download-record query.
     */
    private boolean countShown;
    private long comicId;
    private long currentChapterId;
    private DownloadClient downloadManager;

    /**
     * Launch source read from the arguments. After a download, 1 and 3 show a guide dialog, 2
     * navigates back directly, and any other value stays on the page.
     */
    private int from;
    /**
     * Left and right insets for each grid column, stored as pairs (left at 2*i, right at 2*i+1).
     * They are computed lazily from the list width on the first decoration pass and then cached.
     */
    private int[] itemSpacing;
    private int mode; // 1: download; otherwise unlock.
    private ArrayList<ComicInfo> chapters;
    private ArrayList<Long> purchasedChapterIds;
    private ComicListResponse2.ComicInfo comicInfo;

    /**
     * When true, the select-all view selects every selectable chapter. When false, it clears them.
     * updateButtons keeps this flag in line with the label it shows.
     */
    private boolean selectAll = true;

    /**
     * Refreshes the action button and the select-all label from the adapter's counts. Example: 4
     * selectable and 4 selected enables the button labelled for 4 and switches the other view to
     * "unselect all"; 0 selected disables and dims the button and restores "select all".
     */
    private void updateButtons() {
        // getSelectionCounts returns the adapter's shared array, so both values are read out here
        // before any other call can overwrite them.
        int[] res = adapter.getSelectionCounts();
        int selectCount = res[0];
        int selectableCount = res[1];
        if (selectCount > 0) {
            actionButton.setAlpha(1.0f);
            actionButton.setEnabled(true);
            if (mode == 1) {
                actionButton.setText(getStringSafe(R.string.fmt_download_count, selectCount));
            } else {
                actionButton.setText(getStringSafe(R.string.fmt_unlock_count, selectCount));
            }
        } else {
            actionButton.setAlpha(0.3f);
            actionButton.setEnabled(false);

            if (mode == 1) {
                actionButton.setText(R.string.download);
            } else {
                actionButton.setText(R.string.unlock);
            }
        }

        // The selectCount > 0 test keeps a page with no selectable chapters at "select all", since
        // 0 == 0 would otherwise switch the label.
        if (selectCount > 0 && selectCount == selectableCount) {
            selectAllView.setText(R.string.unselect_all);
            selectAll = false;
        } else {
            selectAllView.setText(R.string.select_all);
            selectAll = true;
        }
    }

    /**
     * Turns the selected chapters into ChapterUrlFetcher tasks, adds the comic and those chapters
     * to download history, and then leaves or stays on the page depending on from. It does nothing
     * when no chapter is selected.
     */
    private void startDownload() {
        ArrayList<DownloadHistoryManager.ChapterId> selected = adapter.getSelectedChapters();
        if (selected.size() > 0) {
            ArrayList<ChapterUrlFetcher.ChapterTask> tasks = new ArrayList<>(selected.size());
            for (DownloadHistoryManager.ChapterId ids : selected) {
                ChapterUrlFetcher.ChapterTask task = new ChapterUrlFetcher.ChapterTask();
                task.comicId = comicId;
                // ChapterId.chapterId holds the chapter's id and chapterIndex holds
                // ComicInfo.chapterCount. The task's chapterId is filled from it, while comicId
                // comes from the fragment.
                task.chapterId = ids.chapterId;
                task.index = ids.chapterIndex;
                // Locale.US fixes the number formatting regardless of device locale. Example:
                // chapterIndex 12 gives "Ch.12 of " followed by the comic title.
                task.title = String.format(Locale.US, "Ch.%d of %s", ids.chapterIndex, comicInfo.title);
                tasks.add(task);
            }
            ChapterUrlFetcher.getInstance().enqueueAll(tasks);

            // Add the comic to download history.
            DownloadHistoryManager dataStore = WeComicsApp.getInstance().getDataStore();
            DownloadHistoryManager.DownloadItem item = new DownloadHistoryManager.DownloadItem();
            item.comic = comicInfo;
            item.chapters = selected;
            // The return code picks the broadcast: 1 sends event 3 with the whole history item,
            // and 2 sends event 4 with only the comic id. Any other value is logged and ignored,
            // but the data is still persisted on the line before.
            int ret = dataStore.addDownload(item);
            dataStore.persistDownloads2();
            if (ret == 1) {
                WeComicsApp.getInstance().getNetClient().sendEvent(3, item);
            } else if (ret == 2) {
                WeComicsApp.getInstance().getNetClient().sendEvent(4, comicId);
            } else {
                logW("Ignore download error");
            }

            // Only from values 1 and 3 show the guide dialog. Its sole button navigates back, and
            // it is not cancelable, so the user must confirm before leaving.
            if (from == 1 || from == 3) {
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setTitleResId(R.string.dlg_title_default);
                dialog.setRightButtonText(R.string.dlg_btn_got_it);
                dialog.setCancelable(false);
                dialog.setMessage(getStringSafe(R.string.dlg_content_dl_guide));
                dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                    @Override
                    public void onRightButtonClick() {
                        performNavBack();
                    }
                });

                // show is wrapped so that an exception from the fragment manager, for instance
                // after state has been saved, is only printed and does not crash the click.
                try {
                    dialog.show(getFragmentManager(), TAG_TIPS_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (from == 2) {
                performNavBack();
            }
        }
    }

    /**
     * Warns before downloading on a connected network that is not Wi-Fi, unless the user turned
     * the warning off. With Wi-Fi, or with no network at all, it downloads at once.
     */
    private void checkMobileDataThenDownload() {
        boolean allowDownloadWithDataUsage = true;
        allowDownloadWithDataUsage = Prefs.getBoolean(PREFS_NAME_DOWNLOAD_WITH_DATA_USAGE, allowDownloadWithDataUsage);
        if (AppUtils.isNetworkAvailable(mBaseActivity) && !AppUtils.isWifiConnected(mBaseActivity)
                && allowDownloadWithDataUsage) {
            ThreeOptionsDialog dialog = new ThreeOptionsDialog();
            dialog.setTitle(R.string.dlg_title_default);
            dialog.setOptionLabels(R.string.dlg_btn_dum_option1, R.string.dlg_btn_dum_option2, R.string.dlg_btn_dum_option3);
            dialog.setMessage(R.string.dlg_content_data_usage_cost_warning);
            dialog.setCancelable(false);
            dialog.setListener(new ThreeOptionsDialog.OptionListener() {
                @Override
                public void onOptionSelected(int option) {
                    // Option 0 downloads and turns off future warnings, option 1 downloads only
                    // this time, and any other option closes the dialog without downloading.
                    if (option == 0) {
                        Prefs.putBoolean(PREFS_NAME_DOWNLOAD_WITH_DATA_USAGE, false);
                    }

                    if (option == 0 || option == 1) {
                        startDownload();
                    }
                }
            });

            try {
                dialog.show(getFragmentManager(), TAG_DATA_USAGE_COST_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startDownload();
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return mode == 1 ? "SelectChaptersToDownloadPage"
                : "SelectChaptersToUnlockPage";
    }

    @Override
    public String getPageName() {
        return mode == 1 ? "DownSelectPage"
                : "UnlockSelectPage";
    }

    @Override
    protected int getTitleResourceID() {
        return mode == 1 ? R.string.title_download
                : R.string.title_unlock_chapters;
    }

    /**
     * Closes the DownloadClient connection opened in onFindViews, which stops the record listener
     * from calling into the adapter after the views are gone.
     */
    @Override
    protected void onClearViews() {
        downloadManager.closeConnection();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Action button. Unlock is checked first: if any selected chapter is still locked, the
            // unlock page is opened over this one. Otherwise, in download mode, the download path
            // runs directly.
            case R.id.tv_do_with_selected_chapters: {
                HashMap<String, String> event = new HashMap<>();
                event.put("page_id", getPageName());
                if (mode == 1) {
                    event.put("mod_id", "10170001");
                    event.put("mod_name", "buttontools");
                    event.put("button_id", "download");
                } else {
                    event.put("mod_id", "10220001");
                    event.put("mod_name", "buttontools");
                    event.put("button_id", "unlock");
                }
                BeaconWrapper.trackEventWithParams("OnPageClick", event);

                // Offline taps only show a toast, so nothing is queued and no unlock page opens
                // without a network.
                if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                    showToast(R.string.network_down);
                } else {
                    // In download mode this is non-empty when the user selected locked chapters.
                    // The unlock page then handles them, and the 203 event with action
                    // "unlock_to_download" in eventListener resumes the download.
                    ArrayList<ComicInfo> downloadable = adapter.getDownloadableChapters();
                    if (downloadable.size() > 0) {
                        Bundle args = new Bundle();
                        args.putLong("_comic_id", comicId);
                        args.putParcelableArrayList("_chapters", downloadable);
                        args.putInt("_mode", mode);

                        Transition enter = new Slide(80);
                        enter.addTarget(R.id.cl_unlock_chapters_layout);

                        // The unlock page is added on top without replacing this fragment and
                        // without a back-stack entry, so this fragment and its selection stay
                        // alive underneath.
                        FragmentLauncher launcher = new FragmentLauncher(this);
                        launcher.setFragmentClass(UnlockChaptersFragment.class);
                        launcher.setArguments(args);
                        launcher.setEnterTransition(enter);
                        launcher.setExitTransition(null);
                        launcher.setReplace(false);
                        launcher.setCover(false);
                        launcher.setAddToBackStack(false);
                        launcher.build();
                    } else if (mode == 1) {
                        checkMobileDataThenDownload();
                    }
                }
            }
            break;

            // Select-all toggle. The analytics button id follows the current selectAll flag, and
            // the buttons are refreshed only when at least one cell actually changed.
            case R.id.tv_select_or_cancel_all: {
                HashMap<String, String> event = new HashMap<>();
                event.put("page_id", getPageName());
                if (mode == 1) {
                    if (selectAll) {
                        event.put("mod_id", "10170001");
                        event.put("mod_name", "buttontools");
                        event.put("button_id", "select_all");
                    } else {
                        event.put("mod_id", "10170001");
                        event.put("mod_name", "buttontools");
                        event.put("button_id", "cancel_all");
                    }
                } else {
                    if (selectAll) {
                        event.put("mod_id", "10220001");
                        event.put("mod_name", "buttontools");
                        event.put("button_id", "select_all");
                    } else {
                        event.put("mod_id", "10220001");
                        event.put("mod_name", "buttontools");
                        event.put("button_id", "cancel_all");
                    }
                }
                BeaconWrapper.trackEventWithParams("OnPageClick", event);

                int effects = adapter.selectAllItems();
                logI("selectOrCancelAll(), " + effects + " items effected");
                if (effects > 0) {
                    updateButtons();
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults when an argument is missing: mode 1 (download), from 1, and comicId -1.
        Bundle args = getArguments();
        mode = args.getInt("_mode", 1);
        from = args.getInt("_from", 1);
        comicId = args.getLong("_comic_id", -1L);
        // The comic's reading history supplies the chapter the user is on, which bind highlights.
        // Without history it is -1, which no chapter id is expected to match.
        UserSession session = WeComicsApp.getInstance().getUserSession().findHistory(comicId);
        currentChapterId = session != null ? session.userProfile.chapterId : -1L;
        // Phones get 5 columns and other devices 8. This must be set here, before onFindViews
        // builds the grid with it.
        spanCount = mRunningOnPhone ? 5 : 8;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_chapters_to_select;
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Page-duration reports carry a module id that depends on the mode and on the name of the
        // previous page.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                if (mode == 1) { // download
                    params.put("mod_id", "10170000");
                    params.put("mod_name", "entire");
                } else { // unlock
                    params.put("mod_id", "10220000");
                    params.put("mod_name", "entire");
                }
                params.put("refer", getPrevPageNameSafe());
            }
        };
    }

    @Override
    protected void onFindViews(View fragmentView) {
        episodeCountView = fragmentView.findViewById(R.id.tv_episode_count);
        episodeListView = fragmentView.findViewById(R.id.rv_episode_list);

        GridLayoutManager layoutManager = new GridLayoutManager(mBaseActivity, spanCount);
        episodeListView.setLayoutManager(layoutManager);
        episodeListView.setHasFixedSize(true);

        // Spacing is decided per cell: every cell gets a bottom gap, cells in the first row also
        // get a top gap, and the left and right gaps come from the cached per-column table.
        episodeListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(
                    @NonNull Rect outRect,
                    @NonNull View view,
                    @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                // The table is built on the first pass, when the RecyclerView already has a
                // measured width, and is never recomputed, so a later width change keeps the old
                // insets.
                if (itemSpacing == null) {
                    itemSpacing = SpanWidthCalculator.computeSpanWidths(
                            episodeListView.getWidth(),
                            getDimension(R.dimen.dimen_16dp),
                            getDimension(R.dimen.dimen_12dp),
                            spanCount);
                }

                // Example with 5 columns: position 3 is in the first row and gets the 12dp top
                // gap, and position 7 gets 0.
                int position = parent.getChildAdapterPosition(view);
                if (position < spanCount) {
                    outRect.top = getDimension(R.dimen.dimen_12dp);
                } else {
                    outRect.top = 0;
                }

                // Example with 5 columns: position 7 is column 2 and reads entries 4 and 5 of the
                // table. The table must therefore hold 2 * spanCount values.
                int spanIndex = position % spanCount;
                outRect.left = itemSpacing[2 * spanIndex];
                outRect.right = itemSpacing[2 * spanIndex + 1];
                outRect.bottom = getDimension(R.dimen.dimen_12dp);
            }
        });

        adapter = new ChapterAdapter();
        episodeListView.setAdapter(adapter);

        loadingView = fragmentView.findViewById(R.id.cl_loading_chapters);

        selectAllView = fragmentView.findViewById(R.id.tv_select_or_cancel_all);
        selectAllView.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= 21) {
            selectAllView.setElevation(getDimension(R.dimen.app_title_bar_elevation));
        }

        actionButton = fragmentView.findViewById(R.id.tv_do_with_selected_chapters);
        if (mode == 1) {
            actionButton.setText(R.string.download);
        } else {
            actionButton.setText(R.string.unlock);
        }
        // The button starts disabled and dimmed, matching what updateButtons shows for zero
        // selected, until the user selects a chapter.
        actionButton.setEnabled(false);
        actionButton.setAlpha(0.3f);
        actionButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(actionButton);

        // Both loads start in parallel, and tryShowContent waits for both. The purchase load is
        // skipped if ids are already held or the same task is still pending.
        loadComicDetail();
        loadPurchasedChapters(false);

        // Watch the download records of this comic.
        String[] mmrLikeArgs = new String[]{"_extra1"};
        // The query targets download records whose extra1 field matches this comic's id, the same
        // key later checked in updateDownloadItem and removeDownloadItem.
        Object[] mmrArgs = new Object[]{comicId};
        DownloadClient.QueryArgs queryArgs = new DownloadClient.QueryArgs(mmrLikeArgs, mmrArgs, -1);

        DownloadClient.Builder builder = new DownloadClient.Builder(mBaseActivity);
        builder.setIdentifier(getLogTag());
        builder.setQuery(queryArgs, new DownloadClient.EmptyItemListener() {
            @Override
            public void onItemRemoved(DownloadItem item) {
                logI("onRemoved() " + item);
                removeDownloadItem(item);
            }

            @Override
            public void onItemChanged(DownloadItem item) {
                logI("onUpdated() " + item);
                updateDownloadItem(item);
            }
        });
        // The listener only reacts to removals and changes. Records that already exist are read
        // separately by queryDownloadTasks once the grid is filled.
        downloadManager = builder.build();
        downloadManager.startConnection2(null);
    }

    @Override
    public void onPostResult(int requestID, String url, @Nullable Object result) {
        switch (requestID) {
            // Comic detail result. On success it holds the comic info and the chapter list in that
            // order. On failure chapters stays null, and tryShowContent shows the failure toast.
            case REQUEST_GET_COMIC_DETAIL: {
                if (result != null) {
                    Object[] results = (Object[]) result;
                    ComicInfoResponse comicInfoResponse = (ComicInfoResponse) results[0];
                    ChapterListResponse chapterListResponse = (ChapterListResponse) results[1];
                    comicInfo = comicInfoResponse.comicInfo;
                    chapters = new ArrayList<>();
                    for (ChapterListResponse.Chapter c : chapterListResponse.chapters) {
                        chapters.add(ComicInfo.fromChapter(c));
                    }
                }
                chapterInfoLoaded = true;
                tryShowContent();
            }
            break;

            case REQUEST_GET_PURCHASED_CHAPTERS: {
                // A null result (failed request) leaves purchasedChapterIds null, which
                // tryShowContent also treats as a failure.
                purchasedChapterIds = (ArrayList<Long>) result;
                purchaseLoaded = true;
                tryShowContent();
            }
            break;

            // Existing download records for this comic. The value can be null if the query failed,
            // which restoreDownloadRecords checks for.
            case REQUEST_GET_DOWNLOAD_ITEMS: {
                ArrayList<DownloadItem> items = (ArrayList<DownloadItem>) result;
                restoreDownloadRecords(items);
            }
            break;
        }
    }

    /**
     * Single watcher registered for events 202, 203 and 100. For 202 and 203 it reacts only when
     * the comic id in the event data is this page's comic.
     */
    private EventManager.Watcher eventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventType, Object... data) {
            if (eventType == 202) { // A chapter has been purchased.
                long comicId = (long) data[0];
                long chapterId = (long) data[1];
                if (comicId == SelectChaptersFragment.this.comicId) {
                    if (purchasedChapterIds != null) {
                        purchasedChapterIds.add(chapterId);
                    }

                    // Update ChapterAdapter.
                    adapter.onChapterPurchased(chapterId);
                }
            } else if (eventType == 203) {
                long comicId = (Long) data[0];
                if (comicId == SelectChaptersFragment.this.comicId) {
                    // For event 203 the action string is read from the fourth data slot. Only
                    // "unlock_to_download" continues with a download, after the data-usage check.
                    String eventAction = (String) data[3];
                    if (eventAction.equals("unlock_to_download")) {
                        checkMobileDataThenDownload();
                    } else if (eventAction.equals("just_unlock")) {
                        // Nothing to do.
                    }
                }
            } else if (eventType == 100) { // Reload the purchased chapters.
                // Clearing both fields before the forced reload makes tryShowContent wait for the
                // new list, and makes the vip checks treat every chapter as unpurchased meanwhile.
                purchaseLoaded = false;
                purchasedChapterIds = null;
                loadPurchasedChapters(true);
            }
        }
    };

    /**
     * The same watcher instance is registered for all three event types, and
     * onUnregisterEventWatchers removes exactly those three.
     */
    @Override
    protected void onRegisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(202, eventListener);
        eventManager.register(203, eventListener);
        eventManager.register(100, eventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(202, eventListener);
        eventManager.unregister(203, eventListener);
        eventManager.unregister(100, eventListener);
    }

    /**
     * Runs after each load finishes and acts only when both have. It leaves the page if either
     * result is missing or the comic has no chapters, and otherwise fills the grid.
     */
    private void tryShowContent() {
        if (chapterInfoLoaded && purchaseLoaded) {
            loadingView.setVisibility(View.GONE);
            if (chapters != null && purchasedChapterIds != null) {
                // An empty chapter list counts as a successful load, but nothing could be
                // selected, so the page shows a toast and navigates back.
                if (chapters.size() == 0) {
                    showToast(R.string.no_chapters_for_comics);
                    try {
                        performNavBack();
                    } catch (Exception ignored) {
                    }
                    return;
                }

                // On a later call, after a purchase reload, the selection arrays are kept and all
                // cells are rebound, so new purchase states show up.
                adapter.initSelection();
                if (!countShown) {
                    countShown = true;
                    episodeCountView.setText(getStringSafe(R.string.fmt_dash_int, chapters.size()));
                    // The download-record query must come after initSelection, because
                    // restoreDownloadRecords writes into the adapter's arrays and uses its chapter
                    // count.
                    queryDownloadTasks();
                }
            } else {
                showToast(R.string.operation_failed);
                try {
                    performNavBack();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Fetches the comic detail on a background task and parses the same JSON body twice, once as
     * comic info and once as the chapter list. A result is returned only when the chapter-list
     * parse succeeds with errorCode 2, and otherwise null.
     */
    private void loadComicDetail() {
        BackgroundTaskFragment frag = new BackgroundTaskFragment();
        frag.setTask(() -> {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v2/Comic/getDetail/comic_id/" + comicId);
            builder.setHeaders(CommonHeaders.getInstance());
            HttpCall call = builder.build();
            ResponseParser resp = new ResponseParser(call.execute2());
            Object obj = resp.parse();
            if (obj instanceof String) {
                String json = (String) obj;
                if (Logger.enabled) {
                    logI("Resp(v2/Comic/getDetail) = " + json);
                }

                ComicInfoResponse comicInfoResponse =
                        ServerResponse.fromJson2(json, ComicInfoResponse.class);
                ChapterListResponse chapterListResponse =
                        ServerResponse.fromJson2(json, ChapterListResponse.class);

                if (chapterListResponse != null && chapterListResponse.errorCode == 2) {
                    return new Object[]{comicInfoResponse, chapterListResponse};
                }
            }
            return null;
        });
        frag.execBackgroundTask3(this, null, REQUEST_GET_COMIC_DETAIL);
    }

    /**
     * Reads this comic's existing download records on a background thread, after giving the
     * download service a bounded time to become ready. Whatever the wait returns, possibly null,
     * is handed to REQUEST_GET_DOWNLOAD_ITEMS in onPostResult.
     */
    private void queryDownloadTasks() {
        BackgroundTaskFragment frag = new BackgroundTaskFragment();
        frag.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                downloadManager.waitServiceReady2(200);
                // Get all download records of this comic.
                String[] mmrLikeArgs = new String[]{"_extra1"};
                Object[] mmrArgs = new Object[]{comicId};
                DownloadClient.QueryArgs queryArgs = new DownloadClient.QueryArgs(mmrLikeArgs, mmrArgs, 16497);
                return downloadManager.queryAndWait2(queryArgs, 100);
            }
        });
        frag.execBackgroundTask3(this, null, REQUEST_GET_DOWNLOAD_ITEMS);
    }

    /**
     * Applies one changed download record to the matching chapter cell. Before the grid is filled
     * getChapterCount returns 0, so early updates are dropped instead of touching unallocated
     * arrays.
     */
    private void updateDownloadItem(DownloadItem item) {
        if (item.extra1 == comicId) {
            int chapterCount = adapter.getChapterCount();
            for (int i = 0; i < chapterCount; ++i) {
                ComicInfo chapter = adapter.getChapter(i);
                if (item.extra2 == chapter.comicId) {
                    int pos = adapter.toAdapterPosition(i);
                    // Status 4 marks the cell downloaded. Status 3, or bit 0 of extra5, marks it
                    // downloading. Any other status leaves the cell as it is.
                    if (item.status == 4) {
                        adapter.markDownloaded(i, pos);
                    } else if (item.status == 3
                            || (item.extra5 & 0x01) != 0) {
                        adapter.markDownloading(i, pos);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks cells from the stored download records. If the comic has records but is absent from
     * download history, it also rebuilds the history entry from the chapters that matched, then
     * persists it and broadcasts event 3.
     */
    private void restoreDownloadRecords(ArrayList<DownloadItem> items) {
        if (items == null) {
            logE("Query download items has failed.");
            return;
        }

        boolean hasComicDownloadHistory = WeComicsApp.getInstance()
                .getDataStore()
                .getDownload(comicId) != null;
        int count = adapter.getChapterCount();
        if (count > 0) {
            int itemCount = items.size();
            if (itemCount > 0) {
                ArrayList<DownloadHistoryManager.ChapterId> chapters = null;
                // A missing history entry is reported to analytics. The chapters list is created
                // only in this case, so it stays null when history already exists.
                if (!hasComicDownloadHistory) {
                    logE("Some of the chapters have download records, but now the comic is not in download " +
                            "history, restore...");

                    HashMap<String, String> exception = new HashMap<>();
                    exception.put("source", "RestoreComicToDownloadHistory");
                    exception.put("exception:msg", "Some of the comic's chapters have download records, " +
                            "but now it is missing in download history");
                    BeaconWrapper.trackEventWithParams("10059", exception);

                    chapters = new ArrayList<>();
                }

                // Each record is matched to at most one chapter, by comparing extra2 with the
                // chapter id, and the inner loop stops at the first match.
                for (int i = 0; i < itemCount; ++i) {
                    DownloadItem item = items.get(i);
                    for (int j = 0; j < count; ++j) {
                        ComicInfo chapter = adapter.getChapter(j);
                        if (item.extra2 == chapter.comicId) {
                            if (!hasComicDownloadHistory) {
                                DownloadHistoryManager.ChapterId restoredChapter =
                                        new DownloadHistoryManager.ChapterId();
                                restoredChapter.chapterId = chapter.comicId;
                                restoredChapter.chapterIndex = chapter.chapterCount;
                                if (chapters != null) {
                                    chapters.add(restoredChapter);
                                }
                            }

                            int pos = adapter.toAdapterPosition(j);
                            if (item.status == 4) {
                                adapter.markDownloaded(j, pos);
                            } else if (item.status == 3
                                    || (item.extra5 & 0x01) != 0) {
                                adapter.markDownloading(j, pos);
                            }
                            break;
                        }
                    }
                }

                // The entry is added even when no record matched a listed chapter, in which case
                // its chapter list is empty. The second argument of addDownload differs from the
                // call in startDownload.
                if (!hasComicDownloadHistory) {
                    DownloadHistoryManager.DownloadItem downloadItem = new DownloadHistoryManager.DownloadItem();
                    downloadItem.comic = comicInfo;
                    downloadItem.chapters = chapters;

                    DownloadHistoryManager dataStore = WeComicsApp.getInstance().getDataStore();
                    dataStore.addDownload(downloadItem, false);
                    dataStore.persistDownloads2();
                    WeComicsApp.getInstance().getNetClient().sendEvent(3, downloadItem);
                }
            }
        }
    }

    /**
     * Resets a chapter's cell when its download record is removed. resetItem also drops the
     * selection flag but does not refresh the buttons.
     */
    private void removeDownloadItem(DownloadItem item) {
        if (item.extra1 == comicId) {
            int chapterCount = adapter.getChapterCount();
            for (int i = 0; i < chapterCount; ++i) {
                ComicInfo chapter = adapter.getChapter(i);
                if (item.extra2 == chapter.comicId) {
                    int pos = adapter.toAdapterPosition(i);
                    adapter.resetItem(i, pos);
                    break;
                }
            }
        }
    }

    /**
     * Tells whether the chapter id is listed in this comic's download-history entry, which may
     * differ from whether its files have finished downloading. Returns false when the comic has no
     * entry or the entry has no chapter list.
     */
    private boolean isChapterDownloaded(long chapterId) {
        DownloadHistoryManager dataStore = WeComicsApp.getInstance().getDataStore();
        DownloadHistoryManager.DownloadItem item = dataStore.getDownload(comicId);
        boolean chapterDownloaded = false;
        if (item != null && item.chapters != null) {
            for (DownloadHistoryManager.ChapterId ch : item.chapters) {
                if (ch.chapterId == chapterId) {
                    chapterDownloaded = true;
                    break;
                }
            }
        }
        return chapterDownloaded;

    }

    /**
     * Loads purchased and temporarily unlocked chapter ids on a background task. Without force it
     * is skipped when ids are already held. It is always skipped while a task with the same tag is
     * still in the fragment manager.
     */
    private void loadPurchasedChapters(boolean force) {
        if (purchasedChapterIds != null && !force) {
            return;
        }

        // The tag includes this instance's hash, so only a load for this same fragment blocks a
        // new one.
        String tag = "BTF_SelectChapters_LoadPurchased#" + Integer.toHexString(hashCode());
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }

        BackgroundTaskFragment frag = new BackgroundTaskFragment();
        frag.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/android/getChapterBuyList/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());

                HttpCall call = builder.build();
                ResponseParser resp = new ResponseParser(call.execute2());
                Object obj = resp.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (Logger.enabled) {
                        logI("Resp(v1/Pay/android/getChapterBuyList) = " + json);
                    }
                    ChapterBuyStateResponse buyInfo = ServerResponse.fromJson2(json, ChapterBuyStateResponse.class);
                    if (buyInfo != null && buyInfo.errorCode == 2) {
                        // Temporarily unlocked ids are merged into the bought list, so every later
                        // "purchased" check treats both kinds alike.
                        buyInfo.boughtChapterIds.addAll(buyInfo.tempUnlockChapterIds);
                        return buyInfo.boughtChapterIds;
                    }
                }
                return null;
            }
        });
        frag.execBackgroundTask3(this, tag, REQUEST_GET_PURCHASED_CHAPTERS);
    }

    /**
     * Grid adapter. Its selected, downloaded and downloading arrays run parallel to chapters in
     * data order, and toDataPosition and toAdapterPosition convert between that order and adapter
     * positions. A chapter is selectable in download mode when it is subscribed, not downloaded,
     * not downloading and not in history. In unlock mode it must be vip and not purchased.
     */
    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>
            implements View.OnClickListener {

        private LayoutInflater inflater;
        /**
         * Allocated once, in initSelection. Until then itemCount is 0, so every loop over
         * itemCount skips these null arrays.
         */
        private boolean[] selected;
        private boolean[] downloaded;
        private boolean[] downloading;
        private int itemCount;
        private boolean reversed;
        private int[] selectionCounts;

        /**
         * Two distinct empty arrays used as identity tokens: bindPayload compares payloads by
         * reference, so which object is passed decides select or unselect.
         */
        private final byte[] unselectPayload = new byte[0];
        private final byte[] selectPayload = new byte[0];

        ChapterAdapter() {
            inflater = LayoutInflater.from(mBaseActivity);
        }

        /**
         * Selects or clears every selectable chapter, following the fragment's selectAll flag, and
         * returns how many cells changed. Changed cells get a payload notify, so only their
         * selected state is rebound.
         */
        int selectAllItems() {
            int effected = 0;
            for (int i = 0; i < itemCount; ++i) {
                ComicInfo info = chapters.get(i);
                if (mode == 1) {
                    boolean _downloaded = downloaded[i];
                    boolean _downloading = downloading[i];
                    boolean _selected = selected[i];
                    // Called for every chapter, and each call scans this comic's history chapter
                    // list.
                    boolean currentChapterDownloaded = isChapterDownloaded(info.comicId);

                    //@formatter:off
                    if (_downloaded
                            || _downloading
                            || currentChapterDownloaded
                            || !info.subscribed) {
                        continue;
                    }
                    //@formatter:on

                    if (SelectChaptersFragment.this.selectAll && !_selected) {
                        selected[i] = true;
                        notifyItemChanged(toAdapterPosition(i), selectPayload);
                    } else if (!SelectChaptersFragment.this.selectAll && _selected) {
                        selected[i] = false;
                        notifyItemChanged(toAdapterPosition(i), unselectPayload);
                    } else {
                        continue;
                    }
                    ++effected;
                } else {
                    // A chapter counts as vip when readProgress is 2 and rank is non-zero. Only
                    // vip chapters that are not purchased can be toggled in unlock mode.
                    boolean vip = info.readProgress == 2 && info.rank != 0;
                    boolean reachableVip = purchasedChapterIds != null && purchasedChapterIds.contains(info.comicId);
                    boolean _selected = selected[i];

                    if (!(vip && !reachableVip)) {
                        continue;
                    }

                    if (SelectChaptersFragment.this.selectAll && !_selected) {
                        selected[i] = true;
                        notifyItemChanged(toAdapterPosition(i), selectPayload);
                    } else if (!SelectChaptersFragment.this.selectAll && _selected) {
                        selected[i] = false;
                        notifyItemChanged(toAdapterPosition(i), unselectPayload);
                    } else {
                        continue;
                    }
                    ++effected;
                }
            }
            return effected;
        }

        /**
         * Both directions use the same mirror formula. Example with itemCount 10 and reversed set:
         * position 2 maps to 7, and 7 maps back to 2.
         */
        int toDataPosition(int pos) {
            return reversed ? itemCount - pos - 1 : pos;
        }

        int toAdapterPosition(int pos) {
            return reversed ? itemCount - pos - 1 : pos;
        }

        /**
         * Left empty because all binding happens in the payload overload below, which RecyclerView
         * calls. This two-argument form is still required by the base class.
         */
        @Override
        public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position) {
        }

        /**
         * With no payload the whole cell is bound. With payloads only the selected state is
         * touched, which avoids a full rebind when select-all toggles many cells.
         */
        @Override
        public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.size() == 0) {
                holder.bind(position);
            } else {
                holder.bindPayload(position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mode == 1 ?
                    inflater.inflate(R.layout.item_chapter_to_select_and_download, parent, false)
                    : inflater.inflate(R.layout.item_chapter_to_select_and_unlock, parent, false);
            return new ChapterViewHolder(view);
        }

        /**
         * A downloaded chapter can no longer be selected, so its selection is dropped and the
         * buttons are refreshed before the cell is rebound.
         */
        void markDownloaded(int pos, int adapterPos) {
            downloaded[pos] = true;
            downloading[pos] = false;
            if (selected[pos]) {
                selected[pos] = false;
                updateButtons();
            }
            notifyItemChanged(adapterPos);
        }

        /**
         * The guard skips repeated downloading updates for the same chapter, so progress changes
         * do not rebind the cell each time.
         */
        void markDownloading(int pos, int adapterPos) {
            if (!downloading[pos]) {
                downloaded[pos] = false;
                downloading[pos] = true;
                if (selected[pos]) {
                    selected[pos] = false;
                    updateButtons();
                }
                notifyItemChanged(adapterPos);
            }
        }

        /**
         * Builds history chapter ids for the selected chapters in data order. chapterId comes from
         * the chapter's comicId field and chapterIndex from its chapterCount.
         */
        ArrayList<DownloadHistoryManager.ChapterId> getSelectedChapters() {
            ArrayList<DownloadHistoryManager.ChapterId> chapterIds = new ArrayList<>();
            for (int i = 0; i < itemCount; ++i) {
                if (selected[i]) {
                    ComicInfo chapter = chapters.get(i);
                    DownloadHistoryManager.ChapterId cid = new DownloadHistoryManager.ChapterId();
                    cid.chapterId = chapter.comicId;
                    cid.chapterIndex = chapter.chapterCount;
                    chapterIds.add(cid);
                }
            }
            return chapterIds;
        }

        /**
         * The arrays are created only on the first call, so a later call keeps the selection and
         * download flags while still rebinding every cell.
         */
        void initSelection() {
            if (selected == null) {
                itemCount = chapters.size();
                selected = new boolean[itemCount];
                downloaded = new boolean[itemCount];
                downloading = new boolean[itemCount];
            }

            notifyDataSetChanged();
        }

        /**
         * Returns the selected chapters that are still locked (vip and not purchased). The action
         * button uses this list to decide whether to open the unlock page.
         */
        ArrayList<ComicInfo> getDownloadableChapters() {
            ArrayList<ComicInfo> downloadable = new ArrayList<>();
            for (int i = 0; i < itemCount; ++i) {
                if (selected[i]) {
                    ComicInfo c = chapters.get(i);
                    final boolean vip = c.readProgress == 2 && c.rank != 0;
                    final boolean reachableVip = purchasedChapterIds != null && purchasedChapterIds.contains(c.comicId);
                    if (!(vip && !reachableVip)) { // Only VIP chapters that are not purchased yet
                        continue;
                    }
                    downloadable.add(c);
                }
            }
            return downloadable;
        }

        int getChapterCount() {
            return itemCount;
        }

        void resetItem(int i, int pos) {
            downloaded[i] = false;
            downloading[i] = false;
            selected[i] = false;
            notifyItemChanged(pos);
        }

        ComicInfo getChapter(int pos) {
            return chapters.get(pos);
        }

        /**
         * Records the purchase and rebinds the cell. The search walks in display order, so i is an
         * adapter position, and it is converted back with toDataPosition before the arrays are
         * indexed.
         */
        void onChapterPurchased(long purchaseChapterId) {
            purchasedChapterIds.add(purchaseChapterId);

            int itemPos = -1;
            for (int i = 0, count = chapters.size(); i < count; ++i) {
                ComicInfo chapter = reversed ? chapters.get(chapters.size() - i - 1) : chapters.get(i);
                if (chapter.comicId == purchaseChapterId) {
                    itemPos = i;
                    break;
                }
            }

            if (itemPos != -1) {
                // Only mode 2 drops the selection of the newly purchased chapter. In download mode
                // the cell is just rebound with its new lock state.
                if (mode == 2) {
                    int dataPos = toDataPosition(itemPos);
                    if (selected[dataPos]) {
                        selected[dataPos] = false;
                        updateButtons();
                    }
                }

                notifyItemChanged(itemPos);
            } else {
                logE("Can not find item pos for chapter id " + purchaseChapterId);
            }
        }

        /**
         * Returns a shared two-slot array: [0] counts selected chapters and [1] counts selectable
         * ones, using the same rules as selectAllItems. The values are overwritten on every call.
         */
        int[] getSelectionCounts() {
            if (selectionCounts == null) {
                selectionCounts = new int[2];
            }
            selectionCounts[0] = selectionCounts[1] = 0;

            for (int i = 0; i < itemCount; ++i) {
                ComicInfo chapter = chapters.get(i);
                if (selected[i]) {
                    ++selectionCounts[0];
                }

                if (mode == 1) {
                    // In download mode each chapter costs one scan of the history list, so one
                    // call does work proportional to chapters times history entries.
                    boolean currentChapterDownloaded = isChapterDownloaded(chapter.comicId);
                    if (!downloaded[i] && !downloading[i]
                            && chapter.subscribed && !currentChapterDownloaded) {
                        //@formatter:off
                        ++selectionCounts[1];
                        //@formatter:on
                    }
                } else {
                    boolean vip = chapter.readProgress == 2 && chapter.rank != 0;
                    boolean reachableVip = purchasedChapterIds != null && purchasedChapterIds.contains(chapter.comicId);

                    if (vip && !reachableVip) {
                        ++selectionCounts[1];
                    }
                }
            }
            return selectionCounts;
        }

        /**
         * Cell tap. The holder stored in the view's tag gives the adapter position, which is
         * converted to a data index before the arrays are touched.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_episode_number: {
                    ChapterViewHolder vh = (ChapterViewHolder) v.getTag();
                    int pos = toDataPosition(vh.getAdapterPosition());
                    EpisodeTextView episodeNumber = vh.episodeView;
                    ComicInfo chapter = chapters.get(pos);
                    if (mode == 1) {
                        // Download-mode checks run in order: already downloaded, already in
                        // history, download not allowed, and then downloading. A cell that is
                        // downloading ignores the tap silently, and only the remaining cells
                        // toggle.
                        if (episodeNumber.hasDownloadedState()) {
                            showToast(R.string.downloaded_chapter_to_download);
                        } else {
                            boolean currentChapterDownloaded = isChapterDownloaded(chapter.comicId);
                            if (currentChapterDownloaded) {
                                showToast(R.string.already_added_chapter_to_download);
                            } else if (episodeNumber.isDisallowDownload()) { // No subscription
                                showToast(R.string.chapter_download_not_allowed);
                            } else if (!episodeNumber.isDownloadingState()) {
                                if (episodeNumber.isSelected()) {
                                    selected[pos] = false;
                                    episodeNumber.setSelected(false);
                                    updateButtons();
                                } else if (!episodeNumber.isSelected()) {
                                    selected[pos] = true;
                                    episodeNumber.setSelected(true);
                                    updateButtons();
                                }
                            }
                        }
                    } else { // Unlock mode
                        // In unlock mode only vip cells that are not purchased respond to a tap.
                        // Every other cell ignores it.
                        if (episodeNumber.isVip()) {
                            if (!episodeNumber.isPurchased()) {
                                if (episodeNumber.isSelected()) {
                                    selected[pos] = false;
                                    episodeNumber.setSelected(false);
                                    updateButtons();
                                } else {
                                    selected[pos] = true;
                                    episodeNumber.setSelected(true);
                                    updateButtons();
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }

        private class ChapterViewHolder extends RecyclerView.ViewHolder {

            EpisodeTextView episodeView;

            /**
             * Each cell view carries its holder as its tag, and one adapter-wide listener handles
             * every cell's tap.
             */
            ChapterViewHolder(@NonNull View itemView) {
                super(itemView);
                episodeView = itemView.findViewById(R.id.tv_episode_number);
                episodeView.setTag(this);
                episodeView.setOnClickListener(ChapterAdapter.this);
            }

            /**
             * Sets every visual state of the cell from the arrays and purchase data. The label is
             * the chapter's chapterCount value.
             */
            void bind(int pos) {
                int dataPos = toDataPosition(pos);
                boolean _selected = selected[dataPos];
                boolean _downloaded = downloaded[dataPos];
                boolean _downloading = downloading[dataPos];
                ComicInfo chapter = chapters.get(dataPos);
                // The chapter being read, taken from reading history in onCreate, is drawn as
                // checked whether or not it is selected.
                boolean isCurrentChapter = chapter.comicId == currentChapterId;
                boolean vip = chapter.readProgress == 2 && chapter.rank != 0;
                boolean reachableVip = purchasedChapterIds != null && purchasedChapterIds.contains(chapter.comicId);

                episodeView.setText(String.valueOf(chapter.chapterCount));
                episodeView.setSelected(_selected);
                episodeView.setChecked(isCurrentChapter);
                episodeView.setHasDownloaded(_downloaded);
                episodeView.setIsDownloading(_downloading);
                episodeView.setLocked(vip && !reachableVip);
                episodeView.setVip(vip);
                episodeView.setPurchased(reachableVip);
                episodeView.setDisallowDownload(!chapter.subscribed);
            }

            /**
             * Applies only selection tokens. Unknown payload objects are ignored, and when both
             * tokens arrive, the last one in the list wins.
             */
            void bindPayload(int position, List<Object> payloads) {
                for (Object payload : payloads) {
                    if (payload == selectPayload) {
                        episodeView.setSelected(true);
                    } else if (payload == unselectPayload) {
                        episodeView.setSelected(false);
                    }
                }
            }
        }
    }
}
