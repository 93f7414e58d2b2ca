package com.tencent.wecomic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ChapterUrlFetcher;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Chapters chosen for download land on disk, show in the Library, open with no server, and are deleted. */
public class DownloadedChapterTest extends LibraryTestBase {

    @Test
    public void downloadsChaptersReadsThemOfflineAndDeletes() throws IOException {
        MainActivity main = openLibrary();
        // The downloads page is taken first; the checks further down read it after the download.
        View downloads = showPage(main, 2);
        // On comic 3's page (four free chapters) the download button opens the chapter grid.
        FragmentActivity detail = openComic(main, 3);
        // The fetcher binds the download service when first used; on a device the bind lands before
        // the first picture list comes back over the network, here the local server is quicker.
        ChapterUrlFetcher.getInstance();
        detail.findViewById(R.id.iv_download_comic).performClick();
        idle(1500);
        RecyclerView grid = detail.findViewById(R.id.rv_episode_list);
        // The first two grid cells are chapters 301 and 302, which are checked on disk below.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        detail.findViewById(R.id.tv_do_with_selected_chapters).performClick();
        idle(500);
        // Not on Wi-Fi: the data-usage question is answered "download this time".
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option2).performClick();
        // Both chapters' pages must finish downloading within this wait.
        idle(4000);

        // Every page of both chapters is a picture file on disk.
        File comicDir = new File(WeComicsApp.getInstance().getDataStore().getDownloadDir(), "3");
        for (String chapter : new String[] {"301", "302"}) {
            File[] pages = pages(comicDir, chapter);
            // One file per page the server lists; pages() leaves the picture list file out.
            assertEquals(server.store().chapters.get(Long.valueOf(chapter)).pages, pages.length);
            for (File page : pages) {
                try (FileInputStream in = new FileInputStream(page)) {
                    // Each file must start with the same fixed two bytes, so a saved error body
                    // fails here.
                    assertEquals(0x89, in.read());
                    assertEquals('P', in.read());
                }
            }
        }

        // The Library lists the comic; its page shows both chapters done.
        assertTrue(texts(downloads), texts(downloads).contains("Iron Garden | Up to Ep. 4"));
        assertTrue(texts(downloads).contains("2 chapters downloaded"));
        // The cover opens the chapter list in a new activity.
        downloads.findViewById(R.id.v_fg_cover).performClick();
        Activity downloading = followStartedActivity(main);
        idle(2000);
        RecyclerView rows = downloading.findViewById(R.id.ibldl_list);
        // One row per downloaded chapter, each at full progress.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(100, ((ProgressBar) rows.getChildAt(i).findViewById(R.id.pb_downloading)).getProgress());
        }

        // With no server and no network, chapter 1 opens in the reader from the files.
        server.stop();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rows.getChildAt(0).findViewById(R.id.v_downloading_item_click_area).performClick();
        Activity reader = followStartedActivity(downloading);
        idle(3000);
        // Only decoded bitmaps 360 wide count, so a placeholder image does not.
        assertTrue(pictures(reader.getWindow().getDecorView()) > 0);

        // Manage, select all, delete: the comic leaves the Library and its files the disk.
        downloads.findViewById(R.id.tv_manage).performClick();
        idle(500);
        // The start button selects all, then the end button deletes.
        tapEditBar(main, R.id.fl_edit_opt_start);
        tapEditBar(main, R.id.fl_edit_opt_end);
        assertFalse(texts(downloads).contains("Iron Garden"));
        assertEquals(0, pages(comicDir, "301").length);
    }

    /** The page files of a chapter (its picture list sits beside them in a .dat file). */
    private static File[] pages(File comicDir, String chapter) {
        return new File(comicDir, chapter).listFiles((d, name) -> !name.endsWith(".dat"));
    }

    /** The number of page pictures shown (a decoded bitmap of the server's page width). */
    private static int pictures(View v) {
        // The view counts itself; a ViewGroup then adds every child's count.
        int n = v instanceof ProgressImageView && ((ProgressImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ProgressImageView) v).getDrawable()).getBitmap().getWidth() == 360 ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += pictures(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }
}
