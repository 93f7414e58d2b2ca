/*
 * Holds one H5 activity entry, with two helpers that turn its integer flag codes into booleans.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

@Keep
public class H5ActivityInfo {

    public String title;

    /**
     * 活动id
     */
    public long activity_id;

    /**
     * url
     */
    public String url;

    /**
     * 2为内部web
     */
    public int is_inner;

    /**
     * 2为必须登录
     */
    public int required_login;

    /**
     * 是否为内部web
     */
    public boolean isInner() {
        // Any other value reads as false, including 0 when the field was never set.
        return is_inner == 2;
    }

    /**
     * 是否必须登录
     */
    public boolean isRequiredLogin() {
        return required_login == 2;
    }
}
