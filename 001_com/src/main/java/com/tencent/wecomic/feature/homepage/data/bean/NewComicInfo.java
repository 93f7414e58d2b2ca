/*
 * Holds one comic's id, publish time and two state codes, mapped from snake_case JSON keys by
 * fastjson through JSONField. @Keep keeps the class when code is shrunk. toString prints all four
 * fields.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class NewComicInfo {
    @JSONField(name = "comic_id")
    public int comicId;

    @JSONField(name = "publish_time")
    public long publishTime;

    @JSONField(name = "sub_state")
    public int subState;

    @JSONField(name = "publish_state")
    public int publishState;

    @Override
    public String toString() {
        return "NewComicInfo{" +
                "comicId=" + comicId +
                ", publishTime=" + publishTime +
                ", subState=" + subState +
                ", publishState=" + publishState +
                '}';
    }
}
