/*
 * Outlined button with four looks, each taking its label from a string array by index: 0 ready, 1
 * testing, 2 disabled, 3 done. Every enabled look draws a 1dp accent stroke with accent text. The
 * disabled look drops the stroke and greys the text. showFailed and showPassed reuse the done and
 * testing looks.
 */
package com.tencent.wecomic.me.setting.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;
import com.tencent.wecomic.R;

public class TestActionButton extends MaterialButton {
    public final String[] testActions;

    public TestActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The labels are read once, here. The array needs at least four entries, or the show
        // methods throw ArrayIndexOutOfBoundsException.
        testActions = getResources().getStringArray(R.array.setting_test_testaction_btn_text);
    }

    public void showReady() {
        setEnabled(true);
        setStrokeWidth((int) getResources().getDimension(R.dimen.dimen_1dp));
        setStrokeColorResource(R.color.colorAccent);
        setText(testActions[0]);
        setTextColor(getResources().getColor(R.color.colorAccent));
    }

    public void showDisabled() {
        setEnabled(false);
        setText(testActions[2]);
        // Only the stroke width is reset; the stroke colour from an earlier look is kept but not
        // drawn.
        setStrokeWidth(0);
        setTextColor(getResources().getColor(R.color.app_main_text_color_grey_50));
    }

    public void showTesting() {
        setEnabled(true);
        setStrokeWidth((int) getResources().getDimension(R.dimen.dimen_1dp));
        setStrokeColorResource(R.color.colorAccent);
        setText(testActions[1]);
        setTextColor(getResources().getColor(R.color.colorAccent));
    }

    public void showDone() {
        setEnabled(true);
        setStrokeWidth((int) getResources().getDimension(R.dimen.dimen_1dp));
        setStrokeColorResource(R.color.colorAccent);
        setText(testActions[3]);
        setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /** After a run with a failed check: the done label, whose tap sends the report. */
    public void showFailed() {
        showDone();
    }

    /** After a run where every check passed: the testing label, whose tap runs the checks again. */
    public void showPassed() {
        showTesting();
    }

}
