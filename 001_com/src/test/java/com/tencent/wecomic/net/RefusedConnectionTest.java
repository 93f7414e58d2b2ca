/*
 * Points the app's base URL at a local port with no listener, then checks how each of three
 * request stacks reports the failure. RequestBuilder and ResponseParser give ERROR_IO for both GET
 * and POST. The Retrofit service ends with a ConnectException. An enqueued Http.get delivers
 * NETWORK_ERROR to isError. The @BeforeClass method sets the URL property before the test method
 * runs.
 */
package com.tencent.wecomic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.api.UserApi;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.testing.AppTestBase;

import app.net.http.client.Http;
import app.net.http.client.HttpResponse;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** With BaseUrl at a closed port, each request stack takes its own network-error path. */
public class RefusedConnectionTest extends AppTestBase {

    @BeforeClass
    public static void pointAtClosedPort() throws Exception {
        // Binding port 0 lets the OS pick a free port. Closing the socket leaves that port with
        // nothing listening.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("app.config.BaseUrl", "http://127.0.0.1:" + port + "/");
    }

    @Test
    public void refusedConnectionTakesTheErrorPaths() {
        for (String method : new String[]{"GET", "POST"}) {
            RequestBuilder builder = new RequestBuilder();
            builder.setMethod(method);
            builder.setUrl("v1/Comic/collection/add");
            builder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, Object> params = new HashMap<>();
            params.put("comic_id", 1);
            builder.setParams(params);
            // assertSame checks identity, so parse() must return that exact constant.
            assertSame(ResponseParser.ERROR_IO, new ResponseParser(builder.build().execute2()).parse());
        }

        // ignoreElements drops any emitted value, so blockingGet returns only the terminal error,
        // or null on completion.
        Throwable error = RetrofitManager.getInstance().createService(UserApi.class).getUserInfo()
                .ignoreElements().blockingGet();
        // The message is the error's text, or "null" if the call completed, so a failed run shows
        // what came back.
        assertTrue(String.valueOf(error), error instanceof ConnectException);

        // A one-element array lets the anonymous callback store a value that the test reads
        // afterwards.
        String[] failure = new String[1];
        Http.get("v2/Config/getList").enqueue(new CommonCallback() {
            @Override
            protected void isError(String message) {
                failure[0] = message;
            }

            @Override
            protected void isOk(HttpResponse response, String result) {
                // A success writes "ok", which cannot equal the expected error code, so the
                // assertion fails visibly.
                failure[0] = "ok";
            }
        });
        idle(1000);
        // The code is compared in its string form, since isError receives a String.
        assertEquals(String.valueOf(ResponseParser.NETWORK_ERROR), failure[0]);
    }
}
