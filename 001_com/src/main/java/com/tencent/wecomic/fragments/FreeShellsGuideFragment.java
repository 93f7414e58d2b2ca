package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;

/**
 * Overlay that highlights one on-screen rect and places the shell image just below it. Any tap
 * closes the overlay.
 */
public class FreeShellsGuideFragment extends BaseFragment implements View.OnClickListener {
    private int[] guideBounds;
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_check_in_guide_ok
            || viewId == R.id.cl_check_in_guide_root) {
            finishSelf();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // "_params" must hold at least four ints in left, top, right, bottom order. Missing
        // arguments or a shorter array will fail in onFindViews.
        guideBounds = args.getIntArray("_params");
    }

    @Override
    protected void onFindViews(View rootView) {
        // Root clicks go through onClick, but they only close the overlay if the root's id is
        // cl_check_in_guide_root.
        rootView.setOnClickListener(this);

        final int left = guideBounds[0];
        final int top = guideBounds[1];
        final int right = guideBounds[2];
        final int bottom = guideBounds[3];

        GuideView guideView = rootView.findViewById(R.id.wwv_check_in_shell_page);
        guideView.setBackgroundColor(0xBB000000);
        guideView.setHighlightRect(left, top, right, bottom);

        View shellImage = rootView.findViewById(R.id.iv_check_in_guide_shell_page);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) shellImage.getLayoutParams();
        // The image sits 16dp below the bottom edge of the highlighted rect. For example,
        // bottom=400 with 16dp = 48px gives a top margin of 448.
        params.topMargin = bottom + getDimension(R.dimen.dimen_16dp);
        params.rightMargin = getDimension(R.dimen.dimen_16dp) * 2;
        shellImage.setLayoutParams(params);


        rootView.findViewById(R.id.tv_check_in_guide_ok).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_check_in_guide_shells_page;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "FreeShellsGuidePage";
    }

    @Override
    public boolean onNavBack(boolean byHardKey) {
        return true;
    }
}
