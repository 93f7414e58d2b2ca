/*
 * Full-screen transparent guide overlay that closes on a tap: a tap on the inflated root view
 * calls dismissAllowingStateLoss, and touches outside the window cancel it. The window has no
 * title, fills the screen and is laid out under a hidden navigation bar.
 */
package com.tencent.wecomic.read;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.SafeDialogFragment;

public class WatchAdGuideDialog extends SafeDialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested here, before the fragment adds its content to the dialog, since a window
        // feature can't be requested once content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // -1 by -1 is MATCH_PARENT both ways, so the root view covers the whole screen and catches
        // every tap.
        getDialog().getWindow().setLayout(-1, -1);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.color.transparent);
        getDialog().getWindow().getDecorView().getBackground().mutate().setAlpha(100);
        getDialog().setCanceledOnTouchOutside(true);
        // Hides the navigation bar in immersive mode and lays content out as if full screen.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_watch_ad_guide_layout, container, false);
        setCancelable(true);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
