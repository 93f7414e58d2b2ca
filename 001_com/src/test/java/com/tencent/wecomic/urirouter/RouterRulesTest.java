package com.tencent.wecomic.urirouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.tencent.wecomic.base.IALBaseActivity;
import com.tencent.wecomic.testing.AppTestBase;
import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.urirouter.core.Router;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The router's rules for links it cannot open: each ends with its code and opens nothing. */
public class RouterRulesTest extends AppTestBase {

    /** Routes a link as the app's pages do; returns the result code (0 = opened). */
    static int route(String link, int mode) {
        // Stays -1 unless a callback runs before start() returns. The code is read right after, so
        // a callback that comes later is not seen.
        int[] code = {-1};
        new Router(RuntimeEnvironment.getApplication(), link).setMode(mode).setCallback(new RouteCallback() {
            @Override
            public void onSuccess(RouteRequest request) {
                code[0] = 0;
            }

            @Override
            public void onError(RouteRequest request, int resultCode) {
                code[0] = resultCode;
            }
        }).start();
        return code[0];
    }

    /**
     * Robolectric removes the intent it returns, so each start is seen only once, and null means
     * nothing started since the last call.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksThatCannotOpenEndWithTheirCode() {
        // unknown scheme: refused in-app (a web page then handles its own "wecomics" links) ...
        assertEquals(404, route("wecomics://event/share", RouteRequest.MODE_IN_APP));
        assertNull(started());
        assertEquals(404, route("nowhere://page/comic?id=3", RouteRequest.MODE_ANY));
        assertNull(started());
        // ... else handed to whichever activity views it: here the app's own link filter
        assertEquals(0, route("wecomics://page/comic?id=3", RouteRequest.MODE_ANY));
        // The checks above already took every earlier start, so this is the intent this route
        // started.
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("wecomics://page/comic?id=3", view.getDataString());
        // no scheme; a path of a known scheme that no page takes
        assertEquals(400, route("page/comic?id=3", RouteRequest.MODE_ANY));
        assertEquals(404, route("toonapp://page/nothing", RouteRequest.MODE_IN_APP));
        // missing parameter: an H5 activity link without its activity_info
        assertEquals(400, route("toonapp://page/h5activity?params=%7B%7D", RouteRequest.MODE_IN_APP));
        assertNull(started());

        // pages that load content are not opened without network
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo() returns null and the device reads as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(501, route("toonapp://page/comic/detail?id=3", RouteRequest.MODE_IN_APP));
        assertNull(started());

        // a link of the app's scheme without a page, or with a page it does not know, closes
        for (String link : new String[] {"wecomics://page", "wecomics://page/nothing"}) {
            // setup() takes the activity through create, start and resume, so a finish() in any of
            // them shows in isFinishing().
            Activity ial = Robolectric.buildActivity(IALBaseActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            assertTrue(link, ial.isFinishing());
            assertNull(started());
        }
    }
}
