/*
 * Image button that holds a sort order code and picks its icon from it: 0 shows the ascending icon
 * and 1 the descending one. The constructor sets 0, so the button starts out ascending.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.tencent.wecomic.R;

public class OrderButton extends AppCompatImageButton {

    private int order;

    public OrderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrder(0);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
        switch (this.order) {
            case 0:
                this.setImageResource(R.drawable.ic_sort_asc);
                break;
            case 1:
                this.setImageResource(R.drawable.ic_sort_desc);
                break;
            // Any other code is stored and returned by getOrder but leaves the icon unchanged.
            default:
                break;
        }
    }
}
