/*
 * Reads the routing arguments shared by fragments opened from a link: the url, a numeric source
 * code and a push id for one source. With no arguments the fields keep their defaults: null url,
 * null push id and source 0.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.tencent.wecomic.base.BaseFragment;

/**
 * Use this class for url args intake.
 */
public class RouterArgsFragment extends BaseFragment {

    protected String url;
    protected String pushId;
    protected int from;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.url = args.getString("url", "");
            this.from = args.getInt("com.tencent.wecomic.router.from", 0);
            // source 4 carries a push id
            if (this.from == 4) {
                this.pushId = args.getString("_push_id", "");
            }
        }
    }
}
