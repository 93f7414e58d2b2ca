/*
 * Offers two choices on a token-expired screen: the OK button opens LoginFragment through a
 * FragmentLauncher, and cancel finishes the host activity. onFindViews routes both buttons' clicks
 * to onClick.
 */
package com.tencent.wecomic.fragments;

import android.view.View;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;

public class TokenExpiredFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // The case labels need the R.id values to be compile-time constants. Cancel closes the
        // whole host activity, not just this fragment.
        switch (v.getId()) {
            case R.id.relogin_ok:
                FragmentLauncher launcher = new FragmentLauncher(TokenExpiredFragment.this);
                launcher.setFragmentClass(LoginFragment.class);
                launcher.build();
                break;
            case R.id.relogin_cancel:
                mBaseActivity.finish();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_token_expired;
    }

    @Override
    protected void onFindViews(View root) {
        root.findViewById(R.id.relogin_ok).setOnClickListener(this);
        root.findViewById(R.id.relogin_cancel).setOnClickListener(this);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "TokenExpiredPage";
    }
}
