/*
 * Builds a two-state switch from a frame that holds exactly one thumb view. It swaps the frame's
 * background between an off and an on drawable and slides the thumb between the initial edge and
 * the opposite one. Callers set the backgrounds, edge and initial state, add the thumb, then call
 * applyCheckedState to pin the thumb to that edge by gravity and match the background. Each
 * toggleWithAnimation then plays a lazily built translate animation that stays applied after it
 * ends, flips checked and notifies the listener. The animations read the view sizes once, when
 * first built, so they need a laid-out view with a nonzero width or height.
 */
package com.tencent.wecomic.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;

public class SettingsSwitch extends FrameLayout {
    /**
     * Index 0 holds the off drawable and index 1 the on drawable; a value of 0 or less leaves the
     * background as it is.
     */
    private int[] backgroundResIds;
    /**
     * The single child, captured by every addView overload here; it must be added before
     * applyCheckedState or any toggle.
     */
    private View thumbView;
    private StateChangeListener stateChangeListener;
    /**
     * checked is the live state, while initialChecked is the state that the thumb's laid-out
     * position stands for; toggleWithAnimation compares the two to pick a direction.
     */
    private boolean checked;
    private boolean initialChecked;
    // 1 = start, 2 = end, 3 = top, 4 = bottom
    private int initialEdge = 1;
    /**
     * Built once on first use and then reused, so the sizes measured at that moment stay in effect
     * even if the view is resized later.
     */
    private Animation showAnimation;
    private Animation hideAnimation;
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public SettingsSwitch(Context context) {
        super(context);
        initBackgroundIds();
    }

    public SettingsSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackgroundIds();
    }

    public SettingsSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackgroundIds();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int[] ignored) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBackgroundIds();
    }

    /**
     * Both slots start at 0, which applyCheckedState and toggleWithAnimation treat as no drawable.
     */
    private void initBackgroundIds() {
        backgroundResIds = new int[2];
    }

    /**
     * Moves the thumb from its laid-out edge toward the opposite one. The factor is the free space
     * as a fraction of the switch: with a width of 100 and a thumb of 40 it is 0.6, so the thumb
     * shifts 60 pixels, exactly the room beside it. The end and bottom cases use the negative
     * factor to move the other way.
     */
    private void createShowAnimation() {
        if (showAnimation == null) {
            if (initialEdge == 1) {
                int parentWidth = getWidth();
                float translateXFactor = (float) (parentWidth - thumbView.getWidth()) / parentWidth;
                showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, translateXFactor,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f);
            } else if (initialEdge == 2) {
                int parentWidth = getWidth();
                float translateXFactor = (float) -(parentWidth - thumbView.getWidth()) / parentWidth;
                showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, translateXFactor,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f);
            } else if (initialEdge == 3) {
                int parentHeight = getHeight();
                float translateYFactor = (float) (parentHeight - thumbView.getHeight()) / parentHeight;
                showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, translateYFactor);
            } else {
                int parentHeight = getHeight();
                float translateYFactor = (float) -(parentHeight - thumbView.getHeight()) / parentHeight;
                showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, translateYFactor);
            }
            showAnimation.setDuration(400);
            // Fill-after keeps the thumb drawn at the end position, because a view animation does
            // not change the thumb's layout.
            showAnimation.setFillAfter(true);
            showAnimation.setAnimationListener(animationListener);
        }
    }

    /**
     * Mirrors the show animation: it starts at the opposite edge and returns the thumb to its
     * laid-out position.
     */
    private void createHideAnimation() {
        if (hideAnimation == null) {
            if (initialEdge == 1) {
                int parentWidth = getWidth();
                float translateXFactor = (float) (parentWidth - thumbView.getWidth()) / parentWidth;
                hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, translateXFactor,
                        Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f);
            } else if (initialEdge == 2) {
                int parentWidth = getWidth();
                float translateXFactor = (float) -(parentWidth - thumbView.getWidth()) / parentWidth;
                hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, translateXFactor,
                        Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f);
            } else if (initialEdge == 3) {
                int parentHeight = getHeight();
                float translateYFactor = (float) (parentHeight - thumbView.getHeight()) / parentHeight;
                hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_PARENT, translateYFactor,
                        Animation.RELATIVE_TO_PARENT, 0f);
            } else {
                int parentHeight = getHeight();
                float translateYFactor = (float) -(parentHeight - thumbView.getHeight()) / parentHeight;
                hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_PARENT, translateYFactor,
                        Animation.RELATIVE_TO_PARENT, 0f);
            }
            hideAnimation.setDuration(400);
            hideAnimation.setFillAfter(true);
            hideAnimation.setAnimationListener(animationListener);
        }
    }

    /**
     * Only stores the ids; the background changes on the next applyCheckedState or toggle.
     */
    public void setOnOffBackgrounds(@DrawableRes final int onRes, @DrawableRes final int offRes) {
        this.backgroundResIds[0] = offRes;
        this.backgroundResIds[1] = onRes;
    }

    public boolean isChecked() {
        return checked;
    }

    @Deprecated
    public void toggle() {
        toggleWithAnimation(true);
    }

    public void setInitialEdge(final int edge) {
        // The edge takes effect at the next applyCheckedState and in animations not yet built.
        if (edge > 4 || edge < 1) {
            throw new IllegalArgumentException("Must be one" +
                    " of EDGE_START, EDGE_END, EDGE_TOP, EDGE_BOTTOM");
        } else {
            initialEdge = edge;
        }
    }

    public void setInitialSwitchState(final boolean isChecked) {
        this.initialChecked = isChecked;
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    /**
     * Resets checked to the initial state and rests the thumb at initialEdge by clearing the
     * opposite gravity flag and setting the wanted one, keeping the other axis; edge 4, for
     * example, swaps TOP for BOTTOM while a horizontal centre stays. The thumb's params must be
     * FrameLayout ones, and the listener is not called.
     */
    public void applyCheckedState() {
        checked = initialChecked;
        if (checked) {
            if (backgroundResIds[1] > 0) {
                setBackgroundResource(backgroundResIds[1]);
            }
        } else {
            if (backgroundResIds[0] > 0) {
                setBackgroundResource(backgroundResIds[0]);
            }
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
        if (initialEdge == 1) {
            params.gravity = (params.gravity & ~Gravity.END) | Gravity.START;
        } else if (initialEdge == 2) {
            params.gravity = (params.gravity & ~Gravity.START) | Gravity.END;
        } else if (initialEdge == 3) {
            params.gravity = (params.gravity & ~Gravity.BOTTOM) | Gravity.TOP;
        } else if (initialEdge == 4) {
            params.gravity = (params.gravity & ~Gravity.TOP) | Gravity.BOTTOM;
        }
        thumbView.setLayoutParams(params);
    }

    @Override
    public void addView(View child) {
        // Each overload rejects a second child, so the thumb is always child 0.
        if (getChildCount() > 0) {
            throw new IllegalStateException("HoroSwitcher should only have one child");
        } else {
            super.addView(child);
            thumbView = getChildAt(0);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("HoroSwitcher should only have one child");
        } else {
            super.addView(child, index);
            thumbView = getChildAt(0);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("HoroSwitcher should only have one child");
        } else {
            super.addView(child, params);
            thumbView = getChildAt(0);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("HoroSwitcher should only have one child");
        } else {
            super.addView(child, width, height);
            thumbView = getChildAt(0);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("HoroSwitcher should only have one child");
        } else {
            super.addView(child, index, params);
            thumbView = getChildAt(0);
        }
    }

    public void toggleWithAnimation(boolean fromUser) {
        // While checked equals initialChecked the thumb sits at its laid-out edge, so it slides
        // away; otherwise it slides back. With initialChecked false, the first toggle plays show
        // and sets checked to true, and the second plays hide.
        if (checked == initialChecked) {
            createShowAnimation();
            thumbView.startAnimation(showAnimation);
        } else {
            createHideAnimation();
            thumbView.startAnimation(hideAnimation);
        }

        // The background is chosen from the state before the flip: a switch being turned off gets
        // the off drawable and one being turned on gets the on drawable.
        if (checked && backgroundResIds[0] > 0) {
            setBackgroundResource(backgroundResIds[0]);
        } else if (!checked && backgroundResIds[1] > 0) {
            setBackgroundResource(backgroundResIds[1]);
        }
        checked = !checked;

        // Both callbacks receive the new state; only onStateChanged learns whether the user caused
        // it.
        if (stateChangeListener != null) {
            stateChangeListener.onSwitched(checked);
            stateChangeListener.onStateChanged(checked, fromUser);
        }
    }

    /**
     * Both methods have empty defaults, so a subclass overrides just the one it needs;
     * toggleWithAnimation calls onSwitched first.
     */
    public static abstract class StateChangeListener {
        @Deprecated
        public void onSwitched(boolean turnedOn) {
        }

        public void onStateChanged(boolean turnedOn, boolean fromUser) {
        }
    }
}
