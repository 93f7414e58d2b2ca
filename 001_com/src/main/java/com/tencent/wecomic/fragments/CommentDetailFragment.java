/*
 * Opens one comment by id: a task fragment runs two background loads, the comment detail and
 * whether the signed-in user likes it, and passes both results to a single listener. On success it
 * launches a replies fragment over this one with the comment and the like flag, then finishes
 * itself; on a server error it shows the server's message, on any other failure a network toast,
 * and both failures finish the activity after a delay. onCreate sets commentId before onFindViews
 * starts the loading, and both tasks read it.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.ComicDetailResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;

public class CommentDetailFragment extends RouterArgsFragment {

    private String commentId;

    private void loadCommentDetails() {
        // Init the loading task for detail information of the comment
        String stfTag = "loadCommentDetails#" + commentId;
        // A fragment already registered under this tag means a load for the same comment is in
        // progress, so no second task fragment is added.
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(stfTag) != null) {
            logW("An STF of '" + stfTag + "' is already there...skip");
            return;
        }
        SimpleTaskFragment stf = new SimpleTaskFragment();
        stf.setUseContainerLayout(true);
        stf.setAddToContent(true);
        // First loading task: load detail info of the comment
        stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                long loadBegin = SystemClock.uptimeMillis();
                LoadResult result = new LoadResult();
                // Starts at 3, the generic failure; a parsed response raises it to 1 for errorCode
                // 2 or to 2 for any code above 1000, so for example 1001 shows the server message
                // while 500 stays 3.
                result.resultType = 3;

                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setUrl("v1/Comment/getDetail/comment_id/" + commentId);
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = requestBuilder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    logI("Resp(v1/Comment/getDetail/comment_id) = " + json);
                    ComicDetailResponse resp = ServerResponse.fromJson2(json, ComicDetailResponse.class);
                    if (resp != null) {
                        if (resp.errorCode == 2) {
                            result.resultType = 1;
                            result.comment = resp.detail;
                        } else if (resp.errorCode > 1000) {
                            result.resultType = 2;
                            result.message = resp.message;
                        }
                    }
                }

                long loadEnd = SystemClock.uptimeMillis();
                long timeCost = loadEnd - loadBegin;
                // Pads the detail load to at least 500 ms: a 120 ms response sleeps 380 ms, a 700
                // ms one not at all; an interrupt just ends the pause early.
                if (timeCost < 500) {
                    try {
                        Thread.sleep(500 - timeCost);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }

                return result;
            }
        });
        // Second loading task: load like state of the current user
        stf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // A signed-out user counts as not liking the comment, and no request is made.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return Boolean.FALSE;
                }

                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setMethod("POST");
                requestBuilder.setUrl("v1/Comment/likeList");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                JSONArray array = new JSONArray();
                try {
                    // commentId is a string; a non-numeric value returns FALSE before any request,
                    // while the default "0" parses and is sent.
                    array.put(Long.valueOf(Long.parseLong(commentId)));
                } catch (Exception e) {
                    return Boolean.FALSE;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("comment_id_list", array.toString());
                requestBuilder.setParams(params);

                HttpCall call = requestBuilder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    logI("Resp(v1/Comment/likeList) = " + json);
                    LikeStateResponse2 resp = ServerResponse.fromJson2(json, LikeStateResponse2.class);
                    if (resp != null && resp.errorCode == 2 && resp.likes.size() > 0) {
                        // Only one id was sent, so only the first entry is read; a state of 2
                        // counts as liked, any other state as not liked.
                        return resp.likes.get(0).state == 2;
                    }
                }
                return Boolean.FALSE;
            }
        });
        stf.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int requestCode, String errorMessage, Object res) {
                // Results arrive as an array in addTask order: index 0 holds the detail
                // LoadResult, index 1 the like Boolean.
                Object[] results = (Object[]) res;
                LoadResult commentResult = (LoadResult) results[0];
                if (commentResult.resultType == 1) {
                    // Got the comment and the like state of the current user,
                    // pass them to CommentRepliesFragment
                    CommentListResponse.Comment comment = commentResult.comment;
                    Boolean isCurrentLikes = (Boolean) results[1];
                    Bundle args = new Bundle();
                    args.putSerializable("_comment_item", comment);
                    args.putBoolean("_liked", isCurrentLikes);
                    BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(CommentDetailFragment.this);
                    launcher.setFragmentClass(CommentRepliesFragment.class);
                    launcher.setEnterTransition(new androidx.transition.Fade(androidx.transition.Fade.IN));
                    launcher.setArguments(args);
                    // Shown over this fragment without replacing it or entering the back stack,
                    // and committed now so it is in place before this fragment removes itself.
                    launcher.setCover(true);
                    launcher.setReplace(false);
                    launcher.setAddToBackStack(false);
                    launcher.setCommitNow(true);
                    launcher.build();
                    finishSelfAllowingStateLoss();
                } else if (commentResult.resultType == 2) {
                    showToast(commentResult.message);
                    finishActivityWithDelay();
                } else {
                    showToast(R.string.network_down);
                    finishActivityWithDelay();
                }
            }
        });
        stf.execBackgroundTask4(this, stfTag, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to "0", kept when arguments are missing or "id" is null or empty.
        commentId = "0";
        Bundle args = getArguments();
        if (args != null) {
            String idStr = args.getString("id");
            if (idStr != null && idStr.length() > 0) {
                commentId = idStr;
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_ial_transition;
    }

    /**
     * The load starts when views are created, after onCreate has set commentId.
     */
    @Override
    protected void onFindViews(View rootView) {
        // Load comment details
        loadCommentDetails();
    }

    /**
     * Outcome of the detail task: type 1 carries the comment, 2 the server message, 3 neither.
     */
    private static class LoadResult {
        int resultType;
        String message;
        CommentListResponse.Comment comment;
    }
}
