/*
 * Holds one tag's id and display name, as parsed from the tags JSON array.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class TagInfo {

    @JSONField(name = "tag_id")
    public String tagId;

    @JSONField(name = "name")
    public String name;
}
