/*
 * Carries the header of a home page section: title, button, link, see-all target and bottom
 * padding.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

@Keep
public class HeaderInfo {

    public String title;
    public String buttonId;
    public String buttonTitle;
    public String linkUrl;
    public String seeAllModId;
    public String seeAllPageName;
    public int paddingBottom;

    /**
     * Stores all seven arguments as given, with no checks, so null strings pass straight through
     * to the fields.
     */
    public HeaderInfo(String title, String buttonId, String buttonTitle, String linkUrl, String seeAllModId, String seeAllPageName, int paddingBottom) {
        this.title = title;
        this.buttonId = buttonId;
        this.buttonTitle = buttonTitle;
        this.linkUrl = linkUrl;
        this.seeAllModId = seeAllModId;
        this.seeAllPageName = seeAllPageName;
        this.paddingBottom = paddingBottom;
    }
}
