/*
 * Route handler that opens the login page whatever the request data or parameters contain, then
 * reports true to the callback if one is given.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.util2.FragmentLauncher;

public class OpenFragmentAction extends NavigationHandler.RouteHandler {

    @Override
    public void execute(BaseFragment fragment, WebView view, Uri data, String jsonParams, ResultCallback callback) {
        FragmentLauncher.startFragment(fragment.getContext(), LoginFragment.class);
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
