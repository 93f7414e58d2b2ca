package com.tencent.wecomic.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SafeDialogFragment;

/**
 * 引导Rate弹窗.
 */
public class RateDialogFragment extends SafeDialogFragment implements View.OnClickListener{

    /**
     * Builds a transparent, title-less dialog around the dlg_rate layout, with four clickable
     * views.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        //加载弹窗layout
        View customView = LayoutInflater.from(activity)
                .inflate(R.layout.dlg_rate, null);
        //"立即评分"文本
        TextView rateNowView = customView.findViewById(R.id.tv_rate_now);
        rateNowView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(rateNowView);
        //“稍后再说”文本
        TextView rateLaterView = customView.findViewById(R.id.tv_rate_later);
        rateLaterView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(rateLaterView);
        //"发送反馈"文本
        TextView sendFeedbackView = customView.findViewById(R.id.tv_rate_send_feedback);
        sendFeedbackView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(sendFeedbackView);
        //关闭图标
        View closeView = customView.findViewById(R.id.iv_rate_close);
        closeView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(closeView);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(customView);
        AlertDialog dlg = builder.create();
        Window window = dlg.getWindow();
        // requestFeature has to happen before the dialog's content is shown. Calling it after show
        // throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return dlg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_rate_now:
                // Each branch dismisses the dialog before acting, so it does not stay on top of
                // the store or the feedback screen.
                dismiss();
                String packageName = requireActivity().getPackageName();
                // The market scheme opens a store app. When no app handles it, the catch falls
                // back to the web listing for the same package.
                try {
                    // 优先通过应用市场跳转
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    // 设备可能没有安装 Google Play，通过浏览器打开网页版
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + packageName)));
                }
                break;
            case R.id.tv_rate_later:
                dismiss();
                break;
            case R.id.tv_rate_send_feedback:
                dismiss();
                // The cast requires the host activity to be a BaseActivity.
                BaseActivity activity = (BaseActivity) requireActivity();
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(activity);
                launcher.setFragmentClass(FeedbackCheckFragment.class);
                launcher.setAddToBackStack(false);
                launcher.setReplace(false);
                launcher.setEnterTransition(null);
                launcher.setExitTransition(null);
                launcher.build();
                break;
            case R.id.iv_rate_close:
                dismiss();
                break;
            default:
                break;
        }
    }
}
