/*
 * Shows a login prompt row whose string resource is rendered as HTML. When the network is
 * available, a tap opens LoginFragment and then sends a page-click event. Without a network, it
 * shows a short network-down toast and reports nothing. A cool-down on the item view limits
 * repeated taps.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.thirdparty.EventBuilder;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.AppUtils;

public class LoginTipsViewHolder extends BaseViewHolder<Object> {
    public LoginTipsViewHolder(Context context, ViewGroup container) {
        super(context, container, R.layout.item_login_tips);
    }

    /**
     * All event parameters are fixed except page_id, which comes from getPageId.
     */
    private void reportLoginClicked() {
        EventBuilder.event("OnPageClick").addParam("page_id", getPageId())
                .addParam("mod_id", "10010015")
                .addParam("mod_name", "buttontools")
                .addParam("button_id", "log_in")
                .send();
    }

    @Override
    public void onBindView() {
        TextView loginTipsText = itemView.findViewById(R.id.login_tips);
        // Html.fromHtml turns the markup in the resource into styled text.
        loginTipsText.setText(Html.fromHtml(itemView.getContext().getString(R.string.new_user_login_tips)));
        itemView.setOnClickListener(v -> {
            // The network check and the toast use the application instance rather than the item
            // view's context.
            if (AppUtils.isNetworkAvailable(WeComicsApp.getInstance())) {
                FragmentLauncher.startFragment(itemView.getContext(), LoginFragment.class);
                // The click is reported only after the launch call, and only on the online path.
                reportLoginClicked();
            } else {
                Toast.makeText(WeComicsApp.getInstance(), WeComicsApp.getInstance().getResources().getString(R.string.network_down),
                        Toast.LENGTH_SHORT).show();
            }
        });
        ViewClickCoolDownSet.setClickCoolDown(itemView);
    }
}
