/*
 * Drives the comic detail page's favourite toggle as a signed-in reader and, after each tap,
 * checks both the stub server's store and the button text, with a visit to the favourites page in
 * between. The same container is clicked twice, so the second click must undo the first.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.FavoritesFragment;

import org.junit.Test;

/** Favourite add and remove from the detail page; an added favourite shows in the library's favourites. */
public class FavouriteTest extends DetailTestBase {

    @Test
    public void favouriteButtonAddsAndRemoves() throws Exception {
        signIn("tok-alice");
        Activity page = openComic(2);
        View root = page.getWindow().getDecorView();
        TextView state = root.findViewById(R.id.tv_favorite_state);
        assertEquals(page.getString(R.string.favorite), state.getText().toString());

        root.findViewById(R.id.tv_favorite_state_container).performClick();
        // The wait lets the favourite request reach the store before it is read back.
        idle(1500);
        // The store is read by user id 10001, which must be the account behind tok-alice for this
        // to pass; comic ids are longs, hence 2L.
        assertTrue(server.store().favourites(10001).contains(2L));
        assertEquals(page.getString(R.string.favorited), state.getText().toString());

        Activity library = openPage(FavoritesFragment.class, null);
        assertTrue(texts(library.getWindow().getDecorView()).contains("The Tea House Detective"));

        // The detail page's views are still held after the favourites page opened, so the same
        // container is clicked again to remove the favourite.
        root.findViewById(R.id.tv_favorite_state_container).performClick();
        idle(1500);
        assertFalse(server.store().favourites(10001).contains(2L));
        assertEquals(page.getString(R.string.favorite), state.getText().toString());
    }
}
