package com.tencent.wecomic.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.coins.CoinsFragment;
import com.tencent.wecomic.fragments.ComicDetailFragment;
import com.tencent.wecomic.fragments.InnerH5Fragment;
import com.tencent.wecomic.testing.AppTestBase;
import com.tencent.wecomic.urirouter.LinkIntentsTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Calls from a web page (the prompts its script sends) reach their handlers; the page gets the reply. */
public class WebBridgeTest extends AppTestBase {

    /**
     * Shared by call(); it must be set before the first call.
     */
    static WebView web;

    /** Sends the prompt as the page's script would, from the page's address; returns the last script the app loaded back. */
    static String call(String message) {
        String page = server.baseUrl() + "h5/activity/1.html";
        // The prompt result is ignored; the reply is read from the script the app loads back into
        // the page.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, page, message, "", new JsPromptResult(r -> { }));
        // Replies come back later, so each call waits before reading.
        idle(1500);
        return shadowOf(web).getLastLoadedUrl();
    }

    static String call(String target, String params) {
        // The JSON is Uri-encoded so its braces and quotes survive in the query.
        return call("wecomics://" + target + "?params=" + Uri.encode(params));
    }

    static Intent started() {
        // Each read takes the next started intent, so every page call needs its own read.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pageCallsReachTheirHandlers() {
        // the app fetches its remote config at start: it holds the API proxy's whitelist
        startApp();
        // Without this config the proxy calls below have no whitelist to pass.
        assertNotNull(WeComicsApp.getInstance().getAppConfig().tags);

        // an H5 activity page opened from its link: the inner web page loads the activity's url
        LinkIntentsTest.open("wecomics://page/h5activity?id=1");
        idle(1500);
        Fragment page = ((FragmentActivity) LinkIntentsTest.last).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(page), page instanceof InnerH5Fragment);
        web = page.getView().findViewById(R.id.wv_widget);
        assertEquals(server.baseUrl() + "h5/activity/1.html", shadowOf(web).getLastLoadedUrl());
        // A guest carries uid -1.
        assertTrue(web.getSettings().getUserAgentString().contains("WECOMICS_uid/-1 Event_id/1"));

        // the API proxy forwards a whitelisted request to the server and hands its answer back
        String reply = call("event/request", "{\"url\":\"v2/Comic/getDetail/comic_id/3\",\"method\":\"GET\",\"opid\":\"7\"}");
        // The reply names opid 7 and ends with the from_server marker.
        assertTrue(reply, reply.startsWith("javascript:weco.inform(7,{") && reply.contains("Iron Garden")
                && reply.endsWith("{from_server:true});"));
        reply = call("Connect:9/GET", "{\"url\":\"v2/Comic/getDetail/comic_id/4\"}");
        assertTrue(reply, reply.startsWith("javascript:weco.inform(9,{") && reply.contains("\"comic_id\":4"));
        // Logout and pay get error_code -4 instead of a server answer.
        assertTrue(call("Connect:9/POST", "{\"url\":\"v1/User/logout\"}").contains("(9,{\"error_code\":-4,"));
        // A non-numeric opid is echoed back quoted.
        assertTrue(call("event/request", "{\"url\":\"v1/Pay/android/pay\",\"method\":\"POST\",\"opid\":\"x8\"}")
                .startsWith("javascript:weco.inform(\"x8\",{\"error_code\":-4,"));

        // pages: the bridge's named pages, and a link of the app's router
        call("Page:3/Go", "{\"name\":\"comic/detail\",\"data\":{\"comic_id\":\"5\"}}");
        Intent opened = started();
        // A named page opens in the fragment host, its data passed as string args.
        assertEquals(ComicDetailFragment.class.getName(), opened.getStringExtra("_fragment_name"));
        assertEquals("5", opened.getBundleExtra("_fragment_args").getString("id"));
        call("toonapp://page/coins");
        assertEquals(CoinsFragment.class.getName(), started().getStringExtra("_fragment_name"));
        // An unknown page name answers -997; an unknown target answers -999.
        assertTrue(call("Page:4/Go", "{\"name\":\"nowhere\"}").contains("(4,{\"error_code\":-997,"));
        assertTrue(call("Nothing:6/x", "{}").contains("(6,{\"error_code\":-999,"));

        // share: the system's chooser with the page's text
        call("event/share", "{\"share_txt\":\"Read this\",\"share_title\":\"Iron Garden\",\"share_link\":\"x\"}");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which holds the page's text.
        assertEquals("Read this", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // page events reach the app's listeners (balance, privileges, user info)
        List<Integer> events = new ArrayList<>();
        EventManager.Watcher watcher = new EventManager.Watcher() {
            @Override
            public void onEvent(int type, Object... args) {
                events.add(type);
            }
        };
        // The list records events as they arrive, whatever the registration order.
        for (int type : new int[] {349, 350, 105}) {
            WeComicsApp.getInstance().getNetClient().register(type, watcher);
        }
        call("event/refresh_balance", "{}");
        call("Event:1/x", "{\"name\":\"usr_privilege\"}");
        call("event/refresh_user_info", "{}");
        // The order follows the calls, not the registration.
        assertEquals("[350, 349, 105]", events.toString());

        // billing's offer info is handed to the page as billing answers it
        reply = call("event/charge/mp_info", "{\"opid\":\"12\"}");
        assertTrue(reply, reply.startsWith("javascript:weco.inform(12,{") && reply.endsWith("{from_server:true});"));

        // purchase: refused to a guest; a user's goes to billing, which answers unpaid
        String product = "{\"opid\":\"11\",\"id\":\"coins_100\",\"price\":\"0.99\",\"currency\":\"USD\","
                + "\"country\":\"US\",\"microprice\":990000,\"coins\":100}";
        // A guest's purchase answers 401.
        assertTrue(call("event/charge", product).contains("(11,{\"error_code\":401,"));
        WeComicsApp.getInstance().saveToken("tok-alice");
        UserProfile alice = new UserProfile();
        alice.userId = 10001;
        WeComicsApp.getInstance().getAccountManager().onLogin(alice);
        idle(500);
        // On login the app pushes a userLoggedIn event into the page.
        assertEquals("javascript:weco.event(\"userLoggedIn\", \"\")", shadowOf(web).getLastLoadedUrl());
        reply = call("event/charge", product);
        // Billing answers unpaid with -5, on both the charge event and the charge page.
        assertTrue(reply, reply.contains("(11,{\"error_code\":-5,"));
        reply = call("Page:13/Go", "{\"name\":\"charge\",\"data\":" + product + "}");
        assertTrue(reply, reply.contains("(13,{\"error_code\":-5,"));
    }
}
