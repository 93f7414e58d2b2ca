package com.tencent.wecomic.feature.homepage.data.bean;

import com.tencent.wecomic.detail.bean.Comic;

import json.mapping.core.annotation.JsonKey;

import java.util.List;

/**
 * Response body for both new-user service calls; the time fields are raw longs whose unit is not
 * fixed here.
 */
public class NewUserResultData {
    @JsonKey(name = "comic_list")
    public List<Comic> comicList;

    @JsonKey(name = "show_state")
    public int showState;
    @JsonKey(name = "remain_time")
    public long remainTime;
    @JsonKey(name = "now_time")
    public long nowTime;
    @JsonKey(name = "expire_at_time")
    public long expireAtTime;
    @JsonKey(name = "language_id")
    public int languageId;
}
