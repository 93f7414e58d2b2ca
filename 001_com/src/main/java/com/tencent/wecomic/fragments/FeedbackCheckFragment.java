/*
 * Shows a transition page that requests the feedback link and then leaves. When the views are
 * found it starts a background task that calls v3/User/aisee with the device name and parses the
 * JSON into a UrlConfig. onPostResult handles request code 1: on errorCode 2 it opens
 * AiSeeWebFragment with the link and a feedback title, and otherwise it may show a toast. It then
 * finishes itself on every path.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UrlConfig;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.DeviceUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class FeedbackCheckFragment extends BaseFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.f_ial_transition;
    }

    @Override
    protected void onFindViews(View root) {
        // The request starts as soon as the layout is ready; there is no other user action on this
        // page.
        fetchAiSeeInfo();
    }

    @Override
    public boolean onNavBack(boolean fromBackKey) {
        // Returns true for every back navigation, whether from the back key or not.
        return true;
    }

    private void fetchAiSeeInfo() {
        BackgroundTaskFragment task = new BackgroundTaskFragment();
        // The task fragment is added inside this page's content container.
        task.setAddToContent(true);
        task.setUseContainerLayout(true);
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder rb = new RequestBuilder();
                rb.setUrl("v3/User/aisee");
                rb.setHeaders(CommonHeaders.getInstance());
                rb.setMinDuration(500);

                HashMap<String, String> params = new HashMap<>();
                params.put("hardware", DeviceUtils.getDeviceName());
                params.put("root", "0");
                rb.setParams(params);

                HttpCall call = rb.build();
                ResponseParser rp = new ResponseParser(call.execute2());
                Object o = rp.parse();
                // Any non-String parse result, or JSON that does not map to a UrlConfig, makes the
                // task return null, which onPostResult treats as a failure.
                if (o instanceof String) {
                    String json = (String) o;
                    if (Logger.enabled) FeedbackCheckFragment.this.logI("Resp(v3/User/aisee) = " + json);
                    UrlConfig ret = ServerResponse.fromJson2(json, UrlConfig.class);
                    if (ret != null) {
                        return ret;
                    }
                }
                return null;
            }
        });
        // Request code 1 ties this task to the reqCode check in onPostResult.
        task.execBackgroundTask3(this, null, 1);
    }

    @Override
    protected void onPostResult(int reqCode, String errorMessage, Object result) {
        if (reqCode == 1) {
            if (result instanceof UrlConfig) {
                UrlConfig res = (UrlConfig) result;
                // errorCode 2 opens the web page; codes above 1000 show the server message; other
                // codes show nothing, but the page still finishes.
                if (res.errorCode == 2) {
                    String url = appendIgnoreType(res.url);
                    Bundle bundle = new Bundle();
                    bundle.putString("_title", getStringSafe(R.string.title_feedback));
                    bundle.putString("_page_link", url);
                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), AiSeeWebFragment.class, bundle);
                } else if (res.errorCode > 1000) {
                    showToast(res.message);
                }
            } else {
                // A null or non-UrlConfig result gets a network-down toast when offline and a
                // generic failure toast otherwise.
                if (AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                    showToast(R.string.operation_failed);
                } else {
                    showToast(R.string.network_down);
                }
            }
            finishSelfAllowingStateLoss();
        }
    }

    // Up to API 22 the page link gets an extra "ignoreType" query parameter
    private String appendIgnoreType(String url) {
        // An empty URL, or API 23 and above, returns the link unchanged; on API 22 and below
        // "a?b=1" becomes "a?b=1&ignoreType=true".
        if (TextUtils.isEmpty(url) || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return url;
        }
        return url + "&ignoreType=true";
    }
}
