/*
 * Activity that passes itself to Router.route as soon as it is created, and finishes when the
 * route callback reports success or an error.
 */
package com.tencent.wecomic.router.activity;

import android.os.Bundle;

import app.config.Logger;
import com.tencent.wecomic.urirouter.core.Router;
import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteRequest;

/**
 * This is proxy activity for handle uri jump
 */
public class UriProxyActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Router.route(this, new RouteCallback() {
                @Override
                public void onSuccess(RouteRequest request) {
                    finish();
                }

                @Override
                public void onError(RouteRequest request, int resultCode) {
                    finish();
                }
            });
        } catch (Exception e) {
            // Only the exception message is logged, and finish is called only from the callbacks.
            Logger.log("UriProxyActivity", e.getMessage());
        }
    }
}
