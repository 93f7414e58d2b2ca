package app.net.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ReportConfig;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.net.CommonCallback;
import com.tencent.wecomic.testing.AppTestBase;

import app.net.http.client.Http;
import app.net.http.client.HttpResponse;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The app's RequestBuilder stack against the local server, built as its callers build it: the
 * common signed headers, encrypted POST bodies, replies decoded by ResponseParser and read by
 * ServerResponse; the cache policies; the statistics upload; the small Http API.
 */
public class RequestStackTest extends AppTestBase {

    /**
     * Params alternate name and value, so their count must be even.
     */
    private static ResponseParser send(String method, String url, RequestTag cache, Object... params) {
        RequestBuilder builder = new RequestBuilder();
        builder.setMethod(method);
        builder.setUrl(url);
        builder.setHeaders(CommonHeaders.getInstance());
        builder.setCachePolicy(cache);
        // The "_id" tag makes the statistics logger count this reply.
        builder.putAttribute("_id", 7);
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        builder.setParams(map);
        return new ResponseParser(builder.build().execute2());
    }

    private static ServerResponse post(String url, Object... params) {
        return ServerResponse.fromJson2((String) send("POST", url, null, params).parse(), ServerResponse.class);
    }

    private static ComicInfoResponse detail(ResponseParser parser) {
        return ServerResponse.fromJson2((String) parser.parse(), ComicInfoResponse.class);
    }

    @Test
    public void requestsReachTheServerAndComeBackParsed() {
        // GET, as SplashFragment fetches the settings
        ReportConfig config = ServerResponse.fromJson2((String) send("GET", "v2/Config/getList", null).parse(),
                ReportConfig.class);
        // errorCode 2 is this server's success code.
        assertEquals(2, config.errorCode);
        assertEquals(50, config.serverReport.maxCount);
        assertArrayEquals(new long[]{1, 2}, config.languageCodes);

        // error replies take the callers' errorCode branch: a guest asking for a profile, a missing parameter
        ServerResponse guest = ServerResponse.fromJson2((String) send("GET", "v1/User/getUserInfo", null).parse(),
                ServerResponse.class);
        assertEquals(401, guest.errorCode);
        // comic_id is missing, so the server answers 1001.
        assertEquals(1001, post("v1/Comic/collection/add").errorCode);

        // POST with its encrypted, signed body: the server stores what it read
        WeComicsApp.getInstance().saveToken("tok-alice");
        ServerResponse added = post("v1/Comic/collection/add", "comic_id", 7);
        assertEquals(2, added.errorCode);
        assertEquals("OK", added.message);
        assertTrue(server.store().favourites(10001).contains(7L));

        // cache-first answers from the cache once a reply is stored; a refresh goes to the server
        assertFalse(send("GET", "v2/Comic/getDetail/comic_id/3", RequestTag.CACHE).isFromCache());
        // The server's thread reads the store, so changes hold its lock.
        synchronized (server.store()) {
            server.store().comics.get(3L).title = "Renamed";
        }
        ResponseParser cached = send("GET", "v2/Comic/getDetail/comic_id/3", RequestTag.CACHE);
        assertTrue(cached.isFromCache());
        // The cached reply still has the old title.
        assertFalse("Renamed".equals(detail(cached).comicInfo.title));
        ResponseParser fresh = send("GET", "v2/Comic/getDetail/comic_id/3", RequestTag.REFRESH);
        assertFalse(fresh.isFromCache());
        assertEquals("Renamed", detail(fresh).comicInfo.title);
        // cache-only with nothing stored is a failed reply; cache-first then falls back to the network
        assertSame(ResponseParser.FAILED, send("GET", "v2/Comic/getDetail/comic_id/4", RequestTag.FORCE_CACHE).parse());
        assertEquals(4, detail(send("GET", "v2/Comic/getDetail/comic_id/4", RequestTag.CACHE)).comicInfo.comicId);

        // a reply that is not 2xx is FAILED; the statistics count the 9 parsed replies tagged "_id", 7 of them answered
        assertSame(ResponseParser.FAILED, send("GET", "no/such/path", null).parse());
        // the statistics logger uploads its records to v1/Report/add on its own thread
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        idle(1500);
        synchronized (server.store()) {
            assertTrue(server.store().log.toString(), server.store().log.contains("report api 7/9"));
        }

        // the small Http API (network self-test page): GET into a CommonCallback, POST with params
        String[] data = new String[1];
        Http.get("/api/v1.7.0/check/getCheckItemList").enqueue(new CommonCallback() {
            @Override
            protected void isError(String error) {
                data[0] = "error " + error;
            }

            @Override
            protected void isOk(HttpResponse response, String result) {
                data[0] = response.getFieldOf(result, "domain_list");
            }
        });
        // idle gives the queued call time to finish before data[0] is read.
        idle(1000);
        // domain_list comes back as its raw JSON text.
        assertEquals("[\"127.0.0.1\"]", data[0]);
        // execute runs the POST synchronously and returns its reply.
        HttpResponse sent = Http.post("v1/Feedback/add").addParam("content", "slow pages").execute();
        assertTrue(sent.success);
        assertEquals("OK", sent.getField("msg"));
        synchronized (server.store()) {
            assertTrue(server.store().log.contains("feedback slow pages"));
        }
    }
}
