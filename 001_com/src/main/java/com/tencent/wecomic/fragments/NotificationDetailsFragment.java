/*
 * Shows notification details as a web page, hiding the inherited back button and naming the page
 * for enter/leave tracking.
 */
package com.tencent.wecomic.fragments;

import android.view.View;

public class NotificationDetailsFragment extends WebFragment {

    @Override
    protected void onFindViews(View root) {
        super.onFindViews(root);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "NotificationDetailsPage";
    }

    @Override
    protected boolean isBackIconOfCloseImg() {
        return false;
    }
}
