/*
 * Shows the terms-of-service web page with JavaScript off, no back button and a non-close back
 * icon.
 */
package com.tencent.wecomic.fragments;

import android.view.View;

import com.tencent.wecomic.R;

/**
 * Shows the terms of service page.
 */
public class TermsOfServiceFragment extends WebFragment {

    @Override
    public String getEnterOrLeavePageName() {
        return "TermsOfServicePage";
    }

    @Override
    protected void onFindViews(View view) {
        super.onFindViews(view);
        // Hidden only after the parent's onFindViews returns, so the parent's own setup cannot
        // show it again.
        backButton.setVisibility(View.GONE);
        String url = "https://api.service.example/h5/service-term-en.html";
        webView.loadUrl(url);
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return false;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_terms_of_service;
    }

    @Override
    protected boolean isBackIconOfCloseImg() {
        return false;
    }

}
