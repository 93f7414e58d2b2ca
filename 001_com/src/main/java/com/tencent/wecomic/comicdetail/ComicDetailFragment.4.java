package com.tencent.wecomic.comicdetail;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.PrivilegeListData;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.OpenPushChecker;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.config.app.AppConfig;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.fragments.StaticViewPager;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.RequestTag;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

public class ComicDetailFragment extends BaseFragment implements
        View.OnClickListener {

    /*
     **********************
     * User Interfaces.
     **********************
     */
    private View headerView;

    // Cover view.
    private View coverLayout;
    private GlideImageView coverImage;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView favoriteIcon;
    private ImageView downloadButton;
    private ImageView shareButton;

    // Description layout.
    private View descLayout;
    private TextView authorText;
    private TextView freshnessText;
    private TextView favoriteCountText;
    private TextView descriptionText;
    private LinearLayout setupDescriptionToggle;

    // Tab selection view.
    private View tabLayout;
    private TextView chaptersTabText;
    private TextView commentsTabText;
    private TextView commentCountText;

    // Content view.
    private StaticViewPager contentPager;

    // Bottom layout.
    private View bottomBar;
    private TextView collectionButton;

    // Chapter list.
    private RecyclerView chapterList;
    private ChapterAdapter chapterAdapter;

    // Comments.
    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;

    private View bottomBar2;
    private TextView hintText;

    private LinearLayout chapterContainer;
    private TextView chapterCountText;
    private TextView authorText2;
    private TextView buildAuthorText;
    private TextView sortButton;
    private TextView readButton;

    /*
     **********************
     * Data.
     **********************
     */
    private boolean chapterOpened;

    private ComicCard comicInfo;

    private UserComicInfoResponse chapterDetail;

    private ArrayList<ChapterListResponse.Chapter> chapterItems;

    // Recommended comics shown in the chapter list.
    private ArrayList<ComicListResponse2.ComicInfo> chapterList2;

    // Recommended comics shown in the comment list.
    private ArrayList<ComicListResponse2.ComicInfo> commentList;

    private ComicListResponse2.ComicInfo comicItem;

    private int[] chapterNumbers;

    private int chapterListType;
    private int pageState;
    private boolean initialized;

    /*
     **********************
     * Data, description layout.
     **********************
     */
    private boolean descExpanded;
    private int lastScrollOffset = Integer.MIN_VALUE;
    private int descriptionTop = Integer.MIN_VALUE;
    private int descState = 2;
    private boolean hasRecommendations;
    private boolean isDescExpanded;

    // Current page in the container, 0: chapters, otherwise comments.
    private int currentTab = 0;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    /*
     **********************
     * Data, continue reading.
     **********************
     */
    private long continueChapterId = -1L;
    private int lastReadSeqNo = -1;

    /*
     **********************
     * Data, statistics.
     **********************
     */
    private boolean descriptionExposed;
    private boolean chaptersExposed;
    private boolean commentsExposed;
    private boolean chapterRecommendExposed;
    private boolean commentRecommendExposed;

    /*
     **********************
     * Data, a reusable buffer.
     **********************
     */
    private int[] locationBuffer = new int[2];
    /*
     ***********************************************************
     * Private methods.
     ***********************************************************
     */
    // Reports exposure of the items in the chapter list.
    private void reportChapterExposure() {
        // Scans adapter positions from the last to the first. Holders that are not recommend
        // holders are skipped until a recommend holder has been seen; after that, the first
        // non-recommend holder ends the scan. The effect is that only the trailing run of
        // recommend holders is examined.
        int lastReturned = 0;
        int count = chapterAdapter.getItemCount();
        for (int i = count - 1; i >= 0; i--) {
            // Returns null for positions that are not laid out. Null fails the instanceof test, so
            // those positions count as non-recommend and are skipped the same way.
            RecyclerView.ViewHolder vh = chapterList.findViewHolderForAdapterPosition(i);
            if (!(vh instanceof ChapterAdapter.RecommendViewHolder)) {
                if (lastReturned != 0) {
                    break;
                } else {
                    continue;
                }
            }
            ChapterAdapter.RecommendViewHolder rvh = (ChapterAdapter.RecommendViewHolder) vh;

            // Only items above the bottom bar count as exposed.
            locationBuffer[1] = Integer.MAX_VALUE;
            rvh.coverView.getLocationInWindow(locationBuffer);
            // Compares the space left between the item's top and the header height against the
            // bottom bar height. Example: header 1800, item top 1700, bar 120. The gap is 100,
            // which is at most 120, so the item is hidden behind the bar and not reported. The
            // item still counts as a recommend holder for the scan.
            if (headerView.getHeight() - locationBuffer[1] <= bottomBar.getHeight()) {
                lastReturned = 1;
                continue;
            }

            // prepareItem fills viewType and recommendIndex on the adapter for position i. Both
            // fields are read right after, so the call must come first.
            chapterAdapter.prepareItem(i);
            int type = chapterAdapter.viewType;
            int index = chapterAdapter.recommendIndex;
            switch (type) {
                // Type 6 is a recommended comic. The module-level OnPageMod event fires once per
                // fragment instance. Each comic fires OnView once, and its extraFlag keeps it from
                // firing again.
                case 6:
                    if (!chapterRecommendExposed) {
                        chapterRecommendExposed = true;

                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030004");
                        evt.put("mod_name", "chapter_recommends");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("recommend_type", "chapters");
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }

                    // Assumes recommendIndex is a valid index into chapterList2. An index out of
                    // range throws here.
                    ComicListResponse2.ComicInfo relCom = chapterList2.get(index);
                    if (!relCom.extraFlag) {
                        relCom.extraFlag = true;
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("mod_name", "chapter_recommends");
                        evt.put("mod_id", "10030004");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(relCom.comicId));
                        // item_seq is 1-based, so recommendIndex 0 is reported as 1.
                        evt.put("item_seq", String.valueOf(index + 1));
                        evt.put("session_id", "10030004");
                        evt.put("recommend_type", "chapters");
                        BeaconWrapper.trackEventWithParams("OnView", evt);
                        if (doLogsMatter()) {
                            logE("Chapters 10030004 {" + (index + 1) + "} exposed.");
                        }
                    }
                    break;

                // Type 2 reports the chapters module once per fragment instance, through the
                // chaptersExposed flag.
                case 2:
                    if (!chaptersExposed) {
                        chaptersExposed = true;

                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030002");
                        evt.put("mod_name", "chapters");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }
                    break;
            }
            lastReturned = 1;
        }
    }

    // Reports exposure of the items in the comment list.
    private void reportCommentExposure() {
        // Same trailing-run scan as reportChapterExposure, applied to the comment list. Here
        // refreshItem fills viewType and pendingIndex.
        int lastReturned = 0;
        final int count = commentAdapter.getItemCount();
        for (int i = count - 1; i >= 0; i--) {
            RecyclerView.ViewHolder vh = commentRecycler.findViewHolderForAdapterPosition(i);
            if (!(vh instanceof CommentAdapter.RecommendViewHolder)) {
                if (lastReturned != 0) {
                    break;
                } else {
                    continue;
                }
            }
            CommentAdapter.RecommendViewHolder rvh = (CommentAdapter.RecommendViewHolder) vh;

            // Only items above the bottom bar count as exposed.
            locationBuffer[1] = Integer.MAX_VALUE;
            rvh.coverView.getLocationInWindow(locationBuffer);
            if (headerView.getHeight() - locationBuffer[1] <= bottomBar.getHeight()) {
                lastReturned = 1;
                continue;
            }

            // refreshItem must run before viewType and pendingIndex are read. Those two fields
            // describe position i only after this call.
            commentAdapter.refreshItem(i);
            int type = commentAdapter.viewType;
            int index = commentAdapter.pendingIndex;
            switch (type) {
                case 6:
                    if (!commentRecommendExposed) {
                        commentRecommendExposed = true;

                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030006");
                        evt.put("mod_name", "comment_recommends");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("recommend_type", "comments");
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }

                    // pendingIndex indexes commentList. The extraFlag on each entry makes every
                    // recommended comic report OnView at most once.
                    ComicListResponse2.ComicInfo relCom = commentList.get(index);
                    if (!relCom.extraFlag) {
                        relCom.extraFlag = true;
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        evt.put("mod_name", "comment_recommends");
                        evt.put("mod_id", "10030006");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(relCom.comicId));
                        evt.put("item_seq", String.valueOf(index + 1));
                        evt.put("session_id", "10030006");
                        evt.put("recommend_type", "comments");
                        BeaconWrapper.trackEventWithParams("OnView", evt);
                        if (doLogsMatter()) {
                            logE("Comments 10030004 {" + (index + 1) + "} exposed.");
                        }
                    }
                    break;

                case 2:
                    if (!commentsExposed) {
                        commentsExposed = true;
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("page_id", getPageName());
                        evt.put("mod_id", "10030003");
                        evt.put("mod_name", "comments");
                        evt.put("item_type", "comic");
                        evt.put("item_id", String.valueOf(comicInfo.comicId));
                        evt.put("context_type", "comic");
                        evt.put("context_id", String.valueOf(comicInfo.comicId));
                        BeaconWrapper.trackEventWithParams("OnPageMod", evt);
                    }
                    break;
            }
            lastReturned = 1;
        }
    }

    /**
     * Fires the description module exposure at most once per fragment instance. It does nothing
     * until comicItem is set.
     */
    private void reportDescriptionExposure() {
        if (comicItem != null && !descriptionExposed) {
            descriptionExposed = true;
            HashMap<String, String> evt = new HashMap<>();
            evt.put("page_id", getPageName());
            evt.put("mod_id", "10030001");
            evt.put("mod_name", "description");
            evt.put("item_type", "comic");
            evt.put("item_id", String.valueOf(comicInfo.comicId));
            evt.put("context_type", "comic");
            evt.put("context_id", String.valueOf(comicInfo.comicId));
            BeaconWrapper.trackEventWithParams("OnPageMod", evt);
        }
    }

    /**
     * Checks whether the intercept popup should be shown when the user leaves this page.
     * @return true if the popup was brought up.
     */
    private boolean checkInterceptionPopup() {
        if (doLogsMatter()) { logI("checkInterceptionPopup()."); }

        PopupListConfig.PopupItem popupItem = null;

        // A missing first-open time defaults to 0, so the elapsed time is huge and the user counts
        // as old. Only users whose first open is less than DateUtils.DAY_IN_MILLIS ago get a popup
        // item.
        long firstOpenTime = SharedPrefs.getLong("_first_open_time", 0L);
        boolean isNewUser = System.currentTimeMillis() - firstOpenTime < DateUtils.DAY_IN_MILLIS;
        if (isNewUser) {
            if (doLogsMatter()) { logI("New user(app was installed in less than 24 hours)"); }

            // Reads the popup list while holding the StaticDataManager lock, so the list is not
            // read while it changes under that lock. The first item with position 2 and type 2 is
            // chosen.
            synchronized (StaticDataManager.getInstance().getLock()) {
                PrivilegeListData data = StaticDataManager.getInstance()
                        .getPopupInfo(WeComicsApp.getInstance().getLocaleTag());
                if (data != null && data.items != null) {
                    for (PopupListConfig.PopupItem item : data.items) {
                        if (item.popupPosition == 2 && item.popupType == 2) {
                            popupItem = item;
                            break;
                        }
                    }
                }
            }
        } else {
            if (doLogsMatter()) { logI("Old user(app has been installed more than a day)"); }
        }

        // Popup item not found, do nothing.
        if (popupItem == null) {
            if (doLogsMatter()) { logI("Target popup item was not found."); }
            return false;
        } else {
            if (doLogsMatter()) { logI("Target popup item was found."); }
        }

        // The user has opened a chapter, reset the counter.
        if (chapterOpened) {
            if (doLogsMatter()) {
                logI("Has entered into comic preview page, reset intercept flag.");
            }
            SharedPrefs.putInt2("_enter_cd_page_num", 0);
            return false;
        }

        // Count the leavings without reading, the popup comes up on the third one.
        int enterCdPageNum = SharedPrefs.getInt("_enter_cd_page_num", 0);
        // Once the counter reaches 3 it is never incremented again, so the popup comes up at most
        // once until something resets the counter.
        if (enterCdPageNum >= 3) {
            if (doLogsMatter()) {
                logI("Popup already showed in comic details page for this user.");
            }
            return false;
        } else {
            if (doLogsMatter()) {
                logI("Unexpected leaving, total count = " + (enterCdPageNum + 1));
            }
            // The counter is written before the threshold check. Example: stored 2 becomes 3 and
            // the popup is shown. Stored 0 becomes 1 and the method returns false.
            SharedPrefs.putInt2("_enter_cd_page_num", enterCdPageNum + 1);

            // Bring up popup.
            if (enterCdPageNum + 1 < 3) {
                return false;
            } else {
                if (doLogsMatter()) { logI("Bring up intercept popup window."); }

                // The counter is already at 3 at this point. When AppConfig.popupBlocked is set,
                // the popup is skipped but the counter stays used up.
                if (AppConfig.popupBlocked) {
                    return false;
                }

                Bundle args = new Bundle();
                args.putParcelable("_pp_item", popupItem);
                openPreviewPopup(args);
                return true;
            }
        }
    }

    /**
     * Updates the read button with the reading progress.
     */
    private void updateReadButton() {
        // All four guards must pass: recommendations present, description expanded, and a
        // non-empty chapter list. Otherwise the button keeps its current state.
        if (!hasRecommendations) {
            return;
        }

        if (!descExpanded) {
            return;
        }

        if (chapterItems == null) {
            return;
        }

        if (chapterItems.size() <= 0) {
            return;
        }

        readButton.setEnabled(true);

        // The progress kept in the user session wins over the server read history. A chapterId of
        // -1 means no progress, so the next source is tried.
        UserSession session = WeComicsApp.getInstance().getUserSession()
                .getByComicId(comicInfo.comicId);
        if (session != null) {
            if (session.userProfile != null) {
                if (session.userProfile.chapterId != -1) {
                    continueChapterId = session.userProfile.chapterId;
                    lastReadSeqNo = session.userProfile.chapterNumber;
                    // Tag 3 marks "continue reading" and tag 2 marks "read from the first
                    // chapter". The click handling tells the two modes apart by this tag.
                    readButton.setTag(Integer.valueOf(3));
                    readButton.setText(getStringSafe(
                            R.string.fmt_read_to_chapter_number,
                            session.userProfile.chapterNumber));
                    return;
                }
            }
        }

        if (chapterDetail != null) {
            if (chapterDetail.readHistory != null) {
                if (chapterDetail.readHistory.chapterId != -1) {
                    continueChapterId = chapterDetail.readHistory.chapterId;
                    lastReadSeqNo = chapterDetail.readHistory.chapterNumber;
                    readButton.setTag(Integer.valueOf(3));
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number,
                            chapterDetail.readHistory.chapterNumber));
                    return;
                }
            }
        }

        readButton.setText(R.string.read_now);
        readButton.setTag(Integer.valueOf(2));
        // Falls back to the first entry in chapterItems. The guards above ensure the list is
        // non-empty, so get(0) cannot fail.
        continueChapterId = chapterItems.get(0).chapterId;
        lastReadSeqNo = chapterItems.get(0).seqNo;
    }

    // Clean mark.
    private void cleanUpdatedMark() {
        // Runs on ThreadPools.executor. The response is only logged, and the outcome is never
        // reported back to the UI.
        ThreadPools.executor.execute(() -> {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/UserComic/cleanUpdatedMark");
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());

            HashMap<String, Object> params = new HashMap<>();
            params.put("comic_id", comicInfo.comicId);
            builder.setParams(params);

            HttpCall call = builder.build();
            ResponseParser parser = new ResponseParser(call.execute());
            Object result = parser.parse();
            if (result instanceof String) {
                String content = (String) result;
                if (doLogsMatter()) { logI("Resp(v1/UserComic/cleanUpdatedMark) = " + content); }
            }
        });
    }

    /**
     * Resets the chapter and comment adapters.
     */
    private void resetLists() {
        chapterAdapter.resetAndLoad();
        commentAdapter.resetAndRefresh();
    }

    /**
     * Release ui components to save memory.
     */
    private void releaseViews() {
        headerView = null;
        coverLayout = null;
        coverImage = null;
        titleText = null;
        descriptionText = null;
        subtitleText = null;
        bottomBar2 = null;
        hintText = null;
        favoriteIcon = null;
        downloadButton = null;
        shareButton = null;
        setupDescriptionToggle = null;
        buildAuthorText = null;
        descLayout = null;
        chapterContainer = null;
        chapterCountText = null;
        authorText = null;
        authorText2 = null;
        freshnessText = null;
        favoriteCountText = null;

        commentCountText = null;
        tabLayout = null;
        chaptersTabText = null;
        commentsTabText = null;
        contentPager = null;
        chapterList = null;
        chapterAdapter = null;
        sortButton = null;
        commentRecycler = null;
        commentAdapter = null;
        bottomBar = null;
        collectionButton = null;
        readButton = null;
    }

    /**
     * With forceReload false, the load is skipped when comicItem is already set. In every case the
     * load is skipped without an activity.
     */
    private void loadComicDetail(final boolean forceReload) {
        if (mBaseActivity == null) {
            logE("loadCurrentComicItem(), activity null.");
            return;
        }

        if (comicItem != null && !forceReload) {
            logE("loadCurrentComicItem(), data already there.");
            return;
        }

        // The tag includes this fragment's hash code, so each fragment instance allows at most one
        // running load. Another instance's task does not block this one.
        String taskName = "BTF_CD_loadCurrentComicItem#" + Integer.toHexString(hashCode());
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(taskName) != null) {
            logE("loadCurrentComicItem(), a task is already running.");
            return;
        }

        chapterListType = 1;

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                ChapterGroup group = new ChapterGroup();
                // The result type starts at 3, meaning "otherwise". Only a parsed response with
                // errorCode 2 or above 1000 changes it.
                group.chapterId = 3;

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comic/getDetail/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                builder.putAttribute("_id", Integer.valueOf(6));
                // forceReload selects cacheFirst and a normal load selects networkOnly. That is
                // the reverse of what the parameter name suggests, so check the callers before
                // changing it.
                if (forceReload) {
                    builder.setCachePolicy(RequestTag.cacheFirst);
                } else {
                    builder.setCachePolicy(RequestTag.networkOnly);
                }

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute());
                group.fromCache = parser.isFromCache();
                Object result = parser.parse();
                if (result instanceof String) {
                    String content = (String) result;
                    if (doLogsMatter()) {
                        if (!parser.isFromCache()) {
                            logI("Resp(v2/Comic/getDetail) = " + content);
                        }
                        logI("Resp(v2/Comic/getDetail), from cache = " + parser.isFromCache());
                    }

                    // The same JSON body is parsed twice, once as comic detail and once as chapter
                    // list. Each parse reports its failure through its own one-slot array.
                    Exception[] err = new Exception[1];
                    ComicInfoResponse comicDetail = (ComicInfoResponse) ServerResponse
                            .parseJsonInternal(content, ComicInfoResponse.class,
                                    false, getLogTag(), err);
                    Exception[] err2 = new Exception[1];
                    ChapterListResponse chapterInfo = (ChapterListResponse) ServerResponse
                            .parseJsonInternal(content, ChapterListResponse.class,
                                    false, getLogTag(), err2);
                    if (doLogsMatter()) {
                        if (err[0] != null) {
                            logI("Inflate to ServerComicsItemDetailsResp object failed, msg: " +
                                    err[0]);
                        }

                        if (err2[0] != null) {
                            logI("Inflate to ServerChapterListResp object failed, msg: " + err2[0]);
                        }
                    }

                    // Both parses must succeed before errorCode is looked at. If either fails, the
                    // type stays 3.
                    if (comicDetail != null && chapterInfo != null) {
                        if (comicDetail.errorCode == 2) {
                            group.chapterId = 1;
                            group.comic = comicDetail;
                            group.chapterInfo = chapterInfo;
                        }else if (comicDetail.errorCode > 1000) {
                            // Error with a message for the user.
                            group.chapterId = 2;
                            group.message = comicDetail.message;
                        }
                    }
                } else {
                    if (doLogsMatter()) {
                        logI("Resp(v2/Comic/getDetail) failed, wrapped object = " + result);
                        logI("Resp(v2/Comic/getDetail) failed, from cache = " +
                                parser.isFromCache());
                    }
                }

                return group;
            }
        });
        // Arguments are passed as the task API defines them. The result arrives later as a
        // ChapterGroup.
        task.execBackgroundTask3(this, taskName, 4);
    }


    // Model.
    private static class ChapterGroup {
        /**
         * Result of one detail load, handed from the background task back to the fragment.
         */
        boolean fromCache;

        /**
         * Result type.
         * 1: Server returned data.
         * 2: Server returned errorCode > 1000.
         * 3: Otherwise.
         */
        int chapterId;

        /**
         * Comic instance.
         */
        ComicInfoResponse comic;

        /**
         * Chapter list.
         */
        ChapterListResponse chapterInfo;

        /**
         * Error message from the server.
         */
        String message;
    }

    // Comic collection.
    private void addToCollection() {
        // Disabled until the request finishes. It is re-enabled in the result listener only while
        // the view is still attached.
        collectionButton.setEnabled(false);

        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder req = new RequestBuilder();
                req.setUrl("v1/Comic/collection/add");
                req.setMethod("POST");
                req.setHeaders(CommonHeaders.getInstance());

                HashMap<String, Object> params = new HashMap<>();
                params.put("comic_id", comicInfo.comicId);
                req.setParams(params);

                HttpCall call = req.build();
                ResponseParser parser = new ResponseParser(call.execute());
                Object result = parser.parse();
                if (result instanceof String) {
                    String content = (String) result;
                    if (doLogsMatter()) { logI("Resp(v1/Comic/collection/add) = " + content); }

                    final ServerResponse resp = ServerResponse.fromJson2(content,
                            ServerResponse.class);
                    if (resp != null) {
                        if (resp.errorCode == 2) {
                            // Only errorCode 2 counts as success. A parse failure or any other
                            // code returns FALSE.
                            return Boolean.TRUE;
                        }
                    }
                }

                return Boolean.FALSE;
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int taskId, String exception, Object result) {
                // Unboxes the task result, which the body above always sets to Boolean.TRUE or
                // Boolean.FALSE.
                boolean done = (boolean) result;
                if (done) {
                    HashMap<String, String> evt = new HashMap<>();
                    evt.put("page_id", getPageName());
                    evt.put("mod_id", "10030005");
                    evt.put("mod_name", "buttontools");
                    evt.put("button_id", "comic_collection");
                    evt.put("item_type", "comic");
                    evt.put("item_id", String.valueOf(comicInfo.comicId));
                    evt.put("context_type", "comic");
                    evt.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("OnCollection", evt);

                    // Send notification.
                    WeComicsApp.getInstance().getNetClient().sendEvent(
                            2, Long.valueOf(comicInfo.comicId), Boolean.valueOf(true));

                    showToast(R.string.add_to_fav_suc);
                } else {
                    showToast(R.string.operation_failed);
                }

                // The views may have been released while the request ran, so the button is touched
                // only while the view is attached.
                if (mViewAttached) {
                    collectionButton.setEnabled(true);
                    if (done) {
                        OpenPushChecker checker = new OpenPushChecker();
                        if (checker.shouldCheckPushState(true)) {
                            checker.checkPushState(mBaseActivity);
                        }
                    }
                }
            }
        });
        taskFragment.execBackgroundTask4(this, null /* name */, 0);
    }

    // Reports exposure of the visible list items of the current tab.
    private void checkExposure() {
        // Skipped while the page is hidden or the list is still scrolling. Positions then are not
        // final, and reporting them could log items the user never saw settle.
        if (!mIsVisibleToUser) {
            return;
        }

        if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        if (currentTab == 0) {
            reportChapterExposure();
        } else {
            reportCommentExposure();
        }
    }

    /*
     ***********************************************************
     * Nested classes.
     ***********************************************************
     */
    private class CoverLayoutBehavior extends CoordinatorLayout.Behavior<View> {
        /**
         * The content view depends only on the cover layout. Any change to the cover repositions
         * the content.
         */
        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child,
                                       View dependency) {
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent,
                                              View child, View dependency) {
            layoutBelowCover(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent,
                                     View child, int layoutDirection) {
            Log.e("NotificationBehavior", "onLayoutChild()");
            layoutBelowCover(parent, child);
            return true;
        }

        /**
         * Lays out the child normally, then places it at coverLayout's bottom edge. coverLayout
         * must still be set when this runs.
         */
        private void layoutBelowCover(CoordinatorLayout parent, View content) {
            parent.onLayoutChild(content,
                    ViewCompat.getLayoutDirection(parent));
            d.h.n.w.e(content, coverLayout.getBottom());
        }
    }

    /*
     ***********************************************************
     * Private static methods.
     ***********************************************************
     */
    private static String actionName(int action) {
        // Maps MotionEvent actions to names for logging. Any other action is shown as its number
        // in brackets.
        if (action == MotionEvent.ACTION_DOWN) {
            return "Down";
        } else if (action == MotionEvent.ACTION_MOVE) {
            return "Move";
        } else if (action == MotionEvent.ACTION_UP) {
            return "Up";
        } else if (action == MotionEvent.ACTION_CANCEL) {
            return "Cancel";
        } else {
            return "[" + action + "]";
        }
    }
}
