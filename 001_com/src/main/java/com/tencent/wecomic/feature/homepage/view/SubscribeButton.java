/*
 * A button-like frame that shows one of four looks chosen by an int state. Subscribe, unsubscribe
 * and read-now each show a centered text label, while loading shows a small Lottie animation in
 * place of the text. The constructor stacks a full-size text view and a 20 by 4 dp animation view,
 * both centered. setState switches their visibility, the text, the text color and the frame's
 * background. Passing the current state again does nothing, and unknown values are stored without
 * changing the display.
 */
package com.tencent.wecomic.feature.homepage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.tencent.wecomic.R;
import com.tencent.wecomic.util2.ScreenUtils;

public final class SubscribeButton extends FrameLayout {
    public static final Companion Companion = new Companion();
    /**
     * These values are passed to setState. Loading, read-now and subscribe share one background
     * color resource, while unsubscribe uses another background and grey text.
     */
    public static final int STATE_LOADING = 3;
    public static final int STATE_READ_NOW = 2;
    public static final int STATE_SUBSCRIBE = 0;
    public static final int STATE_UNSUBSCRIBE = 1;

    private AppCompatTextView mTextView;
    private LottieAnimationView mLottieView;
    /**
     * -1 matches none of the constants, so the first setState call with any of them applies its
     * look.
     */
    private int mState = -1;

    public SubscribeButton(Context context) {
        this(context, null, 0);
    }

    public SubscribeButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public SubscribeButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The label is given the same AttributeSet, so TextView attributes from the layout XML
        // also reach it. The animation view below gets the same set.
        mTextView = new AppCompatTextView(context, attributeSet);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(-1, -1);
        layoutParams.gravity = Gravity.CENTER;
        // The label is not clickable, so taps are left to the frame, which is where click
        // listeners attach.
        mTextView.setClickable(false);
        mTextView.setBackground(null);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setMaxLines(1);
        addView(mTextView, layoutParams);

        mLottieView = new LottieAnimationView(context, attributeSet);
        // Starts hidden; only the loading state makes it visible.
        mLottieView.setVisibility(View.INVISIBLE);
        LayoutParams layoutParams2 = new LayoutParams(ScreenUtils.dpToPx(20.0F), ScreenUtils.dpToPx(4.0F));
        layoutParams2.gravity = Gravity.CENTER;
        mLottieView.setAnimation(R.raw.subscribe_lottie_animation);
        mLottieView.setBackground(null);
        addView(mLottieView, layoutParams2);
    }

    public final int getState() {
        return this.mState;
    }

    public final void setState(int state) {
        // Repeating the current state skips all work, so the animation is not restarted and the
        // text is not reloaded.
        if (mState != state) {
            mState = state;
            switch (state) {
                case STATE_LOADING:
                    mLottieView.setVisibility(View.VISIBLE);
                    mTextView.setVisibility(View.INVISIBLE);
                    // The animation is started only on entering loading. The other branches only
                    // hide the view.
                    mLottieView.playAnimation();
                    setBackground(getResources().getDrawable(R.color.color_ff8c75));
                    break;
                case STATE_READ_NOW:
                    mLottieView.setVisibility(View.INVISIBLE);
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(getResources().getString(R.string.to_read_now));
                    mTextView.setTextColor(getResources().getColor(R.color.color_white));
                    setBackground(getResources().getDrawable(R.color.color_ff8c75));
                    break;
                case STATE_SUBSCRIBE:
                    mLottieView.setVisibility(View.INVISIBLE);
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.subscribe);
                    mTextView.setTextColor(getResources().getColor(R.color.color_white));
                    setBackground(getResources().getDrawable(R.color.color_ff8c75));
                    break;
                case STATE_UNSUBSCRIBE:
                    mLottieView.setVisibility(View.INVISIBLE);
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.unsubscribe);
                    mTextView.setTextColor(getResources().getColor(R.color.app_main_text_color_grey));
                    setBackground(getResources().getDrawable(R.color.color_F0F0F0));
                    break;
                // An unknown value has already overwritten mState, so getState returns it even
                // though nothing visible changed.
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Companion {
        private Companion() {
        }
    }
}
