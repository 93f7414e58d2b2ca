/*
 * Spannable builder whose three-argument append puts the span on exactly the appended text.
 */
package com.tencent.wecomic.fragments;

import android.text.SpannableStringBuilder;

public class SpanAppendBuilder extends SpannableStringBuilder {
    @Override
    public SpannableStringBuilder append(CharSequence text, Object what, int flags) {
        // Records the length before appending, so the span covers only the new characters.
        int start = length();
        append(text);
        setSpan(what, start, length(), flags);
        return this;
    }
}
