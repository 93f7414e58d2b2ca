/*
 * Horizontal row of "#tag" labels. addTag creates a styled text view for the next position on
 * first use, caches it in a SparseArray keyed by position, and appends it to the layout.
 * removeAllTags detaches all views and resets the position, so later addTag calls reuse the cached
 * views in the same order. getSize counts the cached views, not the views currently shown.
 */
package com.tencent.wecomic.feature.homepage.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.tencent.wecomic.R;
import com.tencent.wecomic.util2.ScreenUtils;

public final class ComicTagsLayout extends LinearLayoutCompat {
    /**
     * Used only as the initial capacity of the cache. addTag does not stop adding after three
     * tags.
     */
    private static final int MAX_SIZE = 3;
    public static final Companion Companion = new Companion();

    /**
     * Position of the next tag. It increases by one per added tag and is reset to 0 only by
     * removeAllTags.
     */
    private int mTagIndex;
    // tag views are kept by position and reused after removeAllTags()
    private SparseArray<TextView> mCacheView;

    public ComicTagsLayout(Context context) {
        this(context, null, 0);
    }

    public ComicTagsLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @SuppressWarnings({"WeakerAccess", "DefaultLocale"})
    public ComicTagsLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    @SuppressLint("SetTextI18n")
    public final void addTag(String tag) {
        // Null or empty tags are skipped and do not use up a position.
        if (TextUtils.isEmpty(tag)) return;
        if (mCacheView == null) {
            mCacheView = new SparseArray<>(MAX_SIZE);
        }
        SparseArray<TextView> textViews = mCacheView;
        TextView textView = textViews.get(mTagIndex);
        if (textView == null) {
            textView = new AppCompatTextView(getContext());
            // -2 is WRAP_CONTENT for both width and height.
            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(-2,
                    -2);
            // Only tags after the first get an 8 dp start gap. The margin is fixed when the view
            // is created, so a cached view keeps the gap that belongs to its position.
            if (mTagIndex > 0) {
                layoutParams.setMarginStart(ScreenUtils.dpToPx(8.0F));
            }
            textView.setBackground(getResources().getDrawable(R.drawable.shape_home_new_comics_appointment_tags_bg));
            textView.setTextSize(13);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setPadding(ScreenUtils.dpToPx(5.0F), ScreenUtils.dpToPx(1.0F), ScreenUtils.dpToPx(5.0F),
                    ScreenUtils.dpToPx(1.0F));
            textView.setTextColor(Color.WHITE);
            textView.setLayoutParams(layoutParams);
            SparseArray<TextView> textViews2 = mCacheView;
            textViews2.put(mTagIndex, textView);
        }
        // The char plus a String concatenates into a String, so "action" is shown as "#action".
        textView.setText('#' + tag);
        // A cached position can only be reused after removeAllTags. addView rejects a view that
        // already has a parent, and without the reset mTagIndex keeps growing.
        addView(textView);
        mTagIndex++;
    }

    /**
     * Counts the views ever cached. For example, adding three tags, clearing, and then adding one
     * tag still returns 3.
     */
    public final int getSize() {
        if (mCacheView == null) {
            return 0;
        }
        SparseArray<TextView> sparseArray = mCacheView;
        return sparseArray.size();
    }

    public final void removeAllTags() {
        removeAllViews();
        mTagIndex = 0;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Companion {
        private Companion() {
        }
    }
}
