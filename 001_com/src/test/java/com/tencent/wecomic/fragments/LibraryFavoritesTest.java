package com.tencent.wecomic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;

import java.util.Arrays;

/** The Favourites page lists the server's favourites, and one added on a detail page joins them. */
public class LibraryFavoritesTest extends LibraryTestBase {

    @Test
    public void favouriteAddedOnDetailPageShows() {
        // The token is saved before the app starts, so the Library opens as Bob.
        WeComicsApp.getInstance().saveToken("tok-bob");
        MainActivity main = openLibrary();
        // The wait lets the favourites reload from the server before they are read.
        WeComicsApp.getInstance().getNetClient().send(105);
        idle(2000);
        View favourites = showPage(main, 1);
        assertTrue(texts(favourites).contains("Blade of the North"));
        // Not yet a favourite, so its later appearance comes from the tap.
        assertFalse(texts(favourites).contains("Iron Garden"));

        // Bob opens comic 3 from a link and taps its favourite button.
        openComic(main, 3).findViewById(R.id.tv_favorite_state_container).performClick();
        idle(2000);
        assertTrue(texts(favourites).contains("Iron Garden"));
        // The new favourite follows Bob's existing one on the server.
        assertEquals(Arrays.asList(5L, 3L), server.store().favourites(server.store().userByToken("tok-bob").id));
    }
}
