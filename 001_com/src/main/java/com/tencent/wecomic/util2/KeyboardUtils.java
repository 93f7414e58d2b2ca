/*
 * Shows the soft keyboard for an input view. The view is given focus first, and nothing happens
 * when no input method service is available.
 */
package com.tencent.wecomic.util2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void showKeyboard(View inputView) {
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        inputView.requestFocus();
        imm.showSoftInput(inputView, 0);
    }
}
