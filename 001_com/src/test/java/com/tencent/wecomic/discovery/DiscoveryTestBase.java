package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.stubserver.Store.Comic;
import com.tencent.wecomic.testing.AppTestBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the discovery screens' tests do as a user: open the app or a link, find, tap, swipe. */
abstract class DiscoveryTestBase extends AppTestBase {

    static MainActivity startMain(int tabButtonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        main.findViewById(tabButtonId).performClick();
        idle(1000);
        return main;
    }

    /** Lets the app work (up to 15 s) until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            idle(300);
        }
    }

    static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text, or the nearest of its parents that takes taps. */
    static void tap(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no \"" + text + "\" on screen", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(1500);
    }

    /** A finger drags from low on the view to its top. */
    static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() * 0.9f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y * (1 - i / 10f), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 0, 0));
        idle(800);
    }

    /** The page that the last tap started is the comic detail page of that comic. */
    static void assertOpensComic(Activity from, long comicId) {
        Activity page = followStartedActivity(from);
        assertNotNull("nothing was opened", page);
        idle(1500);
        ComicDetailFragment detail = fragment(page, ComicDetailFragment.class);
        assertNotNull("not the comic detail page", detail);
        assertEquals(comicId, ((ComicCard) detail.getArguments().getParcelable("_item")).comicId);
    }

    /** Picks an item of the menu that the last tap popped up. */
    static void chooseFromMenu(String item) {
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        idle(1500);
    }

    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a view of a list's row. */
    static void tapRow(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        idle(300);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        idle(1000);
    }

    /** Scrolls the list to its end, a row at a time (pages load on the way), and reads each row's title. */
    static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(i == list.getAdapter().getItemCount() - 1 ? 1500 : 100);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView title = row == null ? null : row.itemView.findViewById(titleId);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The server's comics that pass the filter, in the given order: their titles. */
    static List<String> serverTitles(Predicate<Comic> filter, Comparator<Comic> order) {
        List<String> titles = new ArrayList<>();
        server.store().comics.values().stream().filter(filter).sorted(order).forEach(c -> titles.add(c.title));
        return titles;
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }
}
