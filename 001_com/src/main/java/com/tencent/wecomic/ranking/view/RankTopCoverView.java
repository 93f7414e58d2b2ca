/*
 * A collapsing-toolbar header that inflates view_rank_top_cover_view into itself, keeps its
 * recent-update text view, and uses a cover image as its own background. loadCover fetches the
 * image with Glide into a custom target that sets whichever drawable arrives, the loaded image or
 * the gray error drawable, as the background. showDefaultCover sets that same gray drawable
 * directly, and setUpdateDate writes into the kept text view.
 */
package com.tencent.wecomic.ranking.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.tencent.wecomic.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RankTopCoverView extends CollapsingToolbarLayout {
    private TextView updateDateView;

    public RankTopCoverView(Context context, AttributeSet attrs) {
        // Mask 4 keeps attrs and defaults defStyleAttr to 0.
        this(context, attrs, 0, 4, null);
    }

    // Fills in the default arguments selected by mask.
    public RankTopCoverView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public RankTopCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // Inflating with this as parent attaches the layout's views as children, which is why
        // findViewById on this view finds tv_recent_update.
        View.inflate(context, R.layout.view_rank_top_cover_view, this);
        View findViewById = findViewById(R.id.tv_recent_update);
        // Throws if the layout lacks that id, so the problem surfaces at construction rather than
        // later in setUpdateDate.
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tv_recent_update)");
        updateDateView = (TextView) findViewById;
    }

    public final void loadCover(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Glide.with(getContext())
                .load(url)
                .error(R.drawable.default_image_downloading_gray)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // errorDrawable is the one given to error(...) above, so a failed load
                        // shows the same gray image as showDefaultCover.
                        setBackground(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Intrinsics.checkNotNullParameter(resource, "resource");
                        setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void showDefaultCover() {
        setBackground(getResources().getDrawable(R.drawable.default_image_downloading_gray));
    }

    public final void setUpdateDate(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        updateDateView.setText(text);
    }
}
