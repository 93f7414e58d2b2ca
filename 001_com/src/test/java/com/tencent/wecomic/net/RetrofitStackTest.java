package com.tencent.wecomic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.api.UserApi;
import com.tencent.wecomic.bean.UnlockResult;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.testing.AppTestBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import retrofit2.Response;

/**
 * The Retrofit path (RetrofitManager, SimpleRetrofit, RequestResponseInterceptor) against the
 * local server: signed headers, form fields sent encrypted, replies decoded into BaseResult.
 */
public class RetrofitStackTest extends AppTestBase {

    @Test
    public void servicesReachTheServerAndComeBackParsed() throws Exception {
        UserApi users = RetrofitManager.getInstance().createService(UserApi.class);
        // a guest's profile request is refused: MainActivity.fetchUserInfo sees isSuccessful() false
        BaseResult<UserProfile> guest = users.getUserInfo().blockingFirst().body();
        // Retrofit's body() is non-null only for a 2xx reply, so the refusal travels inside the
        // envelope as error_code 401.
        assertEquals(401, guest.error_code);
        assertFalse(guest.isSuccessful());

        // The same service object is reused, so saving the token is enough for the next call to
        // carry it.
        WeComicsApp.getInstance().saveToken("tok-alice");
        Response<BaseResult<UserProfile>> me = users.getUserInfo().blockingFirst();
        assertTrue(me.body().isSuccessful());
        assertEquals(10001, me.body().data.userId);
        assertEquals("Alice", me.body().data.nickname);

        // POST: the form fields go out as the encrypted JSON body the server reads
        ComicApi comics = RetrofitManager.getInstance().createService(ComicApi.class);
        BaseResult<List<UnlockResult>> unlocked = comics.buyChapterWithAd("1", "105").blockingFirst();
        assertTrue(unlocked.isSuccessful());
        assertEquals(1, unlocked.data.size());
        // The server thread writes the store, so it is read under the store's own lock.
        synchronized (server.store()) {
            assertTrue(server.store().userByToken("tok-alice").tempUnlocks.containsKey(105L));
        }
        // asking again is refused with the server's own code
        BaseResult<List<UnlockResult>> again = comics.buyChapterWithAd("1", "105").blockingFirst();
        // 1026 is the server's answer for a chapter already unlocked for this user.
        assertEquals(1026, again.error_code);
        assertFalse(again.isSuccessful());

        // a Call<ResponseBody> gets the decoded envelope (ComicsPreviewActivity's reading time)
        String body = comics.reportReadingTime("1", "101", "42").execute().body().string();
        // Parsing as JSON shows that the interceptor decoded the reply before it reached the
        // ResponseBody.
        assertEquals(2, new JSONObject(body).getInt("error_code"));
        synchronized (server.store()) {
            // Log format: "reading comic/chapter time". Here that is comic 1, chapter 101 and the
            // 42 passed in.
            assertTrue(server.store().log.contains("reading 1/101 42"));
        }
    }
}
