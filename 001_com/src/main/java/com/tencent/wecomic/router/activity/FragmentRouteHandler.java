/*
 * Route handler that shows a Fragment inside BaseActivity. createIntent targets BaseActivity and
 * passes the fragment's class name, a single-fragment flag, the launchMainUi flag, and an argument
 * bundle that holds the request URI string. The one-argument constructor sets launchMainUi to
 * false.
 */
package com.tencent.wecomic.router.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.urirouter.core.RouteRequest;

public class FragmentRouteHandler extends ActivityHandler {
    protected final Class<? extends Fragment> fragmentClass;
    private final boolean launchMainUi;

    public FragmentRouteHandler(Class<? extends Fragment> fragmentClass) {
        this(fragmentClass, false);
    }

    public FragmentRouteHandler(Class<? extends Fragment> fragmentClass, boolean launchMainUi) {
        this.fragmentClass = fragmentClass;
        this.launchMainUi = launchMainUi;
    }

    @Override
    protected Intent createIntent(RouteRequest request) {
        Intent intent = new Intent(request.getContext(), BaseActivity.class);
        intent.putExtra("_single_fragment", true);
        intent.putExtra("_fragment_name", fragmentClass.getName());
        intent.putExtra("_fragment_launch_main_ui", launchMainUi);
        Bundle bundle = new Bundle();
        // The whole URI, query included, goes into the bundle as a string under the key uri.
        bundle.putString("uri", request.getUri().toString());
        intent.putExtra("_fragment_args", bundle);
        return intent;
    }

    @Override
    public String toString() {
        return "FragmentHandler (" + fragmentClass.getSimpleName() + ")";
    }
}
