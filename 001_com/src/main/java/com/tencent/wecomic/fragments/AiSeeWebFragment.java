/*
 * A web page fragment that uses its own layout, ends the hosting activity at once when the close
 * view is tapped, and on Lollipop and later lets the web view load mixed HTTP and HTTPS content.
 */
package com.tencent.wecomic.fragments;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import com.tencent.wecomic.R;

public class AiSeeWebFragment extends WebFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.f_web2;
    }

    @Override
    protected void onFindViews(View rootView) {
        super.onFindViews(rootView);
        // Wired after the parent's view lookup; the tap finishes the whole activity rather than
        // only this fragment.
        rootView.findViewById(R.id.web_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivityWithNoDelay();
            }
        });
    }

    @Override
    protected void configureSettings(WebSettings settings) {
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "AiSeePage";
    }

}
