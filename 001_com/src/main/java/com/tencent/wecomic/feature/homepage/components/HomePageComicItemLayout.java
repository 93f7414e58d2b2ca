/*
 * Self-inflating comic card view. The constructor chain inflates item_home_page_comic into this
 * LinearLayout and caches its child views. Callers then fill the card through setters for the
 * image, title, description, operation tags, text padding, title line count and border. The image
 * and the bottom info background share one width, which refreshImageViewSize keeps in step.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.feature.homepage.data.bean.OperationInfo;
import com.tencent.wecomic.imgloader.GlideImageLoader;

public class HomePageComicItemLayout extends LinearLayout {
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mDesView;
    private TextView mTopTagView;
    private View mBottomInfoBgView;
    private TextView mBottomInfoView;
    private LinearLayout mRootLayout;

    public HomePageComicItemLayout(Context context) {
        this(context, null);
    }

    public HomePageComicItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePageComicItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Children are looked up once, after inflation, and every setter uses these cached references.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_home_page_comic, this);

        mRootLayout = findViewById(R.id.root_layout);
        mImageView = findViewById(R.id.image);
        mTitleView = findViewById(R.id.title);
        mDesView = findViewById(R.id.description);
        mTopTagView = findViewById(R.id.top_tag);
        mBottomInfoBgView = findViewById(R.id.bottom_info_bg);
        mBottomInfoView = findViewById(R.id.bottom_info);
    }

    /**
     * Layout params change only when the current size differs; before the first layout getWidth()
     * returns 0, so any non-zero size is applied. Both views must sit in a FrameLayout or the
     * casts fail. Only the width is copied to the bottom info background, so it spans the image.
     */
    public void refreshImageViewSize(int width, int height) {
        if (mImageView.getWidth() != width || mImageView.getHeight() != height) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mImageView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            mImageView.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams paramsBottomInfoBg = (FrameLayout.LayoutParams)mBottomInfoBgView.getLayoutParams();
            paramsBottomInfoBg.width = width;
            mBottomInfoBgView.setLayoutParams(paramsBottomInfoBg);
        }
    }

    public void setDescription(CharSequence text) {
        mDesView.setText(text);
    }

    /**
     * With operation info, that object configures the three tag views. Without it, all three are
     * hidden, so a reused card keeps no old tags.
     */
    public void setExtraInfo(OperationInfo operationInfo) {
        if (operationInfo != null) {
            operationInfo.setUpOperationInfo(mTopTagView, mBottomInfoView, mBottomInfoBgView);
        } else {
            mTopTagView.setVisibility(GONE);
            mBottomInfoView.setVisibility(GONE);
            mBottomInfoBgView.setVisibility(GONE);
        }
    }

    public void setImage(String imageUrl) {
        // Cleared first, so the previous picture does not stay on screen while the new one loads.
        mImageView.setImageDrawable(null);
        // 设置image
        GlideImageLoader.load(mImageView, imageUrl);
    }

    /**
     * Only the left padding changes; the other sides keep their current values.
     */
    public void setTextPadding(int hpMargin) {
        mTitleView.setPadding(hpMargin, mTitleView.getPaddingTop(), mTitleView.getPaddingRight(), mTitleView.getPaddingBottom());
        mDesView.setPadding(hpMargin, mDesView.getPaddingTop(), mDesView.getPaddingRight(), mDesView.getPaddingBottom());
    }

    public void setTitle(CharSequence text) {
        mTitleView.setText(text);
    }

    public void setTitleLines(boolean isOneColumn) {
        // One title line for a one-column layout, two otherwise.
        mTitleView.setLines(isOneColumn ? 1 : 2);
    }

    /**
     * Adds a thin rectangular stroke only when asked; passing false leaves any earlier background
     * in place.
     */
    public void setUpBackground(boolean isShowBg) {
        if (isShowBg) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setStroke(getContext().getResources().getDimensionPixelSize(R.dimen.dimen_half_dp),
                    getContext().getResources().getColor(R.color.color_f0f0f7));
            mRootLayout.setBackground(background);
        }
    }
}
