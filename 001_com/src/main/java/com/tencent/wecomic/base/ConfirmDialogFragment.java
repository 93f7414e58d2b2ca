/*
 * Builds a two-button confirmation dialog from values stored by the setters, which onCreateDialog
 * reads, so they must be set before the dialog is created. Button clicks go through onClick to a
 * DialogCallback. The buttonClicked flag, set by either button, lets onDismiss tell a
 * button-driven close from any other close, and only the other kind calls onDismissed. dismiss
 * does nothing once the fragment manager has saved its state.
 */
package com.tencent.wecomic.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.tencent.wecomic.R;

public class ConfirmDialogFragment extends SafeDialogFragment implements View.OnClickListener {
    /**
     * May be null; each use checks for null, and with no callback the right button simply
     * dismisses.
     */
    private DialogCallback callback;
    /**
     * Stays true after the first button click, so if confirmRightButton returned false and the
     * dialog is later closed another way, onDismissed is not called.
     */
    private boolean buttonClicked;
    private String title;
    private String subTitle;
    private String message;
    private int titleResId;
    /**
     * String resource ids for the buttons; 0 means that button is hidden in onCreateDialog.
     */
    private int rightButtonText;
    private int leftButtonText;
    /**
     * A separate flag is needed because any int, including 0, is a gravity value; only an explicit
     * setMessageGravity call overrides the layout's gravity.
     */
    private boolean hasMessageGravity;
    private int messageGravity;
    private boolean longText;

    public ConfirmDialogFragment() {
        setStyle(STYLE_NORMAL, 0);
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLeftButtonText(int text) {
        leftButtonText = text;
    }

    public void setRightButtonText(int text) {
        rightButtonText = text;
    }

    public void setTitleResId(int resId) {
        titleResId = resId;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dlg_left_button) {
            buttonClicked = true;
            if (callback != null) callback.onLeftButtonClick();
            dismiss();
        } else if (id == R.id.dlg_right_button) {
            buttonClicked = true;
            // With no callback the dialog always closes; otherwise confirmRightButton decides, and
            // returning false keeps it open.
            boolean dismiss = callback == null || callback.confirmRightButton();
            if (dismiss) dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!buttonClicked && callback != null) callback.onDismissed();
    }

    public void enableLongText() {
        longText = true;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setMessageGravity(int messageGravity) {
        hasMessageGravity = true;
        this.messageGravity = messageGravity;
    }

    @Override
    public void dismiss() {
        // DialogFragment.dismiss commits a fragment transaction, which throws
        // IllegalStateException after state is saved; in that case the dialog stays shown.
        androidx.fragment.app.FragmentManager manager = getFragmentManager();
        // Skips dismissal when there is no manager or when its state is saved, instead of calling
        // the parent's dismissal.
        if (manager != null && !manager.isStateSaved()) super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Both layouts must contain every dlg_ id looked up below, since the views are used
        // without null checks.
        View root = inflater.inflate(longText ? R.layout.dlg_long_text_layout : R.layout.dlg_default_layout, (ViewGroup) null);
        TextView titleView = root.findViewById(R.id.dlg_title);
        TextView messageContent = root.findViewById(R.id.dlg_msg);
        TextView subTitleContent = root.findViewById(R.id.dlg_sub_title);
        if (hasMessageGravity) {
            messageContent.setGravity(messageGravity);
        }
        // Title precedence is a string from setTitle, then a non-zero titleResId, then the default
        // string; for example, setTitleResId(x) with no setTitle shows x.
        if (null != title) {
            titleView.setText(title);
        } else if (0 != titleResId) {
            titleView.setText(titleResId);
        } else {
            titleView.setText(R.string.dlg_title_default);
        }

        messageContent.setText(message);
        // The subtitle view is only shown and centred when its text is non-empty; otherwise the
        // layout's own visibility stands.
        if (!TextUtils.isEmpty(subTitle)) {
            subTitleContent.setText(subTitle);
            subTitleContent.setVisibility(View.VISIBLE);
            subTitleContent.setGravity(Gravity.CENTER);
        }
        TextView rightButton = root.findViewById(R.id.dlg_right_button);
        rightButton.setOnClickListener(this);
        TextView leftButton = root.findViewById(R.id.dlg_left_button);
        leftButton.setOnClickListener(this);
        // For example, leftButtonText 0 with rightButtonText set gives a single right button, and
        // both 0 hide both buttons.
        if (0 == rightButtonText && 0 == leftButtonText) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        } else if (0 == rightButtonText) {
            rightButton.setVisibility(View.GONE);
            leftButton.setText(leftButtonText);
        } else if (0 == leftButtonText) {
            rightButton.setText(rightButtonText);
            leftButton.setVisibility(View.GONE);
        } else {
            rightButton.setText(rightButtonText);
            leftButton.setText(leftButtonText);
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setView(root);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The transparent window background leaves the inflated layout's own drawing as the
        // visible frame.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Base class with empty defaults, so subclasses override only the events they need.
     */
    public static class DialogCallback {
        /**
         * See {@link #confirmRightButton}
         */
        @Deprecated
        public void onRightButtonClick() {
        }

        public void onLeftButtonClick() {
        }

        /**
         * Confirm the right button was clicked.
         *
         * @return True if the dialog is ready to be dismissed, otherwise false.
         */
        public boolean confirmRightButton() {
            // Keeps subclasses that override only the deprecated onRightButtonClick working: it is
            // still called, and the dialog still closes.
            onRightButtonClick();
            return true;
        }

        public void onDismissed() {
        }
    }
}
