/*
 * Shows a fast-pass label followed by a chapter-count text in one TextView. The label is colored
 * with the app's main yellow and the count with the view's current default text color.
 */
package com.tencent.wecomic.me.coin.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tencent.wecomic.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FastPassChpsTextView extends AppCompatTextView {
    public FastPassChpsTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Concatenates the two strings and sets one span over each part: the first covers [0, label
     * length), and the second starts where the first ends and runs to the total length. For
     * example, a 9-character label and a 7-character count give spans 0–9 and 9–16. The count
     * color is read from getTextColors at call time, so changing the text color later does not
     * recolor text already set.
     */
    public final void setCounts(int count) {
        String fastPassText = getResources().getString(R.string.fast_pass);
        int color = getResources().getColor(R.color.app_main_color_yellow);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        ColorStateList textColors = getTextColors();
        ForegroundColorSpan chpsColorSpan = new ForegroundColorSpan(textColors.getDefaultColor());
        String chpsText = getResources().getString(R.string.chps, Integer.valueOf(count));
        String text = fastPassText + chpsText;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(foregroundColorSpan, 0, fastPassText.length(), 34);
        spannableStringBuilder.setSpan(chpsColorSpan, fastPassText.length(), fastPassText.length() + chpsText.length(), 34);
        setText(spannableStringBuilder);
    }

    /**
     * Each set bit in mask replaces an argument with its default: bit 2 makes attributeSet null,
     * and bit 4 makes defStyleAttr 0.
     */
    public FastPassChpsTextView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    /**
     * Passes mask 4, so defStyleAttr becomes 0 and the given attributeSet is kept.
     */
    public FastPassChpsTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }
}
