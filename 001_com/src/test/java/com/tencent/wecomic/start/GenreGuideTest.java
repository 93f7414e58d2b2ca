package com.tencent.wecomic.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;

/** A new user picks genres in the guide; the server recommends comics of those genres first. */
public class GenreGuideTest extends AppTestBase {

    @Test
    public void chosenGenresBringTheirComics() {
        Activity guide = runStart(launchApp(), R.id.bottom_recommend);
        ViewGroup grid = guide.findViewById(R.id.recyclerview);
        // Only laid-out children are checked, so both genres must be on screen without scrolling.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            String name = ((TextView) item.findViewById(R.id.category_name)).getText().toString();
            if (name.equals("Mystery") || name.equals("Sci-Fi")) {
                // Each chosen genre is tapped exactly once.
                item.performClick();
            }
        }
        guide.findViewById(R.id.bottom_recommend).performClick();
        // Recommendations come from the server after the guide is submitted, so the wait must
        // cover that reply.
        idle(3000);

        String shown = texts(guide.getWindow().getDecorView());
        // Deep Blue Signal is both; Fox Bride, neither, would come before it by popularity alone.
        assertTrue(shown, shown.contains("Deep Blue Signal"));
        assertFalse(shown, shown.contains("Fox Bride"));
    }
}
