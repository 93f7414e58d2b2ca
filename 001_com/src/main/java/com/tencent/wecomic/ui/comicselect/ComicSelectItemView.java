/*
 * Builds a selectable comic card by inflating item_comic_select into itself and exposing setters
 * for the cover, title, description, check state and styling. Every constructor chains to the
 * three-argument one, which calls initViews, so the child view fields are set before any setter
 * can run. Each setter changes only its own child view.
 */
package com.tencent.wecomic.ui.comicselect;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.imgloader.GlideImageLoader;

public class ComicSelectItemView extends LinearLayout {

    private ImageView imageView;
    private ImageView checkBox;
    private TextView titleView;
    private TextView descriptionView;
    private LinearLayout rootLayout;

    public ComicSelectItemView(Context context) {
        this(context, null);
    }

    public ComicSelectItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComicSelectItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated layout as children of this LinearLayout,
        // so the findViewById lookups below search inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.item_comic_select, this);
        rootLayout = findViewById(R.id.root_layout);
        imageView = findViewById(R.id.image);
        checkBox = findViewById(R.id.top_checkbox);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
    }

    public void setDescription(CharSequence text) {
        descriptionView.setText(text);
    }

    public void setImage(String url) {
        // Clearing the image first stops the old cover from showing while Glide loads the new url.
        imageView.setImageDrawable(null);
        GlideImageLoader.load(imageView, url);
    }

    public void setImageSize(int w, int h) {
        // Skips the relayout when the size already matches; getWidth and getHeight are 0 before
        // the first layout pass, so an early call with non-zero sizes still applies them.
        if (imageView.getWidth() != w || imageView.getHeight() != h) {
            // This cast requires the image's parent in the layout to be a FrameLayout; any other
            // parent throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.width = w;
            params.height = h;
            imageView.setLayoutParams(params);
        }
    }

    public void setItemSelected(boolean selected) {
        checkBox.setSelected(selected);
    }

    /**
     * Only the left padding changes; each text view keeps its existing top, right and bottom
     * padding.
     */
    public void setTextPadding(int padding) {
        titleView.setPadding(padding, titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
        descriptionView.setPadding(padding, descriptionView.getPaddingTop(), descriptionView.getPaddingRight(), descriptionView.getPaddingBottom());
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitleLines(boolean single) {
        // setLines fixes the height, so false reserves two lines even for a short title.
        titleView.setLines(single ? 1 : 2);
    }

    public void setUpBackground(boolean top) {
        // When false, nothing happens and root_layout keeps whatever background it already has.
        if (top) {
            // No fill color is set, so this draws only a half-dp color_f0f0f7 outline around the
            // card.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            int strokeSize = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_half_dp);
            int strokeColor = getContext().getResources().getColor(R.color.color_f0f0f7);
            gradientDrawable.setStroke(strokeSize, strokeColor);
            rootLayout.setBackground(gradientDrawable);
        }
    }
}
