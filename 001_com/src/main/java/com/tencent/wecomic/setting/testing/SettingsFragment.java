/*
 * Settings screen that tracks every row click in analytics and then opens a sub-page or a
 * confirmation dialog, with server work run in BackgroundTaskFragment tasks. Each task is started
 * with a request code (10 clear cache, 11 load switches, 12 edit push, 13 delete account, 14
 * logout), and its result comes back through onPostResult, which updates the views. The push
 * switch state is fetched once and kept in switchState, so a rebuilt view reuses it. The switch
 * itself flips only after the server accepts an edit. pendingPushEnable carries an enable request
 * across a trip to system notification settings and is resumed in onVisibleChanged.
 */
package com.tencent.wecomic.setting.testing;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.LocaleUtil;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.NotificationSetting;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.fragments.AboutUsFragment;
import com.tencent.wecomic.fragments.AccountSettingsFragment;
import com.tencent.wecomic.fragments.AutoPayingComicsFragment;
import com.tencent.wecomic.fragments.GeneralSettingsFragment;
import com.tencent.wecomic.fragments.RedeemCodeFragment;
import com.tencent.wecomic.fragments.SelectLanguageFragment;
import com.tencent.wecomic.fragments.SettingsSwitch;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.imgloader.utils.CacheUtils;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebasePushManager;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private SettingsSwitch pushSwitch;
    private TextView diskCacheSize;
    private View deleteAccountView;
    private View logoutView;

    /**
     * Set when the user tried to enable push while the system push status was not 2 and was shown
     * the enable-notifications dialog; onVisibleChanged reads it and clears it the next time the
     * page becomes visible.
     */
    private boolean pendingPushEnable;

    /**
     * Null until a getSwitchList result arrives; element 0 then holds the server's
     * notificationEnabled value. It belongs to the fragment, not the view, so onFindViews after a
     * view rebuild restores the switch from it instead of fetching again.
     */
    private boolean[] switchState;

    /**
     * Turns push on or off in FirebasePushManager for the value the switch reports; the
     * server-side setting is changed separately by updatePushSetting.
     */
    private SettingsSwitch.StateChangeListener switchListener = new SettingsSwitch.StateChangeListener() {
        @Override
        public void onSwitched(boolean value) {
            if (value) {
                FirebasePushManager.getInstance(mBaseActivity).openPush();
            } else {
                FirebasePushManager.getInstance(mBaseActivity).closePush();
            }
        }
    };

    @Override
    protected String getPageName() {
        return "SettingsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exit transition slides this page out toward the start edge at constant speed when
        // another page takes its place.
        Transition n = new Slide(Gravity.START);
        n.setInterpolator(new LinearInterpolator());
        setExitTransition(n);
    }

    @Override
    protected void onFindViews(View contentView) {

        pushSwitch = contentView.findViewById(R.id.ss_push_notification);
        pushSwitch.setStateChangeListener(switchListener);
        pushSwitch.setOnOffBackgrounds(R.drawable.settings_switch_on_bg, R.drawable.settings_switch_off_bg);
        // With no cached result the switch starts on; it starts off only when a cached result says
        // notifications are disabled. For example, switchState {false} gives edge 1 and unchecked,
        // while null or {true} gives edge 2 and checked.
        if (switchState != null && !switchState[0]) {
            pushSwitch.setInitialEdge(1);
            pushSwitch.setInitialSwitchState(false);
        } else {
            pushSwitch.setInitialEdge(2);
            pushSwitch.setInitialSwitchState(true);
        }
        pushSwitch.applyCheckedState();
        // Switch clicks go to onClick, which asks the server to change the setting rather than
        // flipping the switch locally.
        pushSwitch.setOnClickListener(this);

        View accountSecurity = contentView.findViewById(R.id.tv_account_security);
        accountSecurity.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(accountSecurity);

        // Account security is shown only to a logged-in user whose authType is 1. With no user at
        // all, delete account and logout are hidden too, until accountEventListener shows them
        // again.
        UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
        if (userProfile == null || userProfile.authType != 1) {
            accountSecurity.setVisibility(View.GONE);
        }

        View languageSetting = contentView.findViewById(R.id.tv_label_language);
        languageSetting.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(languageSetting);

        View testSetting = contentView.findViewById(R.id.tv_label_test);
        testSetting.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(testSetting);

        View generalSetting = contentView.findViewById(R.id.tv_general);
        generalSetting.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(generalSetting);

        View aboutUs = contentView.findViewById(R.id.tv_about_us);
        aboutUs.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(aboutUs);

        TextView tvLanguage = contentView.findViewById(R.id.tv_language);
        tvLanguage.setText(LocaleUtil.getLanguageName(WeComicsApp.getInstance().getLocaleTag()));

        deleteAccountView = contentView.findViewById(R.id.tv_delete_account);
        deleteAccountView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(deleteAccountView);

        logoutView = contentView.findViewById(R.id.tv_logout);
        logoutView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(logoutView);

        if (userProfile == null) {
            deleteAccountView.setVisibility(View.GONE);
            logoutView.setVisibility(View.GONE);
        }

        // The clear-cache row gets no click cool-down; its size label shows the size measured now
        // and is set to zero once a clear finishes.
        contentView.findViewById(R.id.tv_label_clear_cache).setOnClickListener(this);
        diskCacheSize = contentView.findViewById(R.id.tv_disk_cache_size);
        diskCacheSize.setText(CacheUtils.getCacheSize(getContext()));

        View autoPaying = contentView.findViewById(R.id.tv_auto_paying);
        autoPaying.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(autoPaying);

        View redeem = contentView.findViewById(R.id.tv_redeem);
        redeem.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(redeem);

        // Only the first view creation fetches the switch settings; later ones rely on
        // switchState.
        if (switchState == null) {
            loadSwitchSettings();
        }
    }

    /**
     * Fetches the server's switch list in a background task tagged LoadSettingsF with request code
     * 11. A call made while a fragment with that tag still exists is logged and skipped, so loads
     * cannot pile up. The switch stays disabled until code 11 reaches onPostResult, which
     * re-enables it whether or not the request succeeded.
     */
    private void loadSwitchSettings() {
        FragmentManager fm = getFragmentManager();
        String TAG = "LoadSettingsF";
        if (fm != null && fm.findFragmentByTag(TAG) != null) {
            logW("A BTF with '" + TAG + "' is already there, skip.");
            return;
        }
        pushSwitch.setEnabled(false);
        BackgroundTaskFragment fragment = new BackgroundTaskFragment();
        fragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/UserSwitch/getSwitchList");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser jParser = new ResponseParser(call.execute());
                ServerResponse response = null;
                Object data = jParser.parse();
                if (data instanceof String) {
                    String resp = (String) data;
                    if (Logger.DEBUG) {
                        logI("Resp(v1/UserSwitch/getSwitchList) = " + resp);
                    }
                    response = ServerResponse.fromJson2(resp, NotificationSetting.class);
                    // The response is returned only when the parser gave a string and the parsed
                    // errorCode is 2; any other outcome yields null, and the switch keeps its
                    // initial state.
                    if (response != null && response.errorCode == 2) {
                        return response;
                    }
                }
                return null;
            }
        });
        // This tag is what the duplicate check above looks up; every other task in this class
        // passes a null tag and has no such check.
        fragment.execBackgroundTask3(this, TAG, 11);
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> eventParams;
        // Each row first logs an OnPageClick event with this page's id, the shared mod_id and
        // mod_name, and a row-specific button_id; some rows also log a bare numeric event after
        // acting.
        switch (view.getId()) {
            case R.id.tv_label_clear_cache:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "clear_cache");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                showClearCacheDialog();
                BeaconWrapper.trackEventNoParams("10036");
                break;
            case R.id.ss_push_notification:
                BeaconWrapper.trackEventNoParams("OnPush");
                // newState is the opposite of what the switch shows now; the switch is not toggled
                // here, only after updatePushSetting reports success under code 12.
                boolean newState = !pushSwitch.isChecked();
                if (newState) {
                    final int status = FirebasePushManager.getInstance(mBaseActivity).getPushStatus();
                    // Enabling while the push status is anything but 2 shows a dialog whose right
                    // button opens the system notification settings for that status. The request
                    // is parked in pendingPushEnable and the method returns without contacting the
                    // server. Disabling always goes straight to updatePushSetting.
                    if (status != 2) {
                        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                        confirmDialogFragment.setTitleResId(R.string.dlg_title_notice);
                        confirmDialogFragment.setLeftButtonText(R.string.dlg_btn_cancel);
                        confirmDialogFragment.setRightButtonText(R.string.dlg_btn_enable_notification);
                        confirmDialogFragment.setMessage(getStringSafe(R.string.tips_notification_disabled));
                        confirmDialogFragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
                            @Override
                            public void onRightButtonClick() {
                                FirebasePushManager.getInstance(mBaseActivity).openNotificationSettings(mBaseActivity, status);
                            }
                        });
                        confirmDialogFragment.show(getFragmentManager(), "WDF_Enable_Notification");
                        pendingPushEnable = true;
                        return;
                    }
                }
                updatePushSetting(newState);
                break;
            case R.id.tv_general:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "general");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(GeneralSettingsFragment.class);
                launcher.build();
                break;
            case R.id.tv_account_security:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "account_security");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(AccountSettingsFragment.class);
                // Account security is the only page pushed under a named back stack entry.
                launcher.setBackStackName("AccountSettings");
                launcher.build();
                break;
            case R.id.tv_label_language:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "language");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                FragmentLauncher fragmentLauncher = new FragmentLauncher(this);
                fragmentLauncher.setFragmentClass(SelectLanguageFragment.class);
                // The language picker is added over this page rather than replacing it, and slides
                // in from the bottom.
                fragmentLauncher.setReplace(false);
                fragmentLauncher.setCover(true);
                fragmentLauncher.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragmentLauncher.build();
                BeaconWrapper.trackEventNoParams("10037");
                break;
            case R.id.tv_label_test:
                HashMap<String, String> eventParam = new HashMap<>();
                eventParam.put("page_id", getPageName());
                eventParam.put("mod_id", "10370001");
                eventParam.put("mod_name", "buttontools");
                eventParam.put("button_id", "test");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParam);
                // The testing page opens through the static helper in util2's FragmentLauncher
                // with no arguments, not through the builder the other rows use.
                com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), TestingPageFragment.class, null);
                BeaconWrapper.trackEventNoParams("10037");
                break;
            case R.id.tv_about_us:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "about_us");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(AboutUsFragment.class);
                launcher.build();
                BeaconWrapper.trackEventNoParams("10035");
                break;
            case R.id.tv_delete_account:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "delete_account");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                showDeleteAccountDialog();
                break;
            case R.id.tv_logout:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "log_out");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                showLogoutDialog();
                break;
            case R.id.tv_auto_paying:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "auto_pay_comics");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(AutoPayingComicsFragment.class);
                launcher.build();
                break;
            case R.id.tv_redeem:
                eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "redeem");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
                launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(RedeemCodeFragment.class);
                launcher.build();
                break;
            default:
                break;
        }
    }

    /**
     * On confirm, the memory cache is cleared at once on the calling thread and the disk cache in
     * a background task under code 10, which logs how many milliseconds the disk clear took. When
     * code 10 returns, onPostResult shows a formatted size of 0 rather than measuring again.
     */
    private void showClearCacheDialog() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setTitleResId(R.string.dlg_title_clear_cache);
        confirmDialogFragment.setLeftButtonText(R.string.dlg_btn_cancel);
        confirmDialogFragment.setRightButtonText(R.string.dlg_btn_clear_cache);
        confirmDialogFragment.setMessage(getStringSafe(R.string.dlg_clear_cache_content));
        confirmDialogFragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onRightButtonClick() {
                BackgroundTaskFragment fragment = new BackgroundTaskFragment();
                fragment.setUseContainerLayout(true);
                fragment.setAddToContent(true);
                fragment.setRegisterBackListener(false);
                fragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
                    @Override
                    public Object run() {
                        long t1 = SystemClock.uptimeMillis();
                        GlideImageLoader.clearDiskCache(SettingsFragment.this.getContext());
                        long t2 = SystemClock.uptimeMillis();
                        logI("Clear images cache cost " + (t2 - t1) + " ms");
                        return null;
                    }
                });
                GlideImageLoader.clearMemory(SettingsFragment.this.getContext());
                fragment.execBackgroundTask3(SettingsFragment.this, null, 10);
            }
        });
        confirmDialogFragment.show(getFragmentManager(), "WDF_Clear_Cache");
    }

    /**
     * Confirming starts requestLogout; the cancel button has no callback of its own here.
     */
    private void showLogoutDialog() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setTitleResId(R.string.dlg_title_logout);
        confirmDialogFragment.setLeftButtonText(R.string.dlg_btn_cancel);
        confirmDialogFragment.setRightButtonText(R.string.dlg_btn_logout);
        confirmDialogFragment.setMessage(getStringSafe(R.string.dlg_logout_content));
        confirmDialogFragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onRightButtonClick() {
                requestLogout();
            }
        });
        confirmDialogFragment.show(getFragmentManager(), "WDF_Log_Out");
    }

    /**
     * First of two confirmations for deleting the account. Cancel and delete are both tracked, and
     * delete opens showDeleteAccountConfirm, which alone starts requestDeleteAccount.
     */
    private void showDeleteAccountDialog() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setTitleResId(R.string.dlg_title_notice);
        confirmDialogFragment.setLeftButtonText(R.string.dlg_btn_cancel);
        confirmDialogFragment.setRightButtonText(R.string.dlg_btn_delete_account);
        confirmDialogFragment.setMessage(getStringSafe(R.string.dlg_content_delete_account1));
        confirmDialogFragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onLeftButtonClick() {
                // The super call keeps whatever the base callback does for the left button before
                // the cancel is tracked.
                super.onLeftButtonClick();
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "cancel");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
            }

            @Override
            public void onRightButtonClick() {
                showDeleteAccountConfirm();
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("page_id", getPageName());
                eventParams.put("mod_id", "10370001");
                eventParams.put("mod_name", "buttontools");
                eventParams.put("button_id", "delete");
                BeaconWrapper.trackEventWithParams("OnPageClick", eventParams);
            }
        });
        confirmDialogFragment.show(getFragmentManager(), "WDF_Delete_Account");
    }

    /**
     * Second confirmation; only its right button sends the delete request.
     */
    private void showDeleteAccountConfirm() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setTitleResId(R.string.dlg_title_notice);
        confirmDialogFragment.setLeftButtonText(R.string.dlg_btn_cancel);
        confirmDialogFragment.setRightButtonText(R.string.dlg_btn_delete_account);
        confirmDialogFragment.setMessage(getStringSafe(R.string.dlg_content_delete_account2));
        confirmDialogFragment.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onRightButtonClick() {
                requestDeleteAccount();
            }
        });
        confirmDialogFragment.show(getFragmentManager(), "WDF_Delete_Account_Confirm");
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_settings;
    }

    /**
     * Each branch relies on the result type its own task produces: code 11 checks for
     * NotificationSetting, 12 compares with Boolean.TRUE, and 13 and 14 unbox the result directly.
     * Codes outside 10 to 14 are ignored.
     */
    @Override
    public void onPostResult(int reqCode, String fragmentTag, Object result) {
        if (reqCode == 10) {
            diskCacheSize.setText(AppUtils.formatFileSize(0L));
        } else if (reqCode == 11) {
            pushSwitch.setEnabled(true);
            // Only a NotificationSetting result is cached. Because the switch starts on, it is
            // animated off only when the server says notifications are disabled and is otherwise
            // left alone.
            if (result instanceof NotificationSetting){
                NotificationSetting response = (NotificationSetting) result;
                switchState = new boolean[1];
                switchState[0] = response.notificationEnabled;
                if (!switchState[0]){
                    pushSwitch.toggleWithAnimation(false);
                }
            }
        }else if(reqCode == 12){
            // Comparing against Boolean.TRUE treats false or null as failure; on success the
            // switch is toggled to match the state that was sent.
            if (result == Boolean.TRUE){
                pushSwitch.toggle();
            }
        }else if (reqCode == 13){
            // The delete task returns true only for errorCode 2. On success the token is cleared,
            // the account manager logs out and the activity finishes after a delay. On failure the
            // toast says the network is down if there is no connection now, and otherwise reports
            // a generic failure.
            if ((boolean)result){
                showToast(R.string.delete_account_suc, 1);
                WeComicsApp.getInstance().clearToken();
                WeComicsApp.getInstance().getAccountManager().logout();
                finishActivityWithDelay();
            }else {
                if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)){
                    showToast(R.string.network_down);
                }else {
                    showToast(R.string.operation_failed);
                }
            }
        }else if (reqCode == 14){
            // Same handling as code 13, without the success toast.
            if ((boolean)result){
                WeComicsApp.getInstance().clearToken();
                WeComicsApp.getInstance().getAccountManager().logout();
                finishActivityWithDelay();
            }else {
                if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)){
                    showToast(R.string.network_down);
                }else {
                    showToast(R.string.operation_failed);
                }
            }
        }
    }

    @Override
    protected void onRegisterEventWatchers() {
        // Watches event 100 on the net client while event watchers are registered; the unregister
        // below must pass this same listener instance to remove it.
        WeComicsApp.getInstance().getNetClient().register(100, accountEventListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        WeComicsApp.getInstance().getNetClient().unregister(100, accountEventListener);
    }

    /**
     * Any event delivered here shows the delete-account and logout rows again, undoing the hiding
     * done in onFindViews for a missing user; it does not re-check the user or change account
     * security.
     */
    private EventManager.Watcher accountEventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int event, Object... vars) {
            deleteAccountView.setVisibility(View.VISIBLE);
            logoutView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * When the page becomes visible with a parked enable request, the push status is read again,
     * and if it is now 2 the server edit is sent with true. The flag is cleared either way, so a
     * user who comes back without enabling must tap the switch again.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible && pendingPushEnable) {
            int status = FirebasePushManager.getInstance(mBaseActivity).getPushStatus();
            if (status == 2) {
                updatePushSetting(true);
            }
            pendingPushEnable = false;
        }
    }

    /**
     * Without a network connection it only shows a toast, and the switch stays as it was.
     * Otherwise a background task posts notification_state 2 for enabled or 1 for disabled. On
     * errorCode 2 it stores the same value in Prefs under _push_notification_status and returns
     * true; anything else returns false. Code 12 in onPostResult toggles the switch only for true.
     */
    private void updatePushSetting(final boolean enabled) {
        if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)){
            showToast(R.string.network_down);
            return;
        }
        BackgroundTaskFragment fragment = new BackgroundTaskFragment();
        fragment.setAddToContent(true);
        fragment.setUseContainerLayout(true);
        fragment.setRegisterBackListener(false);
        fragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/UserSwitch/edit");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                params.put("notification_state", enabled ? 2 : 1);
                builder.setParams(params);
                HttpCall call = builder.build();
                ResponseParser jParser = new ResponseParser(call.execute());
                ServerResponse response = null;
                Object data = jParser.parse();
                if (data instanceof String) {
                    String resp = (String) data;
                    if (Logger.DEBUG) {
                        logI("Resp(v1/UserSwitch/edit) = " + resp);
                    }
                    response = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (response != null && response.errorCode == 2) {
                        Prefs.putInt("_push_notification_status", enabled ? 2 : 1);
                        return true;
                    }
                }
                return false;
            }
        });
        fragment.execBackgroundTask3(this, null, 12);
    }

    /**
     * Posts to the logout endpoint with a 500 ms minimum duration set on the builder and no
     * network pre-check. The task returns true only for errorCode 2, and the result comes back
     * under code 14 through execBackgroundTask2, which takes no tag.
     */
    private void requestLogout(){
        BackgroundTaskFragment fragment = new BackgroundTaskFragment();
        fragment.setAddToContent(true);
        fragment.setUseContainerLayout(true);
        fragment.setRegisterBackListener(false);
        fragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Auth/logout");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                builder.setMinDuration(500L);
                HttpCall call = builder.build();
                ResponseParser jParser = new ResponseParser(call.execute());
                ServerResponse response = null;
                Object data = jParser.parse();
                if (data instanceof String) {
                    String resp = (String) data;
                    if (Logger.DEBUG) {
                        logI("Resp(v1/Auth/logout) = " + resp);
                    }
                    response = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (response != null && response.errorCode == 2) {
                        return true;
                    }
                }
                return false;
            }
        });
        fragment.execBackgroundTask2(this, 14);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SettingsPage";
    }

    /**
     * Checks the network before posting the delete request; the task returns true only for
     * errorCode 2, and onPostResult handles the result under code 13.
     */
    private void requestDeleteAccount(){
        if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)){
            showToast(R.string.network_down);
            return;
        }
        BackgroundTaskFragment fragment = new BackgroundTaskFragment();
        fragment.setRegisterBackListener(false);
        fragment.setAddToContent(true);
        fragment.setUseContainerLayout(true);
        fragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl("api/v1.5.0/User/delete");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser jParser = new ResponseParser(call.execute());
                ServerResponse response = null;
                Object data = jParser.parse();
                if (data instanceof String) {
                    String resp = (String) data;
                    if (Logger.DEBUG) {
                        logI("Resp(api/v1.5.0/User/delete) = " + resp);
                    }
                    response = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (response != null && response.errorCode == 2) {
                        return true;
                    }
                }
                return false;
            }
        });
        fragment.execBackgroundTask3(this, null, 13);

    }
}
