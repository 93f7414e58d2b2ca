/*
 * Shows an options panel for one comment with four choices: reply, copy, report or delete, and
 * cancel. The third choice depends on whether the signed-in user wrote the comment. onCreate reads
 * the author name and id, the comment id and the comment text from the arguments, and onFindViews
 * labels and wires the option views. Every tap, on an option or on the blank area, closes the
 * panel first. An option tap then logs a click event and passes a numeric code to the listener set
 * through setListener.
 */
package com.tencent.wecomic.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.HashMap;

public class CommentOptionsFragment extends BaseFragment
        implements View.OnClickListener {
    /** 这条评论的作者名字 */
    private String userName;
    /** 该评论是否不是当前登录用户发表的（未登录时也为 true） */
    private boolean isOthersComment;
    /** 选项点击回调 */
    private CommentOptionListener listener;
    /**
     * Defaults to -1 when the arguments carry no comment id; it is sent as item_id in the exposure
     * event and in every click event.
     */
    public long commentId;
    /**
     * Put on the clipboard by the copy option; Bundle.getString gives null when the key is absent.
     */
    public String commentText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, since a null bundle throws on the next
        // line.
        Bundle bundle = getArguments();
        userName = bundle.getString("_user_name");
        // A missing author id becomes -1, so the comment is treated as someone else's unless the
        // current user's id is also -1.
        long userId = bundle.getLong("_user_id", -1L);
        // 预先获取当前用户的信息，判断该评论发表者是否当前用户，用于给出不同的选项
        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        isOthersComment = user == null || user.userId != userId;
        commentId = bundle.getLong("_comment_id", -1);
        commentText = bundle.getString("_comment_text");
    }

    @Override
    protected void onFindViews(@NonNull View parent) {
        parent.setOnClickListener(this); // 点击空白处关闭
        ViewTouchBlocker.blockTouch(parent.findViewById(R.id.ll_comment_options_layout));
        TextView option = parent.findViewById(R.id.tv_option1);
        // The reply label is a format string filled with the author name, so an absent name
        // reaches the format as null.
        option.setText(getStringSafe(R.string.fmt_reply_on, userName));
        option.setOnClickListener(this);
        option = parent.findViewById(R.id.tv_option2);
        option.setOnClickListener(this);
        option = parent.findViewById(R.id.tv_option3);
        // The same view is Report for other people's comments and a red Delete for the user's own;
        // onClick checks the same flag, so the label and the reported code always match.
        if (isOthersComment) {
            option.setText(R.string.report);
        } else {
            option.setTextColor(getColor(R.color.app_main_color_red));
            option.setText(R.string.delete);
        }
        option.setOnClickListener(this);
        option = parent.findViewById(R.id.tv_option4);
        option.setOnClickListener(this);
    }

    @Override
    public boolean onNavBack(boolean canDirectly) {
        // Back closes the panel itself and returns true, so the press is consumed and nothing is
        // reported to the listener.
        finishSelf();
        return true;
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // One exposure event is logged each time the panel becomes visible; hiding logs nothing.
        if (visible) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "10340000");
            params.put("mod_name", "entire");
            params.put("item_type", "comment");
            params.put("item_id", String.valueOf(commentId));
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_comment_options;
    }

    @Override
    protected String getEnterOrLeavePageName() {
        return "CommentOptionsPage";
    }

    @Override
    protected String getPageName() {
        return "CROptionPage";
    }

    @Override
    public void onClick(View view) {
        // Closing happens before the switch, so taps on the parent view, which match no case, only
        // close the panel.
        finishSelf();
        switch (view.getId()) {
            case R.id.tv_option1: {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10340001");
                params.put("mod_name", "buttontools");
                params.put("button_id", "reply");
                params.put("item_type", "comment");
                params.put("item_id", String.valueOf(commentId));
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                if (listener != null) {
                    listener.onOptionSelected(0);
                }
                break;
            }
            case R.id.tv_option2: {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10340001");
                params.put("mod_name", "buttontools");
                params.put("button_id", "copy");
                params.put("item_type", "comment");
                params.put("item_id", String.valueOf(commentId));
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                ClipboardManager manager = (ClipboardManager) mBaseActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText("WeComics_Comment", commentText);
                manager.setPrimaryClip(data);
                // The toast confirms the copy before the listener is told, and it is shown whether
                // or not a listener is set.
                showToast(R.string.copy_done);
                if (listener != null) {
                    listener.onOptionSelected(1);
                }
                break;
            }
            case R.id.tv_option3: {
                // Report sends code 2 and delete sends code 3; both log the same event shape,
                // differing only in button_id.
                if (isOthersComment) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10340001");
                    params.put("mod_name", "buttontools");
                    params.put("button_id", "report");
                    params.put("item_type", "comment");
                    params.put("item_id", String.valueOf(commentId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                    if (listener != null) {
                        listener.onOptionSelected(2);
                    }
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10340001");
                    params.put("mod_name", "buttontools");
                    params.put("button_id", "delete");
                    params.put("item_type", "comment");
                    params.put("item_id", String.valueOf(commentId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                    if (listener != null) {
                        listener.onOptionSelected(3);
                    }
                }
                break;
            }
            // Cancel reports code 4, while blank-area taps and back presses close the panel
            // without calling the listener.
            case R.id.tv_option4: {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10340001");
                params.put("mod_name", "buttontools");
                params.put("button_id", "cancel");
                params.put("item_type", "comment");
                params.put("item_id", String.valueOf(commentId));
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                if (listener != null) {
                    listener.onOptionSelected(4);
                }
                break;
            }
        }
    }

    /**
     * Holds a single listener, replacing any earlier one; passing null stops the callbacks. It is
     * a plain field, so a recreated fragment has none until this is called again.
     */
    public void setListener(CommentOptionListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the chosen option; by the time it runs the panel has already been asked to
     * close, and for code 1 the text is already on the clipboard.
     */
    public interface CommentOptionListener {
        /**
         * @param code 0，回复；1，复制评论内容；2，举报；3，删除；4，取消
         */
        void onOptionSelected(int code);
    }
}
