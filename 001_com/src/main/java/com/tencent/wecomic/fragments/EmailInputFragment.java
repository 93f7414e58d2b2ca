/*
 * Collects an email address for sign-up or password reset, asks the server to send a verification
 * code to it and, on success, opens the code-entry page. submitEmail checks the trimmed input
 * against a pattern and runs the POST in a BackgroundTaskFragment, whose boolean result comes back
 * through onPostResult. mode, read once in onCreate, is passed on to the next page and also picks
 * the title and the page name. The agreement text opens the terms or the privacy page on top of
 * this one.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.Slide;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ServerResponse;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class EmailInputFragment extends BaseFragment implements View.OnClickListener {
    private EditText emailInput;
    /**
     * 1 means sign-up and any other value password reset; forwarded unchanged as _mode to
     * VerificationCodeFragment.
     */
    private int mode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mode 区分当前 Email 输入界面的用途：默认 1 代表注册，其它值代表找回密码。
        mode = getArguments().getInt("_mode", 1);
    }

    @Override
    protected void onFindViews(@NonNull View parent) {
        emailInput = parent.findViewById(R.id.et_email_address);
        emailInput.requestFocus();
        parent.findViewById(R.id.tv_continue).setOnClickListener(this);
        AgreementText agreementText = parent.findViewById(R.id.tv_login_agreement_tips);
        agreementText.setPartClickListener(new AgreementText.AgreementClickListener() {
            @Override
            public void onUserAgreementClick() {
                FragmentLauncher launcher = new FragmentLauncher(EmailInputFragment.this);
                launcher.setFragmentClass(TermsOfServiceFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
            }

            @Override
            public void onPrivacyPolicyClick() {
                FragmentLauncher launcher = new FragmentLauncher(EmailInputFragment.this);
                launcher.setFragmentClass(PrivacyPolicyFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
            }
        });
        // LinkMovementMethod is what lets the clickable parts of the text receive taps, and the
        // transparent highlight hides the background a pressed link would otherwise get.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_input_email;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_continue: {
                submitEmail();
                break;
            }
        }
    }

    private void submitEmail() {
        // Trimming lets stray spaces around the address pass the check; onPostResult trims again
        // the same way.
        final String email = emailInput.getText().toString().trim();
        if (!email.matches("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$")) {
            showToast(R.string.invalid_email);
            return;
        }
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setUseContainerLayout(true);
        btf.setAddToContent(true);
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Auth/sendVerifyCode");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                params.put("email", email);
                builder.setParams(params);
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                boolean res = false;
                // A result that is not a String leaves res false, so the user gets the generic
                // failure toast.
                if (result instanceof String) {
                    String resp = (String) result;
                    if (Logger.debugEnabled) {
                        Log.i("EmailInput", "Resp(v1/Auth/sendVerifyCode) = " + resp);
                    }
                    // JSON that cannot be read gives null and also ends as failure.
                    ServerResponse sr = ServerResponse.fromJson2(resp, ServerResponse.class);
                    if (sr != null) {
                        // Only errorCode 2 counts as success. For 1004 and 1005 the server's
                        // message is shown and the task still returns false, so the generic
                        // failure toast follows it; any other code shows only the generic toast.
                        switch (sr.errorCode) {
                            case 2:
                                res = true;
                                break;
                            case 1004:
                            case 1005:
                                showToast(sr.message);
                                break;
                        }
                    }
                }
                return res;
            }
        });
        // The third argument is the code handed to onPostResult; this page does not check it, as
        // it starts only one task.
        btf.execBackgroundTask3(this, null, 0);
    }

    @Override
    public void onPostResult(int code, @Nullable String tag, @Nullable Object data) {
        if ((boolean) data) {
            Bundle bundle = new Bundle();
            // The address is read from the field again rather than reused from submitEmail, so it
            // is whatever the field holds when the result arrives.
            bundle.putString("_email", emailInput.getText().toString().trim());
            bundle.putInt("_mode", mode);
            FragmentLauncher launcher = new FragmentLauncher(this);
            launcher.setFragmentClass(VerificationCodeFragment.class);
            launcher.setArguments(bundle);
            launcher.setEnterTransition(new Slide(Gravity.END));
            launcher.setReplace(false);
            launcher.setCover(true);
            launcher.setCommitNow(true);
            launcher.build();
        } else {
            showToast(R.string.send_verification_code_failed);
        }
    }

    @Override
    protected int getTitleResourceID() {
        // Any mode other than 1, for example 2, gives the forgotten-password title.
        return mode == 1 ? R.string.title_sign_up : R.string.title_forget_password;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return mode == 1 ? "SignUpEmailPage" : "RestPwdEmailPage";
    }
}
