/*
 * Opens ComicDetailFragment with only a params JSON string and waits for comic 3's text, then
 * opens an id the server lacks and checks that the right button of its "Comic not found" dialog
 * finishes the page.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.ComicDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The loader that links open: the id from the params JSON, and a comic the server does not have. */
public class ComicLoaderTest extends DetailTestBase {

    @Test
    public void loaderResolvesIdsAndShowsTheServersRefusal() {
        Bundle args = new Bundle();
        // The comic id arrives as a JSON string, not a number, inside the params value.
        args.putString("params", "{\"comic_id\":\"3\",\"mod_id\":\"7\"}");
        Activity page = openPage(ComicDetailFragment.class, args);
        assertTrue(await(() -> texts(page.getWindow().getDecorView()).contains("Robots learn to grow flowers")));

        Activity missing = openComic(999);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Comic not found", ((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString());
        // Finishing is checked after an idle, so the close need not happen within the click.
        dialog.findViewById(R.id.dlg_right_button).performClick();
        idle(500);
        assertTrue(missing.isFinishing());
    }
}
