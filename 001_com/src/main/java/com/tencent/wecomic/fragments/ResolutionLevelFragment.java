/*
 * Lets the user pick low or high resolution, stored in Prefs under _res_level as 0 or 1;
 * onFindViews checks the button for the stored value and each tap writes the new value at once.
 */
package com.tencent.wecomic.fragments;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;

import app.config.Prefs;

public class ResolutionLevelFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected void onFindViews(@NonNull View parent) {
        RadioButton rbLow, rbHigh;
        rbLow = (RadioButton) parent.findViewById(R.id.radio_res_low);
        rbLow.setOnClickListener(this);
        rbHigh = (RadioButton) parent.findViewById(R.id.radio_res_high);
        rbHigh.setOnClickListener(this);
        // 0 when nothing is stored; any value other than 1, such as 2, shows low as checked.
        int level = Prefs.getInt("_res_level", 0);
        if (level == 0) {
            rbLow.setChecked(true);
        } else if (level == 1) {
            rbHigh.setChecked(true);
        } else {
            rbLow.setChecked(true);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_choose_resolution_level;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_choose_resolution_level;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SelectImageFormatPage";
    }

    @Override
    public void onClick(View view) {
        // Only the local value changes; nothing is sent to a server.
        switch (view.getId()) {
            case R.id.radio_res_low:
                Prefs.putInt("_res_level", 0);
                break;
            case R.id.radio_res_high:
                Prefs.putInt("_res_level", 1);
                break;
        }
    }
}
