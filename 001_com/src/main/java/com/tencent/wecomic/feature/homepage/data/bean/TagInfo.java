package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import e.a.a.g.b;

@Keep
public class TagInfo {

    @b(name = "tag_id")
    public String tagId;

    /**
     * Joined with other tag names in ViewInfo when no subtitle is given.
     */
    @b(name = "name")
    public String name;
}
