/*
 * Shows a single centred line of bold white 8sp text summarising a comic's promotion, optionally
 * with a small clock icon. The inner AppCompatTextView comes from a Lazy built with TvInfoFactory;
 * the constructor is the first to touch it, so it exists and is attached once construction ends.
 * setupWithComicInfo picks the text and icon from comic.overtInfo.overtType and hides the view for
 * types it does not handle. Both setText overloads change only the text, leaving visibility and
 * icon as they were.
 */
package com.tencent.wecomic.ranking.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.Comic;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class ActivityInfoView extends FrameLayout {
    /**
     * Lazy holder for the one text view added in the constructor; every getMTvInfo call returns
     * that same instance.
     */
    private final Lazy tvInfoDelegate;

    public ActivityInfoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    // Fills in the default arguments selected by mask.
    public ActivityInfoView(Context context, AttributeSet attr, int i, int mask, DefaultConstructorMarker marker) {
        // Bit 2 replaces attr with null and bit 4 replaces i with 0, so mask 6 gives (context,
        // null, 0).
        this(context, (mask & 2) != 0 ? null : attr, (mask & 4) != 0 ? 0 : i);
    }

    public ActivityInfoView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
        Intrinsics.checkNotNullParameter(context, "context");
        tvInfoDelegate = LazyKt.lazy(new TvInfoFactory(context));
        // Width wraps the text while height fills the frame; together with the text's own CENTER
        // gravity this keeps the line in the middle both ways.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        getMTvInfo().setTextColor(0xffffffff);
        getMTvInfo().setTextSize(8.0f);
        getMTvInfo().setMaxLines(1);
        getMTvInfo().setGravity(Gravity.CENTER);
        getMTvInfo().setTypeface(Typeface.DEFAULT_BOLD);
        // This padding separates the clock icon from the text when cases 1 or 2 set an icon.
        getMTvInfo().setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dimen_5dp));
        addView(getMTvInfo(), params);
    }

    private AppCompatTextView getMTvInfo() {
        return (AppCompatTextView) tvInfoDelegate.getValue();
    }

    public void setText(String info) {
        // A null string keeps the previous text rather than clearing it.
        if (info != null) {
            getMTvInfo().setText(info);
        }
    }

    public void setText(int resId) {
        getMTvInfo().setText(resId);
    }

    public void setupWithComicInfo(Comic comic) {
        Intrinsics.checkNotNullParameter(comic, "comic");
        Resources res = getResources();
        // Types 1, 2, 4 and 5 make the view visible. Any other value, 3 included, makes it
        // INVISIBLE, which still keeps its space in the layout.
        switch (comic.overtInfo.overtType) {
            case 1: {
                setVisibility(VISIBLE);
                Drawable drawable = getMTvInfo().getResources().getDrawable(R.drawable.ic_time_white_9dp);
                // Bounds must be set by hand because the setCompoundDrawables calls draw a
                // drawable at its current bounds, and a freshly loaded drawable has empty bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The relative variant puts the icon at the start edge, which is the right side in
                // right-to-left layouts; case 2 instead uses the fixed left edge.
                getMTvInfo().setCompoundDrawablesRelative(drawable, null, null, null);
                getMTvInfo().setText(R.string.comic_extra_free);
                break;
            }
            case 2: {
                setVisibility(VISIBLE);
                Drawable drawable = res.getDrawable(R.drawable.ic_time_white_9dp);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                getMTvInfo().setCompoundDrawables(drawable, null, null, null);
                // comic.overtInfo.discount is the format argument of fmt_comic_extra_discount.
                getMTvInfo().setText(res.getString(R.string.fmt_comic_extra_discount, comic.overtInfo.discount));
                break;
            }
            case 4: {
                setVisibility(VISIBLE);
                getMTvInfo().setCompoundDrawables(null, null, null, null);
                // Type 4 shows text only, with crazyUpdateChpCount as the format argument.
                getMTvInfo().setText(res.getString(R.string.fmt_comic_extra_crazy_update, comic.overtInfo.crazyUpdateChpCount));
                break;
            }
            case 5: {
                setVisibility(VISIBLE);
                getMTvInfo().setCompoundDrawables(null, null, null, null);
                getMTvInfo().setText(R.string.comic_extra_more_update_to_come);
                break;
            }
            default: {
                setVisibility(INVISIBLE);
                break;
            }
        }
    }
}
