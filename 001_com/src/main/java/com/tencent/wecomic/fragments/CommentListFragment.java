/*
 * Shows one page-by-page list of comments for a comic, optionally narrowed to one chapter, and
 * carries out the actions a reader can take on a comment. The inner adapter's loadPage fetches a
 * page of comments and, for a signed-in user, makes a second request for their like states, which
 * are merged into CommentItem rows. Tapping a row opens its replies, its source chapter, toggles
 * the like or folds the text. A long press opens the options sheet, whose choice comes back
 * through onOptionSelected using the stored selectedPosition. Report, delete and like each run one
 * request in a SimpleTaskFragment; like and delete results are also broadcast as events 201 and
 * 362, which eventWatcher applies to the adapter, including changes made on other screens.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.CommentReplyResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.MediaUtils;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Acts as the listener of the CommentOptionsFragment opened on long press, so the option chosen
 * there is handled by onOptionSelected below.
 */
public class CommentListFragment extends BaseFragment implements CommentOptionsFragment.CommentOptionListener {
    /**
     * Read from the "_page" argument; 1 selects the "updated" ordering in loadPage and any other
     * value falls back to "hottest".
     */
    private int sortType;
    /**
     * Both ids come from the arguments and default to -1; the comic id also filters incoming like
     * events, and a chapter id of zero or less requests comments for the whole comic.
     */
    private long comicId;
    private long chapterId;

    private CommentAdapter adapter;
    /**
     * Set by the long-press handler and read by onOptionSelected after the options sheet returns;
     * it is an adapter position, so it refers to whatever row sits there when the option is
     * chosen.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Carries one like or unlike request from the background task to its result listener, so the
     * listener knows which comment and which direction to apply without touching shared fields.
     */
    private static class LikeResult {
        boolean like;  // in.
        boolean success;  // out.
        long commentId;
    }

    /**
     * One row of the list: the server comment, its like state and a fold flag; the flag lives here
     * and not in the view holder, so a recycled holder restores each comment's fold state from its
     * data.
     */
    private static class CommentItem {
        CommentListResponse.Comment comment;
        boolean expanded;
        // state 2 means liked, 1 means not liked.
        LikeStateResponse2.LikeState likeState;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle bundle = getArguments();
        comicId = bundle.getLong("_comics_id", -1);
        chapterId = bundle.getLong("_chapter_id", -1);
        sortType = bundle.getInt("_page", 1);
        setDoNotAddToNavBackWatchList(true);
    }

    @Override
    protected void onFindViews(View content) {
        // comments.
        adapter = new CommentAdapter(this, content);
        adapter.startLoading();
    }

    // event 201: a comment's like state changed, event 362: a comment was deleted.
    private final EventManager.Watcher eventWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int evt, Object... args) {
            if (evt == 201) {
                // The argument order matches the send in likeComment: like flag, comic id, chapter
                // id, comment id; the chapter id at index 2 is not checked here, so a like on the
                // same comic from any chapter view updates this list.
                long comicId = (Long)args[1];
                if (comicId == CommentListFragment.this.comicId) {
                    long commentId = (Long)args[3];
                    // The comment is looked up by id, not position, because the sender does not
                    // know where the comment sits in this list; a comment not loaded here yields
                    // NO_POSITION and the event is ignored.
                    int position = CommentListFragment.this.adapter.findPosition(commentId);
                    if (position != RecyclerView.NO_POSITION) {
                        CommentItem item = CommentListFragment.this.adapter.getItem(position);
                        if ((Boolean)args[0]) {
                            item.likeState.state = 2;
                            // The count changes in place and the payload lets bindPayloads redraw
                            // only the count and icon instead of rebinding the whole row.
                            ++item.comment.goodCount;
                            CommentListFragment.this.adapter.notifyPayload(position, 1);
                        } else {
                            item.likeState.state = 1;
                            // The count is floored at zero so an unlike on a count already at 0
                            // never shows a negative number.
                            if (item.comment.goodCount > 0) {
                                --item.comment.goodCount;
                            }
                            CommentListFragment.this.adapter.notifyPayload(position, 2);
                        }
                    }
                }
            } else if (evt == 362) {
                // A deletion anywhere triggers a full reload rather than removing one row, since
                // the event carries no comment id.
                CommentListFragment.this.adapter.reload();
            }
        }
    };

    @Override
    protected void onRegisterEventWatchers() {
        EventManager manager = WeComicsApp.getInstance().getNetClient();
        manager.register(201, eventWatcher);
        manager.register(362, eventWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager manager = WeComicsApp.getInstance().getNetClient();
        manager.unregister(201, eventWatcher);
        manager.unregister(362, eventWatcher);
    }

    /**
     * Sends a report for one comment in the background; the fragment tag includes the comment id,
     * so a second report of the same comment while the first is running only shows a waiting
     * toast, while reports of different comments may run together.
     */
    private void reportComment(long commentId) {
        final String tag = "STF_ReportComment#" + commentId;
        FragmentManager fm = mBaseActivity.getSupportFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                logW("reportComment(), already an STF there...skip");
                showToast(R.string.download_status_waiting);
                return;
            }
        }

        // The task body runs off the main thread and returns either a parsed ServerResponse or
        // null; the result listener below turns that into a toast or a login screen.
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder upds = new RequestBuilder();
                upds.setUrl("api/v1.4.0/comment/report");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                upds.setParams(params);
                upds.setHeaders(CommonHeaders.getInstance());
                HttpCall call = upds.build();
                // A parse result that is not a String counts as a failed request and makes the
                // task return null, which the listener reports as a failure.
                Object respRaw = new ResponseParser(call.execute2()).parse();
                if (respRaw instanceof String) {
                    String resp = (String) respRaw;
                    logI("Resp(api/v1.4.0/comment/report) = " + resp);
                    return ServerResponse.fromJson2(resp, ServerResponse.class);
                } else {
                    return null;
                }
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int reqCode, String param, Object result) {
                // The code treats errorCode 2 as success and 401 as needing a login; any other
                // code shows the server's own message, and a null result shows the generic failure
                // text.
                if (result instanceof ServerResponse) {
                    ServerResponse sr = (ServerResponse) result;
                    if (sr.errorCode == 2) {
                        CommentListFragment.this.showToast(R.string.report_suc);
                    } else if (sr.errorCode == 401) {
                        // The login screen opens only while the view is still attached, so a
                        // result that arrives after the view is gone does not launch it.
                        if (CommentListFragment.this.mViewAttached) {
                            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                        }
                    } else {
                        CommentListFragment.this.showToast(sr.message);
                    }
                } else {
                    CommentListFragment.this.showToast(R.string.report_failed);
                }
            }
        });
        // The tag passed here is the same one checked at the top, which is what makes the
        // duplicate check work.
        taskFragment.execBackgroundTask4(this, tag, 0);
    }

    @Override
    public void onOptionSelected(int optionId) {
        // 0: reply, 2: report, 3: delete.
        if (optionId == 0) {
            if (CommentListFragment.this.selectedPosition != RecyclerView.NO_POSITION) {
                CommentItem item = CommentListFragment.this.adapter.getItem(CommentListFragment.this.selectedPosition);
                if (item != null) {
                    CommentListResponse.Comment c = item.comment;
                    Fragment parent = getParentFragment();
                    // Replying needs the enclosing CommentsFragment, which owns the input window;
                    // when the parent is of another type the reply option does nothing.
                    if (parent instanceof CommentsFragment) {
                        ((CommentsFragment) parent).showInputWindow(c.commentId, true, c.userId, c.nickname);
                    }
                }
            }
        } else if (optionId == 2 || optionId == 3) {
            if (CommentListFragment.this.selectedPosition != RecyclerView.NO_POSITION) {
                CommentItem item = CommentListFragment.this.adapter.getItem(CommentListFragment.this.selectedPosition);
                if (item != null) {
                    // The id is captured now, because the dialog callbacks run later, when
                    // selectedPosition or the list may have changed.
                    final long commentId = item.comment.commentId;
                    if (optionId == 2) {
                        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                        fragment.setTitleResId(R.string.dlg_title_report);
                        fragment.setLeftButtonText(R.string.dlg_btn_cancel);
                        fragment.setRightButtonText(R.string.dlg_btn_report);

                        fragment.setMessage(getStringSafe(R.string.dlg_content_report));
                        // Each dialog button sends its own tracking event with the comment id;
                        // only the right-hand button goes on to send the report.
                        fragment.setCallback(new ConfirmDialogFragment.DialogCallback() {

                            @Override
                            public void onLeftButtonClick() {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("page_id", "ContentReportPage");
                                map.put("mod_id", "10350001");
                                map.put("mod_name", "buttontools");
                                map.put("button_id", "cancel");
                                map.put("item_type", "comment");
                                map.put("item_id", String.valueOf(commentId));

                                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                            }

                            @Override
                            public void onRightButtonClick() {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("page_id", "ContentReportPage");
                                map.put("mod_id", "10350001");
                                map.put("mod_name", "buttontools");
                                map.put("button_id", "report");
                                map.put("item_type", "comment");
                                map.put("item_id", String.valueOf(commentId));

                                BeaconWrapper.trackEventWithParams("OnPageClick", map);

                                CommentListFragment.this.reportComment(commentId);
                            }
                        });
                        // Both dialogs use the same "WDF" tag.
                        fragment.show(getFragmentManager(), "WDF");

                        // This event records that the report dialog was shown, separate from the
                        // button events inside the callback.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("page_id", "ContentReportPage");
                        map.put("mod_id", "10350000");
                        map.put("mod_name", "entire");
                        map.put("item_type", "comment");
                        map.put("item_id", String.valueOf(commentId));

                        BeaconWrapper.trackEventWithParams("OnPageMod", map);
                    } else {
                        // Deleting asks for confirmation first; only the right-hand button acts,
                        // and cancelling sends no tracking event, unlike the report dialog.
                        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                        fragment.setTitleResId(R.string.dlg_title_default);
                        fragment.setLeftButtonText(R.string.dlg_btn_cancel);
                        fragment.setRightButtonText(R.string.delete);
                        fragment.setMessage(getStringSafe(R.string.delete_comment));
                        fragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
                            @Override
                            public void onRightButtonClick() {
                                CommentListFragment.this.deleteComment(commentId);
                            }
                        });
                        fragment.show(getFragmentManager(), "WDF");
                    }
                }
            }
        }
    }

    /**
     * Deletes one comment in the background with the same per-comment tag check as reportComment;
     * on success it broadcasts event 362, and this fragment's own watcher then reloads the list.
     */
    private void deleteComment(long commentId) {
        final String tag = "STF_DeleteComment#" + commentId;
        FragmentManager fm = mBaseActivity.getSupportFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                logW("deleteComment(), already an STF there...skip");
                showToast(R.string.download_status_waiting);
                return;
            }
        }
        SimpleTaskFragment taskFragment = new SimpleTaskFragment();
        taskFragment.setAddToContent(true);
        taskFragment.setUseContainerLayout(true);
        taskFragment.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder upds = new RequestBuilder();
                upds.setUrl("api/v1.4.0/comment/del");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                upds.setParams(params);
                upds.setHeaders(CommonHeaders.getInstance());
                HttpCall call = upds.build();
                Object respRaw = new ResponseParser(call.execute2()).parse();
                if (respRaw instanceof String) {
                    String resp = (String) respRaw;
                    logI("Resp(api/v1.4.0/comment/del) = " + resp);
                    return ServerResponse.fromJson2(resp, ServerResponse.class);
                } else {
                    return null;
                }
            }
        });
        taskFragment.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int reqCode, String param, Object result) {
                if (result instanceof ServerResponse) {
                    ServerResponse sr = (ServerResponse)result;
                    // Only errorCode 2 sends the broadcast, so a failed delete leaves the list as
                    // it was and shows the server message.
                    if (sr.errorCode == 2) {
                        CommentListFragment.this.showToast(R.string.operation_success);
                        WeComicsApp.getInstance().getNetClient().send(362);
                    } else {
                        CommentListFragment.this.showToast(sr.message);
                    }
                } else {
                    CommentListFragment.this.showToast(R.string.operation_failed);
                }
            }
        });
        taskFragment.execBackgroundTask4(this, tag, 0);
    }

    /**
     * Adds or removes this user's like on one comment; it returns before building any task when
     * nobody is signed in, which opens the login screen, or when the network is down, which shows
     * a toast.
     */
    private void likeComment(long commentId, boolean like) {
        // not logged in?
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
            return;
        }
        // network unavailable?
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // LikeResult is created up front and returned in every case, so the listener
                // always receives an object; success stays false unless the server answers with
                // errorCode 2.
                LikeResult res = new LikeResult();
                res.commentId = commentId;
                res.like = like;
                RequestBuilder upds = new RequestBuilder();
                // The like flag picks the add or the delete endpoint; both send the comment id as
                // a POST parameter.
                if (like) {
                    upds.setUrl("v1/Comment/like/add");
                } else {
                    upds.setUrl("v1/Comment/like/del");
                }
                upds.setMethod("POST");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                upds.setParams(params);
                upds.setHeaders(CommonHeaders.getInstance());
                HttpCall call = upds.build();
                Object respRaw = new ResponseParser(call.execute2()).parse();
                if (respRaw instanceof String) {
                    String resp = (String) respRaw;
                    if (like) {
                        logI("Resp(v1/Comment/like/add) = " + resp);
                    } else {
                        logI("Resp(v1/Comment/like/del) = " + resp);
                    }
                    ServerResponse serverResponse = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (serverResponse != null && serverResponse.errorCode == 2) {
                        res.success = true;
                    }
                }
                // A response that is not a String, or that fails to parse, still returns the
                // result with success false, which the listener shows as a failure.
                return res;
            }
        });
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int reqCode, String param, Object result) {
                LikeResult res = (LikeResult)result;
                if (res.success) {
                    long commentId = res.commentId;
                    // The row is looked up again by id, because the list may have been reloaded or
                    // scrolled while the request ran; if the comment is gone, the change is still
                    // saved on the server but not shown or broadcast.
                    int position = CommentListFragment.this.adapter.findPosition(commentId);
                    if (position != RecyclerView.NO_POSITION) {
                        CommentItem item = CommentListFragment.this.adapter.getItem(position);
                        if (res.like) {
                            item.likeState.state = 2;
                            ++item.comment.goodCount;
                            CommentListFragment.this.adapter.notifyPayload(position, 1);
                        } else {
                            item.likeState.state = 1;
                            if (item.comment.goodCount > 0) {
                                --item.comment.goodCount;
                            }
                            CommentListFragment.this.adapter.notifyPayload(position, 2);
                        }
                        // broadcast this event.
                        CommentListFragment.this.eventWatcher.setEnabled(false);
                        // The fragment's own watcher is switched off around this send so that, if
                        // the event reaches it during the call, it does not apply the same like a
                        // second time to a count that was already changed above.
                        WeComicsApp.getInstance().getNetClient().sendEvent(
                                201, res.like,
                                CommentListFragment.this.comicId, CommentListFragment.this.chapterId, item.comment.commentId);
                        CommentListFragment.this.eventWatcher.setEnabled(true);
                    }
                } else {
                    CommentListFragment.this.showToast(R.string.operation_failed);
                }
            }
        });
        // No tag is given, so unlike report and delete there is no duplicate check here; the like
        // button also has no click cool-down in initViews.
        task.execBackgroundTask4(this, null, 0);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list_comments;
    }

    /**
     * Pages comments with load-more turned on; every row uses the same layout, and all clicks and
     * long presses on a row come back to this adapter, which finds the row through the holder
     * stored as the view's tag.
     */
    private class CommentAdapter extends BaseListAdapter<Void, CommentItem, Void> implements
            View.OnClickListener, View.OnLongClickListener {
        /**
         * The number of lines a folded comment shows, read from app config once per adapter with 3
         * as the default.
         */
        private final int lineCountNotFolded = AppConfigs.getInt("CommentLineCountNotFolded", 3);

        CommentAdapter(Fragment fragment, View layout) {
            super(fragment, layout);
            setLoadMoreEnabled(true);
        }

        @Override
        protected ArrayList<CommentItem> loadPage(int page, int itemsPerPage) {
            CommentListResponse temp = null;
            ArrayList<CommentItem> dataList = null;
            RequestBuilder leading = new RequestBuilder();
            StringBuilder url = new StringBuilder();
            url.append("v1/Comment/getList/");
            // For example, sortType 1, comicId 7, chapterId -1 and page 2 build the path segments
            // updated/comic_id/7/chapter_id/0/page/2 after the getList prefix.
            if (sortType == 1) {
                url.append("updated");
            } else {
                url.append("hottest");  // but be compatible if type invalid.
            }
            url.append("/comic_id/").append(comicId);
            url.append("/chapter_id/");
            if (chapterId > 0) {
                url.append(chapterId);
            } else {
                url.append("0");
            }
            url.append("/page/").append(page);
            leading.setUrl(url.toString());
            leading.setHeaders(CommonHeaders.getInstance());
            leading.putAttribute("_id", 15);
            HttpCall leadingCall = leading.build();
            Object respRaw2 = new ResponseParser(leadingCall.execute2()).parse();
            // Any result other than a String, or a response with a code other than 2, leaves temp
            // null and the method ends by returning null.
            if (respRaw2 instanceof String) {
                String resp2 = (String) respRaw2;
                if (Logger.enabled) logI("Resp(v1/Comment/getList) = " + resp2);
                temp = ServerResponse.fromJson2(resp2, CommentListResponse.class);
                if (temp != null && temp.errorCode == 2) {
                    // setPageLimit(0) says more pages follow; Integer.MAX_VALUE marks the last page
                    // and is not used as a page number here.
                    if (temp.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                } else {
                    temp = null;
                }
            }
            if (temp != null) {
                dataList = new ArrayList<>();
                int commentCount = temp.comments.size();
                // An empty page returns a non-null empty list, so it is told apart from a failure;
                // the page limit has already been set from hasNextPage above.
                if (commentCount == 0) {
                    return dataList;
                }
                // user not logged in?
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    for (int i = 0; i < commentCount; ++i) {
                        CommentItem item = new CommentItem();
                        item.comment = temp.comments.get(i);
                        // default state is 'not-like'.
                        item.likeState = new LikeStateResponse2.LikeState();
                        item.likeState.commentId = item.comment.commentId;
                        item.likeState.state = 1;
                        dataList.add(item);
                    }
                    return dataList;
                } else {
                    // get state.
                    RequestBuilder udsList = new RequestBuilder();
                    udsList.setMethod("POST");
                    udsList.setUrl("v1/Comment/likeList");
                    udsList.setHeaders(CommonHeaders.getInstance());

                    // All comment ids of the page go in one JSON array sent as a single string
                    // parameter, so one request covers the whole page.
                    JSONArray commentIdList = new JSONArray();
                    for (int i = 0; i < commentCount; ++i) {
                        commentIdList.put(temp.comments.get(i).commentId);
                    }
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("comment_id_list", commentIdList.toString());
                    udsList.setParams(params);
                    udsList.putAttribute("_id", 16);

                    HttpCall list = udsList.build();
                    Object respRaw = new ResponseParser(list.execute2()).parse();
                    if (respRaw instanceof String) {
                        String resp = (String) respRaw;
                        if (Logger.enabled) logI("Resp(v1/Comment/likeList) = " + resp);
                        // If the like-state request fails, mergeLikeStates returns null and the
                        // whole page fails, even though the comments themselves loaded.
                        return mergeLikeStates(ServerResponse.fromJson2(resp,
                                LikeStateResponse2.class), dataList, temp, commentCount);
                    }
                }
            }
            // Reached when the list request failed, or when a signed-in user's like-state response
            // did not parse to a String.
            return null;
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            // Every row uses this holder; the view type is ignored because registerLayouts
            // declares only type 0.
            return new CommentViewHolder();
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            layouts.put(0, R.layout.item_comment);
        }

        /**
         * Pairs each comment with its like state by comment id and fills dataList in the server's
         * comment order; a null or failed like response makes the method return null.
         */
        private ArrayList<CommentItem> mergeLikeStates(LikeStateResponse2 likeStates,
                                                                    ArrayList<CommentItem> dataList,
                                                                    CommentListResponse temp,
                                                                    int commentCount) {
            if (likeStates == null || likeStates.errorCode != 2) {
                return null;
            }
            int likeSize = likeStates.likes.size();
            for (int i = 0; i < commentCount; ++i) {
                CommentItem item = new CommentItem();
                item.comment = temp.comments.get(i);
                boolean found = false;
                // A linear search per comment, so a page of n comments against m states takes n
                // times m comparisons; the first match wins if the server repeats an id.
                for (int j = 0; j < likeSize; ++j) {
                    LikeStateResponse2.LikeState likeState = likeStates.likes.get(j);
                    if (likeState.commentId == item.comment.commentId) {
                        item.likeState = likeState;
                        found = true;
                        break;
                    }
                }
                // A comment the server returned no state for counts as not liked: with comments 10
                // and 11 and one state for 11, comment 10 gets a new state 1 and comment 11 keeps
                // the server's object.
                if (!found) {
                    // default state is 'not-like'.
                    item.likeState = new LikeStateResponse2.LikeState();
                    item.likeState.commentId = item.comment.commentId;
                    item.likeState.state = 1;
                }
                dataList.add(item);
            }

            return dataList;
        }

        @Override
        protected <ID> boolean matchesId(CommentItem item, ID id) {
            // The id must be a Long, or the cast throws; comparing the unboxed value avoids
            // comparing two Long objects by reference.
            return item.comment.commentId == (Long)id;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cl_comment_layout:
                case R.id.tv_replies_status: {
                    CommentViewHolder holder = (CommentViewHolder)v.getTag();
                    int position = holder.getPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        CommentItem commentItem = getItem(position);
                        // prepare the arguments.
                        Bundle args = new Bundle();
                        // The replies screen gets the comment itself and a plain liked flag, state
                        // 2, instead of the like-state object.
                        args.putSerializable("_comment_item", commentItem.comment);
                        args.putBoolean("_liked", commentItem.likeState.state == 2);
                        // prepare the transition for r-t-l animation.
                        Transition transition = new Slide(Gravity.END);
                        // launch the replies fragment.
                        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(CommentListFragment.this);
                        launcher.setFragmentClass(CommentRepliesFragment.class);
                        launcher.setEnterTransition(transition);
                        launcher.setArguments(args);
                        // make sure the replies fragment will be added to container.
                        launcher.setAddToBackStack(false);
                        launcher.setCover(true);
                        launcher.setReplace(false);
                        launcher.build();
                    } else {
                        CommentListFragment.this.logE("No adapter pos for " + holder);
                    }
                    break;
                }

                case R.id.tv_source_chapter: {
                    CommentViewHolder holder = (CommentViewHolder)v.getTag();
                    int position = holder.getPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        CommentItem item = this.getItem(position);
                        CommentListResponse.Comment comment = item != null ? item.comment : null;
                        // Comments with no source chapter, id zero or less, ignore the tap; the
                        // source label then reads as a general review.
                        if (comment != null && comment.chapterId > 0) {
                            if (AppUtils.isNetworkAvailable(mBaseActivity)) {
                                // add page edit.
                                PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                                editor.setModeId("10080002");
                                editor.setContent(true);
                                // named arguments for fragment (ChapterLoadFragment)
                                Bundle args = new Bundle();
                                // The chapter is opened with the comment's own comic id, chapter
                                // id and sequence number, not this fragment's ids.
                                args.putInt("_mode", 2);
                                args.putLong("_comic_id", comment.comicId);
                                args.putLong("_chapter_id", comment.chapterId);
                                args.putInt("_chapter_number", comment.seqNo);
                                args.putBoolean("_launch_cd", true);
                                // the fragment launcher.
                                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(CommentListFragment.this);
                                launcher.setFragmentClass(ChapterLoadFragment.class);
                                launcher.setArguments(args);
                                launcher.setReplace(false);
                                launcher.setAddToBackStack(false);
                                launcher.setEnterTransition((Object) null);
                                launcher.setExitTransition((Object) null);
                                launcher.build();
                            } else {
                                CommentListFragment.this.showToast(R.string.network_down);
                            }
                        }
                    } else {
                        CommentListFragment.this.logE("No adapter pos for " + holder);
                    }
                    break;
                }

                case R.id.tv_like_status: {
                    CommentViewHolder holder = (CommentViewHolder)v.getTag();
                    int position = holder.getPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        CommentItem item = this.getItem(position);
                        // The request direction follows the current state: state 1 sends a like,
                        // and any other state sends an unlike.
                        CommentListFragment.this.likeComment(item.comment.commentId, item.likeState.state == 1);
                    }
                    break;
                }

                case R.id.tv_content_action: {
                    CommentViewHolder holder = (CommentViewHolder)v.getTag();
                    int position = holder.getPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        CommentItem item = this.getItem(position);
                        // The fold is toggled directly on the holder's views, without notifying
                        // the adapter, and the flag on the item keeps the state for the next bind.
                        if (item.expanded) {
                            holder.contentView.setMaxLines(lineCountNotFolded);
                            holder.contentActionView.setText(R.string.full_text);
                            item.expanded = false;
                        } else {
                            holder.contentView.setMaxLines(Integer.MAX_VALUE);
                            holder.contentActionView.setText(R.string.collapse);
                            item.expanded = true;
                        }
                    } else {
                        CommentListFragment.this.logE("No adapter pos for " + holder);
                    }
                    break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.cl_comment_layout) {
                CommentViewHolder holder = (CommentViewHolder)v.getTag();
                int position = holder.getPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Stored before the sheet opens, because the chosen option arrives later
                    // through onOptionSelected and needs to know which row was pressed.
                    CommentListFragment.this.selectedPosition = position;
                    CommentListResponse.Comment comment = this.getItem(position).comment;
                    // prepare the arguments.
                    Bundle args = new Bundle();
                    args.putLong("_user_id", comment.userId);
                    args.putString("_user_name", comment.nickname);
                    args.putLong("_comment_id", comment.commentId);
                    args.putString("_comment_text", comment.content);
                    // prepare the transition for b-t-t animation.
                    Transition transition = new Slide(Gravity.BOTTOM);
                    // Only the options panel slides up from the bottom; the rest of the options
                    // fragment appears without that animation.
                    transition.addTarget(R.id.ll_comment_options_layout);
                    // launch the options fragment.
                    BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(CommentListFragment.this);
                    launcher.setFragmentClass(CommentOptionsFragment.class);
                    launcher.setArguments(args);
                    launcher.setEnterTransition(transition);
                    launcher.setExitTransition((Object)null);
                    // make sure the comment options fragment won't be added to container.
                    launcher.setAddToBackStack(false);
                    launcher.setCover(false);
                    launcher.setReplace(false);
                    // do launch.
                    CommentOptionsFragment fragment = (CommentOptionsFragment)launcher.build();
                    if (fragment != null) {
                        fragment.setListener(CommentListFragment.this);
                    }
                } else {
                    CommentListFragment.this.logE("No adapter pos for " + holder);
                }
            }
            return true;  // consume the event.
        }

        /**
         * Holds the views of one row; views with click handling carry this holder as their tag, so
         * the shared adapter listener can find the row's position.
         */
        private class CommentViewHolder extends ItemViewHolder {
            private View repliesLayout;
            private View dividerView;
            private View iconContainer;
            private ImageView avatarView;

            private TextView nameView;
            private TextView timeView;
            private TextView contentView;
            private TextView contentActionView;
            private TextView sourceChapterView;
            private TextView repliesStatusView;
            private TextView likeStatusView;
            private ImageView shadeView;

            @Override
            public void initViews(View itemView) {
                View layout = itemView.findViewById(R.id.cl_comment_layout);
                layout.setTag(this);
                layout.setOnClickListener(CommentAdapter.this);
                layout.setOnLongClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(layout);

                iconContainer = itemView.findViewById(R.id.riv_icon_container);
                avatarView = layout.findViewById(R.id.riv_icon);

                shadeView = layout.findViewById(R.id.shade);

                nameView = layout.findViewById(R.id.tv_name);
                timeView = layout.findViewById(R.id.tv_time);
                contentView = layout.findViewById(R.id.tv_content);

                contentActionView = layout.findViewById(R.id.tv_content_action);
                contentActionView.setTag(this);
                contentActionView.setOnClickListener(CommentAdapter.this);

                // This starts as a ViewStub and is replaced by its inflated view the first time a
                // comment with replies is bound.
                repliesLayout = layout.findViewById(R.id.vs_replies_layout);
                sourceChapterView = layout.findViewById(R.id.tv_source_chapter);
                sourceChapterView.setTag(this);
                sourceChapterView.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(sourceChapterView);

                repliesStatusView = layout.findViewById(R.id.tv_replies_status);
                repliesStatusView.setTag(this);
                repliesStatusView.setOnClickListener(CommentAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(repliesStatusView);

                likeStatusView = layout.findViewById(R.id.tv_like_status);
                likeStatusView.setTag(this);
                likeStatusView.setOnClickListener(CommentAdapter.this);

                dividerView = layout.findViewById(R.id.v_divider);
            }

            @Override
            protected void bindData(CommentItem data, int position, int itemCount) {
                CommentListResponse.Comment comment = data.comment;
                LikeStateResponse2.LikeState likeState = data.likeState;
                // The default avatar is set before the load starts, so a recycled row never shows
                // the previous comment's picture while the new one is loading.
                avatarView.setImageResource(R.drawable.ic_default_avatar);
                GlideImageLoader.loadWithSource(avatarView, comment.avatar,  R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap resource) {
                        super.onSuccess(resource);
                        avatarView.setImageBitmap(resource);
                    }
                });
                MediaUtils.loadSquareImage(avatarView, comment.avatarFrame, shadeView);
                // With no avatar frame the icon gets a 16dp left margin, the name a 4dp top margin
                // and the content a 6dp top margin; with a frame these become 6dp, 14dp and 0.
                MediaUtils.setLeftMargin(iconContainer, TextUtils.isEmpty(comment.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_16dp) : WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp));
                MediaUtils.setTopMargin(nameView, TextUtils.isEmpty(comment.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) : WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentView, TextUtils.isEmpty(comment.avatarFrame) ? WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);


                nameView.setText(comment.nickname);
                timeView.setText(AppUtils.formatDateTime(comment.createTime));
                contentView.setText(comment.content);
                // The line limit comes from the item's flag, so a comment the user expanded stays
                // expanded after scrolling away and back.
                if (data.expanded) {
                    contentView.setMaxLines(Integer.MAX_VALUE);
                } else {
                    contentView.setMaxLines(lineCountNotFolded);
                }
                // The line count is known only after the text is laid out, so the check runs in a
                // posted task; if there is still no layout, the task posts itself again until
                // there is one.
                contentActionView.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = CommentViewHolder.this.contentView.getLayout();
                        if (layout != null) {
                            int lineCount = layout.getLineCount();
                            int maxLines = CommentViewHolder.this.contentView.getMaxLines();
                            // The button shows "full text" when the text has more lines than the
                            // limit, or exactly the limit with the last line cut by an ellipsis;
                            // with limit 3, a 5-line comment shows it, and so does a 3-line layout
                            // whose third line is ellipsized.
                            if (lineCount > maxLines || (lineCount == maxLines && layout.getEllipsisCount(lineCount - 1) > 0)) {
                                CommentViewHolder.this.contentActionView.setVisibility(View.VISIBLE);
                                CommentViewHolder.this.contentActionView.setText(R.string.full_text);
                            } else {
                                // An expanded comment has the maximum limit and can never exceed
                                // it, so it always lands here and shows "collapse"; a short folded
                                // comment hides the button.
                                if (maxLines == Integer.MAX_VALUE) {
                                    CommentViewHolder.this.contentActionView.setVisibility(View.VISIBLE);
                                    CommentViewHolder.this.contentActionView.setText(R.string.collapse);
                                } else {
                                    CommentViewHolder.this.contentActionView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            CommentViewHolder.this.contentActionView.post(this);
                        }
                    }
                });
                // A chapter id above zero shows the chapter's sequence number in the label;
                // otherwise the comment is labelled as coming from the reviews.
                if (comment.chapterId > 0) {
                    sourceChapterView.setText(CommentListFragment.this.getStringSafe(
                            R.string.fmt_from_chapter, comment.seqNo));
                } else {
                    sourceChapterView.setText(R.string.comment_from_reviews);
                }
                repliesStatusView.setText(AppUtils.formatCount(comment.replyCount));
                likeStatusView.setText(AppUtils.formatCount(comment.goodCount));
                Drawable drawable;
                // Only state 2 shows the liked icon; any other state, including values other than
                // 1, shows the not-liked icon.
                if (likeState.state == 2) {
                    drawable = CommentListFragment.this.getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = CommentListFragment.this.getDrawable(R.drawable.ic_comment_not_liked);
                }
                // setCompoundDrawables draws nothing for a drawable without bounds, so each icon
                // is given its intrinsic size first.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                likeStatusView.setCompoundDrawables(drawable, null, null, null);
                // The last row hides its divider; INVISIBLE rather than GONE keeps the row the
                // same height as the others.
                if (position != itemCount - 1) {
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    dividerView.setVisibility(View.INVISIBLE);
                }

                ArrayList<CommentReplyResponse.CommentReply> replies = comment.lastReplies;
                if (replies != null) {
                    int size = replies.size();
                    if (size > 0) {
                        // The stub can be inflated only once; after that the field holds the real
                        // layout and the instanceof test fails on later binds.
                        if (repliesLayout instanceof ViewStub) {
                            repliesLayout = ((ViewStub)repliesLayout).inflate();
                        }
                        // a recycled holder may have hidden the layout before.
                        repliesLayout.setVisibility(View.VISIBLE);
                        TextView firstView = repliesLayout.findViewById(R.id.tv_first_reply);
                        TextView secondView = repliesLayout.findViewById(R.id.tv_second_reply);
                        TextView moreView = repliesLayout.findViewById(R.id.tv_more_replies);
                        firstView.setVisibility(View.GONE);
                        secondView.setVisibility(View.GONE);
                        firstView.setVisibility(View.VISIBLE);
                        CommentReplyResponse.CommentReply first = comment.lastReplies.get(0);
                        SpanAppendBuilder firstSpan = new SpanAppendBuilder();
                        // The name prefix is bold; colour and size spans then cover all but its
                        // last character, so for a nickname "Al" the text "Al: " has length 4 and
                        // both spans cover "Al:" but not the trailing space.
                        firstSpan.append(first.nickname + ": ", new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        firstSpan.setSpan(new ForegroundColorSpan(CommentListFragment.this.getColor
                                (R.color.app_main_text_color_blue)), 0, firstSpan.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        firstSpan.setSpan(new RelativeSizeSpan(0.8f), 0, firstSpan.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        firstSpan.append(first.content);
                        firstView.setText(firstSpan);
                        // At most two of the latest replies are shown; with exactly one, the
                        // second view stays hidden from the reset above.
                        if (size >= 2) {
                            secondView.setVisibility(View.VISIBLE);
                            CommentReplyResponse.CommentReply second = comment.lastReplies.get(1);
                            SpanAppendBuilder secondSpan = new SpanAppendBuilder();
                            secondSpan.append(second.nickname + ": ", new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            secondSpan.setSpan(new ForegroundColorSpan(CommentListFragment.this.getColor
                                    (R.color.app_main_text_color_blue)), 0, secondSpan.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            secondSpan.setSpan(new RelativeSizeSpan(0.8f), 0, secondSpan.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            secondSpan.append(second.content);
                            secondView.setText(secondSpan);
                        }
                        // A count above one uses the formatted count; a count of one, and also
                        // zero, shows the single-reply text.
                        if (comment.replyCount > 1) {
                            moreView.setText(CommentListFragment.this.getStringSafe(R.string.fmt_more_replies, comment.replyCount));
                        } else {
                            moreView.setText(R.string.one_reply);
                        }
                    } else {
                        // A null or empty reply list hides the layout, which may still be the
                        // uninflated stub.
                        repliesLayout.setVisibility(View.GONE);
                    }
                } else {
                    repliesLayout.setVisibility(View.GONE);
                }
            }

            @Override
            protected void bindPayloads(CommentItem data, List payloads) {
                CommentListFragment.this.logW("onBindViewWithPayloads " + CommentListFragment.this);
                CommentListResponse.Comment comment = data.comment;
                // payload 1: like added, 2: like removed.
                for (Object payload : payloads) {
                    // Payloads that are not Integers, and integers other than 1 and 2, are
                    // skipped; when several are queued, the last one decides the icon.
                    if (payload instanceof Integer) {
                        int type = (Integer)payload;
                        if (type == 2) {
                            likeStatusView.setText(AppUtils.formatCount(comment.goodCount));
                            Drawable drawable = CommentListFragment.this.getDrawable(R.drawable.ic_comment_not_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeStatusView.setCompoundDrawables(drawable, null, null, null);
                        } else if (type == 1) {
                            likeStatusView.setText(AppUtils.formatCount(comment.goodCount));
                            Drawable drawable = CommentListFragment.this.getDrawable(R.drawable.ic_comment_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeStatusView.setCompoundDrawables(drawable, null, null, null);
                        }
                    }
                }
            }
        }
    }
}
