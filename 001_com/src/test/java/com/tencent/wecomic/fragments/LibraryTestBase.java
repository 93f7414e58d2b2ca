package com.tencent.wecomic.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.testing.AppTestBase;

import org.robolectric.Robolectric;

/** Opens the Library tab of MainActivity, as a user would, and reaches its pages. */
abstract class LibraryTestBase extends AppTestBase {

    protected static MainActivity openLibrary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        main.findViewById(R.id.btn_main_tab_library).performClick();
        idle(1500);
        return main;
    }

    protected static LibraryFragment library(FragmentActivity main) {
        return (LibraryFragment) main.getSupportFragmentManager().findFragmentByTag("main_tag_library");
    }

    /** Taps the title of the Library page at index (0 history, 1 favourites, 2 downloads). */
    protected static View showPage(FragmentActivity main, int index) {
        LibraryFragment library = library(main);
        ViewGroup titles = library.getView().findViewById(R.id.ll_library_title_layout);
        titles.getChildAt(index).performClick();
        idle(1000);
        for (Fragment page : library.getChildFragmentManager().getFragments()) {
            if (index == 0 && page instanceof LibraryHistoryFragment || index == 1 && page instanceof FavoritesFragment
                    || index == 2 && page instanceof LibraryDownloadsFragment) {
                return page.getView();
            }
        }
        throw new AssertionError("page " + index + " not shown");
    }

    /** Taps a button of the edit bar that the Library page shows at the bottom of the screen. */
    protected static void tapEditBar(Activity main, int id) {
        main.findViewById(id).performClick();
        idle(1500);
    }
}
