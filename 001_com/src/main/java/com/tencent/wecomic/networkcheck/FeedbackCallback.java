/*
 * Reports the outcome of sending the test report by showing a short toast on the application
 * context.
 */
package com.tencent.wecomic.networkcheck;

import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import app.config.Logger;
import app.net.http.client.HttpCallback;
import app.net.http.client.HttpResponse;

public final class FeedbackCallback implements HttpCallback {
    FeedbackCallback() {
    }

    @Override
    public void onFailure(HttpResponse response) {
        // A failed request shows the response's own error message rather than a fixed string.
        Toast.makeText(WeComicsApp.getInstance(), response.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSucceed(HttpResponse response) {
        Logger.log("===>", "發送報告返回：" + response.getBody());
        // Success needs the response's msg field to equal OK; any other value, or a missing field,
        // shows the failure text even though the request itself went through.
        if ("OK".equals(response.getField("msg"))) {
            Toast.makeText(WeComicsApp.getInstance(), R.string.setting_test_send_feedback_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(WeComicsApp.getInstance(), R.string.setting_test_send_feedback_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
