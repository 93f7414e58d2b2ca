/*
 * An episode label whose drawable state carries custom state attributes, one per boolean flag, so
 * selector drawables and colour lists can style it by download, lock, purchase and similar status.
 * Initial flags come from the EpisodeTextView styleable attributes. Each setter changes one flag
 * and refreshes the drawable state only when the value really changes. onCreateDrawableState
 * merges the single-state array of every flag that is set.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tencent.wecomic.R;

public class EpisodeTextView extends AppCompatTextView {
    /**
     * Each array holds one state attribute, so mergeDrawableStates can append it to the view's
     * state.
     */
    private static final int[] downloadingStateSet = new int[]{R.attr.state_downloading};
    private static final int[] checkedStateSet = new int[]{R.attr.state_download_episode_checked};
    private static final int[] lockedStateSet = new int[]{R.attr.state_download_episode_locked};
    private static final int[] downloadedStateSet = new int[]{R.attr.state_download_episode_done};
    private static final int[] moreStateSet = new int[]{R.attr.state_more};
    private static final int[] vipStateSet = new int[]{R.attr.state_is_vip};
    private static final int[] purchasedStateSet = new int[]{R.attr.state_is_purchased};
    private static final int[] disallowDownloadStateSet = new int[]{R.attr.state_disallow_download};
    private boolean checked;
    private boolean hasDownloaded;
    private boolean isDownloading;
    private boolean locked;
    private boolean isMore;
    private boolean vip;
    private boolean purchased;
    private boolean disallowDownload;

    public EpisodeTextView(Context context) {
        this(context, null, 0);
    }

    public boolean isDisallowDownload() {
        return disallowDownload;
    }

    public boolean hasDownloadedState() {
        return hasDownloaded;
    }

    public boolean isDownloadingState() {
        return isDownloading;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean isVip() {
        return vip;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are reserved past what super needs, because mergeDrawableStates writes each
        // flag's state into the free tail of the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + R.styleable.EpisodeTextView.length);

        // Any combination of flags can be active at once; a selector picks its first item whose
        // states are all present.
        if (checked) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }

        if (locked) {
            mergeDrawableStates(drawableState, lockedStateSet);
        }

        if (hasDownloaded) {
            mergeDrawableStates(drawableState, downloadedStateSet);
        }

        if (isDownloading) {
            mergeDrawableStates(drawableState, downloadingStateSet);
        }

        if (isMore) {
            mergeDrawableStates(drawableState, moreStateSet);
        }

        if (vip) {
            mergeDrawableStates(drawableState, vipStateSet);
        }

        if (purchased) {
            mergeDrawableStates(drawableState, purchasedStateSet);
        }

        if (disallowDownload) {
            mergeDrawableStates(drawableState, disallowDownloadStateSet);
        }

        return drawableState;
    }

    public void setChecked(boolean checked) {
        // Same pattern in every setter: an unchanged value returns early, so the drawable state is
        // not rebuilt for nothing.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    public void setDisallowDownload(boolean disallowDownload) {
        if (this.disallowDownload != disallowDownload) {
            this.disallowDownload = disallowDownload;
            refreshDrawableState();
        }
    }

    public void setHasDownloaded(boolean hasDownloaded) {
        if (this.hasDownloaded != hasDownloaded) {
            this.hasDownloaded = hasDownloaded;
            refreshDrawableState();
        }
    }

    public void setIsDownloading(boolean isDownloading) {
        if (this.isDownloading != isDownloading) {
            this.isDownloading = isDownloading;
            refreshDrawableState();
        }
    }

    public void setIsMore(boolean isMore) {
        if (this.isMore != isMore) {
            this.isMore = isMore;
            refreshDrawableState();
        }
    }

    public void setLocked(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
            refreshDrawableState();
        }
    }

    public void setPurchased(boolean purchased) {
        if (this.purchased != purchased) {
            this.purchased = purchased;
            refreshDrawableState();
        }
    }

    public void setVip(boolean vip) {
        if (this.vip != vip) {
            this.vip = vip;
            refreshDrawableState();
        }
    }

    public EpisodeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpisodeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The numeric indices are positions in R.styleable.EpisodeTextView; any attribute that is
        // absent reads as false.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EpisodeTextView);
        checked = a.getBoolean(1, false);
        hasDownloaded = a.getBoolean(2, false);
        isDownloading = a.getBoolean(4, false);
        locked = a.getBoolean(3, false);
        isMore = a.getBoolean(7, false);
        vip = a.getBoolean(6, false);
        isMore = a.getBoolean(5, false);
        disallowDownload = a.getBoolean(0, false);
        // Returns the TypedArray to its pool, so it must not be read after this call.
        a.recycle();
    }
}
