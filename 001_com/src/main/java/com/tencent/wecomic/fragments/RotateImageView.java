/*
 * An image view with a small state machine: 1 shows it still, 2 shows it spinning endlessly around
 * its centre, and 3 hides it. Each of these states clears any running animation first, and
 * setState ignores a repeat of the current state.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

public class RotateImageView extends AppCompatImageView {
    private RotateAnimation rotateAnimation;
    private long duration;
    private int state;

    public RotateImageView(Context context) {
        this(context, null);
    }

    {
        // Default spin period in milliseconds, applied when the animation is first built.
        duration = 1500L;
    }

    private void ensureAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(duration);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            // -1 is Animation.INFINITE, so the view spins until the animation is cleared.
            rotateAnimation.setRepeatCount(-1);
        }
    }

    public int getState() {
        return state;
    }

    public void setDuration(long duration) {
        // Affects only an animation not yet built; once ensureAnimation has created it, a new
        // duration is not applied to it.
        this.duration = duration;
    }

    public void setState(int newState) {
        if (newState == state) {
            return;
        }

        if (newState == 1/* Static */) {
            super.setVisibility(VISIBLE);
            this.clearAnimation();
        } else if (newState == 2/* Rotating */) {
            super.setVisibility(VISIBLE);
            this.clearAnimation();
            ensureAnimation();
            this.startAnimation(rotateAnimation);
        } else if (newState == 3/* Invisible */) {
            super.setVisibility(INVISIBLE);
            this.clearAnimation();
        }

        // Any other value is stored as the state without changing visibility or animation.
        state = newState;
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
