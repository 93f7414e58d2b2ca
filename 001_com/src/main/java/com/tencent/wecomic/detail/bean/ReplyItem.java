package com.tencent.wecomic.detail.bean;

import e.a.a.g.b;

public class ReplyItem {
    @b(name = "content")
    public String content = "";

    public String authorName = "";

    public ReplyItem() {
        // Instance is discarded; it only references Comment.CommentPlaceholder.
        new Comment.CommentPlaceholder();
    }
}
