package com.tencent.wecomic.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server's own rules, called over HTTP in the app's wire format. */
public class StubServerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends a request signed and (for POST) encrypted as the app does; returns the envelope. */
    private JSONObject call(String path, String token, String json, boolean urlEncoded, boolean badSign) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        Map<String, String> h = new HashMap<>();
        for (String name : Wire.SIGNED) {
            h.put(name, "v");
        }
        h.put("Access-Token", token);
        String body = json == null ? null
                : Wire.encryptBody(urlEncoded ? URLEncoder.encode(json, "UTF-8") : json, server.key());
        h.forEach(c::setRequestProperty);
        c.setRequestProperty("SC", badSign ? "0" : Wire.sign(h, server.key(), body));
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(Wire.decodeReply(text, c.getHeaderField("base64-key")));
    }

    private int code(String path, String token, String json) throws Exception {
        return call(path, token, json, false, false).getInt("error_code");
    }

    @Test
    public void unlockIsPaidWithCoinsAndRefusedWhenShort() throws Exception {
        assertEquals(1027, code("v3/Unlock/android/chapter/buy", "tok-bob", "{\"comic_id\":1,\"chapter_id\":105}"));
        assertEquals(1025, code("v3/Unlock/android/chapter/buy", "tok-alice", "{\"comic_id\":1,\"chapter_id\":101}"));
        assertEquals(2, code("v3/Unlock/android/chapter/buy", "tok-alice", "{\"comic_id\":1,\"chapter_id\":105}"));
        assertEquals(1026, code("v3/Unlock/android/chapter/buy", "tok-alice", "{\"comic_id\":1,\"chapter_id\":105}"));
        assertEquals(1027, code("v3/Unlock/chapter/batchBuy", "tok-bob", "{\"comic_id\":2,\"chapter_id_list\":\"[203,204]\"}"));
        assertEquals(10, server.store().balance(10002));
        assertEquals(470, server.store().balance(10001));
        JSONObject pics = call("v3/Chapter/pictureList/comic_id/1/chapter_id/105/webp", "tok-alice", null, false, false);
        assertEquals(4, pics.getJSONObject("data").getJSONArray("picture_list").length());
        pics = call("v3/Chapter/pictureList/comic_id/1/chapter_id/105/webp", "tok-bob", null, false, false);
        assertEquals(1, pics.getJSONObject("data").getInt("all_picture_state"));
    }

    @Test
    public void redeemCodeWorksOncePerUser() throws Exception {
        assertEquals(2, code("v2/RedeemCode/commit", "tok-bob", "{\"code\":\"WELCOME100\"}"));
        assertEquals(1031, code("v2/RedeemCode/commit", "tok-bob", "{\"code\":\"WELCOME100\"}"));
        assertEquals(1030, code("v2/RedeemCode/commit", "tok-bob", "{\"code\":\"NOPE\"}"));
        assertEquals(110, server.store().balance(10002));
    }

    @Test
    public void wireRefusals() throws Exception {
        assertEquals(1002, call("v1/User/getUserInfo", "tok-alice", null, false, true).getInt("error_code"));
        assertEquals(1002, call("v1/Comic/collection/add", "tok-alice", "{\"comic_id\":2}", false, true).getInt("error_code"));
        assertEquals(401, code("v1/User/getUserInfo", "tok-unknown", null));
        assertEquals(401, code("v1/Pay/android/getBalance", "", null));
        // a URL-encoded body is read like a plain one, and a leading slash makes "//" in the URL
        assertEquals(2, call("v1/Comic/collection/add", "tok-bob", "{\"comic_id\":2}", true, false).getInt("error_code"));
        JSONObject favs = call("/v1/Comic/collection/getList/page/1", "tok-bob", null, false, false);
        assertEquals(2, favs.getJSONObject("data").getJSONArray("comic_list").length());
    }

    @Test
    public void listsArePaged() throws Exception {
        JSONObject p1 = call("api/v1.4.0/Tag/comics?tag_id=0&list_type=getHotList&page=1", "", null, false, false);
        JSONObject p2 = call("api/v1.4.0/Tag/comics?tag_id=0&list_type=getHotList&page=2", "", null, false, false);
        assertEquals(10, p1.getJSONObject("data").getJSONArray("comic_list").length());
        assertEquals(1, p1.getJSONObject("data").getInt("has_next_page"));
        assertEquals(2, p2.getJSONObject("data").getJSONArray("comic_list").length());
        assertEquals(0, p2.getJSONObject("data").getInt("has_next_page"));
        JSONObject found = call("v1/Search/search", "", "{\"keyword\":\"FOX\",\"page\":1}", false, false);
        assertEquals("Fox Bride", found.getJSONObject("data").getJSONArray("comic_list").getJSONObject(0).getString("title"));
    }

    @Test
    public void rewardedAdNeedsTheSignOfItsRandKey() throws Exception {
        JSONObject quota = call("v3/User/adv/reward", "tok-bob", null, false, false).getJSONObject("data");
        String ts = "1700000000000", left = String.valueOf(quota.getInt("remaining_num"));
        String sign = Wire.md5(Wire.md5("timestamp=" + ts + "&remaining_num=" + left) + quota.getString("rand_key"));
        String claim = "{\"timestamp\":\"" + ts + "\",\"remaining_num\":\"" + left + "\",\"sign\":\"" + sign + "\"}";
        assertEquals(2, code("api/v1.5.0/adv/callback", "tok-bob", claim));
        assertEquals(1002, code("api/v1.5.0/adv/callback", "tok-bob", claim));
        assertEquals(10, server.store().pointBalance(10002));
    }

    @Test
    public void emailCodeSignsUpOnceThenPasswordLogin() throws Exception {
        assertEquals(2, code("v1/Auth/sendVerifyCode", "", "{\"email\":\"dan@example.com\"}"));
        assertEquals(1005, code("v1/Auth/sendVerifyCode", "", "{\"email\":\"dan@example.com\"}"));
        String login = "{\"email\":\"dan@example.com\",\"login_type\":1,\"code\":\""
                + server.store().issuedCode("dan@example.com") + "\"}";
        JSONObject data = call("api/v1.5.0/Auth/login", "", login, false, false).getJSONObject("data");
        assertEquals(2, data.getInt("is_first_login"));
        assertNotNull(server.store().userByToken(data.getString("access_token")));
        assertEquals(1011, code("api/v1.5.0/Auth/login", "", login));
        assertEquals(1010, code("api/v1.5.0/Auth/login", "", "{\"email\":\"alice@example.com\",\"login_type\":2,\"password\":\"x\"}"));
        assertEquals(2, code("api/v1.5.0/Auth/login", "", "{\"email\":\"alice@example.com\",\"login_type\":2,\"password\":\"alice-pass\"}"));
    }
}
