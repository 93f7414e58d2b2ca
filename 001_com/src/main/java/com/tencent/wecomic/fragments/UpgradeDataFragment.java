/*
 * Runs a data upgrade from `fromVersion` to `toVersion`, shows its progress, and then moves on to
 * `SplashFragment`. `onFindViews` builds a `DownloadClient` and connects. Once connected, it posts
 * `upgradeRunnable` after 2 seconds, and that runnable sends the upgrade request. Both success and
 * error report a tracking event and navigate one second after completing, but only success
 * upgrades and releases `DataVersionManager`. Back navigation is swallowed, and the connection is
 * closed in `onClearViews`.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brabeza.library.download.DownloadClient;
import com.tencent.wecomic.DataVersionManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import app.config.Logger;

import androidx.transition.Fade;

import java.util.HashMap;

public class UpgradeDataFragment extends BaseFragment {

    /**
     * Read from the `_from_v` and `_to_v` arguments; they stay 0 when there are no arguments.
     */
    private int fromVersion, toVersion;
    private ProgressBar pbUpgradingData;
    private TextView tvUpgradeText;
    /**
     * Created in `onFindViews` and closed in `onClearViews`.
     */
    private DownloadClient dbUpgrader;

    /**
     * Posted through the progress bar, so the request is sent from the main thread after the
     * connection callback.
     */
    private Runnable upgradeRunnable = new Runnable() {
        @Override
        public void run() {
            dbUpgrader.sendRequest(fromVersion, toVersion, new DownloadClient.OperationListener() {
                @Override
                public void onSuccess(int fromVersion, int toVersion, String summary) {
                    if (Logger.enabled) {
                        logI("onDbUpgraded(), setUpgradeDataDone(), from version " + fromVersion + " to version " + toVersion
                                + ", summary = " + summary);
                    }
                    HashMap<String, String> eventParams = new HashMap<>();
                    eventParams.put("source", "UpgradeDataFragment:upgradeDatabase");
                    eventParams.put("status", "ok");
                    eventParams.put("version", "from " + fromVersion + " to " + toVersion);
                    // Concatenating with "" turns a null summary into the text "null" instead of
                    // storing null.
                    eventParams.put("summary", summary + "");
                    BeaconWrapper.trackEventWithParams("10059", eventParams);

                    // 真正设置新版本数据已升级完成。
                    DataVersionManager.getInstance().upgradeDataVersion();
                    // `release` follows `upgradeDataVersion`, only on this success path.
                    DataVersionManager.getInstance().release();

                    // Views are touched only while attached. If the view is gone, neither the
                    // progress update nor the navigation happens.
                    if (mViewAttached) {
                        pbUpgradingData.setProgress(100);
                        tvUpgradeText.setText(R.string.upgrade_data_done);
                        pbUpgradingData.postDelayed(navigateRunnable, 1000);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (mViewAttached) {
                        pbUpgradingData.setProgress(progress);
                    }
                }

                @Override
                public void onError(int errorCode, String errMsg) {
                    if (Logger.enabled) {
                        logI("onDbUpgradeFailed(), errorCode = " + errorCode + ", errMsg = " + errMsg);
                    }
                    HashMap<String, String> eventParams = new HashMap<>();
                    eventParams.put("source", "UpgradeDataFragment:upgradeDatabase");
                    eventParams.put("status", "failed");
                    eventParams.put("exception:code", "error_code:" + errorCode);
                    eventParams.put("exception:msg", "error_msg:" + errMsg);
                    BeaconWrapper.trackEventWithParams("10059", eventParams);
                    // On error the data version is not upgraded, but the bar is filled and the
                    // screen still moves on to the splash screen.
                    if (mViewAttached) {
                        pbUpgradingData.setProgress(100);
                        pbUpgradingData.postDelayed(navigateRunnable, 1000);
                    }
                }
            });
        }
    };

    /**
     * Replaces this screen with `SplashFragment` using a fade, commits right away, and does not
     * add to the back stack.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentLauncher launcher = new FragmentLauncher(UpgradeDataFragment.this);
            launcher.setFragmentClass(SplashFragment.class);
            launcher.setEnterTransition(new Fade(1));
            launcher.setCommitNow(true);
            launcher.setAddToBackStack(false);
            launcher.build();
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.f_upgrade_data;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // `getInt` gives 0 when a key is absent.
            fromVersion = args.getInt("_from_v");
            toVersion = args.getInt("_to_v");
        }
    }

    @Override
    protected void onFindViews(View contentView) {
        pbUpgradingData = contentView.findViewById(R.id.pb_upgrading_data);
        tvUpgradeText = contentView.findViewById(R.id.tv_upgrade_text);

        DownloadClient.Builder builder = new DownloadClient.Builder(mBaseActivity);
        builder.setIdentifier(getLogTag());
        dbUpgrader = builder.build();
        // The 2-second delayed start is posted only once the service connection reports back.
        dbUpgrader.startConnection2(new DownloadClient.EmptyConnectionListener() {
            @Override
            public void onServiceConnected2() {
                if (Logger.enabled) {
                    logI("onConnected()");
                }
                pbUpgradingData.postDelayed(upgradeRunnable, 2000);
            }
        });
    }

    @Override
    protected void onClearViews() {
        // Closes the connection opened in `onFindViews`.
        dbUpgrader.closeConnection();
    }

    @Override
    public boolean onNavBack(boolean fromTouch) {
        // Returns true for every back press, whether from touch or not.
        return true;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "UpgradeDataPage";
    }

}
