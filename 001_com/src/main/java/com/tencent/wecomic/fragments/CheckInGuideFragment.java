/*
 * Shows a dimmed overlay over the whole screen with one rectangle highlighted, and places a guide
 * image just below that rectangle. A tap anywhere on the overlay, or on its OK button, closes it.
 * The rectangle arrives as an int array under "_params". onCreate reads that array and onFindViews
 * consumes it, so onCreate must run first.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;

public class CheckInGuideFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Highlight rectangle as {startX, startY, endX, endY}. It must hold at least four entries, or
     * onFindViews throws when it reads index 3.
     */
    private int[] guideParams;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_check_in_guide_ok:
            case R.id.cl_check_in_guide_root:
                finishSelf();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        guideParams = args.getIntArray("_params");
    }

    @Override
    protected void onFindViews(View rootView) {
        rootView.setOnClickListener(this);

        int[] params = guideParams;
        int startX = params[0];
        int startY = params[1];
        int endX = params[2];
        int endY = params[3];

        GuideView guideView = rootView.findViewById(R.id.wwv_check_in_me_page);
        // The alpha byte 0xBB makes the black backdrop partly transparent, so the page underneath
        // stays faintly visible around the highlight.
        guideView.setBackgroundColor(0xBB000000);
        guideView.setHighlightRect(startX, startY, endX, endY);

        View guideImageView = rootView.findViewById(R.id.iv_check_in_guide_me_page);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideImageView.getLayoutParams();
        layoutParams.rightMargin = getDimension(R.dimen.dimen_16dp);
        // Ties the image to the highlight's bottom edge. For example, endY = 400 with 8dp
        // resolving to 24 px gives a top margin of 424 px.
        layoutParams.topMargin = endY + getDimension(R.dimen.dimen_8dp);
        guideImageView.setLayoutParams(layoutParams);

        View okButton = rootView.findViewById(R.id.tv_check_in_guide_ok);
        okButton.setOnClickListener(this);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "FreeCoinsGuidePage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_check_in_guide_me_page;
    }

    /**
     * Returns true without calling finishSelf. Only the two taps handled in onClick close the
     * guide.
     */
    @Override
    public boolean onNavBack(boolean useFade) {
        return true;
    }
}
