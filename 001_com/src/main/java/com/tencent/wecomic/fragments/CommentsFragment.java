/*
 * Shows the comments for a comic, or for one episode when the chapter id is positive, as two
 * ViewPager pages of CommentListFragment (updated and hottest), with a bottom popup for writing a
 * new comment or a reply. Taps on the tab labels move the pager, and the page change listener
 * restyles the labels and records tabIndex, which is saved and restored across recreation.
 * showInputWindow builds a full-screen focusable popup, refills it with saved draft or failed text
 * for the same target id, and closes it when the keyboard hides; on close, non-empty text becomes
 * the draft. The send button calls sendComment, which posts on a BackgroundTaskFragment whose
 * integer result comes back through onPostResult with type 1.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class CommentsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Index 0 is the updated tab and index 1 the hottest tab, matching the pager positions, so
     * tabIndex indexes both.
     */
    private TextView[] tabs;
    private ViewPager viewPager;
    private long comicsId;
    private long chapterId;
    private int chapterNumber;

    /**
     * Last scroll state reported by the pager; 0 is ViewPager.SCROLL_STATE_IDLE, and any other
     * value makes onNavBack swallow back navigation.
     */
    private int pageScrollState = 0;

    /**
     * Popup currently on screen; assigned only after showAtLocation succeeds and nulled by
     * dismissPopup.
     */
    private PopupWindow popupWindow;

    /**
     * Text left in a dismissed popup, keyed by its target comment id (-1 for a top-level comment);
     * the id only counts while draftComment is non-null.
     */
    private long draftCommentId = -1;
    private String draftComment;

    /**
     * Set on the worker thread when sending fails and cleared on success; restored only when no
     * draft matches the target.
     */
    private long failedCommentId = -1;
    private String failedComment;

    private InputMethodManager inputMethodManager;

    /**
     * Height in pixels that the hidden part of the screen must reach before the keyboard is
     * treated as shown.
     */
    private int minSoftInputHeight;
    /**
     * Becomes true once the keyboard has been seen for the current popup, so the popup closes only
     * after the keyboard appears and then hides.
     */
    private boolean keyboardShown;
    private View inputLayout;
    private int tabIndex;

    @Override
    protected String getTitleStr() {
        // A positive chapter id means episode comments, titled with the chapter number; otherwise
        // the generic comments title is used.
        if (chapterId > 0) {
            return getStringSafe(R.string.fmt_episode, chapterNumber);
        } else {
            return getStringSafe(R.string.title_comments);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_comments_updated:
                // No page change is requested for the tab already shown; the pager listener
                // handles restyling when the page does change.
                if (tabIndex != 0) {
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.tv_comments_hottest:
                if (tabIndex != 1) {
                    viewPager.setCurrentItem(1, false);
                }
                break;
            case R.id.comment_input_layout:
                // -1 with isReplying false targets a new top-level comment on the comic or
                // episode.
                showInputWindow(-1, false, -1, null);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get arguments
        //noinspection ConstantConditions
        final Bundle arguments = getArguments();
        // Missing arguments fall back to -1; a chapter id of -1 gives the generic title and leaves
        // chapter_id out of the create request.
        comicsId = arguments.getLong("_comics_id", -1);
        chapterId = arguments.getLong("_chapter_id", -1);
        chapterNumber = arguments.getInt("_chapter_number", -1);
        // get saved instance states
        if (savedInstanceState != null) {
            // tabIndex stays 0 on a fresh start, so the updated tab shows first.
            tabIndex = savedInstanceState.getInt("_tab_index", 0);
        }

        inputMethodManager = (InputMethodManager) mBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // ADJUST_RESIZE lets the layout shrink when the keyboard opens, which the popup's layout
        // listener relies on to detect the keyboard.
        mBaseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        minSoftInputHeight = getDimension(R.dimen.min_soft_input_height);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissPopup();
    }

    @Override
    protected void onFindViews(View fragmentRootView) {

        View titleLayout = fragmentRootView.findViewById(R.id.cl_comments_title);
        tabs = new TextView[2];
        tabs[0] = titleLayout.findViewById(R.id.tv_comments_updated);
        tabs[0].setOnClickListener(this);
        tabs[1] = titleLayout.findViewById(R.id.tv_comments_hottest);
        tabs[1].setOnClickListener(this);

        // emphasize tab associated with current page index as selected
        tabs[tabIndex].setTypeface(Typeface.DEFAULT_BOLD);
        tabs[tabIndex].setTextColor(getColor(R.color.app_main_text_color_red));

        viewPager = fragmentRootView.findViewById(R.id.vp_comments);
        // behavior 1: only the current page fragment is resumed
        viewPager.setAdapter(new CommentsPagerAdapter(getChildFragmentManager(), 1));
        viewPager.addOnPageChangeListener(new CommentsPageChangeListener());
        viewPager.setCurrentItem(tabIndex, false);

        inputLayout = fragmentRootView.findViewById(R.id.comment_input_layout);
        inputLayout.setOnClickListener(this);
    }

    @Override
    public boolean onNavBack(boolean isGestureBack) {
        // Returning true consumes the back event while a swipe or settle is in progress.
        if (pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
            return true;
        }
        return super.onNavBack(isGestureBack);
    }

    @UiThread
    @Override
    public void onPostResult(int type, String key, Object data) {
        // Type 1 is the key passed to execBackgroundTask3 in sendComment, and data is the Integer
        // returned by the task body.
        switch (type) {
            case 1: {
                int errorCode = (int) data;
                switch (errorCode) {
                    // 1 is a successful send: analytics are logged, a toast is shown and a
                    // send(362) call is made on the net client.
                    case 1:
                        // Report event to FireBase and Facebook.
                        Bundle params = new Bundle();
                        params.putString("page_id", "CommentPage");
                        FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity,
                                "Send_comment",
                                params);
                        FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Send_comment", params);
                        // Toast.
                        showToast(R.string.comment_sent);

                        WeComicsApp.getInstance().getNetClient().send(362);
                        break;
                    // 3 covers network, parse and unknown server failures; the text has already
                    // been kept as failedComment for the next popup. Result 2 needs nothing here,
                    // since the task body showed the server message.
                    case 3:
                        showToast(R.string.common_request_error);
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onCreate so the same tab is selected after recreation.
        outState.putInt("_tab_index", tabIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closing the popup here also runs its dismiss listener, which keeps any typed text as a
        // draft.
        dismissPopup();
    }

    /**
     * Creates a fresh CommentListFragment per position carrying the comic and chapter ids;
     * position 0 gets _page 1 and position 1 gets _page 2.
     */
    private class CommentsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        CommentsPagerAdapter(FragmentManager fragmentManager, int behavior) {
            super(fragmentManager, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {

            CommentListFragment commentListFragment = new CommentListFragment();

            // fill arguments
            Bundle arguments = new Bundle();
            arguments.putLong("_comics_id", comicsId);
            arguments.putLong("_chapter_id", chapterId);
            if (position == 0) {
                arguments.putInt("_page", 1);
            } else {
                arguments.putInt("_page", 2);
            }
            commentListFragment.setArguments(arguments);

            // Flags it as a pager page and keeps it off the nav-back watch list, so back handling
            // stays with this fragment.
            commentListFragment.setIsPageOfViewPager(true);
            commentListFragment.setDoNotAddToNavBackWatchList(true);

            return commentListFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class CommentsPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            pageScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // The new page's label turns bold red and the old one regular grey; the check stops
            // the new label from being reset when the same page is selected again.
            tabs[position].setTypeface(Typeface.DEFAULT_BOLD);
            tabs[position].setTextColor(getColor(R.color.app_main_text_color_red));
            if (position != tabIndex) {
                tabs[tabIndex].setTypeface(Typeface.DEFAULT);
                tabs[tabIndex].setTextColor(getColor(R.color.app_main_text_color_grey));
            }
            tabIndex = position;
        }
    }

    private void dismissPopup() {
        // Does nothing while the activity is missing or finishing.
        if (mBaseActivity == null || mBaseActivity.isFinishing()) {
            return;
        }
        if (popupWindow != null) {
            try {
                // Dismissing fires the popup's OnDismissListener, which stores or clears the
                // draft; exceptions are swallowed and the field is nulled in finally, so a failed
                // dismiss is never retried.
                popupWindow.dismiss();
            } catch (Exception e) {
                // ignore
            } finally {
                popupWindow = null;
            }
        }
    }

    /**
     * commentId is the target (-1 for top level); replyCommentUserId and replyToUserNickname are
     * used only when isReplying is true.
     */
    void showInputWindow(final long commentId, final boolean isReplying, final long replyCommentUserId, final String replyToUserNickname) {
        logI("showInputWindow");
        final View view = LayoutInflater.from(mBaseActivity).inflate(R.layout.include_input_comment_layout, null);

        final ImeEventEditText editText = view.findViewById(R.id.et_comment);
        // restore a saved draft or a comment that failed to send for the same target
        if (draftComment != null && draftCommentId == commentId) {
            logI("Hit saved comment");
            editText.setText("");
            editText.append(draftComment);
        } else if (failedCommentId == commentId && failedComment != null) {
            logI("Hit failed comment");
            editText.setText("");
            editText.append(failedComment);
        } else {
            logI("Hit nothing");
            editText.setText("");
        }
        if (isReplying) {
            editText.setHint(getStringSafe(R.string.fmt_reply_to_comment, replyToUserNickname));
        } else {
            editText.setHint(R.string.hint_input_comment);
        }
        // send comment button
        final View sendBtn = view.findViewById(R.id.tv_comment_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment(commentId, editText, isReplying, replyCommentUserId);
            }
        });
        // blank area beyond input popup
        final View blankArea = view.findViewById(R.id.v_input_blank_area);
        blankArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopup();
                return true;
            }
        });

        // show popup window
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        window.setOutsideTouchable(true);
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // set dismiss listener
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                String editable = null;
                if (editText.getText() != null) {
                    editable = editText.getText().toString().trim();
                }
                // Whitespace-only text counts as empty and clears the draft rather than saving it.
                if (editable != null && editable.length() > 0) {
                    // save as draft
                    draftCommentId = commentId;
                    draftComment = editable;
                } else {
                    draftCommentId = -1;
                    draftComment = null;
                }
            }
        });

        // focus change listener
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // window will be dismissed when keyboard hides
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        // key event listener
        editText.setOnEditTextImeBackListener(new ImeEventEditText.OnImeBackListener() {
            @Override
            public boolean onImeBack(ImeEventEditText edt) {
                dismissPopup();
                return true;
            }
        });

        // monitor status of layout
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect screenRect = new Rect();
                view.getRootView().getWindowVisibleDisplayFrame(screenRect);
                // calculate screen height difference and determine whether soft keyboard is active
                int heightDiff = getView().getHeight() - screenRect.bottom;
                boolean softKeyboardVisible = heightDiff >= minSoftInputHeight;
                if (softKeyboardVisible) {
                    keyboardShown = true;
                }
                // The keyboard was seen and is now gone, so the popup closes; its dismiss listener
                // saves the text.
                if (!softKeyboardVisible && keyboardShown) {
                    window.dismiss();
                }
            }
        });

        try {
            // Any popup already showing is closed first, so only one input popup exists at a time.
            dismissPopup();
            if (mBaseActivity == null || mBaseActivity.isFinishing()) {
                return;
            }
            window.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
            editText.requestFocus();
            // Reset after requesting focus so a keyboard left over from an earlier popup does not
            // count for this one.
            keyboardShown = false; // reset the flag
            popupWindow = window;
        } catch (Exception e) {
            // If showing fails, popupWindow stays unassigned and the error is reported instead of
            // crashing the screen.
            CrashHelper.reportCustomException("CommentsInputUIShowingError", "CommentsPage", e.getMessage(), null);
        }
    }

    private void sendComment(long commentId, final EditText editText, boolean isReplying, final long replyCommentUserId) {
        // Checks run in order: network, then login (which opens the login screen), then non-empty
        // content; the popup stays open in every case that returns early.
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }
        // user must login
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
            return;
        }

        final String content = editText.getText().toString().trim();
        // content empty?
        if (content.length() == 0) {
            showToast(R.string.comment_must_not_be_empty);
            return;
        }
        // Clearing the text before dismissing makes the dismiss listener reset the draft, so sent
        // text is not offered again.
        editText.setText("");
        dismissPopup();

        final BackgroundTaskFragment btf = new BackgroundTaskFragment();
        final long comment_id = commentId;
        final boolean isReply = isReplying;
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {

            @WorkerThread
            @Override
            public Object run() {
                // prepare request
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setMethod("POST");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                // A top-level comment posts comic_id and content, plus chapter_id only when it is
                // positive.
                if (!isReply) {
                    // send a comment to a comic
                    requestBuilder.setUrl("v1/Comment/create");
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("comic_id", comicsId);
                    params.put("content", content);
                    if (chapterId > 0) {
                        params.put("chapter_id", chapterId);
                    }
                    requestBuilder.setParams(params);
                } else {
                    // reply on someone else's comment
                    requestBuilder.setUrl("v1/Comment/reply");
                    HashMap<String, Object> params = new HashMap<>();
                    // The target id is sent as both comment_id and reply_comment_id; reply_user_id
                    // is added only when positive.
                    params.put("comment_id", comment_id);
                    params.put("reply_comment_id", comment_id);
                    if (replyCommentUserId > 0) {
                        params.put("reply_user_id", replyCommentUserId);
                    }
                    params.put("content", content);
                    requestBuilder.setParams(params);
                }
                // parse result
                HttpCall call = requestBuilder.build();
                ResponseParser responseParser = new ResponseParser(call.execute2());
                Object response = responseParser.parse();
                if (response instanceof String) {
                    String str = (String) response;
                    if (isReply) {
                        logI("Resp(v1/Comment/reply) = " + str);
                    } else {
                        logI("Resp(v1/Comment/create) = " + str);
                    }
                    ServerResponse sr = ServerResponse.fromJson2(str, ServerResponse.class);
                    if (sr != null) {
                        // Server code 2 becomes result 1 and clears the failed text; codes above
                        // 1000 show the server message and return 2; any other outcome, including
                        // a non-string or unparseable response, saves the text as failed and
                        // returns 3.
                        if (sr.errorCode == 2) {
                            // Successful
                            failedCommentId = -1;
                            failedComment = null;
                            return 1;
                        } else if (sr.errorCode > 1000) {
                            // Other client error
                            showToast(sr.message);
                            return 2;
                        }
                    }
                }
                // Other error
                failedCommentId = comment_id;
                failedComment = content;
                return 3;
            }
        });
        // Key 1 is the type that onPostResult switches on to read the returned code.
        btf.execBackgroundTask3(this, null, 1);
    }

    @Override
    public String getEnterOrLeavePageName() {
        // Page name reported for screen enter and leave events.
        return "CommentsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_comments;
    }
}
