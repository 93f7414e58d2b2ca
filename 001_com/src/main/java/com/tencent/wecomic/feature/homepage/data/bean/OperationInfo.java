/*
 * Parses a comic's badge data and applies it to a card's views: a tag label, a bottom text line
 * and an optional container around that line. setUpOperationInfo uses the type to pick which of
 * the two texts to show, fills it from string resources and hides the other. Because every type
 * sets the visibility of each view, one card view can be rebound to any type.
 */
package com.tencent.wecomic.feature.homepage.data.bean;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.tencent.wecomic.R;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class OperationInfo {

    @JSONField(name = "type")
    public int type;

    @JSONField(name = "des")
    public String desText;

    /**
     * Hides everything; the container may be null for layouts without one.
     */
    private void hideView(TextView textView, View bottomText, View bottomContainer) {
        textView.setVisibility(View.GONE);
        bottomText.setVisibility(View.GONE);
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 0 is the int default, so a missing or zero type counts as no badge.
     */
    public boolean isInValid() {
        return this.type == 0;
    }

    /**
     * Types 1 and 2 show the bottom line with the clock icon, 4 and 5 show the bottom line without
     * an icon, and 3 and 6 show the tag only. Type 0 and any other type hide all views. Types 2
     * and 4 pass desText as the format argument of their string.
     */
    public void setUpOperationInfo(TextView tagText, TextView bottomText, View bottomInfoContainer) {
        if (this.isInValid()) {
            hideView(tagText, bottomText, bottomInfoContainer);
        } else {
            switch (this.type) {
                case 1:
                    showBottomInfoView(bottomText, bottomInfoContainer, tagText, bottomText.getContext().getResources().getString(R.string.comic_extra_free), bottomText
                            .getContext().getResources().getDrawable(R.drawable.ic_time_white));
                    break;
                case 2:
                    showBottomInfoView(bottomText, bottomInfoContainer, tagText, bottomText.getContext().getResources().getString(R.string.comic_extra_discount, desText),
                            bottomText.getContext().getResources().getDrawable(R.drawable.ic_time_white));
                    break;
                case 3:
                    showTagView(tagText, bottomText, bottomInfoContainer, tagText.getContext().getResources().getString(R.string.comic_extra_new));
                    break;
                case 4:
                    showBottomInfoView(bottomText, bottomInfoContainer, tagText, bottomText.getContext().getResources().getString(R.string.comic_extra_crazy_update, desText), null);
                    break;
                case 5:
                    showBottomInfoView(bottomText, bottomInfoContainer, tagText, bottomText.getContext().getResources().getString(R.string.comic_extra_more_update_to_come), null);
                    break;
                case 6:
                    showTagView(tagText, bottomText, bottomInfoContainer, tagText.getContext().getResources().getString(R.string.comic_extra_update));
                    break;
                default:
                    hideView(tagText, bottomText, bottomInfoContainer);
                    break;
            }
        }
    }

    private void showBottomInfoView(TextView bottomText, View bottomInfoContainer, TextView textView, String text, Drawable compoundDrawable) {
        bottomText.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        bottomText.setText(text);
        // Passing null, as types 4 and 5 do, clears any start icon left on a reused view.
        bottomText.setCompoundDrawablesRelativeWithIntrinsicBounds(compoundDrawable, null, null, null);
        if (bottomInfoContainer != null) {
            bottomInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the tag view first, unlike showBottomInfoView, which takes the bottom text first and
     * the tag third.
     */
    private void showTagView(TextView textView, TextView bottomText, View bottomInfoContainer, String text) {
        textView.setVisibility(View.VISIBLE);
        bottomText.setVisibility(View.GONE);
        textView.setText(text);
        if (bottomInfoContainer != null) {
            bottomInfoContainer.setVisibility(View.GONE);
        }
    }
}
