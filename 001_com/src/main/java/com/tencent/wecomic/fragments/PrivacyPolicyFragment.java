/*
 * Shows a fixed privacy policy page in the shared web fragment, with JavaScript off, the back
 * button hidden and its own title.
 */
package com.tencent.wecomic.fragments;

import android.view.View;

import com.tencent.wecomic.R;

public class PrivacyPolicyFragment extends WebFragment {

    @Override
    protected void onFindViews(View rootView) {
        super.onFindViews(rootView);
        // backButton and webView are set up by the parent's onFindViews, so super must run first.
        backButton.setVisibility(View.GONE);
        webView.loadUrl("https://api.reader.example/h5/privacy-policy-en.html");
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return false;
    }

    @Override
    protected boolean isBackIconOfCloseImg() {
        return false;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_privacy_policy;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "PrivacyPolicyPage";
    }
}
