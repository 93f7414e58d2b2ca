/*
 * Row view that shows a test item's title and a rotating status icon, built from its own inflated
 * layout. setStatus maps codes 0 to 3 onto a title colour, an icon image and a RotateImageView
 * state. The icon starts invisible, with a rotation duration of 1000 ms.
 */
package com.tencent.wecomic.me.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.RotateImageView;

public class TestItemView extends FrameLayout {

    private TextView title;
    private RotateImageView icon;

    /**
     * Holds the last code passed to setStatus, including codes outside 0 to 3.
     */
    private int status = 0;

    public TestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_network_test_item_layout, this);
        title = (TextView) findViewById(R.id.tv_title);
        icon = (RotateImageView) findViewById(R.id.iv_icon);
        icon.setVisibility(INVISIBLE);
        icon.setDuration(1000L);
    }

    public void setStatus(int status) {
        this.status = status;
        // For example, status 3 sets the accent title colour, icon state 1 and the failed image.
        // Any code outside 0 to 3 is stored but leaves the views as they were.
        switch (status) {
            case 0:
                title.setTextColor(getResources().getColor(R.color.app_main_text_color_grey_50));
                // Status 0 sets no image, so the icon keeps whatever image an earlier status gave
                // it.
                icon.setState(3);
                break;
            case 1:
                title.setTextColor(getResources().getColor(R.color.app_main_text_color_grey_50));
                icon.setImageResource(R.mipmap.ic_testing);
                icon.setState(2);
                break;
            case 2:
                // 0xFF000000 is opaque black.
                title.setTextColor(0xFF000000);
                icon.setState(1);
                icon.setImageResource(R.mipmap.ic_success);
                break;
            case 3:
                title.setTextColor(getResources().getColor(R.color.colorAccent));
                icon.setState(1);
                icon.setImageResource(R.mipmap.ic_failed);
                break;
            default:
        }
    }

    public void setTitle(int resid) {
        title.setText(resid);
    }

    public void setTitles(String[] titles) {

    }

    public void setTitle(String s) {
        title.setText(s);
    }

}
