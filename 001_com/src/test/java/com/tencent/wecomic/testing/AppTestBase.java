package com.tencent.wecomic.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import com.brabeza.library.download.DownloadService;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.stubserver.StubServer;
import com.tencent.wecomic.util2.FragmentLauncher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: the local server (stubs/server) runs in-process and the app's BaseUrl
 * points at it; the app's own DownloadService answers bindService, as on a device. Each test class
 * runs in a fresh JVM (see the pom), since the app keeps process-wide state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;
    /** The bound DownloadService, held as the system holds a running service (its handlers keep it weakly). */
    protected static DownloadService downloadService;

    @BeforeClass
    public static void startServer() throws Exception {
        // Retrofit chooses its Android platform (callbacks on the main thread) by this property,
        // as it does on a device; the JVM's own value is restored once the choice is made.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Class.forName initializes the class, so its platform choice is made now, while the
            // property reads Dalvik. The finally restores the JVM's value even if loading fails.
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        server = StubServer.start(0);
        // Both base URLs must be set before any test starts the app, since the app reads them from
        // these properties.
        System.setProperty("app.config.BaseUrl", server.baseUrl());
        System.setProperty("app.config.BaseUserUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh service is made for each test. The static field keeps it reachable, since its
        // handlers only hold it weakly.
        downloadService = Robolectric.buildService(DownloadService.class).create().get();
        // A bindService for DownloadService gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                downloadService.onBind(new Intent(app, DownloadService.class)));
    }

    /**
     * The screen has a status bar, as a phone's has (Robolectric's default display has none):
     * MainActivity selects its first tab only once MainLayout is told the status bar's height.
     * Robolectric keeps this setting in its package-private SystemUi, hence the reflection.
     */
    @Before
    public void showStatusBar() throws Exception {
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = systemUi.getDeclaredMethod("systemUiForDefaultDisplay");
        Field standard = systemUi.getDeclaredField("STANDARD_STATUS_BAR");
        forDisplay.setAccessible(true);
        standard.setAccessible(true);
        // The method is found by name, so its parameter type need not be named here.
        for (Method m : systemUi.getDeclaredMethods()) {
            if (m.getName().equals("setStatusBarBehavior")) {
                m.setAccessible(true);
                // Both the method and the field are static, hence the null targets.
                m.invoke(forDisplay.invoke(null), standard.get(null));
            }
        }
    }

    /**
     * Starts the app from its launcher icon (the manifest's launcher activity) and lets its own
     * flow run: data upgrade, splash, GDPR consent (agreed) and the new user's genre guide
     * (skipped) when they come, as a user would tap them, up to MainActivity, which it returns.
     */
    protected static MainActivity startApp() {
        // An untilViewId of 0 runs the flow until MainActivity.
        return (MainActivity) runStart(launchApp(), 0);
    }

    /** Starts the app's launcher activity, as a tap on its icon does. */
    protected static Activity launchApp() {
        Application app = RuntimeEnvironment.getApplication();
        return startResolved(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Lets the start flow run on from the given screen (following the activities it starts,
     * agreeing to GDPR and skipping the genre guide) until a screen shows the view
     * {@code untilViewId}, or MainActivity when it is 0; returns that screen's activity.
     */
    protected static Activity runStart(Activity top, int untilViewId) {
        // A 60-second wall-clock budget; on timeout the error names the screen it stopped on and
        // its texts.
        long end = System.currentTimeMillis() + 60_000;
        while (untilViewId == 0 ? !(top instanceof MainActivity) : !shows(top, untilViewId)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Start stopped at " + top + ": " + texts(top.getWindow().getDecorView()));
            }
            idle(300);
            // Consent and guide buttons are tapped only when shown and not the awaited view, so
            // runStart(top, R.id.agree) stops at the consent screen untapped.
            for (int id : new int[] {R.id.agree, R.id.bottom_skip}) {
                if (id != untilViewId && shows(top, id)) {
                    top.findViewById(id).performClick();
                    idle(300);
                }
            }
            Activity next = followStartedActivity(top);
            // When nothing new was started, the loop stays on the same screen and waits again.
            top = next != null ? next : top;
        }
        // The extra 2 seconds let the final screen's loading finish before it is returned.
        idle(2000);
        return top;
    }

    private static boolean shows(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        // isShown also requires every parent to be visible, not just the view.
        return view != null && view.isShown();
    }

    /**
     * Opens a link the way another app does (an ACTION_VIEW Intent that the system resolves
     * through the manifest), follows the activities it starts and returns the last one.
     */
    protected static Activity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK is set because the start comes from outside any activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity top = startResolved(intent);
        // Each started activity gets 1.5 s, and the loop follows them until one starts nothing
        // more.
        for (Activity next = top; next != null; next = followStartedActivity(next)) {
            top = next;
            idle(1500);
        }
        return top;
    }

    private static Activity startResolved(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("No activity of the app handles " + intent);
        }
        // The explicit class name makes the built activity receive the intent as the system would
        // deliver it.
        intent.setClassName(app, info.activityInfo.name);
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume to visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets background work (network calls on other threads) finish and the main looper run it. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass moves the looper's clock 100 ms but sleeps only 50 ms of real time, so the
            // looper runs ahead of the wall clock. The do-while runs at least one pass, even for
            // 0.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop still runs until its time is up.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activity that the given one asked for next, the way the system would. */
    protected static Activity followStartedActivity(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each start is followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        if (next.getComponent() == null) {
            return startResolved(next); // an implicit Intent (a link): the system resolves it
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a page the way the app does (FragmentLauncher: the fragment inside a BaseActivity). */
    protected static Activity openPage(Class<? extends BaseFragment> page, Bundle args) {
        // This bare activity only serves to capture the intent FragmentLauncher starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentLauncher.startFragmentWithArgs(host, page, args);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(1500);
        return activity;
    }

    /** The view lies below the status bar, where a tap reaches the app and not the system. */
    protected static void assertBelowStatusBar(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Requiring bar > 0 also checks that the status bar from showStatusBar is there.
        int bar = v.getRootWindowInsets().getSystemWindowInsetTop();
        assertTrue(v + " at y " + at[1] + ", status bar " + bar, bar > 0 && at[1] >= bar);
    }

    /** The visible texts of a view tree, joined with " | ". */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree, so nothing below it is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Every text is followed by " | ", the last one too.
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
