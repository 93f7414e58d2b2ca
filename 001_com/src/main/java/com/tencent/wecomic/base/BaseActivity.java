/*
 * Shared host activity for fragment screens. It sets up the layout and status-bar reporting,
 * checks that the launch intent can be read, and then routes it. A data Uri goes through the
 * handleUri and handleIntentUri hooks, and a single fragment named in extras can be added over the
 * content. Back presses go first to the most recently registered NavBackListener, then to
 * handleBackFallback, and finally to the default back behavior. Fragments register with the nav
 * and status-bar lists through the package-private add and remove methods, and the nav list is
 * cleared on destroy.
 */
package com.tencent.wecomic.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Slide;

import app.config.Logger;

import com.brabeza.library.download.DownloadService;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.MainLayout;
import com.tencent.wecomic.R;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BaseActivity extends NetworkAwareActivity {
    /**
     * Read from an intent extra in onCreate. When true, a back press that nothing consumes first
     * starts MainActivity before the default back runs.
     */
    private boolean mainUiLaunch;
    /**
     * Ordered by registration, and the last entry is asked first on back. Null is never added, but
     * duplicates are, and remove drops only the first match.
     */
    private ArrayList<NavBackListener> navStack = new ArrayList<>();
    private ArrayList<StatusBarHeightListener> statusBarListeners = new ArrayList<>();
    /**
     * Stays -1 until MainLayout first reports a height. Only positive values are replayed to
     * listeners that register later.
     */
    private int statusBarHeight = -1;
    /**
     * Registered recursively in onCreate, so nested child fragments that are BaseFragments also
     * get performPostCreate with their saved bundle.
     */
    private FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment fragment, Bundle bundle) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).performPostCreate(bundle);
            }
        }
    };
    private MainLayout.StatusBarListener statusBarListener = new MainLayout.StatusBarListener() {
        @Override
        public void onStatusBarHeightChanged(int height) {
            Iterator it = BaseActivity.this.statusBarListeners.iterator();
            // The height is stored before listeners are notified, so a listener added later still
            // receives the latest value from addStatusBarListener.
            BaseActivity.this.statusBarHeight = height;
            while (it.hasNext()) {
                StatusBarHeightListener listener = (StatusBarHeightListener) it.next();
                listener.onStatusBarHeightChanged(height);
            }
        }
    };

    /**
     * Replaces the whole override with the base context's configuration and keeps only the
     * requested uiMode. A null override is passed to super unchanged.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    void removeNavListener(NavBackListener listener) {
        if (listener != null) {
            this.navStack.remove(listener);
        }
    }

    /**
     * Public entry for on-screen back controls. It takes the same path as the system back key but
     * lets the caller pass btnAction.
     */
    public void navBack(boolean btnAction) {
        doNavBack(btnAction);
    }

    /**
     * Declared final, so subclasses change back handling through nav listeners or
     * handleBackFallback rather than by overriding this.
     */
    @Override
    public final void onBackPressed() {
        doNavBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means fragments restored inside super.onCreate also
        // pass through the callbacks.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(this.fragmentCallbacks, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ((MainLayout)findViewById(R.id.base_root)).setStatusBarListener(this.statusBarListener);
        hideNetworkToast();
        Intent intent = getIntent();
        try {
            // Reading an extra fails if the intent carries extras that cannot be unparceled.
            intent.getStringExtra("leak");
        } catch (Exception e) {
            HashMap hashMap = new HashMap();
            hashMap.put("API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
            CrashHelper.reportCustomException("LeakAttack", getClass().getSimpleName(), e.getMessage(), hashMap);
            CrashHelper.reportException(e);
            finish();
            return;
        }
        mainUiLaunch = intent.getBooleanExtra("_fragment_launch_main_ui", false);
        // Routing runs only on a fresh start. A recreated activity relies on the fragment manager
        // to restore what was showing.
        if (savedInstanceState == null) {
            Uri uri = intent.getData();
            boolean singleFragmentInternally = intent.getBooleanExtra("_single_fragment", false);
            // No Uri means nothing needs to be claimed. Otherwise handleUri is tried first and
            // handleIntentUri only if that returns false, and if both return false the activity
            // finishes. A claimed Uri can still be followed by the single-fragment path below.
            if (uri == null || handleUri(uri) || handleIntentUri(uri, intent)) {
                if (singleFragmentInternally) {
                    Logger.logInfo("BaseActivity", "onCreate(), presenting single fragment...");
                    String fragmentClassName = intent.getStringExtra("_fragment_name");
                    // A missing or empty class name ends the activity, because there is nothing to
                    // present.
                    if (fragmentClassName == null || fragmentClassName.length() == 0) {
                        Logger.logError("BaseActivity", "Presenting single fragment, but the name is null or empty.");
                        finish();
                        return;
                    }
                    Fragment fragmentInternally = BaseFragment.newInstance(fragmentClassName);
                    if (fragmentInternally == null) {
                        Logger.logError("BaseActivity", "Presenting single fragment, frag '" + fragmentClassName + "' can not be initialized.");
                        finish();
                        return;
                    }
                    fragmentInternally.setArguments(intent.getBundleExtra("_fragment_args"));
                    // The tag joins the simple class name and the hash code in hex, for example
                    // "ReaderFragment#1a2b3c". This keeps instances of the same class apart in the
                    // manager.
                    String internalTag = fragmentInternally.getClass().getSimpleName() + "#" + Integer.toHexString(fragmentInternally.hashCode());
                    Slide exitTransition = new Slide(8388611);
                    exitTransition.setInterpolator(new LinearInterpolator());
                    fragmentInternally.setExitTransition(exitTransition);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(android.R.id.content, fragmentInternally, internalTag);
                    // Plain commit throws once state is saved, so the state-loss variant is used
                    // only in that case.
                    if (!fm.isStateSaved()) {
                        ft.commit();
                        return;
                    } else {
                        ft.commitAllowingStateLoss();
                        return;
                    }
                }
                return;
            }
            finish();
            return;
        }
        Logger.logInfo("BaseActivity", "onCreate(), restoring...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the list drops the activity's references to registered listeners when it goes
        // away.
        this.navStack.clear();
        System.gc();
        Logger.logInfo("BaseActivity", "onDestroy()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // startService can throw, for example when the platform refuses a service start. The
        // failure is reported as a tracking event and does not crash the activity.
        Intent downloadIntent = new Intent(this, DownloadService.class);
        try {
            startService(downloadIntent);
        } catch (Exception e) {
            HashMap<String, String> extra = new HashMap<>();
            extra.put("source", "StartDownloadService");
            extra.put("source_extra", getClass().getSimpleName());
            extra.put("exception:class", e.getClass().getName());
            String errMsg = e.getMessage();
            // A null exception message is sent as an empty string, so the map never holds null
            // values.
            extra.put("exception:msg", errMsg == null ? "" : errMsg);
            BeaconWrapper.trackEventWithParams("10059", extra);
        }
    }

    /**
     * Sets system UI visibility flags on the decor view, choosing one flag set for API 23 and
     * above and another for API 21–22. Below 21 it does nothing.
     */
    protected void hideNetworkToast() {
        View decor = getWindow().getDecorView();
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 23) {
            decor.setSystemUiVisibility(9472);
        } else if (sdkInt >= 21) {
            decor.setSystemUiVisibility(1280);
        }
    }

    void removeStatusBarListener(StatusBarHeightListener listener) {
        if (listener != null) {
            this.statusBarListeners.remove(listener);
        }
    }

    /**
     * First asks the top listener to consume back. If that listener is a BaseFragment that
     * declines and covers the fragment below it, the lower BaseFragments are uncovered from the
     * top down until one that itself covers a previous fragment is reached. That one is uncovered
     * too, and the walk stops. Example: with the stack [A, B covering, C covering], if C declines
     * then B is uncovered and A stays covered. Entries that are not BaseFragments are skipped
     * during the walk. The top listener is not removed here.
     */
    void doNavBack(boolean btnAction) {
        BaseFragment baseFragment;
        int navCount = this.navStack.size();
        boolean handled = false;
        if (navCount > 0) {
            NavBackListener listener = this.navStack.get(navCount - 1);
            if (listener instanceof BaseFragment) {
                baseFragment = (BaseFragment) listener;
                if (Logger.enabled) {
                    Logger.logInfo("BaseActivity", "doNavBackInternally(), onNavBack() called in " + baseFragment.getClass().getSimpleName());
                    baseFragment.logI("onNavBack()");
                }
            } else {
                baseFragment = null;
            }
            boolean handled2 = listener.onNavBack(btnAction);
            if (!handled2 && baseFragment != null && baseFragment.isCoveringPreviousFragment() && navCount > 1) {
                int index = navCount - 2;
                while (true) {
                    if (index < 0) {
                        break;
                    }
                    NavBackListener navListener = this.navStack.get(index);
                    if (navListener instanceof BaseFragment) {
                        BaseFragment frag = (BaseFragment) navListener;
                        frag.setIsCovered(false);
                        if (Logger.enabled) {
                            Logger.logInfo("BaseActivity", "doNavBackInternally(), restore " + frag.getClass().getSimpleName() + " to un-covered state.");
                            frag.logI("Restored to un-covered state.");
                        }
                        if (frag.isCoveringPreviousFragment()) {
                            break;
                        }
                    }
                    index--;
                }
            }
            handled = handled2;
        }
        // The condition is true only when neither the listener nor handleBackFallback consumed the
        // press. handleBackFallback runs only when no listener handled it.
        if (!handled ? !(handled = handleBackFallback(btnAction)) : !handled) {
            // The main screen is started before the default back so that a screen launched on its
            // own still leads to the main UI.
            if (mainUiLaunch) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(335544320);
                startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    void addNavListener(NavBackListener listener) {
        if (listener != null) {
            this.navStack.add(listener);
        }
    }

    /**
     * A listener that registers after a height is known gets that height immediately. With no
     * positive height yet, it waits for the next report.
     */
    void addStatusBarListener(StatusBarHeightListener listener) {
        if (listener != null) {
            this.statusBarListeners.add(listener);
            int height = this.statusBarHeight;
            if (height > 0) {
                listener.onStatusBarHeightChanged(height);
            }
        }
    }

    /**
     * Hook for subclasses to claim the launch Uri. Returning true counts it as handled and skips
     * handleIntentUri.
     */
    protected boolean handleUri(Uri uri) {
        return false;
    }

    /**
     * Second routing hook, called only when handleUri returns false. Returning false from both
     * hooks finishes the activity.
     */
    public boolean handleIntentUri(Uri uri, Intent intent) {
        return false;
    }

    /**
     * Last chance to consume back before the default behavior. It is called with the same
     * btnAction the listeners saw.
     */
    protected boolean handleBackFallback(boolean btnAction) {
        return false;
    }

    interface NavBackListener {
        /**
         * Returns true when the press was consumed. btnAction is true for the system back key.
         */
        boolean onNavBack(boolean btnAction);
    }

    interface StatusBarHeightListener {
        void onStatusBarHeightChanged(int height);
    }
}
