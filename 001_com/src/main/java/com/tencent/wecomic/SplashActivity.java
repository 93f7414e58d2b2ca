/*
 * Launch activity that turns incoming extras into a push intent and then takes one of two paths.
 * If a main activity already exists, it closes itself and starts that intent. Otherwise it stores
 * the intent as a pending launch option and adds either the splash fragment or a data upgrade
 * fragment. The upgrade fragment is used only when upgrading is enabled and the stored data
 * version is below the latest. Last, it posts a task that gets the ComicInfoFile instance for the
 * comic read info file.
 */
package com.tencent.wecomic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.config.Logger;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.comicinfo.ComicInfoFile;
import com.tencent.wecomic.fragments.SplashFragment;
import com.tencent.wecomic.fragments.UpgradeDataFragment;
import com.tencent.wecomic.thirdparty.FirebasePushService;

public class SplashActivity extends BaseActivity {

    @Override
    protected boolean handleUri(Uri uri) {
        final String host = uri.getHost();
        // A null host or any other host returns false, so only links to exactly this host are
        // claimed.
        return host != null && host.equals("applinks.example");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent panelIntent = null;
        // Passing null means no fragments are restored from saved state, so the transaction below
        // always adds exactly one fresh fragment.
        super.onCreate(null);   // Saved state is not passed on.

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Logger.log("SplashActivity", "SplashActivity is launching, extras = " + bundle.toString());

            final String action = bundle.getString("action");
            final String content = bundle.getString("custom_content");
            // Either extra may be missing and the builder may return null; a null result means
            // there is nothing to forward or store.
            panelIntent = FirebasePushService.buildPushIntent(this, action, content);
            if (panelIntent != null) {
                panelIntent.putExtra("_fragment_launch_main_ui", true);
            }
        } else {
            Logger.log("SplashActivity", "SplashActivity is launching, no extras");
        }

        final int mainActivityCount = MainActivity.getInstanceCount();
        if (mainActivityCount >= 1) {
            // Main activity already exists: close the splash and forward the push intent, if any.
            Logger.log("SplashActivity", "------------ Launched again ------------");
            Logger.log("SplashActivity", "MainActivity.getActiveCount() = " + MainActivity.getInstanceCount());
            // finish() does not end this method, so the push intent is still started afterwards,
            // on top of the existing main activity.
            this.finish();

            if (panelIntent != null) {
                startActivity(panelIntent);
            }
            return;
        }

        if (panelIntent != null) {
            // Hand the push intent over as a pending launch option.
            StaticDataManager.EntryLaunchOptions options =
                    StaticDataManager.getInstance().getLaunchOptions();
            // No main activity exists yet to receive the intent, so it is kept on the shared
            // launch options instead of being started here.
            options.setPendingIntent(panelIntent);
            options.addLaunchOptions(16);
        }

        // Otherwise show the splash fragment, or the data upgrading fragment if needed.
        final DataVersionManager versionManager = DataVersionManager.getInstance();
        final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        final int fromVersion = versionManager.getDataVersion();
        final int toVersion = versionManager.getLatestDataVersion();
        if (Logger.enabled) {
            Logger.log("SplashActivity", "Check data upgrading, current version = "
                    + fromVersion + ", target version = " + toVersion);
        }
        // With upgrading enabled, stored version 3 and latest 5 give an UpgradeDataFragment with
        // _from_v 3 and _to_v 5. Equal versions or disabled upgrading give the splash fragment.
        if (versionManager.isUpgradeDataEnabled() && fromVersion < toVersion) {
            Logger.log("SplashActivity", "Update data now.");
            Fragment fragment = new UpgradeDataFragment();
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putInt("_from_v", fromVersion);
            fragmentBundle.putInt("_to_v", toVersion);
            fragment.setArguments(fragmentBundle);
            // Both fragments fill the window content view and carry a tag, so they can be looked
            // up by name later.
            tx.add(android.R.id.content, fragment, "UpgradeDataFragment");
        } else {
            Logger.log("SplashActivity", "No need to update data or disabled.");
            tx.add(android.R.id.content, new SplashFragment(), "SplashFragment");
        }
        tx.commit();

        // The returned instance is discarded; getFileStreamPath resolves the name inside the app's
        // private files directory.
        ApiStatisticsLogger.getInstance().post(() -> {
            ComicInfoFile.getInstance(getFileStreamPath("comic_read_info"));
        });
    }

}
