package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import e.a.a.g.b;

import java.util.List;

@Keep
public class HomePageDataInfo {

    /**
     * Each item may nest further items under children, so this type forms a tree.
     */
    @b(name = "link_url")
    public String linkUrl;

    @b(name = "view")
    public ViewInfo viewInfo;

    @b(name = "report")
    public ReportInfo reportInfo;

    /**
     * Null when the response has no children field.
     */
    @b(name = "children")
    public List<HomePageDataInfo> childrenDataInfoList;
}
