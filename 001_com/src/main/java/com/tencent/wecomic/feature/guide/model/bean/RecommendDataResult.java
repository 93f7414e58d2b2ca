/*
 * JSON-mapped result holding the Comic objects that fastjson reads from the "comic_list" key.
 */
package com.tencent.wecomic.feature.guide.model.bean;

import androidx.annotation.Keep;

import com.tencent.wecomic.detail.bean.Comic;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public class RecommendDataResult {

    @JSONField(name = "comic_list")
    public List<Comic> comicBeanList;
}
