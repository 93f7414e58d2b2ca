/*
 * Verifies an email address with a one-time code before changing the password (mode 1) or the
 * email (mode 2). `sendVerifyCode` and `submitVerifyCode` check their input and then run a POST
 * inside a `BackgroundTaskFragment` with request ids 1 and 2. Both results arrive in
 * `onPostResult`. Each background body reports 1 for success, 2 for a server error message
 * (errorCode above 1000) and 3 for anything else. Code 3 is then shown as either a network-down or
 * a generic failure. A successful check passes the returned `sucId` on to the next screen, and a
 * successful send starts a 30-second resend countdown.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ResultCode;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;
import java.util.regex.Pattern;

public class VerifyEmailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the `_mode` argument and defaults to 1. `getArguments()` must be non-null when the
     * fragment is created.
     */
    private int mode;
    private EditText emailEdit;
    private EditText codeEdit;
    private TextView sendCodeView;
    private TextView continueView;
    /**
     * Seconds left before another code may be sent; set to 30 after each successful send.
     */
    private int resendCountdown;

    /**
     * Ticks once a second. Starting from 30, the first tick shows 29 and the tick that reaches 0
     * re-enables the button and shows "resend". That is 30 ticks, about 30 seconds.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            resendCountdown--;
            if (resendCountdown > 0) {
                sendCodeView.setText(getStringSafe(R.string.fmt_resend_seconds, resendCountdown));
                sendCodeView.postDelayed(this, 1000);
            } else {
                sendCodeView.setEnabled(true);
                sendCodeView.setText(R.string.resend);
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.f_verify_email;
    }

    @Override
    protected int getTitleResourceID() {
        // Any mode other than 2 is treated as change password.
        return mode == 2 ? R.string.change_email : R.string.change_password;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return mode == 2 ? "ChangeEmailPage" : "ChangePasswordPage";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getArguments().getInt("_mode", 1); // 1: change password, 2: change email
    }

    @Override
    protected void onFindViews(View contentView) {
        emailEdit = contentView.findViewById(R.id.et_email);
        codeEdit = contentView.findViewById(R.id.et_code);

        sendCodeView = contentView.findViewById(R.id.tv_send_verify_code);
        sendCodeView.setOnClickListener(this);

        continueView = contentView.findViewById(R.id.tv_continue);
        // Stays disabled until the first send request returns.
        continueView.setEnabled(false); // wait for sending verify code
        continueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send_verify_code: {
                sendVerifyCode();
                break;
            }
            case R.id.tv_continue: {
                submitVerifyCode();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void sendVerifyCode() {
        String email = emailEdit.getText().toString().trim();
        Pattern p = Pattern.compile("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
        if (!p.matcher(email).matches()) {
            showToast(R.string.invalid_email);
            return;
        }
        BackgroundTaskFragment taskFragment = new BackgroundTaskFragment();
        taskFragment.setUseContainerLayout(true);
        taskFragment.setAddToContent(true);
        taskFragment.setRegisterBackListener(false);
        taskFragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                SendCodeResult result = new SendCodeResult();
                // 3 remains the result for no response, a body that won't parse, or an errorCode
                // that is neither 2 nor above 1000 (such as 500).
                result.resultCode = 3;;

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Auth/sendVerifyCode");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                builder.setParams(params);
                builder.setMinDuration(500);

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());

                Object object = parser.parse();
                if (object instanceof String) {
                    String sendCodeResp = (String) object;
                    if (Logger.enabled) {
                        logI("Resp(v1/Auth/sendVerifyCode) = " + sendCodeResp);
                    }
                    ServerResponse sendCodeResponse = ServerResponse.fromJson2(sendCodeResp, ServerResponse.class);
                    if (sendCodeResponse != null) {
                        // errorCode 2 is success. Above 1000, the server's message is passed on
                        // for display.
                        if (sendCodeResponse.errorCode == 2) {
                            result.resultCode = 1;
                        } else if (sendCodeResponse.errorCode > 1000) {
                            result.resultCode = 2;
                            result.message = sendCodeResponse.message;
                        }
                    }
                }
                return result;
            }
        });
        // Request id 1 routes the result to the first branch of `onPostResult`.
        taskFragment.execBackgroundTask2(this, 1);
    }

    @Override
    public void onPostResult(int requestId, String exInfo, Object result) {
        if (requestId == 1) {
            // Continue is enabled whatever the outcome, so the user may still submit a code
            // received earlier.
            continueView.setEnabled(true);

            SendCodeResult sendCodeResult = (SendCodeResult) result;
            if (sendCodeResult.resultCode == 1) {
                // Disables the send button and shows 30 at once. `countdownRunnable` takes over
                // one second later.
                resendCountdown = 30;
                sendCodeView.setEnabled(false);
                sendCodeView.setText(getStringSafe(R.string.fmt_resend_seconds, resendCountdown));
                sendCodeView.postDelayed(countdownRunnable, 1000);
                showToast(R.string.verification_sent);
            } else if (sendCodeResult.resultCode == 2) {
                showToast(sendCodeResult.message);
            } else if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                showToast(R.string.network_down);
            } else {
                showToast(R.string.operation_failed);
            }
        } else if (requestId == 2) {
            // Request id 2 carries the result of `submitVerifyCode`.
            CheckResult checkResult = (CheckResult) result;
            if (checkResult.resultCode == 1) {
                // Go to next to input new password/new email
                if (mode == 1) {
                    Bundle args = new Bundle();
                    // Both branches pass the success id under `_suc_id` and differ only in the
                    // fragment they open.
                    args.putString("_suc_id", checkResult.sucId);
                    FragmentLauncher launcher = new FragmentLauncher(this);
                    launcher.setFragmentClass(ChangePasswordFragment.class);
                    launcher.setArguments(args);
                    launcher.build();
                } else {
                    Bundle args = new Bundle();
                    args.putString("_suc_id", checkResult.sucId);
                    FragmentLauncher launcher = new FragmentLauncher(this);
                    launcher.setFragmentClass(ChangeEmailFragment.class);
                    launcher.setArguments(args);
                    launcher.build();
                }
            } else if (checkResult.resultCode == 2) {
                showToast(checkResult.message);
            } else if (!AppUtils.isNetworkAvailable((Context) mBaseActivity)) {
                showToast(R.string.network_down);
            } else {
                showToast(R.string.operation_failed);
            }
        }
    }

    /**
     * Re-checks the email with the same pattern, since the field may have changed after the code
     * was sent.
     */
    private void submitVerifyCode() {
        final String email = emailEdit.getText().toString().trim();
        Pattern p = Pattern.compile("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
        if (!p.matcher(email).matches()) {
            showToast(R.string.invalid_email);
            return;
        }
        final String code = codeEdit.getText().toString().trim();
        // Only the trimmed length is checked; the code must be exactly 6 characters, of any kind.
        if (code.length() != 6) {
            showToast(R.string.invalid_verification_code);
            return;
        }
        BackgroundTaskFragment taskFragment = new BackgroundTaskFragment();
        taskFragment.setUseContainerLayout(true);
        taskFragment.setAddToContent(true);
        taskFragment.setRegisterBackListener(false);
        taskFragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                CheckResult result = new CheckResult();
                result.resultCode = 3;;

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v3/UserAuth/email/check");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("code", code);

                builder.setParams(params);
                builder.setMinDuration(500);
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());

                Object object = parser.parse();
                if (object instanceof String) {
                    String checkResp = (String) object;
                    if (Logger.enabled) {
                        logI("Resp(v3/UserAuth/email/check) = " + checkResp);
                    }
                    ResultCode resultCode = ServerResponse.fromJson2(checkResp, ResultCode.class);
                    if (resultCode != null) {
                        if (resultCode.errorCode == 2) {
                            result.resultCode = 1;
                            // Returns straight away with the success id from the response.
                            result.sucId = resultCode.successCode;
                            return result;
                        } else if (resultCode.errorCode > 1000) {
                            result.resultCode = 2;
                            result.message = resultCode.message;
                        }
                    }
                }
                // Reached with result code 2 or 3, and `sucId` left null.
                return result;
            }
        });
        // Request id 2 routes the result to the second branch of `onPostResult`.
        taskFragment.execBackgroundTask2(this, 2);
    }

    /**
     * Result of the send request, read by `onPostResult` for request id 1. `message` is set only
     * when `resultCode` is 2.
     */
    private static class SendCodeResult {

        int resultCode;
        String message;

    }

    /**
     * Result of the check request for request id 2. `sucId` is set only when `resultCode` is 1.
     */
    private static class CheckResult {

        int resultCode;
        String message;
        String sucId;

    }

}
