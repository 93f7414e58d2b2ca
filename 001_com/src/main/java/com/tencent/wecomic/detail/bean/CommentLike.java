/*
 * Like-state bean for one comment, mapped from comment_id and state; toString labels it Like.
 */
package com.tencent.wecomic.detail.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class CommentLike {
    @JSONField(name = "comment_id")
    public long commentId;

    @JSONField(name = "state")
    public int state;

    @Override
    public String toString() {
        return "Like{"
            + "commentId=" + commentId
            + ", state=" + state
            + '}';
    }
}
