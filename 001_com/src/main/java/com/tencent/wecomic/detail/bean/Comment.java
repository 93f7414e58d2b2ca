package com.tencent.wecomic.detail.bean;

import java.util.ArrayList;
import java.util.List;

import e.a.a.g.b;

public class Comment {
    public int viewType = 1;

    public static class CommentPlaceholder {
    }

    @b(name = "comment_id")
    public long commentId;

    @b(name = "chapter_id")
    public long chapterId;

    @b(name = "seq_no")
    public int seqNo;

    @b(name = "content")
    public String content = "";

    @b(name = "create_time")
    public long createTime;

    @b(name = "good_count")
    public int goodCount;

    @b(name = "reply_count")
    public int replyCount;

    public String authorName = "";

    public String authorAvatarUrl = "";

    @b(name = "last_replies")
    public List<ReplyItem> lastReplies = new ArrayList<>(1);

    public CommentLike like = new CommentLike();

    // 是否点赞
    public boolean isLiked;

    public Comment() {
        // The created instance is discarded; this line only touches the CommentPlaceholder class.
        new CommentPlaceholder();
    }

    public Comment(int viewType) {
        new CommentPlaceholder();
        this.viewType = viewType;
    }
}
