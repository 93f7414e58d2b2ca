/*
 * Changes each setting as the tok-alice user and checks where it is kept. Turning push off sets
 * the server's notification field to 1. Low image quality sets imageRes to 2 and shows the first
 * quality label. The high resolution level is saved only in local prefs, as 1 under "_res_level".
 * About us shows the version, and picking the second language saves zh_TW both as the app locale
 * and on the server. Sub-pages are left with onBackPressed and a settle each time, so the next
 * click finds the right page on top.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.SettingsSwitch;
import com.tencent.wecomic.stubserver.Store;

import app.config.Prefs;

import org.junit.Test;

/** Settings from the Me tab: the push switch, image quality and language are kept by the server; the resolution on the device; about us. */
public class SettingsTest extends MeTestBase {

    @Test
    public void settingsAreKept() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        Store.User alice = server.store().userByToken("tok-alice");
        Activity settings = openMeEntry(main, 1);

        SettingsSwitch push = top(settings).findViewById(R.id.ss_push_notification);
        assertTrue(push.isChecked());
        click(settings, R.id.ss_push_notification);
        assertFalse(push.isChecked());
        // Off is stored on the server as 1, the opposite of the switch's checked state.
        assertEquals(1, alice.notification);

        click(settings, R.id.tv_general);
        click(settings, R.id.cl_img_quality_layout);
        click(settings, R.id.radio_quality_low);
        settings.onBackPressed();
        settle();
        // imageRes is checked only after leaving the quality page, once the page under it is back
        // on top.
        assertEquals(2, alice.imageRes);
        assertEquals(settings.getResources().getStringArray(R.array.img_quality_list)[0], ((TextView) top(settings).findViewById(R.id.tv_img_quality)).getText().toString());
        click(settings, R.id.cl_resolution_level_layout);
        assertBelowStatusBar(top(settings).findViewById(R.id.radio_res_low));
        click(settings, R.id.radio_res_high);
        assertEquals(1, Prefs.getInt("_res_level", 0));
        settings.onBackPressed();
        settle();
        settings.onBackPressed();
        settle();

        click(settings, R.id.tv_about_us);
        assertTrue(texts(top(settings)), texts(top(settings)).contains("1.8.0.3"));
        settings.onBackPressed();
        settle();

        click(settings, R.id.tv_label_language);
        RecyclerView languages = top(settings).findViewById(R.id.rv_languages);
        languages.getChildAt(1).findViewById(R.id.tv_language).performClick();
        click(settings, R.id.tv_save);
        // The app locale is set at once, while the server's copy is checked only after a further
        // settle.
        assertEquals("zh_TW", WeComicsApp.getInstance().getLocaleTag());
        settle();
        assertEquals("zh_TW", alice.language);
    }
}
