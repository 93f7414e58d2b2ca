/*
 * Sets the stub server's client country before launch and stops the start flow on the screen with
 * the agree button. It then taps that button and lets the flow run on before reading the server's
 * record for this device id.
 */
package com.tencent.wecomic.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;

/** A client in the EU is asked for consent before the app opens; its agreement reaches the server. */
public class GdprConsentTest extends AppTestBase {

    @Test
    public void inTheEuTheConsentComesFirstAndIsRecorded() {
        server.store().clientCountry = "DE";
        String device = WeComicsApp.getInstance().getAppDeviceId();

        // Because R.id.agree is the target id, runStart does not click it itself, so consent is
        // still unrecorded here.
        Activity consent = runStart(launchApp(), R.id.agree);
        assertTrue(texts(consent.getWindow().getDecorView()).contains(consent.getString(R.string.eu_protocol_content1)));
        assertFalse(server.store().euConsent(device));

        consent.findViewById(R.id.agree).performClick();
        // Passing 0 runs the flow on until MainActivity.
        runStart(consent, 0);
        assertTrue(server.store().euConsent(device));
    }
}
