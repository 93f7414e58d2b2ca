/*
 * JSON-mapped category holder: fastjson fills name from "name" and tagId from "tag_id".
 */
package com.tencent.wecomic.feature.guide.model.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class CategoryBean {

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "tag_id")
    public int tagId;
}
