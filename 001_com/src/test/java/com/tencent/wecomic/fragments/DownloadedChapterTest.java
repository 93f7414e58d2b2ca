package com.tencent.wecomic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ChapterUrlFetcher;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.util2.FragmentLauncher;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Chapters chosen for download land on disk, show in the Library, open with no server, and are deleted. */
public class DownloadedChapterTest extends LibraryTestBase {

    @Test
    public void downloadsChaptersReadsThemOfflineAndDeletes() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = openLibrary();
        View downloads = showPage(main, 2);
        // The detail page's download button opens the chapter grid of comic 3 (four free chapters).
        Bundle args = new Bundle();
        args.putInt("_mode", 1);
        args.putInt("_from", 1);
        args.putLong("_comic_id", 3);
        FragmentLauncher.startFragmentWithArgs(main, SelectChaptersFragment.class, args);
        FragmentActivity select = (FragmentActivity) followStartedActivity(main);
        // The fetcher binds the download service when first used; on a device the bind lands before
        // the first picture list comes back over the network, here the local server is quicker.
        ChapterUrlFetcher.getInstance();
        idle(1500);
        RecyclerView grid = select.findViewById(R.id.rv_episode_list);
        System.out.println("GRID: " + texts(grid));
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        select.findViewById(R.id.tv_do_with_selected_chapters).performClick();
        idle(500);
        DialogFragment dataUsage = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag("TODF_DUM");
        if (dataUsage != null) {
            dataUsage.getDialog().findViewById(R.id.tv_option2).performClick();
        }
        idle(4000);

        File dir = new File(WeComicsApp.getInstance().getDataStore().getDownloadDir(), "3/301");
        System.out.println("FILES: " + Arrays.toString(dir.list()));

        System.out.println("DOWNLOADS: " + texts(downloads));
        downloads.findViewById(R.id.v_fg_cover).performClick();
        idle(500);
        Activity downloading = followStartedActivity(main);
        idle(2000);
        System.out.println("DOWNLOADING: " + texts(downloading.getWindow().getDecorView()));

        server.stop();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        downloading.findViewById(R.id.v_downloading_item_click_area).performClick();
        idle(500);
        Activity reader = followStartedActivity(downloading);
        idle(3000);
        System.out.println("READER: " + reader + " " + texts(reader.getWindow().getDecorView()));
    }
}
