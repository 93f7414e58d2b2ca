/*
 * Describes one home page module as parsed from JSON: its header fields and its list of items.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

@Keep
public class HomePageModuleData implements Serializable {
    /**
     * After a feed request succeeds, the view model takes moduleId and position from the last
     * module in the list. It sends them back as last_module_id and last_module_pos to fetch the
     * next page.
     */
    @JSONField(name = "module_id")
    public int moduleId;

    @JSONField(name = "position")
    public int position;

    @JSONField(name = "mod_id")
    public String modId;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "style_type")
    public int styleType;

    @JSONField(name = "button_id")
    public String buttonId;

    @JSONField(name = "button_title")
    public String buttonTitle;

    // 跳转url
    @JSONField(name = "link_url")
    public String link_url;

    // 查看全部模块Id
    @JSONField(name = "see_all_mod_id")
    public String seeAllModId;

    // 查看全部页面名称
    @JSONField(name = "see_all_page_id")
    public String seeAllPageName;

    // 具体数据
    @JSONField(name = "data_list")
    public List<HomePageDataInfo> dataList;
}
