package com.tencent.wecomic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.testing.AppTestBase;
import com.tencent.wecomic.urirouter.LinkIntentsTest;

import org.junit.Test;

/**
 * H5 activity pages: held back until login, an unknown activity reported, the feedback page
 * closed.
 */
public class WebPagesTest extends AppTestBase {

    @Test
    public void webPagesLoadTheirLinks() {
        // an H5 activity that needs a logged-in user holds its page back and asks to log in ...
        LinkIntentsTest.open("wecomics://page/h5activity?id=2");
        idle(1500);
        FragmentManager fm = ((FragmentActivity) LinkIntentsTest.last).getSupportFragmentManager();
        WebView web = fm.findFragmentById(android.R.id.content).getView().findViewById(R.id.wv_widget);
        // No url loaded yet: the page waits for a login.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertNotNull(fm.findFragmentByTag("WDF_Login_Required"));
        // ... and loads it once the user logged in, tagging its user agent with the user
        WeComicsApp.getInstance().saveToken("tok-alice");
        UserProfile alice = new UserProfile();
        alice.userId = 10001;
        WeComicsApp.getInstance().getAccountManager().onLogin(alice);
        idle(500);
        assertEquals(server.baseUrl() + "h5/activity/2.html", shadowOf(web).getLastLoadedUrl());
        // The user agent carries the logged-in uid and the activity id from the link.
        assertTrue(web.getSettings().getUserAgentString().contains("WECOMICS_uid/10001 Event_id/2"));

        // an activity the server does not know is reported in a dialog
        LinkIntentsTest.open("wecomics://page/h5activity?id=99");
        idle(1500);
        // An unknown id ends in the server-error dialog, not a page.
        assertNotNull(((FragmentActivity) LinkIntentsTest.last).getSupportFragmentManager().findFragmentByTag("WDF_server_err"));

        // the feedback page loads its link; its close button ends the whole activity
        Bundle args = new Bundle();
        // The feedback fragment takes its link from "_page_link".
        args.putString("_page_link", server.baseUrl() + "h5/feedback.html");
        Activity feedback = openPage(AiSeeWebFragment.class, args);
        web = feedback.findViewById(R.id.wv_widget);
        assertEquals(server.baseUrl() + "h5/feedback.html", shadowOf(web).getLastLoadedUrl());
        feedback.findViewById(R.id.web_close).performClick();
        // Close finishes the whole activity, not only its fragment.
        idle(100);
        assertTrue(feedback.isFinishing());
    }
}
