/*
 * Lets a signed-in user type a redeem code, submit it and see the server's answer in a dialog. The
 * submit button starts disabled and is enabled only when the text length equals a length read from
 * resources. Submitting checks login and network, disables the button and runs a POST in a
 * BackgroundTaskFragment under request id 1. onPostResult gets the RedeemResult built by that
 * task, re-enables the button and shows a success or error dialog. Confirming the success dialog
 * ends the activity after a delay.
 */
package com.tencent.wecomic.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.TipsResponse;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.KeyboardUtils;

import java.util.HashMap;

public class RedeemCodeFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private EditText codeInput;
    private TextView submitButton;

    /**
     * Read from an integer resource in onFindViews; afterTextChanged compares the raw text length
     * against it.
     */
    private int codeLength;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_redeem;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_redeem;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "RedeemPage";
    }

    private void focusAndShowKeyboard(final EditText focusView) {
        if (focusView == null) {
            return;
        }
        // Focus and keyboard are requested 500 ms later, not at once; a null view is ignored.
        focusView.postDelayed(() -> {
            focusView.requestFocus();
            KeyboardUtils.showKeyboard(focusView);
        }, 500);
    }

    @Override
    protected void onFindViews(View mainView) {
        codeInput = mainView.findViewById(R.id.et_redeem_code);
        codeInput.addTextChangedListener(this);
        focusAndShowKeyboard(codeInput);
        // Clicks on the input reach onClick, which acts only on the submit button's id, so they do
        // nothing here.
        codeInput.setOnClickListener(this);

        submitButton = mainView.findViewById(R.id.tv_redeem_submit);
        submitButton.setOnClickListener(this);
        // The button starts dimmed and disabled until afterTextChanged sees a code of the right
        // length.
        ViewClickCoolDownSet.setClickCoolDown(submitButton);
        submitButton.setAlpha(0.3f);
        submitButton.setEnabled(false);
        codeLength = getResources().getInteger(R.integer.redeem_code_length);
    }

    /**
     * Carries the task's outcome to onPostResult: success and response are set only for errorCode
     * 2, errorMessage only for codes above 1000; otherwise all stay unset, and the generic
     * network-down text is shown.
     */
    private static class RedeemResult {
        boolean success;
        TipsResponse response;
        String errorMessage;
    }

    private void submitCode() {
        // Without a user the login screen opens and nothing is sent; the button keeps its enabled
        // state.
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
            return;
        }

        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }

        // disable submit button
        submitButton.setAlpha(0.3f);
        // The button stays disabled while the request runs and is enabled again in onPostResult
        // whatever the outcome.
        submitButton.setEnabled(false);

        // The code is trimmed before sending, while the length check uses the untrimmed text, so
        // surrounding spaces count toward enabling the button but are not sent.
        final String code = codeInput.getText().toString().trim();

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setRegisterBackListener(false);
        task.setAddToContent(true);
        task.setUseContainerLayout(true);
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RedeemResult result = new RedeemResult();

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/RedeemCode/commit");
                builder.setHeaders(CommonHeaders.getInstance());
                builder.setMethod("POST");

                // The only parameter is "code", sent in a POST to v2/RedeemCode/commit.
                HashMap<String, Object> params = new HashMap<>();
                params.put("code", code);
                builder.setParams(params);
                HttpCall call = builder.build();

                // A non-String parse result or unparsable JSON leaves the result at its defaults,
                // shown later as the network-down message.
                Object response = new ResponseParser(call.execute2()).parse();
                if (response instanceof String) {
                    TipsResponse resp = ServerResponse.fromJson2((String) response, TipsResponse.class);
                    if (resp != null) {
                        if (resp.errorCode == 2) {
                            result.success = true;
                            result.response = resp;
                        } else if (resp.errorCode > 1000) {
                            result.errorMessage = resp.message;
                        }
                    }
                }
                return result;
            }
        });
        // Request id 1 is the one value onPostResult handles.
        task.execBackgroundTask2(this, 1);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no op
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no op
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The length must match exactly: with a resource value of 8, both 7 and 9 characters keep
        // the button disabled.
        if (s.length() == codeLength) {
            submitButton.setAlpha(1.0f);
            submitButton.setEnabled(true);
        } else {
            submitButton.setAlpha(0.3f);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_redeem_submit) {
            // submit redeem code
            submitCode();
        }
    }

    @Override
    protected void onPostResult(int reqID, String resultFrom, Object result) {
        // Results for any other request id are ignored.
        if (reqID == 1) {
            submitButton.setAlpha(1.0f);  // 兑换请求结束后，恢复提交按钮
            submitButton.setEnabled(true);
            // The cast relies on the task body always returning a non-null RedeemResult.
            RedeemResult res = (RedeemResult) result;
            if (res.success) {
                // 显示成功提示
                showSuccessDialog(res.response);
                // tracking
                WeComicsApp.getInstance().getNetClient().send(350);

            } else {
                // 显示错误提示
                if (res.errorMessage != null) {
                    showErrorDialog(res.errorMessage);
                } else {
                    // Used when the server gave no message to show, including failed or unparsable
                    // responses.
                    showErrorDialog(getStringSafe(R.string.network_down));
                }
            }
        }
    }

    private void showSuccessDialog(TipsResponse resp) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitleResId(R.string.dlg_title_default);
        dialog.setRightButtonText(R.string.ok);
        // The server's tips become the dialog message and its title the subtitle.
        dialog.setMessage(resp.tips);
        dialog.setSubTitle(resp.title);
        dialog.setMessageGravity(1);
        dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onRightButtonClick() {
                // Confirming success closes the redeem screen after a delay.
                finishActivityWithDelay();
            }
        });
        dialog.show(getFragmentManager(), "WDF_Redeem_suc");
    }

    private void showErrorDialog(String message) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitleResId(R.string.dlg_title_default);
        dialog.setRightButtonText(R.string.ok);
        dialog.setMessage(message);
        dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
            @Override
            public void onRightButtonClick() {
                // 只需要关闭 dialog 即可
            }
        });
        // The error dialog's button only dismisses it; the user stays on the page with the button
        // enabled to retry.
        dialog.show(getFragmentManager(), "WDF_Redeem_failed");
    }
}
