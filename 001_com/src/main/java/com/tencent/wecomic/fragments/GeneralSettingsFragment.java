/*
 * Shows the general settings page, which has two notification switches, two rows showing the
 * current resolution level and image quality, and a developer entry. Each switch is written
 * straight back to `Prefs` by its state listener, and taps on each row open a sub-screen through
 * `FragmentLauncher`. `onFindViews` wires everything and fills both labels once.
 * `onVisibleChanged` re-reads both stored levels whenever the page becomes visible again, so the
 * labels follow any change made while another screen was on top. Image quality is read from
 * `SharedPrefs`, while resolution and the switches use `Prefs`.
 */
package com.tencent.wecomic.fragments;

import android.view.View;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.placeholder.PlaceholderFragment;

import app.config.Prefs;

public class GeneralSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Maps the stored image quality index to its label in `img_quality_list`. A missing value (the
     * -1 default) or one past the array end falls back to index 1. For example, a stored 5 with a
     * three-entry array shows entry 1.
     */
    private void updateImgQualityText() {
        View contentView = getView();
        // `getView()` is null before the view is created or after it is destroyed, and in that
        // case nothing is updated.
        if (contentView != null) {
            TextView levelText = contentView.findViewById(R.id.tv_img_quality);
            int level = SharedPrefs.getInt("_quality_level", -1);
            String[] imgQualityArray = getResources().getStringArray(R.array.img_quality_list);
            if (level < 0 || level > imgQualityArray.length - 1) {
                level = 1;
            }
            levelText.setText(imgQualityArray[level]);
        }
    }

    /**
     * Works like `updateImgQualityText` but reads `_res_level` from `Prefs`, and falls back to
     * index 0 rather than 1 when the value is out of range.
     */
    private void updateResolutionText() {
        View contentView = getView();
        if (contentView != null) {
            TextView levelText = contentView.findViewById(R.id.tv_resolution_level);
            int level = Prefs.getInt("_res_level", 0);
            String[] levelArray = getResources().getStringArray(R.array.res_level_list);
            if (level < 0 || level > levelArray.length - 1) {
                level = 0;
            }
            levelText.setText(levelArray[level]);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_general_settings;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.settings_general;
    }

    /**
     * Only the visible case refreshes, so the labels are re-read each time the user comes back to
     * this page.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            updateResolutionText();
            updateImgQualityText();
        }
    }

    @Override
    protected void onFindViews(View contentView) {
        SettingsSwitch dlNotification = contentView.findViewById(R.id.ss_dl_notification);
        dlNotification.setOnOffBackgrounds(R.drawable.settings_switch_on_bg, R.drawable.settings_switch_off_bg);
        // An unset key counts as enabled. Initial edge and state are only set in the enabled case,
        // and `applyCheckedState` then applies whatever was set.
        if (Prefs.getBoolean("_dl_with_m_notify", true)) {
            dlNotification.setInitialEdge(2);
            dlNotification.setInitialSwitchState(true);
        }
        dlNotification.applyCheckedState();
        // The listener stores the new state under the same key read above, so the next
        // `onFindViews` restores it.
        dlNotification.setStateChangeListener(new SettingsSwitch.StateChangeListener() {
            @Override
            public void onSwitched(boolean checked) {
                Prefs.putBoolean("_dl_with_m_notify", checked);
            }
        });
        // Taps reach `onClick`, which animates the toggle; the state change listener then persists
        // it.
        dlNotification.setOnClickListener(this);

        SettingsSwitch readNotification = contentView.findViewById(R.id.ss_read_notification);
        readNotification.setOnOffBackgrounds(R.drawable.settings_switch_on_bg, R.drawable.settings_switch_off_bg);
        if (Prefs.getBoolean("_read_with_m_notify", true)) {
            readNotification.setInitialEdge(2);
            readNotification.setInitialSwitchState(true);
        }
        readNotification.applyCheckedState();
        readNotification.setStateChangeListener(new SettingsSwitch.StateChangeListener() {
            @Override
            public void onSwitched(boolean checked) {
                Prefs.putBoolean("_read_with_m_notify", checked);
            }
        });
        readNotification.setOnClickListener(this);

        View resolutionLayout = contentView.findViewById(R.id.cl_resolution_level_layout);
        resolutionLayout.setOnClickListener(this);
        // Adds a click cooldown to the row, like the other tappable rows here.
        ViewClickCoolDownSet.setClickCoolDown(resolutionLayout);
        TextView levelText = resolutionLayout.findViewById(R.id.tv_resolution_level);
        // Repeats the lookup in `updateResolutionText` because this runs while the content view is
        // being set up.
        int level = Prefs.getInt("_res_level", 0);
        String[] levelArray = getResources().getStringArray(R.array.res_level_list);
        if (level < 0 || level > levelArray.length - 1) {
            level = 0;
        }
        levelText.setText(levelArray[level]);

        View imgQualityLayout = contentView.findViewById(R.id.cl_img_quality_layout);
        imgQualityLayout.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(imgQualityLayout);
        TextView qualityText = imgQualityLayout.findViewById(R.id.tv_img_quality);
        // Same fallback as `updateImgQualityText`: -1 or any out-of-range value shows entry 1.
        int qualityLevel = SharedPrefs.getInt("_quality_level", -1);
        String[] imgQualityArray = getResources().getStringArray(R.array.img_quality_list);
        if (qualityLevel < 0 || qualityLevel > imgQualityArray.length - 1) {
            qualityLevel = 1;
        }
        qualityText.setText(imgQualityArray[qualityLevel]);

        View developTestView = contentView.findViewById(R.id.tv_develop_and_debug);
        developTestView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(developTestView);
    }

    @Override
    public void onClick(View v) {
        // Each row starts its own screen through a new `FragmentLauncher`. Both switch ids share
        // one branch.
        switch (v.getId()) {
            case R.id.cl_resolution_level_layout: {
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(ResolutionLevelFragment.class);
                launcher.build();
                break;
            }
            case R.id.cl_img_quality_layout: {
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(ImageQualityFragment.class);
                launcher.build();
                break;
            }
            case R.id.tv_develop_and_debug: {
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(PlaceholderFragment.class);
                launcher.build();
                break;
            }
            case R.id.ss_dl_notification:
            case R.id.ss_read_notification: {
                ((SettingsSwitch) v).toggleWithAnimation(true);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        // Page name reported for enter and leave events.
        return "GeneralSettingsPage";
    }

}
