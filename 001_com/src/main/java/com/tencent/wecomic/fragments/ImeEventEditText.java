/*
 * An EditText that offers the release of the back key to a listener before the input method
 * handles it.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ImeEventEditText extends AppCompatEditText {
    /**
     * While null, the back key always falls through to the default pre-IME handling.
     */
    private OnImeBackListener backListener;

    public ImeEventEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is offered. A listener returning true consumes the key; anything else
        // goes on to the default pre-IME handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backListener != null && backListener.onImeBack(this)) {
                return true;
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener imeBackListener) {
        this.backListener = imeBackListener;
    }

    public ImeEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeEventEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnImeBackListener {
        /**
         * Return true to consume the back key; the argument is the edit text that received it.
         */
        boolean onImeBack(ImeEventEditText editText);
    }
}
