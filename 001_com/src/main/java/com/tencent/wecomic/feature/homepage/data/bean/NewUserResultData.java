/*
 * Payload for the new-user endpoints, filled by fastjson through JSONField from snake_case keys.
 * It holds the comic list along with a display state, time values and a language id.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import com.tencent.wecomic.detail.bean.Comic;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class NewUserResultData {
    @JSONField(name = "comic_list")
    public List<Comic> comicList;

    @JSONField(name = "show_state")
    public int showState;
    @JSONField(name = "remain_time")
    public long remainTime;
    @JSONField(name = "now_time")
    public long nowTime;
    @JSONField(name = "expire_at_time")
    public long expireAtTime;
    @JSONField(name = "language_id")
    public int languageId;
}
