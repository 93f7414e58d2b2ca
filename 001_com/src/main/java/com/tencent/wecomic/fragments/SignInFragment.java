/*
 * Drives an email-and-password sign-in screen: onClick routes the continue button to submitLogin
 * and the forgot-password link to openForgetPassword, while the agreement text opens the terms or
 * privacy pages. submitLogin checks the email, then runs a background task that posts the
 * credentials and turns the reply into an Integer code of 1, 2 or 3. onPostResult acts on that
 * code by closing the activity, opening account recovery or showing a failure toast. The task
 * writes the recoverToken and toastShown fields and onPostResult reads them, so both hold
 * per-attempt state.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionSet;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.LoginResult;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;


import java.util.HashMap;

public class SignInFragment extends BaseFragment implements View.OnClickListener {
    private EditText emailField;
    private EditText passwordField;
    /**
     * Set by the background task only when errorCode 1056 comes with a non-empty recover token;
     * onPostResult passes it to AccountRecoveryFragment as "_recover_token" when the result is 2.
     */
    private String recoverToken;
    /**
     * Reset before each login attempt and set once the task has shown the server's own message, so
     * onPostResult skips the generic login_failed toast and the user sees one message, not two.
     */
    private boolean toastShown;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_sign_in;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_sign_in;
    }

    @Override
    protected void onFindViews(View contentView) {
        emailField = (EditText) contentView.findViewById(R.id.et_email_address);
        passwordField = (EditText) contentView.findViewById(R.id.et_password);
        contentView.findViewById(R.id.tv_continue).setOnClickListener(this);
        contentView.findViewById(R.id.tv_forget_password).setOnClickListener(this);
        // Each agreement link adds its page on top of this fragment (setReplace(false)) and on the
        // back stack, so pressing back returns to the filled-in sign-in form.
        AgreementText tv = (AgreementText) contentView.findViewById(R.id.tv_login_agreement_tips);
        tv.setPartClickListener(new AgreementText.AgreementClickListener() {
            @Override
            public void onUserAgreementClick() {
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SignInFragment.this);
                launcher.setFragmentClass(TermsOfServiceFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setAddToBackStack(true);
                launcher.build();
            }

            @Override
            public void onPrivacyPolicyClick() {
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SignInFragment.this);
                launcher.setFragmentClass(PrivacyPolicyFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setAddToBackStack(true);
                launcher.build();
            }
        });
        // LinkMovementMethod lets the clickable parts of the text receive taps; the transparent
        // highlight hides the colored flash on the tapped span.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Opens EmailInputFragment with "_mode" set to 2, sliding in from the end edge and kept on the
     * back stack so back returns here.
     */
    private void openForgetPassword() {
        TransitionSet ts = new TransitionSet();
        ts.addTransition(new Slide(Gravity.END));
        Bundle bundle = new Bundle();
        bundle.putInt("_mode", 2);
        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SignInFragment.this);
        launcher.setFragmentClass(EmailInputFragment.class);
        launcher.setArguments(bundle);
        launcher.setEnterTransition(ts);
        launcher.setReplace(false);
        launcher.setAddToBackStack(true);
        launcher.build();
    }

    private void submitLogin() {
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();
        if (email.length() == 0) {
            showToast(R.string.err_email_empty);
        } else if (!email.matches("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$")) {
            showToast(R.string.invalid_email);
        } else {

            // Cleared here so a toast from an earlier failed attempt cannot hide the failure
            // message for this one.
            toastShown = false;

            BackgroundTaskFragment loginTask = new BackgroundTaskFragment();
            loginTask.setAddToContent(true);
            loginTask.setUseContainerLayout(true);
                        loginTask.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
                @Override
                public Object run() {
                    RequestBuilder rb = new RequestBuilder();
                    rb.setUrl("api/v1.5.0/Auth/login");
                    rb.setMethod("POST");
                    rb.setHeaders(CommonHeaders.getInstance());
                    HashMap<String, Object> body = new HashMap<>();
                    body.put("email", email);
                    body.put("login_type", 2);
                    body.put("password", password);
                    rb.setParams(body);
                    HttpCall call = rb.build();
                    // Only a String result is examined; any other parse result skips every branch
                    // and ends at return 3.
                    Object result = new ResponseParser(call.execute()).parse();
                    if (result instanceof String) {

                        String responseText = (String) result;
                        // The same response text is parsed twice, once into LoginResult and once
                        // into UserInfo; if either comes back null the body is logged and the
                        // attempt fails.
                        LoginResult lr = ServerResponse.fromJson2(responseText, LoginResult.class);
                        UserInfo me = ServerResponse.fromJson2(responseText, UserInfo.class);
                        if (lr != null && me != null) {
                            // errorCode 2 is the only branch that can return 1, and only after the
                            // token is saved and the user info is updated.
                            if (lr.errorCode == 2) {
                                if (lr.firstLogin) { // 第一次登录，归因为注册
                                    FirebaseAnalyticsWrapper.logCommonEvent("Sign_up");
                                }
                                if (lr.accessToken != null && lr.accessToken.length() > 0) {
                                    WeComicsApp.getInstance().saveToken(lr.accessToken);
                                    WeComicsApp.getInstance().getAccountManager().updateUserInfo(me);
                                    return 1;
                                } else {
                                    // A success code without a token is logged and falls through
                                    // to return 3, which shows the generic failure toast.
                                    HashMap<String, String> eventData = new HashMap<>();
                                    eventData.put("source", "SignIn:getToken");
                                    eventData.put("exception:msg", "null or empty token");
                                    BeaconWrapper.trackEventWithParams("10059", eventData);
                                }
                            } else if (lr.errorCode == 1056) {
                                if (lr.recoverToken != null && lr.recoverToken.length() > 0) {
                                    recoverToken = lr.recoverToken;
                                    return 2;
                                }
                            } else if (lr.errorCode > 1000) { // 业务级异常，提示给用户
                                showToast(lr.message);
                                toastShown = true;

                                HashMap<String, String> eventData = new HashMap<>();
                                eventData.put("source", "SignIn:exchangeToken");
                                eventData.put("exception:msg", "body=" + responseText);
                                BeaconWrapper.trackEventWithParams("10059", eventData);
                            } else {
                                HashMap<String, String> eventData = new HashMap<>();
                                eventData.put("source", "SignIn:exchangeToken");
                                eventData.put("exception:msg", "body=" + responseText);
                                BeaconWrapper.trackEventWithParams("10059", eventData);
                            }
                        } else {
                            HashMap<String, String> eventData = new HashMap<>();
                            eventData.put("source", "SignIn:exchangeToken");
                            eventData.put("exception:msg", "body=" + responseText);
                            BeaconWrapper.trackEventWithParams("10059", eventData);
                        }
                    }
                    // Every failure path ends here with 3, so onPostResult cannot tell the causes
                    // apart and relies on toastShown alone.
                    return 3;
                }
            });
            loginTask.execBackgroundTask3(this, null, 0);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SignInPage";
    }

    @Override
    public void onClick(View v) {
        // Clicks from other view ids are ignored.
        switch (v.getId()) {
            case R.id.tv_continue:
                submitLogin();
                break;
            case R.id.tv_forget_password:
                openForgetPassword();
                break;
        }
    }

    @Override
    public void onPostResult(int id, String tag, Object result) {

        // The cast relies on the task's run, which returns only the Integers 1, 2 or 3.
        Integer oResult = (Integer) result;
        if (oResult == 1) {
            finishActivityWithDelay();
        } else if (oResult == 2) {
            Bundle args = new Bundle();
            args.putString("_recover_token", recoverToken);
            FragmentLauncher launcher = new FragmentLauncher(this);
            launcher.setFragmentClass(AccountRecoveryFragment.class);
            launcher.setArguments(args);
            launcher.setEnterTransition(new Fade(Fade.IN));
            launcher.setExitTransition(new Fade(Fade.OUT));
            // Recovery replaces this fragment and is not added to the back stack, so back does not
            // return to the sign-in form.
            launcher.setReplace(true);
            launcher.setAddToBackStack(false);
            launcher.build();
        } else if (!toastShown) {
            showToast(R.string.login_failed);
        }
    }
}
