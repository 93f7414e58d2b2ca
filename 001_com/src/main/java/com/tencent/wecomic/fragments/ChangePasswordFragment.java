/*
 * Lets the user change their password. onClick checks the two input fields, then a
 * BackgroundTaskFragment runs the POST as a background task and passes a Boolean to onPostResult.
 * The success code read from the arguments in onCreate is sent with every request. The errorShown
 * flag links the two halves: the task sets it after it has already shown a server message, so
 * onPostResult skips the generic failure toast. A successful change pops back to the
 * "AccountSettings" entry, and that pop is put off through pendingPop when the fragment manager
 * can't act yet.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    private EditText newPasswordView;
    private EditText confirmPasswordView;

    /**
     * Set by the background task when it has already toasted a server message. It is reset before
     * each submit, so an earlier failure doesn't suppress the next generic toast.
     */
    private boolean errorShown;
    /**
     * True when a successful change could not pop the back stack right away; onVisibleChanged does
     * the pop later and clears it.
     */
    private boolean pendingPop;
    private String successCode;

    /**
     * The checks run in order (empty, mismatch, then length), and each failure toasts and returns
     * without sending a request. Both inputs are trimmed first, so " abc123 " counts as six
     * characters and passes the length check.
     */
    private void submitChange() {
        final String newPassword = newPasswordView.getText().toString().trim();
        final String confirmedPassword = confirmPasswordView.getText().toString().trim();

        if (newPassword.length() == 0 || confirmedPassword.length() == 0) { // 密码不能为空
            showToast(R.string.err_password_empty);
            return;
        }

        if (!newPassword.equals(confirmedPassword)) { // 两次密码不一致
            showToast(R.string.err_passwords_do_not_match);
            return;
        }

        if (newPassword.length() < 6) { // 密码太短
            showToast(R.string.err_password_too_short);
            return;
        }

        errorShown = false;

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setAddToContent(true);
        btf.setUseContainerLayout(true);
        btf.setRegisterBackListener(false);
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // The request carries the trimmed new password in both password fields, plus the
                // success code from the arguments.
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v3/User/update/password");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<>();
                params.put("password", newPassword);
                params.put("password_confirmation", newPassword);
                params.put("success_code", successCode);
                builder.setParams(params);
                builder.setMinDuration(500);
                HttpCall httpCall = builder.build();
                ResponseParser respParser = new ResponseParser(httpCall.execute2());
                Object response = respParser.parse();
                // ok stays false unless the response parses to a string whose errorCode is 2. A
                // code above 1000 also shows the server message and sets errorShown; any other
                // code leaves the toast to onPostResult.
                boolean ok = false;
                if (response instanceof String) {
                    String responseJson = (String)response;
                    logI("Resp(v3/User/update/password) = " + responseJson);
                    ServerResponse resp = ServerResponse.fromJson2(responseJson, ServerResponse.class);
                    if (resp != null) {
                        if (resp.errorCode == 2) {
                            ok = true;
                        } else if (resp.errorCode > 1000) {
                            showToast(resp.message);
                            errorShown = true;
                        }
                    }
                }
                return ok;
            }
        });
        btf.execBackgroundTask3(this, null, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm_change) {
            submitChange();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Requires arguments holding "_suc_id"; the value is sent as success_code with the change
        // request.
        successCode = bundle.getString("_suc_id");
    }

    @Override
    protected void onFindViews(View view) {
        newPasswordView = view.findViewById(R.id.et_new_password);
        confirmPasswordView = view.findViewById(R.id.et_new_password_again);
        view.findViewById(R.id.tv_confirm_change).setOnClickListener(this);
    }

    @Override
    public void onPostResult(int requestCode, String purpose, Object result) {
        // result is the Boolean returned by the task body in submitChange.
        boolean ok = (Boolean)result;
        if (ok) {
            showToast(R.string.change_password_successfully);
            FragmentManager fm = getFragmentManager();
            // fm.isStateSaved() true is treated like no manager: the pop waits for the next time the screen
            // turns visible.
            if (fm == null || fm.isStateSaved()) {
                pendingPop = true;
            } else {
                // With flags 0, entries above the "AccountSettings" entry are popped and that
                // entry stays on top.
                fm.popBackStack("AccountSettings", 0);
            }
        } else {
            // The generic toast appears only when the task showed no server message. It picks the
            // network-down or the operation-failed text from connectivity at this moment.
            if (!errorShown) {
                if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                    showToast(R.string.network_down);
                } else {
                    showToast(R.string.operation_failed);
                }
            }
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // Finishes a pop put off by onPostResult once the fragment is visible again. The flag is
        // cleared first, so the pop happens once.
        if (visible && pendingPop) {
            pendingPop = false;
            getFragmentManager().popBackStack("AccountSettings", 0);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "ChangePasswordPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_change_password;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_change_password;
    }
}
