/*
 * Shows a dialog offering to turn on push notifications, with "go" and "skip" buttons. Both
 * buttons store 2 under `_tt_open_push_state` and dismiss the dialog. "Go" then also starts
 * `BaseActivity` hosting `SettingsFragment`.
 */
package com.tencent.wecomic.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.SafeDialogFragment;
import com.tencent.wecomic.setting.testing.SettingsFragment;

public class OpenPushDialogFragment extends SafeDialogFragment implements View.OnClickListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // The layout has no parent because `AlertDialog` hosts it through `setView`.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_open_push, null);
        TextView goView = contentView.findViewById(R.id.tv_go);
        goView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown( goView);
        TextView skipView = contentView.findViewById(R.id.tv_skip);
        skipView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(skipView);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Done here, before the dialog is shown, because window features must be requested before
        // the dialog's content is installed.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own background visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip: {
                // Records the same state as the "go" branch, so either choice is stored alike.
                SharedPrefs.putInt2("_tt_open_push_state", 2);

                dismiss();
                break;
            }
            case R.id.tv_go: {
                SharedPrefs.putInt2("_tt_open_push_state", 2);

                dismiss();
                // The extras name `SettingsFragment` by class name and set the single-fragment
                // flag for the activity that is started.
                Intent intent = new Intent(requireActivity(), BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", SettingsFragment.class.getName());
                startActivity(intent);
                break;
            }
            default:
        }
    }

}
