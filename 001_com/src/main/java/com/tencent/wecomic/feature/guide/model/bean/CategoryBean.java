package com.tencent.wecomic.feature.guide.model.bean;

import androidx.annotation.Keep;

import e.a.a.g.b;

/**
 * Bean kept from shrinking so the name and tag_id fields stay bound to their keys.
 */
@Keep
public class CategoryBean {

    @b(name = "name")
    public String name;

    @b(name = "tag_id")
    public int tagId;
}
