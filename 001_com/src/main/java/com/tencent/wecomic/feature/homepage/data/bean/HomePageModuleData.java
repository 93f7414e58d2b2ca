package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import e.a.a.g.b;

import java.io.Serializable;
import java.util.List;

@Keep
public class HomePageModuleData implements Serializable {
    /**
     * moduleId and position of the last module in a page become the cursor for the next page
     * request.
     */
    @b(name = "module_id")
    public int moduleId;

    @b(name = "position")
    public int position;

    @b(name = "mod_id")
    public String modId;

    @b(name = "title")
    public String title;

    @b(name = "style_type")
    public int styleType;

    @b(name = "button_id")
    public String buttonId;

    /**
     * The field name link_url keeps the JSON spelling, unlike the other camel case fields.
     */
    @b(name = "button_title")
    public String buttonTitle;

    // 跳转url
    @b(name = "link_url")
    public String link_url;

    // 查看全部模块Id
    @b(name = "see_all_mod_id")
    public String seeAllModId;

    // 查看全部页面名称
    @b(name = "see_all_page_id")
    public String seeAllPageName;

    // 具体数据
    @b(name = "data_list")
    public List<HomePageDataInfo> dataList;
}
