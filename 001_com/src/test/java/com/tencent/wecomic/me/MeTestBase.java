package com.tencent.wecomic.me;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.testing.AppTestBase;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The Me tab's tests: start the app on its Me tab, then act on the page on top as a user would. */
public abstract class MeTestBase extends AppTestBase {

    /** Starts the app from its launcher and opens the Me tab of MainActivity. */
    protected static MainActivity startOnMeTab() {
        MainActivity main = startApp();
        main.findViewById(R.id.btn_main_tab_me).performClick();
        // Lets the tab's requests finish before the caller looks at the page.
        settle();
        return main;
    }

    /**
     * Runs the main looper until the app's background tasks (its executor and AsyncTask's) are
     * done: at least 600 ms, at most about 20 s.
     */
    protected static void settle() {
        idle(600);
        // Polls in 100 ms steps, at most 200 times. The worst case is 600 + 200 × 100 + 300 ms,
        // about 20.9 s of looper time. It stops early once both pools are idle.
        for (int i = 0; i < 200 && (busy(ThreadPools.executor) || busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)); i++) {
            idle(100);
        }
        // Gives results that finished tasks posted to the main looper a chance to be handled.
        idle(300);
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        // A pool counts as busy while a task runs or one still waits in its queue.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** The activity the given one started last, once its page has loaded. */
    protected static Activity next(Activity from) {
        Activity a = followStartedActivity(from);
        settle();
        return a;
    }

    /** The page on top: the last page added to the activity that shows a view. */
    protected static BaseFragment page(Activity a) {
        List<Fragment> pages = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        // Searches from the end so the most recently added page wins. Pages without a view are not
        // on screen and are skipped.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i) instanceof BaseFragment && pages.get(i).getView() != null) {
                return (BaseFragment) pages.get(i);
            }
        }
        throw new AssertionError("No page in " + a);
    }

    /**
     * All lookups by id go through this root, so views of pages beneath the top one are never
     * found.
     */
    protected static View top(Activity a) {
        return page(a).getView();
    }

    protected static void click(Activity a, int id) {
        top(a).findViewById(id).performClick();
        // Every click settles, so its requests and dialogs are done before the next step.
        settle();
    }

    /**
     * Sets the text without settling; the click that follows triggers any work.
     */
    protected static void type(Activity a, int id, String text) {
        ((TextView) top(a).findViewById(id)).setText(text);
    }

    /** Opens an entry of the Me tab's list (0 inbox, 1 settings, 2 feedback) in its own activity. */
    protected static Activity openMeEntry(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rv_me_nav_list);
        // Relies on the rows being laid out; the position must match the child's index in the
        // list.
        list.getChildAt(position).performClick();
        return next(main);
    }

    /** Presses the right (confirming) button of the dialog shown last. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_right_button).performClick();
        settle();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_msg)).getText().toString();
    }

    /**
     * Text of the toast shown last.
     */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Resolves a string resource through the running application, so assertions don't hard-code
     * its text.
     */
    protected static String str(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
