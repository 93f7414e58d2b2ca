/*
 * Test-row view that inflates a layout with a title and a rotating icon, then changes the title
 * color and icon according to a status code. In the constructor the icon starts invisible and its
 * rotation duration is set to 1000 ms.
 */
package com.tencent.wecomic.me.setting.test.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.RotateImageView;

public class TestItemView extends FrameLayout {
    private TextView titleView;
    private RotateImageView iconView;

    private int status = 0;
    private String subtitle = "";
    private String[] titles;

    public TestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_network_test_item_layout, this);
        titleView = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_cover);
        iconView.setVisibility(INVISIBLE);
        iconView.setDuration(1000L);
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    /**
     * Status codes: 0 gives a grey title, 1 a grey title with the testing icon, 2 a black title
     * with the success icon, and 3 an accent title with the failed icon. Any other value is stored
     * but leaves the title and icon unchanged. Cases 2 and 3 both pass icon state 1 and differ
     * only in image and title color.
     */
    public void setStatus(int status) {
        this.status = status;
        switch (status) {
        // Status 0 changes the icon state but not its image, so the icon keeps the image it last
        // had.
        case 0:
            titleView.setTextColor(getResources().getColor(R.color.app_main_text_color_grey_50));
            iconView.setState(3);
            break;
        case 1:
            titleView.setTextColor(getResources().getColor(R.color.app_main_text_color_grey_50));
            iconView.setImageResource(R.mipmap.ic_testing);
            iconView.setState(2);
            break;
        case 2:
            titleView.setTextColor(Color.BLACK);
            iconView.setState(1);
            iconView.setImageResource(R.mipmap.ic_success);
            break;
        case 3:
            titleView.setTextColor(getResources().getColor(R.color.colorAccent));
            iconView.setState(1);
            iconView.setImageResource(R.mipmap.ic_failed);
            break;
        }
    }

    /**
     * Takes a string resource id; the overload below takes the text directly.
     */
    public void setTitle(int id) {
        titleView.setText(id);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
