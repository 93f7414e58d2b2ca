/*
 * Material button that switches among four looks: default, retry, disabled and complete. Labels
 * come from a string array loaded once in the constructor and read at indexes 0 (default), 1
 * (retry), 2 (disabled) and 3 (complete), so the array needs at least four entries.
 */
package com.tencent.wecomic.me.setting.test.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;
import com.tencent.wecomic.R;

public class TestActionButton extends MaterialButton {
    public final String[] buttonTexts;

    public TestActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonTexts = getResources().getStringArray(R.array.setting_test_testaction_btn_text);
    }

    /**
     * Restores the 1dp accent outline and accent text color, since showDisabled sets the outline
     * width to 0.
     */
    public void showDefault() {
        setEnabled(true);
        setStrokeWidth((int) getResources().getDimension(R.dimen.dimen_1dp));
        setStrokeColorResource(R.color.colorAccent);
        setText(buttonTexts[0]);
        setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Only this state disables the button. It removes the outline by setting the stroke width to 0
     * and leaves the stroke color as it was.
     */
    public void showDisabled() {
        setEnabled(false);
        setText(buttonTexts[2]);
        setStrokeWidth(0);
        setTextColor(getResources().getColor(R.color.app_main_text_color_grey_50));
    }

    public void showRetry() {
        setEnabled(true);
        setStrokeWidth((int) getResources().getDimension(R.dimen.dimen_1dp));
        setStrokeColorResource(R.color.colorAccent);
        setText(buttonTexts[1]);
        setTextColor(getResources().getColor(R.color.colorAccent));
    }

    public void showComplete() {
        setEnabled(true);
        setStrokeWidth((int) getResources().getDimension(R.dimen.dimen_1dp));
        setStrokeColorResource(R.color.colorAccent);
        setText(buttonTexts[3]);
        setTextColor(getResources().getColor(R.color.colorAccent));
    }
}
