/*
 * Shows one comment as a fixed header, followed by a paged list of its replies, and lets the user
 * reply, like or unlike, report, delete, or open the comment's source chapter. onCreate builds the
 * header item from the arguments. onFindViews registers that item as the adapter's single header
 * and starts paging, and loadPage fetches each page and, for a logged-in user, its like states.
 * User actions run as BackgroundTaskFragment tasks whose results come back to onPostResult under
 * flag 1 (reply), 2 (like), 3 (report) or 4 (delete). A successful reply or delete sends event
 * 362, and the registered watcher reloads the list. Shared fields carry state across calls:
 * longClickedPosition links a long press to the chosen option, and the saved and failed reply
 * fields refill the input popup when it is reopened for the same comment.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.CommentReplyResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.MediaUtils;
import com.tencent.wecomic.ViewClickCoolDownSet;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CommentRepliesFragment extends BaseFragment implements View.OnClickListener, CommentOptionsFragment.CommentOptionListener {

    /**
     * Number of lines shown while a comment is folded, read from the config key with 3 as the
     * fallback. Both the bind methods and the expand/collapse click handler use it, so the folded
     * height matches after a rebind and after a manual toggle.
     */
    private final int foldedLineCount = AppConfigs.getInt("CommentLineCountNotFolded", 3);

    /**
     * Created in onFindViews. onPostResult, onOptionSelected and the event watcher all dereference
     * it, so they rely on the views having been found first.
     */
    private ReplyListAdapter replyAdapter;

    /**
     * Adapter position of the item last long-pressed. 0 means the host header, and any larger
     * value is a reply whose list index is the position minus 1, because there is exactly one
     * header. -1 means no long press yet. onOptionSelected reads it when an option comes back, and
     * the delete result reads it again to decide whether to close the page.
     */
    private int longClickedPosition = -1;

    /**
     * Text of the last reply that failed to send, with the comment it targeted. The submit task
     * sets both on result 3 and clears both on success. showInputWindow restores the text only
     * when no saved draft matches the same comment.
     */
    private long failedReplyCommentId = -1;
    private String failedReplyText;
    /**
     * Draft written by the popup's dismiss listener: the trimmed text and its target comment, or
     * -1/null when the text was blank. A matching draft wins over failed text when the popup is
     * reopened.
     */
    private long savedReplyCommentId = -1;
    private String savedReplyText;
    /**
     * Pixel threshold for detecting the soft keyboard: when the gap between the fragment view's
     * height and the visible frame's bottom is at least this value, the keyboard counts as open.
     */
    @SuppressWarnings("FieldCanBeLocal") private int minSoftInputHeight;
    /**
     * Reset to false each time a popup is shown, and set to true once the layout listener first
     * sees the keyboard. The popup closes only when the keyboard disappears after having appeared,
     * so the first layout pass, made before the keyboard opens, does not close it.
     */
    private boolean keyboardShown;
    /**
     * The popup currently on screen. It is assigned only after showAtLocation succeeds, so the IME
     * back and blank-area handlers act on the most recently shown popup.
     */
    private PopupWindow inputPopup;
    private InputMethodManager inputMethodManager;

    /**
     * Built in onCreate from the arguments and shown at adapter position 0. Its liked and
     * likeCount fields are updated locally after like results instead of reloading.
     */
    private HostCommentItem hostCommentItem;

    /**
     * Result of a like or unlike task, delivered to onPostResult under flag 2. success stays false
     * unless the server answers with errorCode 2. commentId and liked always echo the request, so
     * the handler knows which item to update and in which direction.
     */
    private class LikeResult {
        boolean success;
        long commentId;
        boolean liked;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "RepliesPage";
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_replies;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_replies;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        CommentListResponse.Comment comment = (CommentListResponse.Comment) args.getSerializable("_comment_item");
        int likeCount = comment.goodCount;
        boolean liked = args.getBoolean("_liked");

        hostCommentItem = new HostCommentItem();
        hostCommentItem.comment = comment;
        hostCommentItem.liked = liked;
        hostCommentItem.likeCount = likeCount;


        minSoftInputHeight = getDimension(R.dimen.min_soft_input_height);
        // The keyboard threshold and the input manager are resolved once here, and every input
        // popup reuses them.
        inputMethodManager = (InputMethodManager) mBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Only the pending submit-reply task is removed, by its fixed tag. Like, report and delete
        // tasks are left in place.
        super.onDestroy();
        clearLoadingFragments2();
    }

    @Override
    protected void onFindViews(View root) {
        // The host is added as the only header, with count 1, before loading starts. This gives
        // the host position 0 and makes every reply's adapter position its list index plus 1,
        // which every position calculation in the adapter depends on.
        View replyListLayout = root.findViewById(R.id.reply_list);
        replyAdapter = new ReplyListAdapter(this, replyListLayout);
        replyAdapter.addHeaderItem(hostCommentItem, 1);
        replyAdapter.startLoading();

        View inputLayout = root.findViewById(R.id.comment_input_layout);
        TextView commentText = inputLayout.findViewById(R.id.tv_comment);
        // The collapsed input bar shows a hint naming the host comment's author.
        commentText.setHint(getStringSafe(R.string.fmt_reply_to_comment, hostCommentItem.comment.nickname));
        commentText.setOnClickListener(this);
        inputLayout.findViewById(R.id.tv_comment_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_comment:
            case R.id.tv_comment_send:
                showInputWindow(hostCommentItem.comment.commentId, false, -1, null);
                break;
        }
    }

    /**
     * Builds a new full-screen input popup on every call. commentId is the comment being answered,
     * sent as reply_comment_id. isReplyReply only picks which nickname the hint uses. replyUserId
     * is added to the request only when it is above 0. The send button, dismiss listener and
     * layout listener all capture commentId, so each popup stays bound to the target it was opened
     * for.
     */
    private void showInputWindow(final long commentId, boolean isReplyReply, final long replyUserId, String replyUserName) {
        logI("showInputWindow");
        LayoutInflater inflater = LayoutInflater.from(mBaseActivity);
        final View inputView = inflater.inflate(R.layout.include_input_comment_layout, null);
        final ImeEventEditText inputEdit = inputView.findViewById(R.id.et_comment);
        // Prefill order: a saved draft for the same comment first, then failed text for the same
        // comment, otherwise empty. For example, typing "hi" on the host and closing the popup
        // saves it under the host id. Reopening on the host restores "hi", while opening on a
        // reply with another id starts empty unless a failed reply matches that id.
        if (savedReplyText != null && savedReplyCommentId == commentId) {
            logI("Hit saved comment");
            inputEdit.setText("");
            inputEdit.append(savedReplyText);
        } else if (failedReplyCommentId == commentId && failedReplyText != null) {
            logI("Hit failed comment");
            inputEdit.setText("");
            inputEdit.append(failedReplyText);
        } else {
            logI("Hit nothing");
            inputEdit.setText("");
        }
        // A reply to a reply names that user in the hint; otherwise the host author is named, as
        // on the collapsed bar.
        if (isReplyReply) {
            inputEdit.setHint(getStringSafe(R.string.fmt_reply_to_comment, replyUserName));
        } else {
            inputEdit.setHint(getStringSafe(R.string.fmt_reply_to_comment, hostCommentItem.comment.nickname));
        }
        // The send button inside the popup is the only path that submits, using the target
        // captured when this popup was built.
        inputView.findViewById(R.id.tv_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReply(commentId, inputEdit, replyUserId);
            }
        });
        // Any touch on the blank area outside the input card closes the popup and consumes the
        // event. Closing triggers the dismiss listener, which keeps the typed text as a draft.
        inputView.findViewById(R.id.v_input_blank_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (inputPopup != null && inputPopup.isShowing()) {
                    inputPopup.dismiss();
                }
                return true;
            }
        });
        // A focusable popup covering the whole screen. INPUT_METHOD_NEEDED together with
        // ADJUST_RESIZE lets the keyboard resize the popup's content so that the input row sits
        // above the keyboard.
        final PopupWindow w = new PopupWindow(inputView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        w.setOutsideTouchable(true);
        w.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        w.setSoftInputMode(softInputMode);
        // Keeps non-blank trimmed text as the draft for this popup's target; blank text clears any
        // draft. submitReply empties the field before dismissing, so text that was just sent ends
        // up clearing the draft instead of being kept.
        w.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Editable editable = inputEdit.getText();
                String inputText;
                if (editable != null) {
                    inputText = editable.toString().trim();
                } else {
                    inputText = null;
                }
                if (inputText != null && inputText.length() > 0) {
                    savedReplyCommentId = commentId;
                    savedReplyText = inputText;
                } else {
                    savedReplyCommentId = -1;
                    savedReplyText = null;
                }
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus asks for the keyboard both by toggling and by showing it for
                    // this view; losing focus hides it only if it was shown implicitly.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
        inputEdit.setOnEditTextImeBackListener(new ImeEventEditText.OnImeBackListener() {
            @Override
            public boolean onImeBack(ImeEventEditText ctrl) {
                inputPopup.dismiss();
                return true;
            }
        });
        ViewTreeObserver viewTreeObserver = inputView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keyboard height is the fragment view's height minus the bottom of the visible
                // window frame. For example, a view 2000 px tall with a visible bottom at 1200
                // gives 800, which is at or above the threshold, so the keyboard counts as shown.
                // If the gap later drops below the threshold after the keyboard was seen, the
                // popup is dismissed.
                Rect r = new Rect();
                inputView.getRootView().getWindowVisibleDisplayFrame(r);
                boolean isShown = (getView().getHeight() - r.bottom >= minSoftInputHeight);
                if (isShown) {
                    keyboardShown = true;
                }
                if (!isShown) {
                    if (keyboardShown) {
                        w.dismiss();
                    }
                }
            }
        });
        try {
            // The keyboard flag is reset only after a successful show, and the field points at the
            // new popup. If showing throws, the error goes to the crash reporter and inputPopup
            // keeps its previous value.
            w.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
            inputEdit.requestFocus();
            keyboardShown = false;
            inputPopup = w;
        } catch (Exception e) {
            CrashHelper.reportCustomException("CommentsInputUIShowingError", "RepliesPage", e.getMessage(), null);
        }
    }

    private void submitReply(final long commentId, final EditText inputEdit, final long replyUserId) {
        // Checks run in this order: network, then login (opening the login page when no user),
        // then non-blank content, then no submit already running under the fixed tag. Each failed
        // check returns without touching the input.
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
            return;
        }
        Editable editable = inputEdit.getText();
        final String content = editable.toString().trim();
        if (content.length() == 0) {
            showToast(R.string.comment_must_not_be_empty);
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag("BTF_SubmitReplyToComment") != null) {
            logW("Already a submitting request...skip");
            return;
        }
        // The field is emptied before dismissing, so the dismiss listener clears the draft instead
        // of saving text that is about to be sent. If the send then fails, the text survives as
        // failed text instead.
        inputEdit.setText("");
        if (inputPopup != null && inputPopup.isShowing()) {
            try {
                inputPopup.dismiss();
            } catch (Exception e) {
                logE("Dismiss input view error, msg = " + e.getMessage());
            }
        }
        // The request runs inside a task fragment tagged "BTF_SubmitReplyToComment". That tag is
        // what the duplicate check above and clearLoadingFragments2 look for, and the result
        // arrives in onPostResult with flag 1.
        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder rb = new RequestBuilder();
                rb.setMethod("POST");
                rb.setUrl("v1/Comment/reply");
                rb.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                // comment_id is always the host comment, while reply_comment_id is the item being
                // answered. When answering the host directly, both ids are the same. reply_user_id
                // is sent only for a positive user id, so the host-level path, which passes -1,
                // omits it.
                params.put("comment_id", hostCommentItem.comment.commentId);
                params.put("reply_comment_id", commentId);
                if (replyUserId > 0) {
                    params.put("reply_user_id", replyUserId);
                }
                params.put("content", content);
                rb.setParams(params);
                HttpCall call = rb.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object obj = parser.parse();
                // Result codes: 1 when errorCode is 2, which also clears any failed text; 2 when
                // errorCode is above 1000, which shows the server's message and stores nothing; 3
                // for everything else, including an unparsed body, a null response or any other
                // code, which stores the text for the next popup. For example, 1001 gives 2 and
                // 500 gives 3.
                if (obj instanceof String) {
                    String resp = (String) obj;
                    logI("Resp(v1/Comment/reply) = " + resp);
                    ServerResponse serverResponse = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (serverResponse != null) {
                        if (serverResponse.errorCode == 2) {
                            failedReplyCommentId = -1;
                            failedReplyText = null;
                            return 1;
                        } else if (serverResponse.errorCode > 1000) {
                            showToast(serverResponse.message);
                            return 2;
                        }
                    }
                }
                failedReplyCommentId = commentId;
                failedReplyText = content;
                return 3;
            }
        });
        task.execBackgroundTask3(this, "BTF_SubmitReplyToComment", 1);
    }

    @Override
    public void onPostResult(int flag, String taskTag, Object result) {
        if (flag == 1) {
            int value = (Integer) result;
            switch (value) {
                case 1:
                    showToast(R.string.comment_sent);
                    // A sent reply raises event 362, which the watcher registered in
                    // onRegisterEventWatchers turns into a full reload of the reply list so the
                    // new reply appears.
                    WeComicsApp.getInstance().getNetClient().sendEvent(362);
                    break;
                // Code 2 already showed the server's message inside the task, so nothing more is
                // shown.
                case 2:
                    break;
                case 3:
                    showToast(R.string.common_request_error);
                    break;
            }
        } else if (flag == 2) {
            LikeResult likeResult = (LikeResult) result;
            if (likeResult.success) {
                // The host keeps its like state in the header item. The count moves by one in the
                // chosen direction, and payload 1 or 2 tells the header's bindPayloads to redraw
                // only the like count and icon. Event 201 carries the new state together with the
                // comic, chapter and comment ids.
                if (likeResult.commentId == hostCommentItem.comment.commentId) {
                    if (likeResult.liked) {
                        hostCommentItem.liked = true;
                        hostCommentItem.likeCount++;
                        replyAdapter.notifyItemChanged(0, 1);
                    } else {
                        hostCommentItem.liked = false;
                        hostCommentItem.likeCount--;
                        replyAdapter.notifyItemChanged(0, 2);
                    }
                    WeComicsApp.getInstance().getNetClient().sendEvent(201,
                            likeResult.liked, hostCommentItem.comment.comicId, hostCommentItem.comment.chapterId,
                            hostCommentItem.comment.commentId);
                } else {
                    // findPosition returns an index into the reply list, excluding the header. The
                    // adapter position is that index plus getHeaderCount(): with one host item,
                    // reply index 3 is adapter position 4.
                    int pos = replyAdapter.findPosition(likeResult.commentId);
                    // A reply that is no longer in the list, for example after a reload, gives -1
                    // and is skipped.
                    if (pos != -1) {
                        ReplyItem replyItem = replyAdapter.getItem(pos);
                        if (likeResult.liked) {
                            // State 2 means liked and 1 means not liked. The same values drive the
                            // icon in bindData and the direction chosen when the like button is
                            // tapped. goodCount is changed in place, so a later full rebind shows
                            // the same count.
                            replyItem.likeInfo.state = 2;
                            replyItem.comment.goodCount++;
                            replyAdapter.notifyItemChanged(pos + replyAdapter.getHeaderCount(), 1);
                        } else {
                            replyItem.likeInfo.state = 1;
                            replyItem.comment.goodCount--;
                            replyAdapter.notifyItemChanged(pos + replyAdapter.getHeaderCount(), 2);
                        }
                    }
                }
            } else {
                showToast(R.string.operation_failed);
            }
        } else if (flag == 3) {
            // Report results: errorCode 2 confirms the report, 401 opens login only while the view
            // is attached, and any other code shows the server's message. A result that is not a
            // ServerResponse, meaning parsing failed, shows the generic report-failed message.
            if (result instanceof ServerResponse) {
                ServerResponse serverResponse = (ServerResponse) result;
                if (serverResponse.errorCode == 2) {
                    showToast(R.string.report_suc);
                } else if (serverResponse.errorCode == 401) {
                    if (mViewAttached) {
                        com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                    }
                } else {
                    showToast(serverResponse.message);
                }
            } else {
                showToast(R.string.report_failed);
            }
        } else if (flag == 4) {
            if (result instanceof ServerResponse) {
                ServerResponse serverResponse = (ServerResponse) result;
                // After a successful delete, the page closes when the long-pressed item was the
                // host (position 0), since its replies no longer have a parent. Event 362 then
                // reloads the list in either case. longClickedPosition is read when the result
                // arrives, not when the delete started.
                if (serverResponse.errorCode == 2) {
                    showToast(R.string.operation_success);
                    if (longClickedPosition == 0) {
                        finishSelf();
                    }
                    WeComicsApp.getInstance().getNetClient().sendEvent(362);
                } else {
                    showToast(serverResponse.message);
                }
            } else {
                showToast(R.string.operation_failed);
            }
        }
    }

    @Override
    public void onOptionSelected(int which) {
        if (which == 0) {
            if (longClickedPosition != -1) {
                if (longClickedPosition == 0) {
                    CommentListResponse.Comment sourceComment = hostCommentItem.comment;
                    showInputWindow(sourceComment.commentId, true, sourceComment.userId, sourceComment.nickname);
                } else {
                    CommentReplyResponse.CommentReply comment = replyAdapter.getItem(longClickedPosition - 1).comment;
                    showInputWindow(comment.commentId, true, comment.userId, comment.nickname);
                }
            }
        } else if (which == 2 || which == 3) {
            if (longClickedPosition != -1) {
                final long commentId;
                if (longClickedPosition == 0) {
                    commentId = hostCommentItem.comment.commentId;
                } else {
                    ReplyItem replyItem = replyAdapter.getItem(longClickedPosition - 1);
                    commentId = replyItem.comment.commentId;
                }
                if (which == 2) {
                    // The report confirmation logs an OnPageMod event when shown and an
                    // OnPageClick event for each button, each carrying the comment id. Only the
                    // right-hand report button sends the report.
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleResId(R.string.dlg_title_report);
                    dialog.setLeftButtonText(R.string.dlg_btn_cancel);
                    dialog.setRightButtonText(R.string.dlg_btn_report);
                    String msg = getStringSafe(R.string.dlg_content_report);
                    dialog.setMessage(msg);
                    dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {

                        @Override
                        public void onLeftButtonClick() {
                            HashMap<String, String> m = new HashMap<>();
                            m.put("page_id", "ContentReportPage");
                            m.put("mod_id", "10350001");
                            m.put("mod_name", "buttontools");
                            m.put("button_id", "cancel");
                            m.put("item_type", "comment");
                            m.put("item_id", String.valueOf(commentId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", m);
                        }
                        @Override
                        public void onRightButtonClick() {
                            HashMap<String, String> m = new HashMap<>();
                            m.put("page_id", "ContentReportPage");
                            m.put("mod_id", "10350001");
                            m.put("mod_name", "buttontools");
                            m.put("button_id", "report");
                            m.put("item_type", "comment");
                            m.put("item_id", String.valueOf(commentId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", m);
                            reportComment2(commentId);
                        }
                    });
                    dialog.show(getFragmentManager(), "WDF");
                    // Beacon
                    HashMap<String, String> m = new HashMap<>();
                    m.put("page_id", "ContentReportPage");
                    m.put("mod_id", "10350000");
                    m.put("mod_name", "entire");
                    m.put("item_type", "comment");
                    m.put("item_id", String.valueOf(commentId));
                    BeaconWrapper.trackEventWithParams("OnPageMod", m);
                } else {
                    // The delete confirmation overrides only the right button, so cancelling sends
                    // nothing and logs nothing.
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleResId(R.string.dlg_title_default);
                    dialog.setLeftButtonText(R.string.dlg_btn_cancel);
                    dialog.setRightButtonText(R.string.delete);
                    String msg = getStringSafe(R.string.delete_comment);
                    dialog.setMessage(msg);
                    dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                        @Override
                        public void onRightButtonClick() {
                            deleteComment(commentId);
                        }
                    });
                    dialog.show(getFragmentManager(), "WDF");
                }
            }
        }
    }

    @Override
    protected void onRegisterEventWatchers() {
        // Registration and unregistration use the same watcher instance and code 362, so the pair
        // stays balanced.
        WeComicsApp.getInstance().getNetClient().register(362, submitEventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        WeComicsApp.getInstance().getNetClient().unregister(362, submitEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inputPopup != null && inputPopup.isShowing()) {
            try {
                inputPopup.dismiss();
            } catch (Exception e) {
                // All right
            }
        }
    }

    /**
     * Header state kept outside the comment itself: liked and likeCount change locally after like
     * results, and expanded keeps the fold state across rebinds.
     */
    private static class HostCommentItem {
        CommentListResponse.Comment comment;
        boolean liked;
        int likeCount;
        boolean expanded;
    }

    /**
     * One row of the list. likeInfo is set for every item that loadPage returns, either from the
     * server or as a default not-liked state, and it is changed in place by like results. expanded
     * keeps the fold state across rebinds.
     */
    private static class ReplyItem {
        CommentReplyResponse.CommentReply comment;
        LikeStateResponse2.LikeState likeInfo;
        boolean expanded;
    }

    /**
     * Paged list with the host comment as its single header and replies as items. The adapter is
     * also the click and long-click listener for every row view, and it finds the row from the
     * holder stored in each view's tag.
     */
    private class ReplyListAdapter extends BaseListAdapter<HostCommentItem, ReplyItem, Void> implements View.OnClickListener,
            View.OnLongClickListener {

        ReplyListAdapter(Fragment fragment, View root) {
            super(fragment, root);
            // Paging stays on; loadPage sets the page limit from the server's hasNextPage flag.
            setLoadMoreEnabled(true);
        }

        @Override
        protected void registerLayouts(SparseIntArray vta) {
            // View type 1 is the host header layout and type 2 is the reply layout, matching
            // getItemViewType.
            vta.put(1, R.layout.item_replies_host_comment);
            vta.put(2, R.layout.item_reply);
        }

        /**
         * Position 0 is always the host comment header, which is why header count 1 is passed to
         * addHeaderItem. Every later position is a reply.
         */
        @Override
        protected int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            // Any view type other than 1 gets a reply holder.
            if (viewType == 1) {
                return new HostCommentViewHolder();
            } else {
                return new ReplyViewHolder();
            }
        }

        @Override
        protected <ID> boolean matchesId(ReplyItem item, ID id) {
            Long l = (Long) id;
            return item.comment.commentId == l;
        }

        @Override
        protected ArrayList<ReplyItem> loadPage(int page, int pageSize) {
            CommentReplyResponse response = null;
            RequestBuilder rb = new RequestBuilder();
            rb.setUrl("v1/Comment/getReplyList/comment_id/" + hostCommentItem.comment.commentId + "/page/" + page);
            rb.setHeaders(CommonHeaders.getInstance());
            HttpCall call = rb.build();
            ResponseParser parser = new ResponseParser(call.execute2());
            Object object = parser.parse();
            if (object instanceof String) {
                String resp = (String) object;
                logI("Resp(v1/Comment/getReplyList) = " + resp);
                ServerResponse serverResponse = ServerResponse.fromJson2(resp, CommentReplyResponse.class);
                if (serverResponse != null && serverResponse.errorCode == 2) {
                    response = (CommentReplyResponse) serverResponse;
                    // The page limit is set only when the list request succeeds, from the server's
                    // hasNextPage flag: 0 when more pages exist, Integer.MAX_VALUE when this page
                    // is the last.
                    if (response.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                }
            }
            if (response != null) {
                ArrayList<ReplyItem> replyItems = new ArrayList<>();
                int len = response.replies.size();
                if (len == 0) {
                    return replyItems;
                }
                // Without a logged-in user there is no per-user like state, so every reply gets a
                // fresh state 1 and the second request is skipped.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    for (int i = 0; i < len; i++) {
                        ReplyItem replyItem = new ReplyItem();
                        CommentReplyResponse.CommentReply comment = response.replies.get(i);
                        replyItem.comment = comment;
                        LikeStateResponse2.LikeState likeState = new LikeStateResponse2.LikeState();
                        replyItem.likeInfo = likeState;
                        likeState.commentId = comment.commentId;
                        likeState.state = 1;
                        replyItems.add(replyItem);
                    }
                    return replyItems;
                }
                // Fetch like state
                rb = new RequestBuilder();
                rb.setMethod("POST");
                rb.setUrl("v1/Comment/likeList");
                rb.setHeaders(CommonHeaders.getInstance());
                // Ids go out as one JSON array string, so replies 11 and 12 are sent as "[11,12]".
                JSONArray array = new JSONArray();
                for (int i = 0; i < len; i++) {
                    long commentId = response.replies.get(i).commentId;
                    array.put(commentId);
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id_list", array.toString());
                rb.setParams(params);
                call = rb.build();
                parser = new ResponseParser(call.execute2());
                object = parser.parse();
                if (object instanceof String) {
                    String resp = (String) object;
                    logI("Resp(v1/Comment/likeList) = " + resp);
                    ServerResponse serverResponse = ServerResponse.fromJson2(resp, LikeStateResponse2.class);
                    if (serverResponse != null && serverResponse.errorCode == 2) {
                        LikeStateResponse2 likeStates = (LikeStateResponse2) serverResponse;
                        int size = likeStates.likes.size();
                        // Each reply is matched to its like entry by commentId, scanning the
                        // returned list in full for each reply. A reply with no entry gets a
                        // default not-liked state. If this request fails or returns another code,
                        // the method falls through to null, dropping the page even though the
                        // replies themselves loaded.
                        for (int i = 0; i < len; i++) {
                            ReplyItem replyItem = new ReplyItem();
                            CommentReplyResponse.CommentReply comment = response.replies.get(i);
                            replyItem.comment = comment;
                            boolean success = false;
                            for (int j = 0; j < size; j++) {
                                LikeStateResponse2.LikeState likeState = likeStates.likes.get(j);
                                if (likeState.commentId == comment.commentId) {
                                    replyItem.likeInfo = likeState;
                                    success = true;
                                    break;
                                }
                            }
                            if (!success) {
                                LikeStateResponse2.LikeState likeState = new LikeStateResponse2.LikeState();
                                replyItem.likeInfo = likeState;
                                likeState.commentId = comment.commentId;
                                likeState.state = 1;
                            }
                            replyItems.add(replyItem);
                        }
                        return replyItems;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPageLoaded(int page) {
            // Payload 4 reaches the host holder's fallback branch, which hides the empty-state
            // views. onNoData sends payload 3 to show them.
            notifyItemChanged(0, 4);
        }

        @Override
        protected void onNoData() {
            notifyItemChanged(0, 3);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cl_host_comment_layout:
                case R.id.cl_reply_layout: {
                    Object obj = v.getTag();
                    if (obj instanceof ReplyViewHolder) {
                        ReplyViewHolder holder = (ReplyViewHolder) obj;
                        int position = holder.getPosition();
                        if (position != -1) {
                            ReplyItem replyItem = getItem(position - getHeaderCount());
                            CommentReplyResponse.CommentReply reply = replyItem.comment;
                            showInputWindow(reply.commentId, true, reply.userId, reply.nickname);
                        }
                    } else if (obj instanceof HostCommentViewHolder) {
                        showInputWindow(hostCommentItem.comment.commentId, false, -1, null);
                    }
                    break;
                }
                case R.id.tv_content_action: {
                    // Expand/collapse changes maxLines and the label directly, without a rebind,
                    // and records the new state on the item so a later bindData applies the same
                    // fold.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.getPosition();
                    if (position != -1) {
                        if (position < getHeaderCount()) {
                            HostCommentItem host = getHeaderItem(position);
                            HostCommentViewHolder hostHolder = (HostCommentViewHolder) holder;
                            if (host.expanded) {
                                hostHolder.contentText.setMaxLines(foldedLineCount);
                                hostHolder.contentAction.setText(R.string.full_text);
                                host.expanded = false;
                            } else {
                                hostHolder.contentText.setMaxLines(Integer.MAX_VALUE);
                                hostHolder.contentAction.setText(R.string.collapse);
                                host.expanded = true;
                            }
                        } else {
                            ReplyItem item = getItem(position - getHeaderCount());
                            ReplyViewHolder itemHolder = (ReplyViewHolder) holder;
                            if (item.expanded) {
                                itemHolder.contentText.setMaxLines(foldedLineCount);
                                itemHolder.contentAction.setText(R.string.full_text);
                                item.expanded = false;
                            } else {
                                itemHolder.contentText.setMaxLines(Integer.MAX_VALUE);
                                itemHolder.contentAction.setText(R.string.collapse);
                                item.expanded = true;
                            }
                        }
                    }
                    break;
                }
                case R.id.tv_like_status: {
                    // The requested direction comes from current state. The host asks to like when
                    // it is not liked, and a reply asks to like when its state is 1. The result is
                    // applied in onPostResult under flag 2.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.getPosition();
                    if (position != -1) {
                        if (position < getHeaderCount()) {
                            HostCommentItem host = getHeaderItem(position);
                            toggleCommentLike(host.comment.commentId, !host.liked);
                        } else {
                            ReplyItem item = getItem(position - getHeaderCount());
                            toggleCommentLike(item.comment.commentId, item.likeInfo.state == 1);
                        }
                    }
                    break;
                }
                case R.id.iv_options: {
                    // The options button on any row opens the report confirmation directly, with
                    // the same tracking events as the report option in onOptionSelected.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.getPosition();
                    if (position != -1) {
                        final long commentId;
                        if (position < getHeaderCount()) {
                            HostCommentItem host = getHeaderItem(position);
                            commentId = host.comment.commentId;
                        } else {
                            ReplyItem item = getItem(position - getHeaderCount());
                            commentId = item.comment.commentId;
                        }
                        // Start report dialog
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setTitleResId(R.string.dlg_title_report);
                        dialog.setLeftButtonText(R.string.dlg_btn_cancel);
                        dialog.setRightButtonText(R.string.dlg_btn_report);
                        String msg = getStringSafe(R.string.dlg_content_report);
                        dialog.setMessage(msg);
                        dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {

                            @Override
                            public void onLeftButtonClick() {
                                HashMap<String, String> m = new HashMap<>();
                                m.put("page_id", "ContentReportPage");
                                m.put("mod_id", "10350001");
                                m.put("mod_name", "buttontools");
                                m.put("button_id", "cancel");
                                m.put("item_type", "comment");
                                m.put("item_id", String.valueOf(commentId));
                                BeaconWrapper.trackEventWithParams("OnPageClick", m);
                            }
                            @Override
                            public void onRightButtonClick() {
                                HashMap<String, String> m = new HashMap<>();
                                m.put("page_id", "ContentReportPage");
                                m.put("mod_id", "10350001");
                                m.put("mod_name", "buttontools");
                                m.put("button_id", "report");
                                m.put("item_type", "comment");
                                m.put("item_id", String.valueOf(commentId));
                                BeaconWrapper.trackEventWithParams("OnPageClick", m);
                                reportComment2(commentId);
                            }
                        });
                        dialog.show(getFragmentManager(), "WDF");
                        // Beacon
                        HashMap<String, String> m = new HashMap<>();
                        m.put("page_id", "ContentReportPage");
                        m.put("mod_id", "10350000");
                        m.put("mod_name", "entire");
                        m.put("item_type", "comment");
                        m.put("item_id", String.valueOf(commentId));
                        BeaconWrapper.trackEventWithParams("OnPageMod", m);
                    }
                    break;
                }
                case R.id.tv_source_chapter: { // For Host only
                    // Only the host shows a source chapter, and only a positive chapterId launches
                    // anything. The chapter loader is added on top of this page with no back-stack
                    // entry and no transitions, after the session page editor is tagged with the
                    // module id. Without a network connection, a message is shown instead.
                    CommentListResponse.Comment comment = hostCommentItem.comment;
                    if (comment != null && comment.chapterId > 0) {
                        if (AppUtils.isNetworkAvailable(mBaseActivity)) {
                            PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                            pageEditor.setModeId("10080002");
                            pageEditor.setContent(true);
                            Bundle args = new Bundle();
                            args.putInt("_mode", 2);
                            args.putLong("_comic_id", comment.comicId);
                            args.putLong("_chapter_id", comment.chapterId);
                            args.putInt("_chapter_number", comment.seqNo);
                            args.putBoolean("_launch_cd", true);
                            BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(CommentRepliesFragment.this);
                            launcher.setFragmentClass(ChapterLoadFragment.class);
                            launcher.setArguments(args);
                            launcher.setAddToBackStack(false);
                            launcher.setReplace(false);
                            launcher.setEnterTransition(null);
                            launcher.setExitTransition(null);
                            launcher.build();
                        } else {
                            showToast(R.string.network_down);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean show = false;
            long userId = -1;
            String userName = null;
            long commentId = -1;
            String commentContent = null;
            int id = v.getId();
            if (id == R.id.cl_reply_layout || id == R.id.cl_host_comment_layout) {
                Object obj = v.getTag();
                if (obj instanceof HostCommentViewHolder) {
                    longClickedPosition = 0;
                    show = true;
                    userId = hostCommentItem.comment.userId;
                    userName = hostCommentItem.comment.nickname;
                    commentId = hostCommentItem.comment.commentId;
                    commentContent = hostCommentItem.comment.content;
                } else if (obj instanceof ReplyViewHolder) {
                    ReplyViewHolder holder = (ReplyViewHolder) obj;
                    int pos = holder.getPosition();
                    if (pos != -1) {
                        longClickedPosition = pos;
                        show = true;
                        ReplyItem item = getItem(pos - getHeaderCount());
                        CommentReplyResponse.CommentReply comment = item.comment;
                        userId = comment.userId;
                        userName = comment.nickname;
                        commentId = comment.commentId;
                        commentContent = comment.content;
                    }
                }
                if (show) {
                    Bundle args = new Bundle();
                    args.putLong("_user_id", userId);
                    args.putString("_user_name", userName);
                    args.putLong("_comment_id", commentId);
                    args.putString("_comment_text", commentContent);
                    androidx.transition.Transition slideTransition = new androidx.transition.Slide(Gravity.BOTTOM);
                    slideTransition.addTarget(R.id.ll_comment_options_layout);
                    BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(CommentRepliesFragment.this);
                    launcher.setFragmentClass(CommentOptionsFragment.class);
                    launcher.setArguments(args);
                    launcher.setEnterTransition(slideTransition);
                    launcher.setExitTransition(null);
                    launcher.setReplace(false);
                    launcher.setCover(false);
                    launcher.setAddToBackStack(false);
                    CommentOptionsFragment commentOptionsFragment = (CommentOptionsFragment) launcher.build();
                    if (commentOptionsFragment != null) {
                        commentOptionsFragment.setListener(CommentRepliesFragment.this);
                    }
                }
            }
            return true;
        }

        /**
         * Holds one reply row's views. The row, options button, expand label and like count carry
         * this holder as their tag and share the adapter as click listener.
         */
        private class ReplyViewHolder extends ItemViewHolder {
            private View itemLayout;
            private ViewGroup iconContainer;
            private ImageView avatarImage;
            private ImageView avatarShade;
            private TextView nameText;
            private TextView timeText;
            private ImageView optionsButton;
            private TextView contentText;
            private TextView contentAction;
            private TextView likeStatus;

            @Override
            public void initViews(View v) {
                itemLayout = v.findViewById(R.id.cl_reply_layout);
                itemLayout.setTag(ReplyViewHolder.this);
                itemLayout.setOnClickListener(ReplyListAdapter.this);
                itemLayout.setOnLongClickListener(ReplyListAdapter.this);
                iconContainer = v.findViewById(R.id.riv_icon_container);
                avatarImage = v.findViewById(R.id.riv_icon);
                avatarShade = v.findViewById(R.id.shade);
                nameText = v.findViewById(R.id.tv_name);
                timeText = v.findViewById(R.id.tv_time);
                optionsButton = v.findViewById(R.id.iv_options);
                optionsButton.setTag(ReplyViewHolder.this);
                optionsButton.setOnClickListener(ReplyListAdapter.this);
                contentText = v.findViewById(R.id.tv_content);
                contentAction = v.findViewById(R.id.tv_content_action);
                contentAction.setTag(ReplyViewHolder.this);
                contentAction.setOnClickListener(ReplyListAdapter.this);
                likeStatus = v.findViewById(R.id.tv_like_status);
                likeStatus.setTag(ReplyViewHolder.this);
                likeStatus.setOnClickListener(ReplyListAdapter.this);
            }

            @Override
            protected void bindData(ReplyItem item) {
                CommentReplyResponse.CommentReply comment = item.comment;
                GlideImageLoader.loadWithSource(avatarImage, comment.avatar, R.drawable.ic_default_avatar,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        super.onSuccess(bitmap);
                        avatarImage.setImageBitmap(bitmap);
                    }
                });
                MediaUtils.loadSquareImage(avatarImage, comment.avatarFrame, avatarShade);
                MediaUtils.setLeftMargin(iconContainer, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_30dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_20dp));
                MediaUtils.setTopMargin(nameText, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentText, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);
                nameText.setText(comment.nickname);
                timeText.setText(AppUtils.formatDateTime(comment.createTime));
                // A reply to another reply begins with a colored "@nickname: " prefix. The bold
                // span ends one character before the builder's current length, which at that point
                // is the end of the prefix, so the trailing space stays unbolded.
                String replyUserNickname = comment.replyUserNickname;
                if (replyUserNickname != null && replyUserNickname.length() > 0) {
                    SpanAppendBuilder builder = new SpanAppendBuilder();
                    builder.append("@" + comment.replyUserNickname + ": ", new ForegroundColorSpan(getColor(R.color.app_main_text_color_light)), 0);
                    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.append(comment.content);
                    contentText.setText(builder);
                } else {
                    contentText.setText(comment.content);
                }
                // maxLines follows the item's saved fold state, so a recycled row never keeps
                // another row's expansion.
                if (item.expanded) {
                    contentText.setMaxLines(Integer.MAX_VALUE);
                } else {
                    contentText.setMaxLines(foldedLineCount);
                }
                // Measurement waits for a layout, re-posting itself until one exists. The label
                // reads "full text" when the text has more lines than allowed, or exactly that
                // many with the last visible line ellipsized. It reads "collapse" when the text is
                // already unlimited and fits, and it is hidden otherwise. With 3 folded lines, a
                // 5-line reply shows "full text".
                contentAction.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = contentText.getLayout();
                        if (layout != null) {
                            int lineCount = layout.getLineCount();
                            int maxLines = contentText.getMaxLines();
                            if (lineCount > maxLines
                                    || lineCount == maxLines && layout.getEllipsisCount(maxLines - 1) > 0) {
                                contentAction.setVisibility(View.VISIBLE);
                                contentAction.setText(R.string.full_text);
                            } else if (maxLines == Integer.MAX_VALUE) {
                                contentAction.setVisibility(View.VISIBLE);
                                contentAction.setText(R.string.collapse);
                            } else {
                                contentAction.setVisibility(View.GONE);
                            }
                        } else {
                            // Delay it
                            contentAction.post(this);
                        }
                    }
                });
                likeStatus.setText(AppUtils.formatCount(comment.goodCount));
                Drawable drawable;
                // State 2 selects the liked icon and every other state the not-liked icon. Bounds
                // are set from the drawable's own size because setCompoundDrawables does not size
                // it.
                if (item.likeInfo.state == 2) {
                    drawable = getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = getDrawable(R.drawable.ic_comment_not_liked);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                likeStatus.setCompoundDrawables(drawable, null, null, null);
            }

            @Override
            protected void bindPayloads(ReplyItem item, List payloads) {
                for (Object payload : payloads) {
                    if (payload instanceof Integer) {
                        int command = (Integer) payload;
                        if (command == 1) {
                            likeStatus.setText(AppUtils.formatCount(item.comment.goodCount));
                            Drawable drawable = getDrawable(R.drawable.ic_comment_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeStatus.setCompoundDrawables(drawable, null, null, null);
                        } else if (command == 2) {
                            likeStatus.setText(AppUtils.formatCount(item.comment.goodCount));
                            Drawable drawable = getDrawable(R.drawable.ic_comment_not_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeStatus.setCompoundDrawables(drawable, null, null, null);
                        }
                    }
                }
            }
        }

        /**
         * Holds the header's views. Besides those shared with reply rows, it has the source
         * chapter link, the reply count, and the empty-list icon and text that payloads 3 and 4
         * toggle.
         */
        private class HostCommentViewHolder extends HeaderViewHolder {
            private View iconContainer;
            private ImageView avatarImage;
            private ImageView avatarShade;
            private TextView nameText;
            private TextView timeText;
            private ImageView optionsButton;
            private TextView contentText;
            private TextView contentAction;
            private TextView sourceChapter;
            private TextView repliesStatus;
            private TextView likeStatus;
            private ImageView noCommentIcon;
            private TextView noDataText;

            @Override
            public void initViews(View v) {
                // The header's root row carries this holder as its tag, so the shared click and
                // long-click handlers can tell the header from a reply by the holder's type.
                View itemLayout = v.findViewById(R.id.cl_host_comment_layout);
                itemLayout.setTag(HostCommentViewHolder.this);
                itemLayout.setOnLongClickListener(ReplyListAdapter.this);
                itemLayout.setOnClickListener(ReplyListAdapter.this);
                iconContainer = v.findViewById(R.id.riv_icon_container);
                avatarImage = v.findViewById(R.id.riv_icon);
                avatarShade = v.findViewById(R.id.shade);
                nameText = v.findViewById(R.id.tv_name);
                timeText = v.findViewById(R.id.tv_time);
                optionsButton = v.findViewById(R.id.iv_options);
                optionsButton.setTag(HostCommentViewHolder.this);
                optionsButton.setOnClickListener(ReplyListAdapter.this);
                contentText = v.findViewById(R.id.tv_content);
                contentAction = v.findViewById(R.id.tv_content_action);
                contentAction.setTag(HostCommentViewHolder.this);
                contentAction.setOnClickListener(ReplyListAdapter.this);
                sourceChapter = v.findViewById(R.id.tv_source_chapter);
                sourceChapter.setTag(HostCommentViewHolder.this);
                sourceChapter.setOnClickListener(ReplyListAdapter.this);
                // A cool-down on the source chapter link limits how quickly repeated taps can
                // launch the chapter loader.
                ViewClickCoolDownSet.setClickCoolDown(sourceChapter);
                repliesStatus = v.findViewById(R.id.tv_replies_status);
                likeStatus = v.findViewById(R.id.tv_like_status);
                likeStatus.setTag(HostCommentViewHolder.this);
                likeStatus.setOnClickListener(ReplyListAdapter.this);
                noCommentIcon = v.findViewById(R.id.iv_no_comment);
                noDataText = v.findViewById(R.id.tv_no_data);
            }

            @Override
            protected void bindData(HostCommentItem item) {
                CommentListResponse.Comment comment = item.comment;
                // The default avatar is set first so the header shows a placeholder until the
                // asynchronous load delivers a bitmap.
                avatarImage.setImageResource(R.drawable.ic_default_avatar);
                GlideImageLoader.loadWithSource(avatarImage, comment.avatar, R.drawable.ic_default_avatar,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        super.onSuccess(bitmap);
                        avatarImage.setImageBitmap(bitmap);
                    }
                });
                MediaUtils.loadSquareImage(avatarImage, comment.avatarFrame, avatarShade);
                // Same frame-dependent spacing as reply rows, but with a 16dp left margin without
                // a frame and 6dp with one.
                MediaUtils.setLeftMargin(iconContainer, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_16dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp));
                MediaUtils.setTopMargin(nameText, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentText, TextUtils.isEmpty(comment.avatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);
                nameText.setText(comment.nickname);
                timeText.setText(AppUtils.formatDateTime(comment.createTime));
                contentText.setText(comment.content);
                if (item.expanded) {
                    contentText.setMaxLines(Integer.MAX_VALUE);
                } else {
                    contentText.setMaxLines(foldedLineCount);
                }
                contentAction.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = contentText.getLayout();
                        if (layout != null) {
                            int lineCount = layout.getLineCount();
                            int maxLines = contentText.getMaxLines();
                            if (lineCount > maxLines
                                    || lineCount == maxLines && layout.getEllipsisCount(maxLines - 1) > 0) {
                                contentAction.setVisibility(View.VISIBLE);
                                contentAction.setText(R.string.full_text);
                            } else if (maxLines == Integer.MAX_VALUE) {
                                contentAction.setVisibility(View.VISIBLE);
                                contentAction.setText(R.string.collapse);
                            } else {
                                contentAction.setVisibility(View.GONE);
                            }
                        } else {
                            // Delay it
                            contentAction.post(this);
                        }
                    }
                });
                // The label uses the same chapterId > 0 rule as the click handler: a chapter
                // number when positive, otherwise the reviews label.
                if (comment.chapterId > 0) {
                    sourceChapter.setText(getStringSafe(R.string.fmt_from_chapter, comment.seqNo));
                } else {
                    sourceChapter.setText(R.string.comment_from_reviews);
                }
                repliesStatus.setText(AppUtils.formatCount(item.comment.replyCount));
                // The like count comes from the header item, not from the comment's goodCount,
                // because like results update only the item.
                likeStatus.setText(AppUtils.formatCount(item.likeCount));
                likeStatus.setOnClickListener(ReplyListAdapter.this);
                Drawable drawable;
                if (item.liked) {
                    drawable = getDrawable(R.drawable.ic_comment_liked);
                } else {
                    drawable = getDrawable(R.drawable.ic_comment_not_liked);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                likeStatus.setCompoundDrawables(drawable, null, null, null);
            }

            @Override
            protected void bindPayloads(HostCommentItem item, List payloads) {
                for (Object payload : payloads) {
                    if (payload instanceof Integer) {
                        int command = (Integer) payload;
                        if (command == 1) {
                            likeStatus.setText(AppUtils.formatCount(item.likeCount));
                            Drawable drawable = getDrawable(R.drawable.ic_comment_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeStatus.setCompoundDrawables(drawable, null, null, null);
                        } else if (command == 2) {
                            likeStatus.setText(AppUtils.formatCount(item.likeCount));
                            Drawable drawable = getDrawable(R.drawable.ic_comment_not_liked);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            likeStatus.setCompoundDrawables(drawable, null, null, null);
                        } else if (command == 3) {
                            noCommentIcon.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.VISIBLE);
                        } else {
                            noCommentIcon.setVisibility(View.GONE);
                            noDataText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Event 362 follows a successful reply or delete; reloading the adapter refetches the list
     * from the first page.
     */
    private final EventManager.Watcher submitEventListener = new EventManager.Watcher() {

        @Override
        public void onEvent(int code, Object... data) {
            if (code == 362) {
                replyAdapter.reload();
            }
        }
    };

    /**
     * Unlike submitReply, login is checked before network. The task tag includes the comment id,
     * so likes on different comments can run at once while repeated taps on the same comment are
     * skipped until its task finishes. true calls the add endpoint and false the delete endpoint.
     * The LikeResult returns under flag 2 whether or not the call succeeded.
     */
    private void toggleCommentLike(final long commentId, final boolean like) {
        // Check user state
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
            return;
        }
        // Network state check
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }
        String tag = "BTF_LikeOrRemoveLiking#" + commentId;
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            logW("Already an BTF there...skip");
            return;
        }
        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                LikeResult result = new LikeResult();
                result.commentId = commentId;
                result.liked = like;
                RequestBuilder requestBuilder = new RequestBuilder();
                if (like) requestBuilder.setUrl("v1/Comment/like/add");
                else requestBuilder.setUrl("v1/Comment/like/del");
                requestBuilder.setMethod("POST");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                requestBuilder.setParams(params);
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HttpCall httpCall = requestBuilder.build();
                ResponseParser parser = new ResponseParser(httpCall.execute2());
                Object ret = parser.parse();
                if (ret instanceof String) {
                    String resp = (String) ret;
                    if (like) {
                        logI("Resp(v1/Comment/like/add) = " + resp);
                    } else {
                        logI("Resp(v1/Comment/like/del) = " + resp);
                    }
                    ServerResponse response = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (response != null && response.errorCode == 2) {
                        result.success = true;
                        return result;
                    }
                }
                return result;
            }
        });
        task.execBackgroundTask3(this, tag, 2);
    }

    private void clearLoadingFragments2() {
        // Looks up the submit task by the same fixed tag used when it was started and removes it
        // in its own transaction, logging which case occurred.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment task = fm.findFragmentByTag("BTF_SubmitReplyToComment");
            if (task != null) {
                // Has submit Fragment
                Logger.i(getLogTag(), "clearLoadingFragments(), remove 'BTF_SubmitReplyToComment'");
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(task);
                ft.commit();
            } else {
                Logger.w(getLogTag(), "clearLoadingFragments(), not fragment found with 'BTF_SubmitReplyToComment'");
            }
        } else {
            Logger.e(getLogTag(), "clearLoadingFragments(), but getFragmentManager() returned null");
        }
    }

    private void deleteComment(final long commentId) {
        // Runs the delete with no tag, so no duplicate check applies. The result, a ServerResponse
        // when the body parses and null otherwise, returns to onPostResult under flag 4.
        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setRegisterBackListener(false);
        task.setAddToContent(true);
        task.setUseContainerLayout(true);
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder rb = new RequestBuilder();
                rb.setUrl("api/v1.4.0/comment/del");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                rb.setParams(params);
                rb.setHeaders(CommonHeaders.getInstance());
                HttpCall call = rb.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object object = parser.parse();
                if (object instanceof String) {
                    String resp = (String) object;
                    logI("Resp(api/v1.4.0/comment/del) = " + resp);
                    ServerResponse response = ServerResponse.fromJson2(resp, ServerResponse.class);
                    return response;
                }
                return null;
            }
        });
        task.execBackgroundTask3(this, null, 4);
    }

    private void reportComment2 (final long commentId) {
        // A report already running for the same comment, found by its per-comment tag, is not
        // started again; a waiting message is shown instead. Otherwise the result, a
        // ServerResponse or null, arrives under flag 3.
        String tag = "BTF_ReportComment#" + commentId;
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            logW("reportComment(), already an BTF there...skip");
            showToast(R.string.download_status_waiting);
            return;
        }
        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder rb = new RequestBuilder();
                rb.setUrl("api/v1.4.0/comment/report");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                rb.setParams(params);
                rb.setHeaders(CommonHeaders.getInstance());
                HttpCall call = rb.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object object = parser.parse();
                if (object instanceof String) {
                    String resp = (String) object;
                    logI("Resp(api/v1.4.0/comment/report) = " + resp);
                    ServerResponse response = ServerResponse.fromJson2(resp, ServerResponse.class);
                    return response;
                }
                return null;
            }
        });
        task.execBackgroundTask3(this, tag, 3);
    }
}
