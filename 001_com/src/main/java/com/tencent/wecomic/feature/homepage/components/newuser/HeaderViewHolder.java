/*
 * Reuses the common home-page header layout as a fixed title for the new-user section. It hides
 * the action view and sets the top padding to 10 dp while keeping the other padding values.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.util2.ScreenUtils;

public class HeaderViewHolder extends BaseViewHolder<Object> {
    public HeaderViewHolder(Context context, ViewGroup container) {
        super(context, container, R.layout.component_home_page_common_header);
    }

    @Override
    public void onBindView() {
        TextView titleText = itemView.findViewById(R.id.tv_title);
        // The title is a fixed string resource, and the bound item's data is not read.
        titleText.setText(R.string.must_read_for_new_user);
        View actionView = itemView.findViewById(R.id.tv_action);
        actionView.setVisibility(View.GONE);
        View headerLayout = itemView.findViewById(R.id.common_header_layout);
        // Left, right and bottom padding are read back from the view so only the top changes.
        headerLayout.setPadding(headerLayout.getPaddingLeft(), ScreenUtils.dpToPx(10.0F),
                headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
    }
}
