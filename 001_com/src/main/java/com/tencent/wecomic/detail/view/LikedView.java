/*
 * Text view that shows a like icon to the left of its text, switching between a liked and a
 * not-liked drawable through setLiked.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tencent.wecomic.R;

public class LikedView extends AppCompatTextView {

    private Drawable likedIcon;
    private Drawable notLikedIcon;

    public LikedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.likedIcon = this.getResources().getDrawable(R.drawable.ic_comment_liked);
        this.notLikedIcon = this.getResources().getDrawable(R.drawable.ic_comment_not_liked);

        // setCompoundDrawables draws with each drawable's current bounds, so the bounds are set
        // once here to the intrinsic size; without this the icons would have empty bounds.
        this.likedIcon.setBounds(0, 0,
                likedIcon.getIntrinsicWidth(), likedIcon.getIntrinsicHeight());
        this.notLikedIcon.setBounds(0, 0,
                notLikedIcon.getIntrinsicWidth(), notLikedIcon.getIntrinsicHeight());
    }

    public void setLiked(boolean isLiked) {
        if (isLiked) {
            setCompoundDrawables(likedIcon, null, null, null);
        } else {
            setCompoundDrawables(notLikedIcon, null, null, null);
        }
    }
}
