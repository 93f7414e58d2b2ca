/*
 * Changes the signed-in user's email in two steps: first a verification code is requested for the
 * typed address, then the address is submitted together with that code and the '_suc_id' argument.
 * Each network call runs in a BackgroundTaskFragment and returns a small result object to
 * onPostResult, keyed by request code 1 for sending and 2 for confirming. A successful send starts
 * a 15-second resend countdown, driven by countdownTicker on the send button. A successful change
 * updates the cached user profile and pops back to the 'AccountSettings' entry. If the manager's
 * state is already saved, that pop is deferred until the fragment next becomes visible.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class ChangeEmailFragment extends BaseFragment implements View.OnClickListener {

    private EditText emailInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView confirmButton;

    /**
     * Set when the success pop could not run because the manager's state was saved or there was no
     * manager; onVisibleChanged consumes it.
     */
    private boolean emailChangePending;
    private String successId;
    /**
     * Seconds left before the send button is re-enabled; only countdownTicker decrements it.
     */
    private int resendCountdown;

    /**
     * Runs on the send button's handler once per second. Trace: onPostResult sets 15 and shows 15;
     * the first tick shows 14, and the fifteenth tick reaches 0, stops re-posting and restores the
     * button.
     */
    private Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            resendCountdown -= 1;
            if (resendCountdown > 0) { // keep counting
                sendCodeButton.setText(getStringSafe(R.string.fmt_resend_seconds, resendCountdown));
                sendCodeButton.postDelayed(this, 1000L);
            } else {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.resend);
            }
        }
    };

    private void confirmEmailChange() {
        String email = emailInput.getText().toString().trim();
        if (!email.matches("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$")) {
            showToast(R.string.invalid_email);
            return;
        }

        String verifyCode = codeInput.getText().toString().trim();
        // Only the length after trimming is checked, so any six characters are sent.
        if (verifyCode.length() != 6) {
            showToast(R.string.invalid_verification_code);
            return;
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setUseContainerLayout(true);
        btf.setAddToContent(true);
        btf.setRegisterBackListener(false);
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                ChangeEmailResult result = new ChangeEmailResult();
                // Status 3 is the fallback for a failed call, a non-string response or an
                // unparsable body. onPostResult then picks its toast based on network state.
                result.status = 3;

                RequestBuilder httpRequestBuilder = new RequestBuilder();
                httpRequestBuilder.setUrl("v3/User/update/email");
                httpRequestBuilder.setMethod("POST");
                httpRequestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> data = new HashMap<>();
                data.put("email", email);
                data.put("code", verifyCode);
                // The id read from the '_suc_id' argument in onCreate is sent with the change
                // request.
                data.put("success_code", successId);
                httpRequestBuilder.setParams(data);
                httpRequestBuilder.setMinDuration(500L);
                HttpCall httpCall = httpRequestBuilder.build();
                ResponseParser httpResponse = new ResponseParser(httpCall.execute2());
                Object resp = httpResponse.parse();
                if (resp instanceof String) {
                    String text = (String) resp;
                    if (Logger.DEBUG) {
                        logI("Resp(v3/User/update/email) = " + text);
                    }
                    ServerResponse r = ServerResponse.fromJson2(text, ServerResponse.class);
                    if (r != null) {
                        if (r.errorCode == 2) { // changed successfully
                            result.status = 1;
                            // The current profile is copied, given the new address as username and
                            // handed to the account manager. This way the cached user reflects the
                            // change before the screen closes.
                            UserProfile user = WeComicsApp.getInstance().getCurrentUser().copy();
                            user.username = email;
                            WeComicsApp.getInstance().getAccountManager().refreshUserInfo(user);
                        } else if (r.errorCode > 1000) {
                            result.status = 2;
                            result.message = r.message;
                        }
                    }
                }
                return result;
            }
        });
        btf.execBackgroundTask2(this, 2);
    }

    /**
     * Validates the email with the same pattern as confirmEmailChange, then requests a code for
     * it; only the email is sent.
     */
    private void sendVerifyCode() {
        String email = emailInput.getText().toString().trim();
        if (!email.matches("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$")) {
            showToast(R.string.invalid_email);
            return;
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setUseContainerLayout(true);
        btf.setAddToContent(true);
        btf.setRegisterBackListener(false);
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                SendCodeResult result = new SendCodeResult();
                result.status = 3;

                RequestBuilder httpRequestBuilder = new RequestBuilder();
                httpRequestBuilder.setUrl("v1/Auth/sendVerifyCode");
                httpRequestBuilder.setMethod("POST");
                httpRequestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> data = new HashMap<>();
                data.put("email", email);
                httpRequestBuilder.setParams(data);
                httpRequestBuilder.setMinDuration(500L);
                HttpCall httpCall = httpRequestBuilder.build();
                ResponseParser httpResponse = new ResponseParser(httpCall.execute2());
                Object resp = httpResponse.parse();
                if (resp instanceof String) {
                    String text = (String) resp;
                    if (Logger.DEBUG) {
                        logI("Resp(v1/Auth/sendVerifyCode) = " + text);
                    }
                    ServerResponse r = ServerResponse.fromJson2(text, ServerResponse.class);
                    if (r != null) {
                        if (r.errorCode == 2) {
                            result.status = 1;
                        } else if (r.errorCode > 1000) {
                            result.status = 2;
                            result.message = r.message;
                        }
                    }
                }
                return result;
            }
        });
        btf.execBackgroundTask2(this, 1);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_change_email;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.change_email;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_send_verify_code:
                sendVerifyCode();
                break;
            case R.id.tv_confirm_change:
                confirmEmailChange();
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present here; the '_suc_id' value is stored for the change request.
        successId = getArguments().getString("_suc_id");
    }

    @Override
    protected void onFindViews(View view) {
        emailInput = view.findViewById(R.id.et_email);
        codeInput = view.findViewById(R.id.et_code);

        sendCodeButton = view.findViewById(R.id.tv_send_verify_code);
        sendCodeButton.setOnClickListener(this);

        confirmButton = view.findViewById(R.id.tv_confirm_change);
        // Disabled until a send-code request has returned, since case 1 of onPostResult enables it
        // for any outcome, including failure.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onPostResult(int requestCode, String tag, Object result) {
        switch (requestCode) {
            case 1:
                confirmButton.setEnabled(true);
                SendCodeResult res = (SendCodeResult) result;
                if (res.status == 1) {
                    // start countdown
                    resendCountdown = 15;
                    // The button stays disabled until countdownTicker counts resendCountdown down
                    // to 0.
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setText(getStringSafe(R.string.fmt_resend_seconds, resendCountdown));
                    sendCodeButton.postDelayed(countdownTicker, 1000L);
                    showToast(R.string.verification_sent);
                } else if (res.status == 2) {
                    showToast(res.message);
                } else {
                    // Status 3 is worded by current connectivity: offline gives the network-down
                    // toast, otherwise a generic failure.
                    if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                        showToast(R.string.network_down);
                    } else {
                        showToast(R.string.operation_failed);
                    }
                }
                break;
            case 2:
                ChangeEmailResult res2 = (ChangeEmailResult) result;
                if (res2.status == 1) {
                    FragmentManager fm = getFragmentManager();
                    // popBackStack with flag 0 returns to the 'AccountSettings' entry and keeps
                    // it. When state is saved or there is no manager, the pop waits for
                    // onVisibleChanged.
                    if (fm != null && !fm.isStateSaved()) {
                        fm.popBackStack("AccountSettings", 0);
                    } else {
                        emailChangePending = true;
                    }
                    showToast(R.string.change_email_successfully);
                } else if (res2.status == 2) {
                    showToast(res2.message);
                } else {
                    if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                        showToast(R.string.network_down);
                    } else {
                        showToast(R.string.operation_failed);
                    }
                }
                break;
            default:
                // Do nothing
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // Runs the deferred pop once. The flag is cleared first, so later visibility changes do
        // nothing.
        if (visible && emailChangePending) {
            emailChangePending = false;
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.popBackStack("AccountSettings", 0);
            }
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "ChangeEmailPage";
    }

    /**
     * Carries the send-code outcome from the background thread to request code 1 of onPostResult;
     * message is only set for status 2.
     */
    private static class SendCodeResult {
        // 1: succeeded, 2: server reported an error, 3: failed otherwise
        int         status;
        String      message;
    }

    /**
     * Carries the change outcome to request code 2 of onPostResult, with the same status meanings
     * and message rule.
     */
    private static class ChangeEmailResult {
        // 1: succeeded, 2: server reported an error, 3: failed otherwise
        int         status;
        String      message;
    }
}
