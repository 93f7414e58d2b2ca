/*
 * Route handler that opens the coins page regardless of the parameters and reports true to the
 * callback when one is passed.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.coins.CoinsFragment;
import com.tencent.wecomic.util2.FragmentLauncher;

public class OpenStoreAction extends NavigationHandler.RouteHandler {
    @Override
    public void execute(BaseFragment fragment, WebView view, Uri data, String jsonParams, ResultCallback callback) {
        FragmentLauncher.startFragment(fragment.getContext(), CoinsFragment.class);
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
