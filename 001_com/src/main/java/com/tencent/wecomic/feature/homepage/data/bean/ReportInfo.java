/*
 * Holds the reporting data for one feed item: type, id and two extension strings.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class ReportInfo {

    @JSONField(name = "item_type")
    public String itemType;

    @JSONField(name = "item_id")
    public long itemId;

    public String ext1;

    // 上报扩展字段
    public String ext2;

    /**
     * Starts true on each new instance, and no JSONField maps it.
     */
    public boolean isCanReportExposedEvent = true;
}
