/*
 * Two-button dialog fragment that builds its content in onCreateDialog. Both buttons write the
 * same value under "_tt_open_push_state" in SharedPrefs and then dismiss the dialog. "Go" also
 * opens BaseActivity hosting FavoritesFragment, while "skip" only dismisses. Dismissal allows
 * state loss, so a click that arrives after the activity's state is saved does not throw.
 */
package com.tencent.wecomic.feature.homepage.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.SafeDialogFragment;
import com.tencent.wecomic.fragments.FavoritesFragment;

public final class NewComicPushDialog extends SafeDialogFragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Both buttons are routed here by the listener set in onCreateDialog; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.tv_go: {
                // The same value is written as in the skip branch, so either button leaves the
                // preference in the same state.
                SharedPrefs.putInt2("_tt_open_push_state", 2);
                dismissAllowingStateLoss();
                Intent intent = new Intent(requireActivity(), BaseActivity.class);
                // These extras make BaseActivity host FavoritesFragment, looked up by class
                // name.
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", FavoritesFragment.class.getName());
                startActivity(intent);
                break;
            }

            case R.id.tv_skip: {
                SharedPrefs.putInt2("_tt_open_push_state", 2);
                dismissAllowingStateLoss();
                break;
            }

            default:
                break;
        }
    }

    @Override
    @SuppressWarnings({"DuplicatedCode", "WeakerAccess"})
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // The layout is inflated without a parent because setView attaches it to the dialog.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_new_comic_push_layout, null);
        TextView tvGo = rootView.findViewById(R.id.tv_go);
        tvGo.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(tvGo);
        TextView tvSkip = rootView.findViewById(R.id.tv_skip);
        tvSkip.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(tvSkip);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(rootView);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Removes the title area and makes the window background transparent, so only the inflated
        // layout's own background is visible.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(R.color.transparent);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
