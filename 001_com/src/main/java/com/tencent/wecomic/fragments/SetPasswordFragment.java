/*
 * Takes a new password twice, checks it locally, then posts it from a BackgroundTaskFragment and
 * routes the user by the outcome. mode, read from "_mode" in onCreate, picks the title, page name
 * and button label, and what follows success. In mode 2 the activity finishes after a delay. In
 * other modes, ProfileEditFragment opens when the current user's perfectProfileState is 1;
 * otherwise the activity finishes. onPostResult casts its output to Boolean, matching the true or
 * false the task body returns. hasError records that a server message was already shown, so the
 * generic error toast is not shown as well.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.transition.Slide;
import androidx.transition.TransitionSet;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ServerResponse;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 1 selects the sign-up title and page name, and any other value the forgotten-password ones.
     * It is read in onCreate, before views and title are built.
     */
    private int mode;
    private EditText passwordInput;
    private EditText confirmInput;
    /**
     * Set by the background task when it has already shown the server's message, which stops
     * onPostResult from adding the generic error toast.
     */
    private boolean hasError;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_set_password;
    }

    @Override
    protected int getTitleResourceID() {
        return mode == 1 ? R.string.title_sign_up : R.string.title_forget_password;
    }

    @Override
    protected void onFindViews(View view) {
        passwordInput = view.findViewById(R.id.et_new_password);
        confirmInput = view.findViewById(R.id.et_new_password_again);

        TextView tvCommit = view.findViewById(R.id.tv_continue);
        tvCommit.setOnClickListener(this);
        // The button reads "save" in mode 2, or in mode 1 when perfectProfileState is 2; otherwise
        // it keeps the layout's text.
        if (mode == 2 || (mode == 1 && WeComicsApp.getInstance().getCurrentUser().perfectProfileState == 2)) {
            tvCommit.setText(R.string.save);
        }

        final AgreementText termsPrivTextView = view.findViewById(R.id.tv_login_agreement_tips);
        termsPrivTextView.setPartClickListener(new AgreementText.AgreementClickListener() {
            @Override
            public void onPrivacyPolicyClick() {
                // Both links open their page on top of this one (cover, not replace) and slide it
                // in and out from the bottom.
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SetPasswordFragment.this);
                launcher.setFragmentClass(PrivacyPolicyFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
            }

            @Override
            public void onUserAgreementClick() {
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SetPasswordFragment.this);
                launcher.setFragmentClass(TermsOfServiceFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
            }
        });

        // LinkMovementMethod lets the text's clickable parts receive taps, and the transparent
        // highlight hides the pressed background.
        termsPrivTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsPrivTextView.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return mode == 1 ? "SignUpSetPwdPage" : "ResetPwdSetPwdPage";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_continue: {
                submitPassword();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present or this throws; a missing "_mode" key gives mode 1.
        mode = getArguments().getInt("_mode", 1);
    }

    @Override
    public void onPostResult(int requestCode, String result, Object output) {
        Boolean operationSucceeded = (Boolean) output;
        if (mode == 2) {
            if (operationSucceeded) {
                finishActivityWithDelay();
            } else if (!hasError) {
                showToast(R.string.common_request_error);
            }
        } else {
            if (operationSucceeded) {
                TransitionSet transition = new TransitionSet();
                transition.addTransition(new Slide(Gravity.END));
                Bundle bundle = new Bundle();
                bundle.putInt("_mode", mode);
                // With perfectProfileState 1, the profile editor opens with the same mode, is
                // committed at once, and the method returns so the activity is not finished.
                if (WeComicsApp.getInstance().getCurrentUser().perfectProfileState == 1) {
                    BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(this);
                    launcher.setFragmentClass(ProfileEditFragment.class);
                    launcher.setArguments(bundle);
                    launcher.setEnterTransition(transition);
                    launcher.setReplace(false);
                    launcher.setCover(true);
                    launcher.setCommitNow(true);
                    launcher.build();
                    return;
                }
                finishActivityWithDelay();
            } else if (!hasError) {
                showToast(R.string.common_request_error);
            }
        }
    }

    private void submitPassword() {
        // Both fields are trimmed, then checked in this order: empty, mismatch, shorter than 6.
        // For example, " abcdef" and "abcdef " are accepted, while "abc" twice fails the length
        // check.
        String password = passwordInput.getText().toString().trim();
        String staticPassword = confirmInput.getText().toString().trim();
        if (password.length() == 0 || staticPassword.length() == 0) {
            showToast(R.string.err_password_empty);
            return;
        }
        if (!password.equals(staticPassword)) {
            showToast(R.string.err_passwords_do_not_match);
            return;
        }
        if (password.length() < 6) {
            showToast(R.string.err_password_too_short);
            return;
        }
        // Cleared before each submit so a server error from an earlier attempt does not suppress
        // the generic toast this time.
        hasError = false;
        BackgroundTaskFragment backgroundTask = new BackgroundTaskFragment();
        backgroundTask.setAddToContent(true);
        backgroundTask.setUseContainerLayout(true);
        backgroundTask.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/User/updatePassword");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<>();
                params.put("new_password", password);
                builder.setParams(params);
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute());
                Object result = parser.parse();
                if (result instanceof String) {
                    String json = (String) result;
                    Logger.log("SetPassword", "Resp(v1/User/updatePassword) = " + json);
                    ServerResponse response = ServerResponse.fromJson2(json, ServerResponse.class);
                    if (response != null) {
                        // Error code 2 is taken as success. A code above 1000 shows the server's
                        // message and sets hasError. Any other code, a null response or a
                        // non-String result returns false, which leads to the generic toast.
                        if (response.errorCode == 2) {
                            return true;
                        } else if (response.errorCode > 1000) {
                            showToast(response.message);
                            hasError = true;
                        }
                    }
                }
                return false;
            }
        });
        backgroundTask.execBackgroundTask3(this, null, 0);
    }
}
