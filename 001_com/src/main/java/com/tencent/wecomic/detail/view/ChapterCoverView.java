/*
 * Composite cover tile that inflates a layout holding a cover image, a lock icon, an unlocked
 * icon, a gray overlay and two text labels, and exposes each as a public final field. The
 * constructor hides every overlay, so a new tile shows only the cover. Callers then load the image
 * with loadCover and reveal overlays through setExtraOther and setLocked, or by changing the
 * public views directly.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.R;

public class ChapterCoverView extends FrameLayout {

    public final GlideImageView coverImage;
    public final ImageView lockImage;
    public final ImageView unlockedImage;
    public final View grayLayer;
    public final TextView fastPassText;
    public final TextView extraOtherText;

    public ChapterCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inflate attaches the layout under this FrameLayout, so the findViewById lookups below
        // must come after it or they would find nothing.
        inflate(context, R.layout.view_lockable_cover_layout, this);
        this.coverImage = findViewById(R.id.iv_lockable_cover_image);
        this.lockImage = findViewById(R.id.iv_lockable_cover_lock_image);
        this.unlockedImage = findViewById(R.id.iv_cover_unlocked);
        this.grayLayer = findViewById(R.id.view_gray_layer);
        this.fastPassText = findViewById(R.id.tv_cover_fast_pass);
        this.extraOtherText = findViewById(R.id.tv_cover_extra_other);

        // Overlays start INVISIBLE rather than GONE, so they keep their layout space and showing
        // them later does not shift the cover.
        fastPassText.setVisibility(View.INVISIBLE);
        extraOtherText.setVisibility(View.INVISIBLE);
        lockImage.setVisibility(View.INVISIBLE);
        unlockedImage.setVisibility(View.INVISIBLE);
        grayLayer.setVisibility(View.INVISIBLE);
    }

    public void loadCover(String imageUrl) {
        coverImage.loadImage(imageUrl);
    }

    /**
     * Makes the label visible on every call; nothing in this class hides it again, so it stays
     * shown until a caller changes its visibility.
     */
    public void setExtraOther(String text) {
        extraOtherText.setVisibility(View.VISIBLE);
        extraOtherText.setText(text);
    }

    /**
     * Locking shows the gray overlay and the lock icon with the locked drawable; unlocking hides
     * both and leaves unlockedImage as it was.
     */
    public void setLocked(boolean toLock) {
        if (toLock) {
            grayLayer.setVisibility(View.VISIBLE);
            lockImage.setVisibility(View.VISIBLE);
            lockImage.setImageResource(R.drawable.ic_locked);
        } else {
            grayLayer.setVisibility(View.INVISIBLE);
            lockImage.setVisibility(View.INVISIBLE);
        }
    }
}
