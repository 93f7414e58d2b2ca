/*
 * Reply bean with content from JSON, plus authorName, which has no JSONField name.
 */
package com.tencent.wecomic.detail.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReplyItem {
    @JSONField(name = "content")
    public String content = "";

    public String authorName = "";

    public ReplyItem() {
        new Comment.CommentPlaceholder();
    }
}
