package com.tencent.wecomic.push.bean;

import androidx.annotation.Keep;

import d.a.a.h.b_2;

@Keep
public class PushState {
    public static final int STATE_DISABLE = 1;
    public static final int STATE_ENABLE = 2;
    @b_2(name = "create_time")
    public long createTime;
    @b_2(name = "qimei")
    public String qimei;
    @b_2(name = "modify_time")
    public long modifyTime;
    @b_2(name = "switch_list")
    public PushState state;
    @b_2(name = "notification_state")
    public int notificationState;

    /**
     * Only the value 2 counts as enabled. Any other value, including an absent field that reads as
     * 0, counts as disabled.
     */
    public boolean isNotificationEnable() {
        return notificationState == STATE_ENABLE;
    }
}
