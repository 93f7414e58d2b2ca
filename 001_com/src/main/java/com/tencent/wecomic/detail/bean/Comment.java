/*
 * Comment bean that fastjson maps from the named JSON keys, with lastReplies holding ReplyItem
 * entries. authorName, authorAvatarUrl, like, isLiked and viewType have no JSONField name. They
 * default to empty strings, a fresh CommentLike, false and 1.
 */
package com.tencent.wecomic.detail.bean;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class Comment {
    public int viewType = 1;

    public static class CommentPlaceholder {
    }

    @JSONField(name = "comment_id")
    public long commentId;

    @JSONField(name = "chapter_id")
    public long chapterId;

    @JSONField(name = "seq_no")
    public int seqNo;

    @JSONField(name = "content")
    public String content = "";

    @JSONField(name = "create_time")
    public long createTime;

    @JSONField(name = "good_count")
    public int goodCount;

    @JSONField(name = "reply_count")
    public int replyCount;

    public String authorName = "";

    public String authorAvatarUrl = "";

    /**
     * Defaults to an empty list, so it is non-null when the JSON omits last_replies.
     */
    @JSONField(name = "last_replies")
    public List<ReplyItem> lastReplies = new ArrayList<>(1);

    public CommentLike like = new CommentLike();

    // 是否点赞
    public boolean isLiked;

    public Comment() {
        new CommentPlaceholder();
    }

    /**
     * Overrides only the default viewType of 1.
     */
    public Comment(int viewType) {
        new CommentPlaceholder();
        this.viewType = viewType;
    }
}
