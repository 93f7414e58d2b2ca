/*
 * Text button that builds two transition sets, each combining a fade with a slide toward the end
 * edge and targeting the button itself. hideWithAnimation runs the exit set through
 * TransitionManager on the parent, so the switch to INVISIBLE is animated, and then clears the
 * elevation.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

public class FloatingTopButton extends AppCompatTextView {

    private TransitionSet enterTransition;
    private TransitionSet exitTransition;

    public FloatingTopButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        enterTransition = new TransitionSet();
        Fade fadeIn = new Fade(Fade.IN);
        Slide slideIn = new Slide(Gravity.END);
        this.enterTransition.addTransition(fadeIn);
        this.enterTransition.addTransition(slideIn);
        this.enterTransition.addTarget(this);

        exitTransition = new TransitionSet();
        Fade fadeOut = new Fade(Fade.OUT);
        Slide slideOut = new Slide(Gravity.END);
        this.exitTransition.addTransition(fadeOut);
        this.exitTransition.addTransition(slideOut);
        this.exitTransition.addTarget(this);

        this.getVisibility();
    }

    public void hideWithAnimation() {
        // getParent() is cast to ViewGroup, so the button must be attached to a ViewGroup.
        // beginDelayedTransition must run before setVisibility so the change is captured and
        // animated.
        TransitionManager.beginDelayedTransition((ViewGroup) getParent(), exitTransition);
        setVisibility(INVISIBLE);

        // setElevation exists only from API 21, so the guard skips it on older devices; zero
        // elevation removes the shadow while the button is hidden.
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(0);
        }
    }
}
