package com.tencent.wecomic.detail.bean;

import e.a.a.g.b;

/**
 * Like state of a single comment, keyed by comment_id.
 */
public class CommentLike {
    @b(name = "comment_id")
    public long commentId;

    @b(name = "state")
    public int state;

    @Override
    public String toString() {
        return "Like{"
            + "commentId=" + commentId
            + ", state=" + state
            + '}';
    }
}
