package com.tencent.wecomic.read;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import com.tencent.wecomic.ChapterInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.FragmentNavigator;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comicinfo.ComicInfoFile;
import com.tencent.wecomic.custom.ZoomRecyclerView;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.model.CommentLikeListResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.model.UserChapterInfoResponse;
import com.tencent.wecomic.model.detail.ComicDetail;
import com.tencent.wecomic.popup.preview.ComicPreviewPopup;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    private static final int commentCountInNestedPage = AppConfigs.getInt("CommentCountInNestedPage");
    private static class ReadHistoryTask implements Runnable {
        private long comicId;
        private ChapterItem chapter;

        ReadHistoryTask(long comicId, ChapterItem chapter) {
            this.comicId = comicId;
            this.chapter = chapter;
        }

        @Override
        public void run() {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/Comic/readHistory/add");
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, Object> map = new HashMap<>();
            map.put("comic_id", comicId);
            map.put("chapter_id", chapter.chapter.id);
            builder.setParams(map);

            HttpCall call = builder.build();
            Object result = new ResponseParser(call.execute2()).parse();
            if (result instanceof String) {
                ServerResponse response = ServerResponse.fromJson2((String) result, ServerResponse.class);
                if (response != null && response.errorCode == 2) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    WeComicsApp.getInstance().getNetClient().send(6);
                                }
                            });
                }
            }
        }
    }

    static class ChapterIndex {
        int index;
    }

    private static class CommentItem {
        CommentListResponse.Comment comment;
        CommentLikeListResponse.LikeState likeInfo;
        boolean expanded;
    }

    private long comicId;

    private ArrayList<ChapterInfo> chapters;

    private ViewGroup container;
    private View contentView;
    private TextView countView;
    private PageLayoutManager layoutManager;

    private HashMap<Long, HashSet<Integer>> chapterImageIndexes = new HashMap<>();

    private ChapterAdapter chapterAdapter;

    private boolean firstLoad = true;

    private boolean autoPayEnabled;

    private ComicDetail comicInfo;
    private String failedCommentText;

    private long readDuration;
    private long lastChapterId;
    private long lastChapterId2 = -1;
    private long resumeTime = -1;
    private boolean isFavorite;

    private static boolean flagShown;

    /**
     * Posts a new comment when commentPosition is -1, otherwise a reply to the comment at that
     * position in the chapter's comment list. Checks run in order: network, login, non-empty
     * trimmed text, then no request already running under the "BTF_SubmitComment" tag. That tag is
     * what keeps a second tap from sending a duplicate.
     */
    private void submitComment(final int chapterIndex, final int commentPosition, final EditText commentView) {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(R.string.network_down);
            return;
        }

        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        if (user == null) {
            FragmentLauncher.startFragment(this, LoginFragment.class);
            return;
        }

        final String comment = commentView.getText().toString().trim();
        if (comment.length() == 0) {
            showToast(R.string.comment_must_not_be_empty);
            return;
        }

        if (f().c("BTF_SubmitComment") != null) {
            Logger.debug("ComicsPreview", "Already a submitting request...skip");
            return;
        }

        // The input is cleared and the popup dismissed before the request runs. If the send fails
        // with anything other than a server message, the text survives only in failedCommentText.
        commentView.setText("");
        dismissInputPopup();

        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(
                () -> {
                    RequestBuilder request = new RequestBuilder();
                    request.setMethod("POST");
                    request.setHeaders(CommonHeaders.getInstance());
                    if (commentPosition != -1) {
                        // send a reply.
                        request.setUrl("v1/Comment/reply");
                        // The comment is looked up on the background thread at send time, so the
                        // list must still hold the same item at commentPosition when the task
                        // runs.
                        CommentItem item = chapterAdapter.chapters[chapterIndex].comments.get(commentPosition);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("comment_id", item.comment.commentId);
                        params.put("content", comment);
                        request.setParams(params);
                    } else {
                        // send a comment.
                        request.setUrl("v1/Comment/create");
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("comic_id", comicId);
                        params.put("content", comment);
                        params.put("chapter_id", chapterAdapter.chapters[chapterIndex].chapter.id);
                        request.setParams(params);
                    }
                    HttpCall call = request.build();
                    Object result = new ResponseParser(call.execute2()).parse();
                    if (result instanceof String) {
                        String json = (String) result;
                        if (commentPosition != -1) {
                            Logger.info("ComicsPreview", "Resp(v1/Comment/reply) = " + json);
                        } else {
                            Logger.info("ComicsPreview", "Resp(v1/Comment/create) = " + json);
                        }
                        ServerResponse response = ServerResponse.fromJson2(json, ServerResponse.class);
                        if (response != null) {
                            // An errorCode of 2 counts as success here and in the other calls in
                            // this class. It clears the saved failed-comment state, and only new
                            // comments, not replies, are reported to analytics.
                            if (response.errorCode == 2) {
                                failedCommentText = null;
                                failedCommentChapter = -1;
                                failedCommentPosition = -1;

                                if (commentPosition == -1) {
                                    Bundle params = new Bundle();
                                    params.putString("page_id", "ComicReadPage");
                                    params.putLong("comic_id", comicId);
                                    FirebaseAnalyticsWrapper.logEventWithContextAndParams(
                                            this,
                                            "Send_comment",
                                            params
                                    );
                                    FacebookAnalyticsWrapper.logEventWithParams(this, "Send_comment", params);
                                }
                                return 1;
                            } else if (response.errorCode > 1000) {
                                // show error message.
                                showToast(response.message);
                                return 2;
                            }
                        }
                    }

                    // other errors, keep the text of the failed comment.
                    failedCommentText = comment;
                    failedCommentChapter = chapterIndex;
                    failedCommentPosition = commentPosition;
                    return 3;
                });

        task.setResultListener(
                (tag, taskId, msg, obj) -> {
                    // The task returns 1 for sent, 2 for a server error whose toast was already
                    // shown, and 3 for other failures. 2 needs no further handling here.
                    int result = (Integer) obj;
                    if (result == 1) {
                        showToast(R.string.comment_sent);
                        chapterAdapter.reloadChapter(chapterIndex);
                    } else if (result == 3) {
                        showToast(R.string.operation_failed);
                    }
                });
        task.execBackgroundTask5(this, "BTF_SubmitComment", 0);
    }

    /**
     * Copies the price fields from priceInfo onto the chapter before it is parcelled. With
     * auto-pay enabled only the cash price is copied, and the point and ad purchase flags keep
     * their earlier values. This changes the shared ChapterInfo in place.
     */
    private Bundle buildChapterArgs(ChapterItem chapter, int chapterIndex) {
        Bundle args = new Bundle();
        long comicId = comicInfo.comicId;
        args.putLong("_comic_id", comicId);

        ChapterListResponse.Chapter instance = chapter.priceInfo;
        if (instance != null) {
            chapter.chapter.price = instance.chapterPrice;
            if (!autoPayEnabled) {
                chapter.chapter.pointPrice = instance.chapterPoint;
                chapter.chapter.allowPointBuy = instance.allowPointBuy;
                chapter.chapter.allowAdBuy = instance.allowAdBuy;
            }
        }

        args.putParcelable("_chapter", chapter.chapter);
        // True only for the final entry in the activity's chapter list.
        args.putBoolean("_last_chapter", chapterIndex == (chapters.size() - 1));
        return args;
    }

    /**
     * Does nothing when nextIndex is already current. Otherwise the stay time for the old chapter
     * is logged first, while currentChapterIndex still names it, and only then are the indexes
     * moved. hasRecommendHeader holds fromRecommend only for the duration of this switch.
     */
    private void switchChapter(int nextIndex, boolean switchBySelect, boolean fromRecommend) {
        hasRecommendHeader = fromRecommend;

        if (nextIndex != currentChapterIndex) {
            if (currentChapterIndex != -1) {
                logStayDuration2(currentChapterIndex);
            }

            hidePurchaseUi();
            updateChapterUi(nextIndex);

            previousChapterIndex = currentChapterIndex;
            currentChapterIndex = nextIndex;

            chapterAdapter.selectChapter(nextIndex);

            onChapterShown(fromRecommend, nextIndex);

            hasRecommendHeader = false;

            // An unloaded chapter is fetched first. A loaded one goes straight to the login guide
            // if it is locked, or to the purchase UI if it must be bought.
            if (!chapterAdapter.isChapterLoaded(nextIndex)) {
                loadChapter(nextIndex, switchBySelect);
            } else {
                if (isChapterLocked(nextIndex)) {
                    ChapterInfo chapter = chapterAdapter.chapters[nextIndex].chapter;
                    GuideToLoginDialog.show(f(), chapter.title, chapter.coverUrl);
                } else {
                    if (chapterAdapter.needsPurchase(nextIndex)) {
                        showPurchaseUI(nextIndex);
                    }
                }
            }
        }
    }

    /**
     * Runs after currentChapterIndex has been updated, so it reads the new chapter.
     * Recommendations load only when that chapter has no chapterData yet. From a recommendation
     * they load at once; on the last chapter they load after a one-second delay.
     */
    private void onChapterShown(boolean fromRecommend, int nextIndex) {
        loadAutoPayState2();

        loadAddedToFavState2();

        if (chapterAdapter.chapters[currentChapterIndex].chapterData != null) {
            return;
        }

        if (fromRecommend) {
            loadRecommendations(fromRecommend);
        } else {
            if (nextIndex == chapterAdapter.chapterCount - 1) {
                recyclerView2.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadRecommendations(false);
                            }
                        },
                        1000);
            }
        }
    }
    private int previousChapterIndex = -1;

    /**
     * Can be called from any thread. Off the main thread the toast is posted to the UI thread,
     * because a Toast must be shown from a looper thread.
     */
    final void showToast(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ComicsPreviewActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private int currentChapterIndex = -1;

    private void showPopup(Bundle args) {
        FragmentNavigator.Builder builder = new FragmentNavigator.Builder(this);
        builder.setFragmentClass(ComicPreviewPopup.class);
        builder.setTag("ComicPreviewPopup");
        builder.setArguments(args);
        builder.setEnterTransition(null);
        builder.setExitTransition(null);
        builder.setCover(false);
        builder.setReplace(false);
        // Commits right away, without a back-stack entry or transitions, so the popup is on screen
        // as soon as this returns.
        builder.setCommitNow(true);
        builder.setAddToBackStack(false);
        builder.build();
    }

    /**
     * Returns true only when the add-to-favorites dialog was shown. redo[0] is set to false only
     * when the saved data says never to show it; the other reasons for skipping leave it so a
     * later check can try again.
     */
    private boolean showFavTipsDialog(ComicInfoFile data, boolean[] redo) {
        boolean shown = false;
        if (data.isShow(comicId)) {
            if (!isFavorite) {
                long now = SystemClock.uptimeMillis();
                long delta = now - resumeTime;
                // Reading time is what was stored in readDuration plus the time since the last
                // resume. 120000 ms is two minutes, so 90 s saved plus 30 s since resume is just
                // enough.
                if (readDuration + delta >= 120000L) {
                    // lastChapterId of -1 means the server returned no reading history. The local
                    // history must also be empty, so only first-time readers see the dialog.
                    if (lastChapterId == -1) {
                        if (WeComicsApp.getInstance().getUserSession().getHistory(comicId) == null) {
                            Logger.info("ComicsPreview", "showFavTipsDlg(), show now.");
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setTitleResId(R.string.dlg_title_add_to_fav);
                            dialog.setLeftButtonText(R.string.dlg_btn_cancel);
                            dialog.setRightButtonText(R.string.dlg_btn_confirm);
                            dialog.setMessage(getResources().getString(R.string.dlg_content_add_to_fav));
                            dialog.setCallback(
                                    new ConfirmDialogFragment.DialogCallback() {
                                        @Override
                                        public void onLeftButtonClick() {
                                            HashMap<String, String> pms = new HashMap<>();
                                            pms.put("page_id", "ComicReadPage");
                                            pms.put("mod_id", "10040005");
                                            pms.put("mod_name", "collectpopup");
                                            pms.put("item_type", "comic");
                                            pms.put("item_id", String.valueOf(comicId));
                                            pms.put(
                                                    "chapter_id",
                                                    String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.id));
                                            pms.put("button_id", "no");
                                            BeaconWrapper.trackEventWithParams("OnPageClick", pms);

                                            // Declining closes the reader as well as the dialog.
                                            finish();
                                        }

                                        @Override
                                        public boolean confirmRightButton() {
                                            HashMap<String, String> pms = new HashMap<>();
                                            pms.put("page_id", "ComicReadPage");
                                            pms.put("mod_id", "10040005");
                                            pms.put("mod_name", "collectpopup");
                                            pms.put("item_type", "comic");
                                            pms.put("item_id", String.valueOf(comicId));
                                            pms.put(
                                                    "chapter_id",
                                                    String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.id));
                                            pms.put("button_id", "yes");
                                            BeaconWrapper.trackEventWithParams("OnPageClick", pms);

                                            UserProfile user = WeComicsApp.getInstance().getCurrentUser();
                                            // A signed-out user is sent to login, and returning
                                            // false tells the dialog the confirm action was not
                                            // completed.
                                            if (user == null) {
                                                FragmentLauncher.startFragment(
                                                        ComicsPreviewActivity.this, LoginFragment.class);
                                                return false;
                                            } else {
                                                addToFavorites(true);
                                            }
                                            return true;
                                        }
                                    });
                            dialog.show(f(), "WDF_Show_Fav");
                            shown = true;

                            HashMap<String, String> pms = new HashMap<>();
                            pms.put("page_id", "ComicReadPage");
                            pms.put("mod_id", "10040005");
                            pms.put("mod_name", "collectpopup");
                            pms.put("item_type", "comic");
                            pms.put("item_id", String.valueOf(comicId));
                            pms.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.id));

                            BeaconWrapper.trackEventWithParams("OnPageMod", pms);
                        } else {
                            Logger.info("ComicsPreview", "showFavTipsDlg(), has history at local.");
                        }
                    } else {
                        Logger.info("ComicsPreview", "showFavTipsDlg(), has history on server.");
                    }
                } else {
                    Logger.info("ComicsPreview", "showFavTipsDlg(), less than 2 minutes.");
                }
            } else {
                Logger.info("ComicsPreview", "showFavTipsDlg(), already added to favorites.");
            }
        } else {
            Logger.info("ComicsPreview", "showFavTipsDlg(), saved data tell us not to show.");
            redo[0] = false;
        }

        return shown;
    }

    private boolean hasRecommendHeader = false;

    // Page inside the given chapter when the first visible item belongs to it, otherwise 0.
    private int getCurrentPageOfChapter(ChapterItem chapter) {
        // -1 means no item is visible, for example before layout, so page 0 is reported.
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePosition != -1) {
            ChapterItem visibleChapter = chapterAdapter.findChapterByPosition(firstVisiblePosition, (int[]) null);
            if (chapter.chapter.id != visibleChapter.chapter.id) {
                return 0;
            }
            return chapterAdapter.currentPageCount;
        }
        return 0;
    }

    /**
     * Lays the chapters out one after another in a single list. A chapter's adapter positions
     * start after the item counts of all chapters before it.
     */
    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder>
            implements View.OnClickListener {

        private abstract class BaseChapterHolder extends RecyclerView.ViewHolder {
            BaseChapterHolder(View itemView) {
                super(itemView);
            }

            /**
             * Default no-op binders, so holders such as the empty one need not override them.
             */
            protected void onBind(int position, ChapterItem chapter, int chapterIndex, int pageIndex) { }

            protected void onBindWithPayloads(
                    int position, ChapterItem chapter, int chapterIndex, int pageIndex, List<Object> payloads) { }

            /**
             * The lookup is given a null array, so no position within the chapter is returned.
             * Binding uses the adapter's chapterIndex and currentPageCount fields instead.
             */
            final void bind(int position) {
                int[] tmp = null;
                ChapterItem chapter = findChapterByPosition(position, tmp);
                onBind(position, chapter, chapterIndex, currentPageCount);
            }

            final void bindPositionWithPayloads(int position, List<Object> payloads) {
                int[] tmp = null;
                ChapterItem chapter = findChapterByPosition(position, tmp);
                onBindWithPayloads(position, chapter, chapterIndex, currentPageCount, payloads);
            }
        }

        private class ChapterFlags {
            boolean hasNext;
            boolean hasPrevious;
        }

        private class EmptyViewHolder extends BaseChapterHolder {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class LoadingViewHolder extends BaseChapterHolder {
            private TextView loadingText;

            LoadingViewHolder(View itemView) {
                super(itemView);
                loadingText = itemView.findViewById(R.id.tv_chapter_loading_text);
            }

            @Override
            protected void onBind(
                    int position, ChapterItem chapter, int chapterIndex, int pageIndex) {
                ChapterInfo info = chapter.chapter;
                String text = ComicsPreviewActivity.this.getString(R.string.fmt_loading_chapter, info.chapterNumber);
                loadingText.setText(text);
            }
        }

        int chapterIndex;
        int currentPageCount;

        private long chapterId;
        private int chapterCount;
        private ChapterItem[] chapters;

        /**
         * The array has one slot per chapter and starts empty. Each slot must be filled before
         * countItemsBefore or getChapterItemCount reads it.
         */
        ChapterAdapter(long chapterId, int chapterCount) {
            this.chapterCount = chapterCount;
            this.chapters = new ChapterItem[chapterCount];
            this.chapterId = chapterId;
        }

        /**
         * Sums item counts of the chapters before chapterIndex. For example, counts 5 and 7 give
         * 12, the first position of chapter 2. This is linear in chapterIndex on every call.
         */
        private int countItemsBefore(int chapterIndex) {
            int count = 0;
            for (int i = 0; i < chapterIndex; ++i) {
                count += chapters[i].getItemCount();
            }
            return count;
        }

        private int getChapterItemCount(int chapterIndex) {
            int childCount = getChapterEndPosition(chapterIndex);
            ChapterItem chapter = chapters[chapterIndex];
            // A chapter with chapterData uses one of its positions for that data, so the count
            // drops by one.
            if (chapter.hasChapterData()) {
                childCount -= 1;
            }
            return childCount;
        }

        private void loadChapterInfo(final int chapterIndex) {
            SimpleTaskFragment task = new SimpleTaskFragment();
            task.addTask(
                    new SimpleTaskFragment.SimpleTaskBody() {
                        @Override
                        public Object run() {
                            UserProfile user = WeComicsApp.getInstance().getCurrentUser();
                            // Chapter info is user-specific, so a signed-out user gets null and
                            // setUserChapterInfo receives null.
                            if (user == null) {
                                return null;
                            }

                            long chapterId = ComicsPreviewActivity.this.chapters.get(chapterIndex).id;

                            RequestBuilder request = new RequestBuilder();
                            request.setUrl(
                                    "v1/UserComicChapter/getUserChapterInfo"
                                            + "/comic_id/"
                                            + ComicsPreviewActivity.this.comicId
                                            + "/chapter_id/"
                                            + chapterId);
                            request.setHeaders(CommonHeaders.getInstance());
                            // The "_id" attribute tags this request; 15 and 16 are used for the
                            // comment requests below.
                            request.putAttribute("_id", 17);

                            HttpCall call = request.build();
                            Object result = new ResponseParser(call.execute2()).parse();
                            if (result instanceof String) {
                                UserChapterInfoResponse data =
                                        ServerResponse.fromJson2((String) result, UserChapterInfoResponse.class);
                                if (data != null && data.errorCode == 2) {
                                    return data;
                                }
                            }
                            return null;
                        }
                    });
            task.setResultListener(
                    new SimpleTaskFragment.ResultListener() {
                        @Override
                        public void onTaskResult(String ret, int id, String msg, Object obj) {
                            UserChapterInfoResponse data = null;
                            if (obj instanceof UserChapterInfoResponse) {
                                data = (UserChapterInfoResponse) obj;
                            }
                            setUserChapterInfo(chapterIndex, data);
                        }
                    });
            // A null tag means repeated calls are not deduplicated, unlike comment submission.
            task.execBackgroundTask5(ComicsPreviewActivity.this, null, 0);
        }

        private void loadHotComments(final int chapterIndex) {
            SimpleTaskFragment task = new SimpleTaskFragment();
            task.addTask(
                    new SimpleTaskFragment.SimpleTaskBody() {
                        @Override
                        public Object run() {
                            RequestBuilder request = new RequestBuilder();
                            long chapterId = ComicsPreviewActivity.this.chapters.get(chapterIndex).id;
                            request.setUrl(
                                    "v1/Comment/getList/hottest"
                                            + "/comic_id/"
                                            + ComicsPreviewActivity.this.comicId
                                            + "/chapter_id/"
                                            + chapterId
                                            + "/page/1");
                            request.setHeaders(CommonHeaders.getInstance());
                            request.putAttribute("_id", 15);

                            CommentListResponse comments = null;
                            HttpCall call = request.build();
                            Object result = new ResponseParser(call.execute2()).parse();
                            if (result instanceof String) {
                                String json = (String) result;
                                if (Logger.enabled) {
                                    Log.i("ComicsPreview", "Resp(v1/Comment/getList/hottest) = " + json);
                                }
                                comments = ServerResponse.fromJson2(json, CommentListResponse.class);
                                if (comments == null || comments.errorCode != 2) {
                                    comments = null;
                                } else {
                                    int count = comments.comments.size();
                                    // Only the first commentCountInNestedPage hot comments are
                                    // kept. The loop removes from the end so the indexes still to
                                    // be visited do not shift.
                                    if (count > commentCountInNestedPage) {
                                        for (int i = count - 1; i >= commentCountInNestedPage; --i) {
                                            comments.comments.remove(i);
                                        }
                                    }
                                }
                            }

                            if (comments != null) {
                                ArrayList<CommentItem> response = new ArrayList<>();
                                int count = comments.comments.size();
                                // An empty list means success with nothing to show, which differs
                                // from the null returned on failure.
                                if (count == 0) {
                                    // no comments.
                                    return response;
                                }

                                UserProfile user = WeComicsApp.getInstance().getCurrentUser();
                                // Without a login no like list is requested, and every comment
                                // gets state 1 as the default.
                                if (user == null) {
                                    // user not logged in, every comment gets the default like state.
                                    for (int i = 0; i < count; ++i) {
                                        CommentItem item = new CommentItem();
                                        item.comment = comments.comments.get(i);

                                        CommentLikeListResponse.LikeState state = new CommentLikeListResponse.LikeState();
                                        state.state = 1;
                                        state.commentId = item.comment.commentId;
                                        item.likeInfo = state;

                                        response.add(item);
                                    }

                                    return response;
                                }

                                RequestBuilder request2 = new RequestBuilder();
                                request2.setMethod("POST");
                                request2.setUrl("v1/Comment/likeList");
                                request2.setHeaders(CommonHeaders.getInstance());
                                JSONArray jsonArray = new JSONArray();
                                int size = comments.comments.size();
                                for (int i = 0; i < size; ++i) {
                                    jsonArray.put(comments.comments.get(i).commentId);
                                }
                                HashMap<String, Object> map = new HashMap<>();
                                // The ids are sent as one JSON array string, for example
                                // "[11,12]".
                                map.put("comment_id_list", jsonArray.toString());
                                request2.setParams(map);
                                request2.putAttribute("_id", 16);

                                HttpCall call2 = request2.build();
                                Object result2 = new ResponseParser(call2.execute2()).parse();
                                if (result2 instanceof String) {
                                    String json = (String) result2;
                                    if (Logger.enabled) {
                                        Log.i("ComicsPreview", "Resp(v1/Comment/likeList) = " + json);
                                    }
                                    CommentLikeListResponse states =
                                            ServerResponse.fromJson2(json, CommentLikeListResponse.class);
                                    // If the like list fails, the whole result is null and the
                                    // comments fetched earlier are dropped.
                                    if (states == null || states.errorCode != 2) {
                                        // error.
                                        return null;
                                    }

                                    int count2 = states.likes.size();
                                    for (int i = 0; i < count; ++i) {
                                        CommentItem item = new CommentItem();
                                        item.comment = comments.comments.get(i);

                                        // find the state for current comment.
                                        boolean found = false;
                                        for (int j = 0; j < count2; ++j) {
                                            CommentLikeListResponse.LikeState state2 = states.likes.get(j);
                                            if (state2.commentId == item.comment.commentId) {
                                                found = true;
                                                item.likeInfo = state2;
                                                break;
                                            }
                                        }

                                        // Comments the like list leaves out get the same default
                                        // state 1 as signed-out users. This is a linear search per
                                        // comment, so the cost is count × count2.
                                        if (!found) {
                                            CommentLikeListResponse.LikeState state =
                                                    new CommentLikeListResponse.LikeState();
                                            state.state = 1;
                                            state.commentId = item.comment.commentId;
                                            item.likeInfo = state;
                                        }

                                        response.add(item);
                                    }

                                    return response;
                                }
                            }

                            return null;
                        }
                    });
            // Shows a blank overlay while hot comments load.
            task.setBlankOverlay(true);
            task.setResultListener(
                    new SimpleTaskFragment.ResultListener() {
                        @Override
                        public void onTaskResult(String ret, int id, String msg, Object obj) {
                            ArrayList<CommentItem> result = null;
                            if (obj instanceof ArrayList) {
                                result = (ArrayList<CommentItem>) obj;
                            }
                            setHotComments(chapterIndex, result);
                        }
                    });
            task.execBackgroundTask5(ComicsPreviewActivity.this, null, 0);
        }
    }

    private int failedCommentChapter = -1;
    private int failedCommentPosition = -1;
    private ZoomRecyclerView recyclerView2;

    /**
     * Packs a chapter position and a replies position into one int as chapterPosition * 10000 +
     * repliesPosition, so (3, 42) gives 30042. The pair can only be recovered when repliesPosition
     * stays below 10000, and a large chapterPosition can overflow int.
     */
    private int combineIds(int chapterPosition, int repliesPosition) {
        return chapterPosition * 10000 + repliesPosition;
    }

    private int lastPosition2 = -1;

    /**
     * Adds duration to the stored total until it reaches 600000 ms, which is 10 minutes, then
     * reports the achievement once. The stored total is not updated on that last call, and the
     * reported flag stops any further counting.
     */
    private void reportReadTime(long duration) {
        boolean reported =
                SharedPrefs.getBoolean(
                        "_read_time_reported", false);
        if (!reported) {
            long accumulated =
                    SharedPrefs.getLong(
                            "_read_time", 0L);
            long totalDuration = accumulated + duration;
            if (totalDuration >= 600000L) {
                SharedPrefs.putBoolean(
                        "_read_time_reported", true);

                FacebookAnalyticsWrapper.logEvent(this, "Unlock Achievement");

                Bundle event = new Bundle();
                event.putString("page_id", "ComicReadPage");
                event.putLong("comic_id", comicId);
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(
                        this,
                        "Achieve_read_time_task",
                        event);
                Logger.info("ComicsPreview", "'read time for 10 mins' achieved");
            } else {
                SharedPrefs.putLong(
                        "_read_time", totalDuration);
                Logger.info(
                        "ComicsPreview",
                        "Read time still less than 10 mins, total now = "
                                + AppUtils.formatDuration(totalDuration));
            }
        } else {
            Logger.info("ComicsPreview", "Event 'read time for 10 mins' has been reported");
        }
    }

    /**
     * Writes the ids in HashSet order, which is not sorted. An empty set gives "[]".
     */
    private String toJsonArray(HashSet<Long> ids) {
        JSONArray array = new JSONArray();
        for (Long id : ids) {
            array.put(id);
        }
        return array.toString();
    }
}
