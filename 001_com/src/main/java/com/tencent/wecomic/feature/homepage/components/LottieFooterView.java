/*
 * Load-more footer for SmartRefreshLayout that switches between two Lottie animations. The loading
 * animation plays when the state reaches Loading, and the done animation plays when a load
 * finishes unsuccessfully. onFinish tells the layout how long to keep the footer before closing:
 * finishDuration for a failed load while more data is expected, zero otherwise. setNoMoreData only
 * records a flag that suppresses the done animation.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.config.Logger;
import com.airbnb.lottie.LottieAnimationView;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.tencent.wecomic.R;

public final class LottieFooterView extends FrameLayout implements RefreshFooter {
    private final String TAG = "LottieFooterView";

    private boolean mNoMoreData;
    private final LottieAnimationView mLoadingLottieView;
    private final LottieAnimationView mLoadDoneLottieView;
    /**
     * Milliseconds returned from onFinish after a failed load; 1000 by default and adjustable
     * through the setter.
     */
    private int finishDuration = 1000;

    public LottieFooterView(Context context) {
        this(context, null);
    }

    public LottieFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LottieFooterView(Context context, AttributeSet attrs, int defStye) {
        super(context, attrs, defStye);
        // Both animation views come from this shared layout and load their image assets from the
        // lt_images folder.
        View.inflate(context, R.layout.common_refresh_header_layout, this);

        View loading = findViewById(R.id.lav_list_loading);
        mLoadingLottieView  = (LottieAnimationView) loading;

        View loadDone = findViewById(R.id.lav_list_load_done);
        mLoadDoneLottieView = (LottieAnimationView) loadDone;

        mLoadingLottieView.setImageAssetsFolder("lt_images/");
        mLoadDoneLottieView.setImageAssetsFolder("lt_images/");
    }

    private final void playLoadingAnimation() {
        // Only one of the two animation views is visible at a time.
        mLoadDoneLottieView.setVisibility(View.INVISIBLE);
        mLoadingLottieView.setVisibility(View.VISIBLE);
        mLoadingLottieView.playAnimation();
    }

    private final void playDoneAnimation() {
        // Skipped while the footer itself is not visible, so the loading animation is left as it
        // was.
        if (getVisibility() == View.VISIBLE) {
            mLoadingLottieView.cancelAnimation();
            mLoadingLottieView.setVisibility(View.INVISIBLE);
            mLoadDoneLottieView.setVisibility(View.VISIBLE);
            mLoadDoneLottieView.playAnimation();
        }
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate style moves the footer together with the content.
        SpinnerStyle spinnerStyle = SpinnerStyle.Translate;
        return spinnerStyle;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Horizontal drag is reported as unsupported, which is why onHorizontalDrag stays empty.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int extendHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(RefreshLayout layout, int height, int maxDragHeight) {
        Logger.log(TAG, "onReleased");
    }

    @Override
    public void onStartAnimator(RefreshLayout layout, int height, int maxDragHeight) {
    }

    /**
     * With no-more-data set, it returns 0 and does not animate. A failed load plays the done
     * animation and returns finishDuration, and a successful load only logs and returns 0.
     */
    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        if (!mNoMoreData) {
            if (!success) {
                Logger.log(TAG, "onFinish faid");
                playDoneAnimation();
                return finishDuration;
            }

            Logger.log(TAG, "onFinish success");
        }
        return 0;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // Only ReleaseToLoad, which logs, and Loading, which starts the loading animation, are
        // handled; every other state is ignored.
        switch (newState) {
            case ReleaseToLoad:
                Logger.log(TAG, "ReleaseToLoad==");
                break;
            case Loading:
                Logger.log(TAG, "LoadReleased==>Loading");
                playLoadingAnimation();
                break;
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        Logger.log(TAG, "setNoMoreData");
        if (mNoMoreData != noMoreData) {
            mNoMoreData = noMoreData;
        }
        return true;
    }

    @Override
    public void setPrimaryColors(int... colors) {
    }

    public final int getFinishDuration() {
        return finishDuration;
    }

    public final void setFinishDuration(int finishDuration) {
        this.finishDuration = finishDuration;
    }
}
