package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import json.mapping.core.annotation.JsonKey;

@Keep
public class NewComicInfo {
    @JsonKey(name = "comic_id")
    public int comicId;

    @JsonKey(name = "publish_time")
    public long publishTime;

    @JsonKey(name = "sub_state")
    public int subState;

    @JsonKey(name = "publish_state")
    public int publishState;

    @Override
    public String toString() {
        // Debug text only; the field order matches the declarations.
        return "NewComicInfo{" +
                "comicId=" + comicId +
                ", publishTime=" + publishTime +
                ", subState=" + subState +
                ", publishState=" + publishState +
                '}';
    }
}
