/*
 * JSON bean for push settings, mapped by fastjson field names. The switch_list key is read into a
 * nested PushState.
 */
package com.tencent.wecomic.push.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class PushState {
    public static final int STATE_DISABLE = 1;
    public static final int STATE_ENABLE = 2;
    @JSONField(name = "create_time")
    public long createTime;
    @JSONField(name = "qimei")
    public String qimei;
    @JSONField(name = "modify_time")
    public long modifyTime;
    @JSONField(name = "switch_list")
    public PushState state;
    @JSONField(name = "notification_state")
    public int notificationState;

    /**
     * True only when notificationState is 2. A value of 1, 0 or anything else reads as off.
     */
    public boolean isNotificationEnable() {
        return notificationState == STATE_ENABLE;
    }
}
