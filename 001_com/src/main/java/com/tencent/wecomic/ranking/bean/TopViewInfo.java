/*
 * Header image URL and update time for a ranking page, parsed from JSON. Both start as empty
 * strings, so an object parsed without those keys returns "" rather than null.
 */
package com.tencent.wecomic.ranking.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public final class TopViewInfo {
    @JSONField(name = "image_url")
    private String imageUrl = "";
    @JSONField(name = "update_time")
    private String updateTime = "";

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getUpdateTime() {
        return this.updateTime;
    }

    /**
     * Setters store whatever they receive, including null, which then replaces the empty default.
     */
    public final void setImageUrl(String str) {
        this.imageUrl = str;
    }

    public final void setUpdateTime(String str) {
        this.updateTime = str;
    }

    @Override
    public String toString() {
        return "TopViewInfo(imageUrl='" + this.imageUrl + "', updateTime='" + this.updateTime + "')";
    }
}
