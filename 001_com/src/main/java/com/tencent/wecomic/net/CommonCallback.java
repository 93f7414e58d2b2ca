package com.tencent.wecomic.net;

import e.g.a.a.e_2;
import e.g.a.a.l_2;

public abstract class CommonCallback implements e_2 {

    @Override
    public void onFailure(l_2 response) {
        isError(response.d);
    }

    @Override
    public void onSucceed(l_2 response) {
        // a msg of "OK" marks success
        String msg = response.a("msg");
        // Any other msg, including a missing one, counts as an error.
        if ("OK".equals(msg)) {
            isOk(response, response.a("data"));
        } else {
            // Appending an empty string turns a null msg into the text "null" instead of passing
            // null on.
            isError(msg + "");
        }

    }

    protected abstract void isError(String error);

    protected abstract void isOk(l_2 response, String result);
}
