/*
 * Catches web URIs and opens them inside BaseActivity as a single WebFragment, passing the full
 * URI string as the page link argument.
 */
package com.tencent.wecomic.urirouter.scheme;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.fragments.WebFragment;
import com.tencent.wecomic.router.activity.ActivityHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;

public class WebLinkSchemeHandler extends ActivityHandler {

    @Override
    protected boolean accept(RouteRequest request) {
        // startsWith is case-sensitive and matches both http and https, as well as any other
        // scheme that begins with those letters.
        return request.getUri().getScheme().startsWith("http");
    }

    @Override
    protected Intent createIntent(RouteRequest request) {
        Intent intent = new Intent(request.getContext(), BaseActivity.class);
        intent.putExtra("_single_fragment", true);
        intent.putExtra("_fragment_name", WebFragment.class.getName());
        intent.putExtra("_fragment_launch_main_ui", true);
        Bundle bundle = new Bundle();
        bundle.putString("_page_link", request.getUri().toString());
        intent.putExtra("_fragment_args", bundle);
        return intent;
    }

}
