/*
 * Holds one page of the home feed: its modules, the language id, and a flag saying whether the
 * response came from cache.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public class HomePageResultData {

    @JSONField(name = "module_list")
    public List<HomePageModuleData> homePageModuleDataList;

    @JSONField(name = "language_id")
    public int languageId;

    /**
     * Has no JSONField name; the view model sets it from the wecomics_android_from_cache header
     * only when that header is non-empty.
     */
    public boolean isFromCache;

    @Override
    public String toString() {
        return "HomePageResultData{" +
                "homePageModuleDataList=" + homePageModuleDataList +
                ", languageId=" + languageId +
                ", isFromCache=" + isFromCache +
                '}';
    }
}
