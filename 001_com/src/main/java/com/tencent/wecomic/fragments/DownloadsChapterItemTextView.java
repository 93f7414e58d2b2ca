/*
 * A text view that keeps three flags (checked, downloaded, locked), reads their starting values
 * from XML attributes, and shows each as a custom drawable state so state-list drawables or colors
 * can react to it. Each setter stores a changed flag and calls refreshDrawableState, which leads
 * to onCreateDrawableState merging the matching state arrays.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.tencent.wecomic.R;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Supports the states checked, done and locked.
 */

public class DownloadsChapterItemTextView extends AppCompatTextView {

    public DownloadsChapterItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadsChapterItemTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Load attributes: index 0 = checked, 1 = done, 2 = locked
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.DownloadsChapterItemTextView);

        // Each flag is false when its attribute is absent from the XML.
        checked = a.getBoolean(0, false);
        hasDownloaded = a.getBoolean(1, false);
        locked = a.getBoolean(2, false);

        // recycle

        a.recycle();

        // The fields already hold these values, so these calls find no change and do not refresh.
        setChecked(checked);
        setHasDownloaded(hasDownloaded);
        setLocked(locked);
    }

    public boolean getHasDownloaded() {
        return hasDownloaded;
    }

    public boolean getLocked() {
        return locked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot per styleable entry, so mergeDrawableStates has room when every flag is
        // set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + R.styleable.DownloadsChapterItemTextView.length);

        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        if (locked) {
            mergeDrawableStates(drawableState, LOCKED_STATE);
        }
        if (hasDownloaded) {
            mergeDrawableStates(drawableState, DONE_STATE);
        }

        return drawableState;
    }

    /**
     * Refreshes only on a real change, so setting an equal value does no work.
     */
    public void setChecked(boolean newValue) {
        if (checked != newValue) {
            checked = newValue;
            refreshDrawableState();
        }
    }

    public void setHasDownloaded(boolean newValue) {
        if (hasDownloaded != newValue) {
            hasDownloaded = newValue;
            refreshDrawableState();
        }
    }

    public void setLocked(boolean newValue) {
        if (locked != newValue) {
            locked = newValue;
            refreshDrawableState();
        }
    }

    private boolean checked;
    private boolean hasDownloaded;
    private boolean locked;

    /**
     * Single-element arrays, as mergeDrawableStates takes an array of state attributes.
     */
    private static final int[] CHECKED_STATE = {R.attr.state_download_episode_checked};
    private static final int[] DONE_STATE = {R.attr.state_download_episode_done};
    private static final int[] LOCKED_STATE = {R.attr.state_download_episode_locked};
}
