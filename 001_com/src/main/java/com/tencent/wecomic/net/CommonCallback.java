/*
 * Turns HttpCallback results into two outcomes: isOk receives the data field when msg equals OK,
 * and isError receives a message for any other msg or a transport failure.
 */
package com.tencent.wecomic.net;

import app.net.http.client.HttpCallback;
import app.net.http.client.HttpResponse;

public abstract class CommonCallback implements HttpCallback {

    @Override
    public void onFailure(HttpResponse response) {
        isError(response.errorMessage);
    }

    @Override
    public void onSucceed(HttpResponse response) {
        // a msg of "OK" marks success
        String msg = response.getField("msg");
        if ("OK".equals(msg)) {
            isOk(response, response.getField("data"));
        } else {
            // Appending "" turns a missing msg into the text "null" rather than passing null.
            isError(msg + "");
        }

    }

    protected abstract void isError(String error);

    protected abstract void isOk(HttpResponse response, String result);
}
