package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public class HomePageDataInfo {

    /**
     * Each item may nest further items under children, so this type forms a tree.
     */
    @JSONField(name = "link_url")
    public String linkUrl;

    @JSONField(name = "view")
    public ViewInfo viewInfo;

    @JSONField(name = "report")
    public ReportInfo reportInfo;

    // The reservation state of a new comic, on the new-comic rows only.
    @JSONField(name = "new_comic")
    public NewComicInfo newComicInfo;

    /**
     * Null when the response has no children field.
     */
    @JSONField(name = "children")
    public List<HomePageDataInfo> childrenDataInfoList;
}
