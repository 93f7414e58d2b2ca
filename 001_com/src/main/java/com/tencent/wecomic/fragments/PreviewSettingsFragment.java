/*
 * Reader settings panel shown over the preview activity: a brightness seek bar, a
 * follow-system-brightness switch, a switch that closes the comment panel, and a download label.
 * Brightness lives in one preference where -1 means follow the system and 0 to 255 a fixed level;
 * dragging the bar stores the level and turns the follow switch off, while turning the switch on
 * loads the system level into the bar and stores -1. Changes reach the host live only when it is a
 * ComicsPreviewActivity. A tap on the root or a back press closes the panel.
 */
package com.tencent.wecomic.fragments;

import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.read.ComicsPreviewActivity;

public class PreviewSettingsFragment extends BaseFragment implements View.OnClickListener {

    private SeekBar brightnessSeekBar;
    private SettingsSwitch followSystemSwitch;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_preview_settings;
    }

    @Override
    protected void onFindViews(View rootView) {
        // The root's id matches no case in onClick, so a tap on it falls to the default branch and
        // closes the panel.
        rootView.setOnClickListener(this);
        // Block touch events on the settings panel
        View settingsView = rootView.findViewById(R.id.cl_preview_settings_layout);
        ViewTouchBlocker.blockTouch(settingsView);

        // Get previously configured brightness value, -1 means following system
        int brightness = SharedPrefs.getInt("_preview_brightness", -1);
        // Clamps the stored value into -1..255; for example -5 becomes -1 (follow system) and 300
        // becomes 255.
        if (brightness < -1) {
            brightness = -1;
        }
        if (brightness > 255) {
            brightness = 255;
        }

        // Init the brightness seek bar
        brightnessSeekBar = settingsView.findViewById(R.id.sb_brightness);
        if (brightness == -1) {
            logI("Brightness set to 'following system'.");
            // In follow mode the bar shows the current system brightness, or 0 if the setting
            // can't be read.
            brightnessSeekBar.setProgress(getBrightnessFromSettings2());
        } else {
            logI("Brightness set to " + brightness);
            brightnessSeekBar.setProgress(brightness);
        }
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are handled, so the switch listener's setProgress calls
                // neither overwrite the stored -1 nor turn follow mode off.
                if (fromUser) {
                    SharedPrefs.putInt2("_preview_brightness", progress);
                    logI("Set brightness to " + progress);
                    if (mBaseActivity instanceof ComicsPreviewActivity) {
                        ((ComicsPreviewActivity)mBaseActivity).setScreenBrightness(progress);
                    }

                    // If user slides brightness seek bar, turn off brightness follow system
                    if (followSystemSwitch.isChecked()) {
                        followSystemSwitch.toggleWithAnimation(false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Init the 'follow system' switch
        followSystemSwitch = settingsView.findViewById(R.id.ss_brightness_follow_system);
        followSystemSwitch.setOnOffBackgrounds(R.drawable.settings_switch_on_bg, R.drawable.settings_switch_off_bg);
        if (brightness == -1) {
            // Edge 2 with state true shows the switch on, edge 1 with false shows it off; the
            // comment switch below uses the same pairing.
            followSystemSwitch.setInitialEdge(2);
            followSystemSwitch.setInitialSwitchState(true);
        } else {
            followSystemSwitch.setInitialEdge(1);
            followSystemSwitch.setInitialSwitchState(false);
        }
        followSystemSwitch.applyCheckedState();
        // Taps reach onClick, which toggles the switch with animation.
        followSystemSwitch.setOnClickListener(this);
        followSystemSwitch.setStateChangeListener(new SettingsSwitch.StateChangeListener() {
            @Override
            public void onStateChanged(boolean onTheOn, boolean userInitiated) {
                // Only user-initiated changes write preferences or update the host.
                if (userInitiated) {
                    int newBrightness;
                    if (onTheOn) {
                        // Turning follow on copies the system level into the bar, animated on API
                        // 24 and later where the two-argument setProgress exists, and stores -1.
                        newBrightness = getBrightnessFromSettings2();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            brightnessSeekBar.setProgress(newBrightness, true);
                        } else {
                            brightnessSeekBar.setProgress(newBrightness);
                        }
                        // Set brightness to 'following system'
                        SharedPrefs.putInt2("_preview_brightness", -1);
                    } else {
                        // Turning follow off keeps the level the bar already shows and stores it
                        // as the fixed brightness.
                        newBrightness = brightnessSeekBar.getProgress();
                        // Store the current seek bar value as configured brightness
                        SharedPrefs.putInt2("_preview_brightness", newBrightness);
                    }
                    // The host gets the toggle report and the new level in both directions.
                    if (mBaseActivity instanceof ComicsPreviewActivity) {
                        ((ComicsPreviewActivity)mBaseActivity).reportFollowToggle(onTheOn);
                        ((ComicsPreviewActivity)mBaseActivity).setScreenBrightness(newBrightness);
                    }
                }
            }
        });

        // Init the 'comment panel close' switch
        SettingsSwitch commentCloseSwitch = settingsView.findViewById(R.id.ss_close_comment_block);
        commentCloseSwitch.setOnOffBackgrounds(R.drawable.settings_switch_on_bg, R.drawable.settings_switch_off_bg);
        // Defaults to false, so the comment panel starts open when nothing is stored.
        boolean commentPanelClose = SharedPrefs.getBoolean("_preview_comment_close", false);
        if (commentPanelClose) {
            commentCloseSwitch.setInitialEdge(2);
            commentCloseSwitch.setInitialSwitchState(true);
        } else {
            commentCloseSwitch.setInitialEdge(1);
            commentCloseSwitch.setInitialSwitchState(false);
        }
        commentCloseSwitch.applyCheckedState();
        commentCloseSwitch.setOnClickListener(this);
        commentCloseSwitch.setStateChangeListener(new SettingsSwitch.StateChangeListener() {
            @Override
            public void onStateChanged(boolean onTheOn, boolean userInitiated) {
                if (userInitiated) {
                    // The preference is written before the host is told, so it is stored even when
                    // the host is another activity.
                    SharedPrefs.putBoolean2("_preview_comment_close", onTheOn);
                    if (mBaseActivity instanceof ComicsPreviewActivity) {
                        ((ComicsPreviewActivity)mBaseActivity).onCommentToggled(onTheOn);
                    }
                }
            }
        });

        // Init the 'download' label
        View labelDownload = settingsView.findViewById(R.id.tv_label_download);
        labelDownload.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(labelDownload);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_label_download:
                // The panel is closed before the host opens its chapter list; with any other host
                // the tap does nothing.
                if (mBaseActivity instanceof ComicsPreviewActivity) {
                    finishSelfAllowingStateLoss();
                    ((ComicsPreviewActivity)mBaseActivity).openChapterList();
                }
                break;
            // Both switches share one tap path that animates them to the other state; their state
            // listeners then store the change.
            case R.id.ss_brightness_follow_system:
            case R.id.ss_close_comment_block:
                SettingsSwitch switchView = (SettingsSwitch) v;
                switchView.toggleWithAnimation(true);
                break;
            default:
                // Reached by the root view and any other clicked view without its own case.
                finishSelf();
                break;
        }
    }

    /**
     * Back closes only this panel and reports the event as handled.
     */
    @Override
    public boolean onNavBack(boolean gestureBacking) {
        finishSelf();
        return true;
    }

    @Override
    protected String getPrevEnterOrLeavePageNameSafe() {
        return "PreviewSettingsPage";
    }

    /**
     * Reads the system brightness setting, or 0 when the setting is absent.
     */
    private int getBrightnessFromSettings2() {
        int brightness;
        try {
            brightness = Settings.System.getInt(mBaseActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            brightness = 0;
        }
        logI("getBrightnessFromSettings() returns " + brightness);
        return brightness;
    }

}
