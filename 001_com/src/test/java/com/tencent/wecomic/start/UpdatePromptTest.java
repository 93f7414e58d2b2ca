/*
 * Publishes version 1.9.0 on the stub server before launch. It then finds the prompt dialog by its
 * tag once MainActivity is up and clicks its right button. The intent that click asks to start is
 * only read from the shadow, not built, and is checked as a view of the store's details URI for
 * this package.
 */
package com.tencent.wecomic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;

/** When the server has a newer version, MainActivity offers it; Update opens the store page. */
public class UpdatePromptTest extends AppTestBase {

    @Test
    public void aNewerVersionIsOffered() {
        server.store().releaseVersion("1.9.0");
        MainActivity main = startApp();

        // The prompt must already be showing under this tag when startApp returns; the cast and
        // getDialog rely on it.
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WDF_Version_Update");
        String shown = texts(prompt.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Version 1.9.0 is available."));

        prompt.getDialog().findViewById(R.id.dlg_right_button).performClick();
        // getNextStartedActivity returns the recorded intent; no store activity is started.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }
}
