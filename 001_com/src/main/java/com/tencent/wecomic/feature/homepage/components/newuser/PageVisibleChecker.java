/*
 * Callback for a page's visibility changes and for a request to switch the title style, where the
 * flag tells whether it should be dark.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

public interface PageVisibleChecker {
    void onPageVisibleChanged(boolean visible);

    void onChangeTitleStyleIfNeed(boolean dark);
}
