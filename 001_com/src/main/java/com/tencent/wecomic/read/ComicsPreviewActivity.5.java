package com.tencent.wecomic.read;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brabeza.library.download.DownloadClient;
import com.brabeza.library.download.DownloadItem;
import com.tencent.wecomic.ApiStatisticsLogger;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.DownloadHistoryManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comicinfo.ComicInfoFile;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ComicPictureResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.fragments.ImeEventEditText;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;
import com.tencent.wecomic.imgloader.utils.CacheUtils;
import com.tencent.wecomic.imgloader.utils.DecodeUtils;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.config.AppConfigs;
import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ComicsPreview";
    private static boolean flagShown;
    private static final int commentCountInNestedPage = AppConfigs.getInt("CommentCountInNestedPage");

    private ViewGroup anchorView;

    private long comicId;

    private InputMethodManager inputMethodManager;
    private PopupWindow commentPopup;
    private View loadingView;

    private boolean keyboardShown;
    private String commentText;

    private ArrayList<Long> chapterIdList;
    private ComicListResponse2.ComicInfo comicInfo;

    private int lastFirstVisible = -1;
    private int lastLastVisible = -1;
    private int failedCommentChapter = -1;
    private int failedCommentPosition = -1;
    private String failedCommentText;

    private static boolean failureReported;
    private int brightness;
    private int screenHeight;
    private long lastTime;

    /**
     * Builds and shows the comment input popup for a chapter, or for the reply target at position
     * inside it, restoring unsent or failed text typed for that same target.
     */
    private void showCommentInput(int chapter, int position) {
        LayoutInflater tmpInflater = LayoutInflater.from(this);
        View commentView = tmpInflater.inflate(R.layout.include_comics_preview_comment_input, null);

        TextView tvCommentsCount = (TextView) commentView.findViewById(R.id.tv_comics_preview_comments_count);
        tvCommentsCount.setOnClickListener(this);

        final ChapterItem ii = chapterAdapter.chapters[chapter];

        tvCommentsCount.setText(AppUtils.formatCount(ii.loadedCount));

        final ImeEventEditText editText =
                (ImeEventEditText) commentView.findViewById(R.id.et_comics_preview_comment);
        // Saved draft text wins over failed-submission text, and each is restored only for the
        // same chapter and position it was typed for; append after clearing leaves the cursor at
        // the end.
        if (commentText != null && lastFirstVisible == chapter && lastLastVisible == position) {
            Logger.d(TAG, "Hit saved comment");
            editText.setText("");
            editText.append(commentText);
        } else if (failedCommentText != null && failedCommentChapter == chapter
            && failedCommentPosition == position) {
            Logger.d(TAG, "Hit failed comment");
            editText.setText("");
            editText.append(failedCommentText);
        } else {
            Logger.d(TAG, "Hit nothing");
            editText.setText("");
        }

        // A position of -1 means a comment on the chapter itself; any other value must be a valid
        // index into ii.pageItems.
        if (position != -1) {
            editText.setHint(getString(R.string.fmt_reply_to_comment,
                ii.pageItems.get(position).chapterInfo.name));
        } else {
            editText.setHint(R.string.hint_input_comment);
        }

        View submitView = commentView.findViewById(R.id.tv_comics_preview_submit_comment);
        submitView.setOnClickListener(view -> {
            submitComment(chapter, position, editText);
        });

        View blankView = commentView.findViewById(R.id.v_input_blank_area);
        blankView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissInputPopup();

                return true;
            }
        });

        // Focusable full-screen popup, so the blank area catches outside touches and the edit text
        // can receive the keyboard.
        final PopupWindow commentPopup = new PopupWindow(commentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        commentPopup.setOutsideTouchable(true);
        commentPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // remember the unsent text so it can be restored next time
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                String s;
                Editable et = editText.getText();
                if (et != null) {
                    // Whitespace-only input counts as empty and clears the saved draft instead of
                    // keeping it.
                    s = et.toString().trim();
                } else {
                    s = null;
                }
                if (s != null && s.length() > 0) {
                    lastFirstVisible = chapter;
                    lastLastVisible = position;
                    commentText = s;
                } else {
                    lastFirstVisible = -1;
                    lastLastVisible = -1;
                    commentText = null;
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // Both calls are made because showSoftInput alone may be ignored right after
                    // focus moves into a newly shown popup window.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        // listener for detecting input method showing or dismissing
        commentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                commentView.getRootView().getWindowVisibleDisplayFrame(r);

                // Treats the window as covered by the soft keyboard when the gap between
                // screenHeight and the visible frame's bottom is at least brightness; both fields
                // must already be set when the popup first lays out, or every layout counts as
                // keyboard shown or hidden.
                final boolean visible = screenHeight - r.bottom >= brightness;
                if (visible) {
                    keyboardShown = true;
                }

                // Dismisses only on a shown-to-hidden change, so the first layouts before the
                // keyboard appears do not close the popup straight away.
                if (!visible && keyboardShown) {
                    commentPopup.dismiss();
                }
            }
        });
        try {
            // Closes any earlier input popup first so that at most one is ever held in the
            // commentPopup field.
            dismissInputPopup();
            // Showing a popup on a finishing activity's window fails with an exception, so the
            // call is skipped.
            if (isFinishing()) {
                return;
            }
            commentPopup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            editText.requestFocus();
            // Cleared after requestFocus so a keyboard hide seen before this popup's keyboard
            // first appears cannot dismiss it.
            keyboardShown = false;

            // Assigned only after a successful show, so the field never points at a popup that
            // failed to appear.
            ComicsPreviewActivity.this.commentPopup = commentPopup;
        } catch (Exception e) {
            CrashHelper.reportCustomException("CommentsInputUIShowingError",
                TAG,  e.getMessage(), null);
        }
    }

    private Rect cutoutRect;
    private boolean hasBottomCutout;

    /**
     * Sizes the loading view to the height of a bottom display cutout so its content is not hidden
     * behind it.
     */
    private void showBottomCutout(Rect bounds) {
        hasBottomCutout = true;
        cutoutRect = bounds;
        ViewGroup.LayoutParams lp = loadingView.getLayoutParams();
        lp.height = bounds.height();
        loadingView.setLayoutParams(lp);

        Logger.d(TAG, "Has bottom cutout, bound = " + bounds);
    }

    /**
     * Marks each listed chapter visible unless it is expandable; ids not found by indexOfChapter
     * are skipped.
     */
    private void markChaptersLoaded(ArrayList<Long> chapters) {
        for (Long id : chapters) {
            int i = indexOfChapter(id);
            if (i != -1 && !chapterAdapter.getChapter(i).expandable) {
                chapterAdapter.getChapter(i).isVisible = true;
            }
        }
    }

    private int currentChapterIndex = -1;
    private DownloadClient downloadManager;
    /**
     * Returns the images of a fully downloaded chapter with sizes decoded from the local files, or
     * null when the download service is unusable or no task for this comic and chapter has status
     * 4. Sets state.isLoaded and state.downloadTask on success.
     */
    private DownloadHistoryManager.ChapterItem buildChapterImagesFromDownloaded(long comicId,
                                            final long chapterId, final int chapter, ChapterItem state) {
        DownloadItem task = null;
        int c = 0;
        int ec = 0;
        if (Logger.DEBUG) {
            Logger.d(TAG, "buildChapterImagesFromDownloaded() on chapter " + chapter);
        }
        downloadManager.waitServiceReady2(150);
        if (!downloadManager.isUsable()) {
            Logger.e(TAG, "buildChapterImagesFromDownloaded(), waiting download service to be " +
                    "connected for 3 seconds, still failure");
            return null;
        }
        DownloadClient.QueryArgs qa = new DownloadClient.QueryArgs(new String[]{
            "_extra1", "_extra2"
        }, new Object[]{comicId, chapterId}, -1);
        // The query matches the task whose _extra1 and _extra2 columns hold the comic id and
        // chapter id.
        task = downloadManager.querySingleAndWait2(qa, 100);
        if (task != null && task.status == 4) {
            state.isLoaded = true;
            state.downloadTask = task;
        } else {
            return null;
        }

        long now = SystemClock.uptimeMillis();
        DownloadHistoryManager.ChapterItem chapImages =
                new DownloadHistoryManager.ChapterItem();
        chapImages.comicId = comicId;
        chapImages.chapterId = chapterId;
        chapImages.order = chapter;
        chapImages.title = state.chapter.title;
        chapImages.updateInfo = state.chapter.coverUrl;

        final int len = task.urls.length;
        chapImages.images = new ArrayList<>(len);
        DecodeUtils.DecodeOptions options = new DecodeUtils.DecodeOptions();
        for (int j = 0; j < len; j++) {
            String uri = task.urls[j];
            String file = task.paths[j];
            // An entry missing its url or local path is counted as failed and left out, so the
            // returned list can be shorter than task.urls.
            if (uri == null || file == null) {
                ++ec;
                continue;
            }
            DecodeUtils.decodeSize(file, CacheUtils.isSharpp(uri), options);
            int width = options.outWidth;
            int height = options.outHeight;
            // A zero or negative size means the file could not be decoded; such pages are dropped
            // instead of being added with a bad size.
            if (width > 0 && height > 0) {
                DownloadHistoryManager.ChapterImage chapImage =
                        new DownloadHistoryManager.ChapterImage();
                chapImage.imageUrl = uri;
                chapImage.width = width;
                chapImage.height = height;
                chapImages.images.add(chapImage);
                ++c;
            } else {
                ++ec;
            }
        }
        long cost = SystemClock.uptimeMillis() - now;
        Logger.d(TAG, String.format(Locale.US,
                "Chapter %d total %d images, %d succeeded, %d failed, cost %d ms",
                chapter, len, c, ec, cost));

        return chapImages;
    }

    private ChapterAdapter chapterAdapter;
    /**
     * Sends the chapter-read beacon with the current auto-pay state as "1" or "0".
     */
    private void reportChapterRead(ChapterItem chapter) {
        HashMap<String, String> beaconParam = new HashMap<>();
        beaconParam.put("comic_id", String.valueOf(comicId));
        beaconParam.put("chapter_id", String.valueOf(chapter.chapter.comicId));
        beaconParam.put("is_auto", autoPayEnabled ? "1": "0");
        BeaconWrapper.trackEventWithParams("10063", beaconParam);
    }

    /**
     * Loads the chapter's data first, then its info and hot comments for the same index.
     */
    private void switchChapter(int index, boolean toList) {
        loadChapterData(index, toList);
        chapterAdapter.loadChapterInfo(index);
        chapterAdapter.loadHotComments(index);
    }

    private DrawerLayout drawerLayout;
    private boolean bottomBarShown;

    /**
     * @return true if the back action has been consumed
     */
    @Override
    public boolean handleBackFallback(boolean forMenu) {
        Logger.d(TAG, "onNavBack");
        // While the bottom bar is shown the back action is left to the default handling.
        if (bottomBarShown) {
            return false;
        }
        if (drawerLayout.e(Gravity.END)) {
            drawerLayout.a(Gravity.END);
            return true;
        }
        if (checkInterceptionPopup2()) {
            return true;
        }
        final ComicInfoFile file = ComicInfoFile.getInstance(getFileStreamPath
                ("comic_read_info"));
        // showFavTipsDialog can clear saved[0] to skip persisting the read info; it defaults to
        // true.
        boolean[] saved = new boolean[]{true};
        final boolean popup = showFavTipsDialog(file, saved);

        if (saved[0]) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ComicInfoFile.ComicInfoBuilder builder = new ComicInfoFile.ComicInfoBuilder();
                    builder.setId(comicId);
                    builder.setShow(false);
                    file.saveInfo(builder.build());
                }
            };
            // The read info is written off the UI thread through the statistics logger's queue.
            ApiStatisticsLogger.getInstance().post2(r);
        } else {
            Logger.d(TAG, "No need to persist");
        }

        // Back is consumed only when the favourite tips dialog was shown.
        if (popup) {
            return true;
        }
        return false;
    }

    private int lastPosition2 = -1;

    /**
     * Counts the distinct chapters read and reports the achievement once 15 are reached
     */
    private void recordReadChapters(ArrayList<Long> chapters) {
        // Once reported, the flag stays set and the stored id list is removed, so the event is
        // sent at most once per install.
        boolean oldReported = SharedPrefs.getBoolean("_read_chapter_count_reported", false);
        if (!oldReported) {
            String jsonArray = SharedPrefs.getString("_read_chapter_count", "[]");
            HashSet<Long> parsedIds = parseIdSet(jsonArray);
            // A set is used so re-reading a chapter never counts twice; for example 14 stored ids
            // plus one new id reaches 15 and triggers the report.
            parsedIds.addAll(chapters);
            int total = parsedIds.size();
            if (total >= 15) {
                SharedPrefs.putBoolean2("_read_chapter_count_reported", true);
                SharedPrefs.remove2("_read_chapter_count");
                FacebookAnalyticsWrapper.logEvent(this, "Achieve Level");
                Bundle param = new Bundle();
                param.putString("page_id", "ComicReadPage");
                param.putLong("comic_id", comicId);
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(this,
                    "Achieve_read_chapter_task", param);
                Logger.d(TAG, "'read at least 15 chapters' achieved");
            } else {
                SharedPrefs.putString2("_read_chapter_count", toJsonArray(parsedIds));
                Logger.d(TAG, "Read chapter count still less than 15, total now = " + total);
            }
        } else {
            Logger.d(TAG, "Event 'read at least 15 chapters' has been reported");
        }
    }

    static class ChapterIndex {
        int index;
    }

    private static class ChapterLoadState {
        int chapterIndex;
        boolean enabled = true;
        com.tencent.wecomic.comic.data.ChapterListResponse.Chapter chapterInfo;
        DownloadHistoryManager.ChapterItem chapterImages;
        int commentCount;
        int count;
        boolean hasUpdate;
        boolean hasImages;
    }

    private boolean autoPayEnabled;
    private HashMap<Long, HashSet<Integer>> chapterImageIndexes = new HashMap<>();

    /**
     * Runs the request on the calling thread, so it must not be called on the main thread. Returns
     * null unless the body parses and errorCode is 2.
     */
    private ComicPictureResponse fetchPictureList(final long comicId, final long chapterId) {
        // A _res_level of 1 picks the webp variant; any other value falls back to sharpp.
        boolean useWebp = Prefs.getInt("_res_level", 0) == 1;
        HttpCall lc;
        RequestBuilder builder = new RequestBuilder();
        String url;
        if (useWebp) {
            url = "v3" + "/Chapter/pictureList/comic_id/" + comicId + "/chapter_id/" + chapterId + "/webp";
        } else {
            url = "v3" + "/Chapter/pictureList/comic_id/" + comicId + "/chapter_id/" + chapterId + "/sharpp";
        }
        builder.setUrl(url);
        builder.setHeaders(CommonHeaders.getInstance());
        builder.putAttribute("_id", 7);
        lc = builder.build();

        ResponseParser rp = new ResponseParser(lc.execute2());
        Object o = rp.getResult();
        if (o instanceof String) {
            ComicPictureResponse chapterList =
                    ServerResponse.fromJson2((String) o, ComicPictureResponse.class);
            if (chapterList != null && chapterList.errorCode == 2) {
                return chapterList;
            }
        }

        return null;
    }

    /**
     * Returns the ids parsed before any error, or an empty set, when the JSON is malformed or
     * holds non-numeric entries.
     */
    private HashSet<Long> parseIdSet(String jsonContent) {
        HashSet<Long> idSet = new HashSet<>();
        try {
            JSONArray array = new JSONArray(jsonContent);
            int total = array.length();
            for (int i = 0; i < total; i++) {
                idSet.add(array.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return idSet;
    }

    /**
     * Does nothing when state or chapterList is null. With images already present it only fills an
     * empty title or cover on info and saves once if either changed; otherwise it builds a new
     * image list from the response.
     */
    private void fillChapterState(ChapterLoadState state, ComicPictureResponse chapterList,
                ComicInfo info) {
        if (state == null || chapterList == null) {
            return;
        }
        state.chapterInfo = chapterList.chapter;
        state.enabled = chapterList.allPicturesUnlocked;
        state.commentCount = state.chapterInfo.commentCount;
        state.count = state.chapterInfo.goodCount;
        if (state.chapterImages != null) {
            boolean changed = false;
            // An empty string is treated the same as null, so a server value replaces both.
            if (info.title == null || info.title.length() == 0) {
                info.title = chapterList.chapter.title;
                changed = true;
            }
            if (info.coverUrl == null || info.coverUrl.length() == 0) {
                info.coverUrl = chapterList.chapter.cover;
                changed = true;
            }
            if (changed) {
                state.hasImages = true;
                state.chapterImages.title = chapterList.chapter.title;
                state.chapterImages.updateInfo = chapterList.chapter.cover;
                WeComicsApp.getInstance().getDataStore().save(state.chapterImages);
            }
        } else {
            state.chapterIndex = 2;
            state.chapterImages = new DownloadHistoryManager.ChapterItem();
            state.chapterImages.comicId = comicId;
            state.chapterImages.chapterId = info.comicId;
            state.chapterImages.order = info.chapterCount;
            state.chapterImages.title = chapterList.chapter.title;
            state.chapterImages.updateInfo = chapterList.chapter.cover;
            chapterList.fillDownloads(state.chapterImages);
        }
    }

    /**
     * failureReported is static, so the feedback dialog and the OnPageMod event are shown at most
     * once per process, not per activity.
     */
    private void reportPageLoadFailure(final long chapterId, ErrorInfo info) {
        if (!failureReported) {
            HashMap<String, String> param = new HashMap<>();
            param.put("page_id", "FailToLoadPage");
            param.put("mod_name", "entire");
            param.put("mod_id", "10280000");
            param.put("comic_id", String.valueOf(comicInfo.comicId));
            param.put("chapter_id", String.valueOf(chapterId));
            param.put("ext1", "webp");
            param.put("refer", "ComicReadPage");
            BeaconWrapper.trackEventWithParams("OnPageMod", param);
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setRightButtonText(R.string.dlg_btn_webp_failed_feedback);
            dialog.setLeftButtonText(R.string.dlg_btn_cancel);
            // Not cancelable, so the dialog closes only through one of its two buttons and a click
            // event is always logged.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.dlg_content_webp_failed_feedback));
            dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                @Override
                public void onLeftButtonClick() {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("page_id", "FailToLoadPage");
                    param.put("mod_name", "buttontools");
                    param.put("mod_id", "10280001");
                    param.put("button_id", "cancel");
                    param.put("comic_id", String.valueOf(comicInfo.comicId));
                    param.put("chapter_id", String.valueOf(chapterId));
                    param.put("ext1", "webp");
                    param.put("refer", "ComicReadPage");
                    BeaconWrapper.trackEventWithParams("OnPageClick", param);
                }

                @Override
                public boolean confirmRightButton() {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("page_id", "FailToLoadPage");
                    param.put("mod_name", "buttontools");
                    param.put("mod_id", "10280001");
                    param.put("button_id", "feedback");
                    param.put("comic_id", String.valueOf(comicInfo.comicId));
                    param.put("chapter_id", String.valueOf(chapterId));
                    param.put("ext1", "webp");
                    param.put("refer", "ComicReadPage");
                    BeaconWrapper.trackEventWithParams("OnPageClick",
                            param);
                    // Sends the detailed failure as a custom exception, since shown is true.
                    reportImageFailure(chapterId, info, true);
                    return true;
                }
            });
            dialog.show(getSupportFragmentManager(), null);
            failureReported = true;
        }
    }

    /**
     * When shown is true the failure goes to the crash reporter, tagged by error code 1 to 4 with
     * any other code reported as unexpected; otherwise it is sent as an OnPictureFailed beacon.
     */
    private void reportImageFailure(long chapterId, ErrorInfo error, boolean shown) {
        HashMap<String, String> params = new HashMap<>();
        params.put("comic_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapterId));
        params.put("url", error.url);
        params.put("length", String.valueOf(error.curDownloadByte));
        params.put("written_bytes", String.valueOf(error.curDownloadByte));
        params.put("content_length", String.valueOf(error.contentLength));
        params.put("content_type", error.contentType);
        params.put("canceled", String.valueOf(error.canceled));
        params.put("headers", error.headers);
        params.put("error_code", String.valueOf(error.errorCode));
        params.put("error_msg", error.errorMsg);
        params.put("sub_error_code", String.valueOf(error.subErrorCode));
        params.put("sub_error_msg", error.subErrorMsg);
        params.put("md5", error.md5);
        params.put("local_res_level", Prefs.getInt("_res_level", 0) + "1");
        if (shown) {
            switch (error.errorCode) {
                case 1:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "DownloadFailed", "", params);
                    break;
                case 2:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "OOM", "", params);
                    break;
                case 3:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "DecodeFailed", "", params);
                    break;
                case 4:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "OtherError", "", params);
                    break;
                default:
                    CrashHelper.reportCustomException("PreviewImageFailedToShow", "UnexpectedError", "", params);
                    break;
            }
        } else {
            BeaconWrapper.trackEventWithParams("OnPictureFailed", params);
        }
    }

}
