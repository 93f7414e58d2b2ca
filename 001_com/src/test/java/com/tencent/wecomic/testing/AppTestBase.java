package com.tencent.wecomic.testing;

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

import com.brabeza.library.download.DownloadService;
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

import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: the local server (stubs/server) runs in-process and the app's BaseUrl
 * points at it; the app's own DownloadService answers bindService, as on a device. Each test class
 * runs in a fresh JVM (see the pom), since the app keeps process-wide state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Retrofit chooses its Android platform (callbacks on the main thread) by this property,
        // as it does on a device; the JVM's own value is restored once the choice is made.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        server = StubServer.start(0);
        System.setProperty("app.config.BaseUrl", server.baseUrl());
        System.setProperty("app.config.BaseUserUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The bound DownloadService, held as the system holds a running service (its handlers keep it only weakly). */
    protected static DownloadService downloadService;

    @Before
    public void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = downloadService = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
    }

    /** Lets background work (network calls on other threads) finish and the main looper run it. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activity that the given one asked for last, the way the system would. */
    protected static Activity followStartedActivity(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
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

    /** The visible texts of a view tree, joined with " | ". */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
