/*
 * Shows a dialog with a title, a message, three option buttons and a close button, all from string
 * resource ids set before showing. A click sets optionChosen, dismisses and reports option 0, 1 or
 * 2, or onCancel for close; a dismissal with no such click reports onDismissed instead. The five
 * ids go into the saved state and are read back in onCreateDialog, but the listener is not saved,
 * so a recreated dialog reports nothing until setListener is called again.
 */
package com.tencent.wecomic.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;

/**
 * A dialog with three option buttons
 */
public class ThreeOptionsDialog extends SafeDialogFragment implements View.OnClickListener {

    /**
     * Every callback is an empty default, so a caller overrides only the ones it needs.
     */
    public static class OptionListener {
        public void onOptionSelected(int option) {
        }

        public void onCancel() {
        }

        public void onDismissed() {
        }
    }

    private int titleRes;
    private int messageRes;
    private int option1Res;
    private int option2Res;
    private int option3Res;

    private OptionListener listener;
    /**
     * Set before dismiss() in each click so onDismiss can tell a button-driven dismissal from any
     * other.
     */
    private boolean optionChosen;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_option1:
                optionChosen = true;
                dismiss();
                if (listener != null) {
                    listener.onOptionSelected(0);
                }
                break;
            case R.id.tv_option2:
                optionChosen = true;
                dismiss();
                if (listener != null) {
                    listener.onOptionSelected(1);
                }
                break;
            case R.id.tv_option3:
                optionChosen = true;
                dismiss();
                if (listener != null) {
                    listener.onOptionSelected(2);
                }
                break;
            case R.id.iv_option_close:
                optionChosen = true;
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Keeps one callback per dismissal: button clicks have already reported in onClick.
        if (!optionChosen) {
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }

    public void setOptionLabels(int res1, int res2, int res3) {
        option1Res = res1;
        option2Res = res2;
        option3Res = res3;
    }

    public void setMessage(int res) {
        messageRes = res;
    }

    public void setTitle(int res) {
        titleRes = res;
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as title, message, option1, option2, option3; onCreateDialog reads them back by
        // the same positions.
        outState.putIntArray("three_options_res",
                new int[]{titleRes, messageRes, option1Res, option2Res, option3Res});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        int[] savedRes = savedInstanceState != null
                ? savedInstanceState.getIntArray("three_options_res") : null;
        // A missing or wrongly sized array keeps the values from the setters.
        if (savedRes != null && savedRes.length == 5) {
            titleRes = savedRes[0];
            messageRes = savedRes[1];
            option1Res = savedRes[2];
            option2Res = savedRes[3];
            option3Res = savedRes[4];
        }
        View v = LayoutInflater.from(activity).inflate(R.layout.dlg_three_options, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.dlg_title);
        // A title id of 0 means none was set, so the default title string is shown.
        if (titleRes != 0) {
            tvTitle.setText(titleRes);
        } else {
            tvTitle.setText(R.string.dlg_title_default);
        }
        TextView textView = (TextView) v.findViewById(R.id.dlg_msg);
        // The message and options have no such fallback, so they need real string ids before
        // showing.
        textView.setText(messageRes);
        TextView option1 = (TextView) v.findViewById(R.id.tv_option1);
        option1.setText(option1Res);
        option1.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(option1);
        TextView option2 = (TextView) v.findViewById(R.id.tv_option2);
        option2.setText(option2Res);
        option2.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(option2);
        TextView option3 = (TextView) v.findViewById(R.id.tv_option3);
        option3.setText(option3Res);
        option3.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(option3);
        View close = v.findViewById(R.id.iv_option_close);
        close.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(close);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        Dialog dlg = builder.create();
        Window window = dlg.getWindow();
        // Requested on the created dialog before it is shown, while window features can still be
        // set; the transparent background leaves only the inflated layout visible.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dlg;
    }
}
