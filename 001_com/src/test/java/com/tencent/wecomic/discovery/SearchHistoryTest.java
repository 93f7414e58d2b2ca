/*
 * Checks the search history both through its own calls and through the file it writes. Eleven
 * keywords go in and only the ten newest remain, newest first. Each later removal or clear is then
 * read back from that file on disk.
 */
package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.wecomic.SearchHistory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search history's rules: newest first, ten at most, every change written to the device. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void keepsTheTenNewestOnTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchHistory history = SearchHistory.getInstance(app);
        // Eleven adds against a limit of ten: k1, the oldest, is the one pushed out.
        for (int i = 1; i <= 11; i++) {
            history.add("k" + i);
        }
        assertEquals(10, history.size());
        assertTrue(history.isFull());
        assertEquals("k11", history.getSearch(0));
        assertFalse(history.contains("k1"));
        assertEquals("", history.getSearch(10));
        File file = app.getFileStreamPath("_recent_searches");
        // The file holds one keyword per line, in the same newest-first order as getSearch.
        assertEquals(Arrays.asList("k11", "k10", "k9", "k8", "k7", "k6", "k5", "k4", "k3", "k2"),
                Files.readAllLines(file.toPath()));

        // Removing index 0 drops k11, so k10 moves to the top and nine lines remain.
        history.remove(0);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(9, lines.size());
        assertEquals("k10", lines.get(0));
        history.clear();
        assertEquals(0, Files.readAllLines(file.toPath()).size());
    }
}
