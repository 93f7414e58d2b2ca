/*
 * Holds what a feed card shows: titles, description, image, tags and badge. When the server sends
 * no subtitle, it builds one from the tags.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public class ViewInfo {

    // 标签
    @JSONField(name = "tags")
    public List<TagInfo> tagInfoList;

    // 标题
    @JSONField(name = "title")
    public String title;

    // 副标题
    @JSONField(name = "sub_title")
    public String subTitle;

    // 简介
    @JSONField(name = "des")
    public String des;

    // 图片
    @JSONField(name = "image_url")
    public String imageUrl;

    // 角标
    @JSONField(name = "operation_info")
    public OperationInfo mOperationInfo;

    public String getSubTitle() {
        if (!TextUtils.isEmpty(subTitle)) {
            return subTitle;
        }
        // An empty or null subTitle falls back to the joined tag names, which is "" when there are
        // no tags.
        return getTagListStr();
    }

    public String getTagListStr() {
        if (tagInfoList == null || tagInfoList.isEmpty()) {
            return "";
        }
        StringBuilder mStringBuilder = new StringBuilder();
        for (TagInfo mTagInfo : tagInfoList) {
            mStringBuilder.append(mTagInfo.name).append(" / ");
        }
        // Drops the trailing " / " separator: tags A and B build "A / B / ", and cutting three
        // characters gives "A / B".
        return mStringBuilder.substring(0, mStringBuilder.length() - 3);
    }
}
