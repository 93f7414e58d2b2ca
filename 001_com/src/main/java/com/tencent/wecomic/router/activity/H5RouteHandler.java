/*
 * Route handler that opens a web page inside BaseActivity. It reads JSON from the URI's params
 * query parameter and takes its activity_info entry as an H5ActivityInfo. It then builds an Intent
 * that hosts InnerH5Fragment when isInner is true, or WebFragment otherwise, always with
 * launchMainUi set. Without usable activity info it returns a null Intent.
 */
package com.tencent.wecomic.router.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.feature.homepage.data.bean.H5ActivityInfo;
import com.tencent.wecomic.fragments.InnerH5Fragment;
import com.tencent.wecomic.fragments.WebFragment;
import com.tencent.wecomic.urirouter.core.RouteRequest;

public class H5RouteHandler extends ActivityHandler {
    @Override
    protected Intent createIntent(RouteRequest request) {
        H5ActivityInfo activityInfo = parseActivityInfo(request.getUri());
        if (activityInfo == null) {
            return null;
        }

        Intent intent = new Intent(request.getContext(), BaseActivity.class);
        intent.putExtra("_single_fragment", true);
        intent.putExtra("_fragment_name",
                (activityInfo.isInner() ? InnerH5Fragment.class : WebFragment.class).getName());
        intent.putExtra("_fragment_launch_main_ui", true);
        Bundle bundle = new Bundle();
        // The title, page link, activity id and login requirement all come from the parsed
        // activity info.
        bundle.putString("_title", activityInfo.title);
        bundle.putString("_page_link", activityInfo.url);
        bundle.putLong("activity_id", activityInfo.activity_id);
        bundle.putBoolean("required_login", activityInfo.isRequiredLogin());
        intent.putExtra("_fragment_args", bundle);
        return intent;
    }

    protected H5ActivityInfo parseActivityInfo(Uri uri) {
        String params = uri.getQueryParameter("params");
        JSONObject json = JSON.parseObject(params);
        // A params value such as {"activity_info":{...}} yields a parsed object; a missing key or
        // a null parse gives null.
        if (json != null && json.containsKey("activity_info")) {
            String activityInfo = json.getString("activity_info");
            return JSON.parseObject(activityInfo, H5ActivityInfo.class);
        }
        return null;
    }

}
