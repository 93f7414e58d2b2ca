/*
 * Opens a reader for one comic after fetching everything it needs in the background. onCreate
 * works out the comic id and the target chapter from the fragment arguments. When no usable
 * chapter id was passed, it falls back to the user's local reading history. onFindViews then calls
 * loadComicData, which queues four or five network tasks on a SimpleTaskFragment; the result
 * listener reads their results by position, builds a Bundle and starts ComicsPreviewActivity.
 * Whether or not the viewer was started, the fragment then finishes itself, or its host activity
 * when "_finish_host" was set.
 */
package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ComicPictureResponse;
import com.tencent.wecomic.comic.data.EnabledStateResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.util2.FireMarkManager;
import com.tencent.wecomic.StaticDataManager;

import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;

public class ChapterLoadFragment extends BaseFragment {
    /**
     * Taken from the serialized comic item when one was passed, otherwise from "_comic_id" with -1
     * as the default; every request URL below is built from it.
     */
    private long comicId;
    /**
     * Read from "_mode" with 2 as the default; the passed chapter id and number are only used in
     * mode 2.
     */
    private int mode;
    private boolean launchFromCd;
    private boolean finishHost;

    /**
     * Also sent to the viewer as "_item" when the detail request fails.
     */
    private ComicListResponse2.ComicInfo comicItem;
    /**
     * Both -1 and 0 count as "no chapter"; then the picture-list task is not queued and the viewer
     * opens on the first chapter.
     */
    private long chapterId = -1;
    private int chapterNumber = -1;
    /**
     * When true, a chapter list supplied in the arguments stands in for the server list if the
     * detail request returns no chapters.
     */
    private boolean stillPreviewIfFailed;
    private ArrayList<ComicInfo> chaptersToPreview;

    /**
     * Reads every launch parameter from getArguments(), so the fragment must be created with an
     * arguments Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        finishHost = args.getBoolean("_finish_host");
        comicItem = (ComicListResponse2.ComicInfo) args.getSerializable("_comics_item");
        if (comicItem != null) {
            comicId = comicItem.comicId;
        } else {
            comicId = args.getLong("_comic_id", -1);
        }
        launchFromCd = args.getBoolean("_launch_cd", false);

        mode = args.getInt("_mode", 2);
        if (mode == 2) {
            chapterId = args.getLong("_chapter_id", -1);
            chapterNumber = args.getInt("_chapter_number", -1);
        }
        // Fallback to local history, used when no id was passed or mode is not 2. The last read
        // chapter is taken only if both its id and sequence number are set; e.g. a history entry
        // with chapterId 812 and chapterSeqno -1 is ignored and chapterId stays -1.
        if (chapterId == -1 || chapterId == 0) {
            UserSession userSession = WeComicsApp.getInstance().getUserSession().findHistory(comicId);
            if (userSession != null && userSession.userProfile.chapterId != -1 && userSession.userProfile.chapterSeqno != -1) {
                chapterId = userSession.userProfile.chapterId;
                chapterNumber = userSession.userProfile.chapterSeqno;
            }
        }
        logI("Target chapter number = " + chapterNumber);

        stillPreviewIfFailed = args.getBoolean("_still_preview_if_failed");
        // The fallback list is only read when the flag is set, so chaptersToPreview stays null
        // otherwise.
        if (stillPreviewIfFailed) {
            chaptersToPreview = args.getParcelableArrayList("_chapters_to_preview_if_failed");
        }
    }

    @Override
    protected void onFindViews(View view) {
        // Loading starts as soon as the views are bound.
        loadComicData();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_transition;
    }

    @Override
    public boolean onNavBack(boolean fromUser) {
        return true;
    }


    /**
     * Queues the background requests and the listener that turns their results into a viewer
     * launch. The listener indexes the results in the order the tasks are added here, so moving or
     * inserting an addTask call shifts every index it reads.
     */
    private void loadComicData() {
        SimpleTaskFragment stf = new SimpleTaskFragment();
        stf.setAddToContent(true);
        stf.setUseContainerLayout(true);
        // Task 0: comic detail. The same JSON body is parsed twice, into the comic info and into
        // the chapter list. Both are returned together as a two-element array, or null on any
        // parse or server failure.
        stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                HttpCall httpCall = null;
                {
                    RequestBuilder builder = new RequestBuilder();
                    builder.setUrl("v2/Comic/getDetail/comic_id/" + comicId);
                    builder.setHeaders(CommonHeaders.getInstance());
                    builder.putAttribute("_id", Integer.valueOf(6));
                    httpCall = builder.build();
                }

                ResponseParser parser = new ResponseParser(httpCall.execute2());
                Object obj = parser.parse();
                if (obj instanceof String) {
                    String str = (String) obj;
                    if (Logger.enabled) logI("Resp(v2/Comic/getDetail) = " + str);
                    ComicInfoResponse infoResponse = ServerResponse.fromJson2(str, ComicInfoResponse.class);
                    ChapterListResponse chapterResponse = ServerResponse.fromJson2(str, ChapterListResponse.class);
                    // A response counts as successful only when both parses succeed and errorCode
                    // equals 2; the other tasks use the same errorCode check.
                    if (infoResponse != null && chapterResponse != null && infoResponse.errorCode == 2) {
                        return new Object[] {
                            infoResponse,
                            chapterResponse
                        };
                    }
                }
                return null;
            }
        });

        // Task 1: ids of chapters the user may read without paying.
        stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // Logged-out users get an empty list rather than null, so the listener can still
                // launch the viewer; null is left to mean a failed request.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return new ArrayList<Long>();
                } else {
                    HttpCall httpCall;
                    {
                        RequestBuilder builder = new RequestBuilder();
                        builder.setUrl("v1/Pay/android/getChapterBuyList/comic_id/" + comicId);
                        builder.setHeaders(CommonHeaders.getInstance());
                        httpCall = builder.build();
                    }

                    ResponseParser parser = new ResponseParser(httpCall.execute2());
                    Object obj = parser.parse();
                    if (obj instanceof String) {
                        String str = (String) obj;
                        if (Logger.enabled) logI("Resp(v1/Pay/android/getChapterBuyList) = " + str);
                        ChapterBuyStateResponse response = ServerResponse.fromJson2(str, ChapterBuyStateResponse.class);
                        if (response != null && response.errorCode == 2) {
                            // Temporarily unlocked chapters are merged into the bought list, so
                            // the viewer gets a single list of unlocked ids.
                            response.boughtChapterIds.addAll(response.tempUnlockChapterIds);
                            return response.boughtChapterIds;
                        }
                    }
                }
                return null;
            }
        });

        // Task 2: the user's favourite state and server-side read position for this comic, or null
        // when logged out or when the request fails.
        stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return null;
                } else {
                    HttpCall httpCall;
                    {
                        RequestBuilder builder = new RequestBuilder();
                        builder.setUrl("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicId);
                        builder.setHeaders(CommonHeaders.getInstance());
                        httpCall = builder.build();
                    }

                    ResponseParser parser = new ResponseParser(httpCall.execute2());
                    Object obj = parser.parse();
                    if (obj instanceof String) {
                        String str = (String) obj;
                        if (Logger.enabled) logI("Resp(v1/UserComicChapter/getUserComicInfo) = " + str);
                        UserComicInfoResponse response = ServerResponse.fromJson2(str, UserComicInfoResponse.class);
                        if (WeComicsApp.getInstance().getCurrentUser() == null &&
                                response.collectionState != 2 &&
                                FireMarkManager.getInstance().containsComic(comicId)
                                ) {
                            response.collectionState = 2;
                        }
                        if (response != null && response.errorCode == 2) {
                            return response;
                        }
                    }
                }
                return null;
            }
        });

        // Task 3: whether automatic purchase is on for this comic. The logged-out case and each
        // failed path return false.
        stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return false;
                } else {
                    HttpCall httpCall;
                    {
                        RequestBuilder builder = new RequestBuilder();
                        builder.setUrl("v1/Pay/android/checkAutoBuy/comic_id/" + comicId);
                        builder.setHeaders(CommonHeaders.getInstance());
                        httpCall = builder.build();
                    }

                    ResponseParser parser = new ResponseParser(httpCall.execute2());
                    Object obj = parser.parse();
                    if (obj instanceof String) {
                        String str = (String) obj;
                        EnabledStateResponse response = ServerResponse.fromJson2(str, EnabledStateResponse.class);
                        if (response != null && response.errorCode == 2) {
                            return response.enabled;
                        }
                    }
                }
                return false;
            }
        });

        // Task 4 is only queued when a target chapter is known, which is why the listener checks
        // the result array length before reading index 4.
        if (chapterId != -1 && chapterId != 0) {
            stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
                @Override
                public Object run() {
                    // A stored "_res_level" of 1 selects the "/webp" picture list; any other
                    // value, including the default 0, selects "/sharpp".
                    boolean t = Prefs.getInt("_res_level", 0) == 1;

                    HttpCall httpCall = null;
                    {
                        RequestBuilder builder = new RequestBuilder();
                        if (!t) {
                            builder.setUrl(
                                    "v3/Chapter/pictureList/comic_id/"
                                            + comicId
                                            + "/chapter_id/"
                                            + chapterId
                                            + "/sharpp"
                            );
                        } else {
                            builder.setUrl(
                                    "v3/Chapter/pictureList/comic_id/"
                                            + comicId
                                            + "/chapter_id/"
                                            + chapterId
                                            + "/webp"

                            );
                        }
                        builder.setHeaders(CommonHeaders.getInstance());
                        builder.putAttribute("_id", Integer.valueOf(7));
                        httpCall = builder.build();
                    }

                    ResponseParser parser = new ResponseParser(httpCall.execute2());
                    Object obj = parser.parse();
                    if (obj instanceof String) {
                        String str = (String) obj;
                        if (Logger.enabled) {
                            if (!t) {
                                logI("Resp(v3/Chapter/pictureList/sharpp) = " + str);
                            } else {
                                logI("Resp(v3/Chapter/pictureList/webp) = " + str);
                            }
                        }
                        ComicPictureResponse response = ServerResponse.fromJson2(str, ComicPictureResponse.class);
                        if (response != null && response.errorCode == 2) {
                            return response;
                        }
                    }
                    return null;
                }
            });
        }

        // Runs with the combined results of the queued tasks as an Object[], indexed in the order
        // they were added.
        stf.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String taskName, int taskFlag, String transientKey, Object result) {
                ComicInfoResponse infoResponse;
                ChapterListResponse chapterResponse;
                ArrayList<Long> cardBoughtChapterIds;
                boolean autoPayState;

                String imgPicKey;

                {
                    // Index 0 is null when the detail request failed; both responses are then
                    // treated as missing.
                    Object[] resArray = (Object[]) result;
                    Object[] comicResp = (Object[]) resArray[0];
                    if (comicResp != null) {
                        infoResponse = (ComicInfoResponse) comicResp[0];
                        chapterResponse = (ChapterListResponse) comicResp[1];
                    } else {
                        infoResponse = null;
                        chapterResponse = null;
                    }

                    cardBoughtChapterIds = (ArrayList<Long>) resArray[1];

                    boolean userComicInfoSuccess = false;
                    Object userComicInfo =  resArray[2];
                    long serverChapterId = -1;
                    int serverChapterCount = -1;
                    // Any result that is not a UserComicInfoResponse leaves the favourite flag
                    // false and the server read position at -1.
                    if (userComicInfo instanceof UserComicInfoResponse) {
                        UserComicInfoResponse response = (UserComicInfoResponse) userComicInfo;
                        userComicInfoSuccess = response.collectionState == 2;
                        if (response.readHistory != null) {
                            serverChapterId = response.readHistory.chapterId;
                            serverChapterCount = response.readHistory.chapterNumber;
                        }
                    }

                    autoPayState = (boolean) resArray[3];

                    ArrayList<ComicInfo> chapters = null;
                    boolean fromServer = false;
                    // Chapter list source: the server list converted with ComicInfo.fromChapter
                    // when it is non-empty. Otherwise the fallback list from the arguments is used
                    // if allowed, and failing that, nothing.
                    if (chapterResponse != null && chapterResponse.chapters.size() > 0) {
                        fromServer = true;
                        chapters = new ArrayList<ComicInfo>(chapterResponse.chapters.size());
                        for (int i = 0; i < chapterResponse.chapters.size(); i++) {
                            ComicInfo chapterInfo = ComicInfo.fromChapter(chapterResponse.chapters.get(i));
                            chapters.add(chapterInfo);
                        }
                    } else if (stillPreviewIfFailed) {
                        // chapters may be null
                        chapters = chaptersToPreview;
                    }

                    // Launch normal viewer
                    if (chapters != null && chapters.size() > 0) {
                        // Launch rule: server chapters need a non-null bought list, while a
                        // fallback list does not. Example: the user is logged in and chapters come
                        // back, but getChapterBuyList failed, so index 1 is null and no viewer
                        // opens. With the fallback list, a null bought list becomes an empty one.
                        if (!fromServer || cardBoughtChapterIds != null) {
                            if (cardBoughtChapterIds == null) {
                                cardBoughtChapterIds = new ArrayList<Long>();
                            }

                            Bundle b = new Bundle();
                            // Falls back to the item passed in the arguments when the detail
                            // request failed; that item is null when only a comic id was passed.
                            b.putSerializable("_item", infoResponse != null ? infoResponse.comicInfo : comicItem);
                            b.putParcelableArrayList("_chapters", chapters);
                            b.putSerializable("_purchased_chapters", cardBoughtChapterIds);
                            b.putBoolean("_added_to_fav", userComicInfoSuccess);
                            b.putLong("_server_chp_id", serverChapterId);
                            b.putInt("_server_chp_number", serverChapterCount);
                            b.putBoolean("_auto_pay", autoPayState);
                            if (launchFromCd) {
                                b.putInt("_launch_from", 1);
                            }
                            if (chapterId != -1 && chapterId != 0) {
                                b.putLong("_chapter_id", chapterId);
                                b.putInt("_chapter_number", chapterNumber);

                                // Only the key goes into the Bundle. The picture response itself
                                // is stored in StaticDataManager under a key made distinct by the
                                // current time.
                                if (resArray.length >= 5 && resArray[4] instanceof ComicPictureResponse) {
                                    imgPicKey = "img_urls_" + System.currentTimeMillis();
                                    StaticDataManager.getInstance().putPendingData(imgPicKey, resArray[4]);
                                    b.putString("_add_obj_key", imgPicKey);
                                }
                            } else {
                                // With no target chapter, the viewer opens on the first chapter in
                                // the list.
                                b.putLong("_chapter_id", chapters.get(0).comicId); // comic_id is chapter_id
                                b.putInt("_chapter_number", chapters.get(0).chapterCount);
                            }
                            Intent i = new Intent(mBaseActivity, ComicsPreviewActivity.class);
                            // With CLEAR_TOP, an existing ComicsPreviewActivity in the task is
                            // brought forward and the activities above it are dropped, instead of
                            // a second one being stacked.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtras(b);
                            mBaseActivity.startActivity(i);

                            // Passing zero for both animation ids suppresses the activity switch
                            // animation.
                            getHostActivity().overridePendingTransition(0, 0);
                        }
                    }

                    // Runs whether or not the viewer was started, so a failed load simply closes
                    // this screen.
                    if (finishHost) {
                        finishActivityWithDelay();
                    } else {
                        finishSelfAllowingStateLoss();
                    }
                }
            }
        });

        // Starts the queued tasks; the listener set above receives their results.
        stf.execBackgroundTask4(this, null, 0);
    }

}
