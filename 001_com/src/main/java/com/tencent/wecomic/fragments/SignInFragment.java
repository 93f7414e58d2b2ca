package com.tencent.wecomic.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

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

import d.t.d_2;
import d.t.n;
import d.t.s;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in screen: validates email and password, posts them on a background task, and routes the
 * outcome to finish, account recovery or a failure toast.
 */
public class SignInFragment extends BaseFragment implements View.OnClickListener {
    private EditText emailField;
    private EditText passwordField;
    private String recoverToken;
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
        AgreementText tv = (AgreementText) contentView.findViewById(R.id.tv_login_agreement_tips);
        tv.setPartClickListener(new AgreementText.PartClickListener() {
            @Override
            public void onTermsClick() {
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SignInFragment.this);
                launcher.target(TermsOfServiceFragment.class);
                launcher.enterTransition(new n(Gravity.BOTTOM));
                launcher.exitTransition(new n(Gravity.BOTTOM));
                launcher.clearTop(false);
                launcher.addToBackStack(true);
                launcher.launch();
            }

            @Override
            public void onPrivacyPolicyClick() {
                BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SignInFragment.this);
                launcher.target(PrivacyPolicyFragment.class);
                launcher.enterTransition(new n(Gravity.BOTTOM));
                launcher.exitTransition(new n(Gravity.BOTTOM));
                launcher.clearTop(false);
                launcher.addToBackStack(true);
                launcher.launch();
            }
        });
        // Needed for the clickable spans inside the agreement text to receive taps; the
        // transparent highlight hides the selection flash.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    private void openForgetPassword() {
        // Slides in from the end edge; unlike the legal pages, no exit transition is set.
        s ts = new s();
        ts.a(new n(Gravity.END));
        Bundle bundle = new Bundle();
        // Mode 2 is the value EmailInputFragment is opened with for the forgotten-password flow.
        bundle.putInt("_mode", 2);
        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SignInFragment.this);
        launcher.target(EmailInputFragment.class);
        launcher.arguments(bundle);
        launcher.enterTransition(ts);
        launcher.clearTop(false);
        launcher.addToBackStack(true);
        launcher.launch();
    }

    private void submitLogin() {
        final String email = emailField.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces the user typed are not sent.
        final String password = passwordField.getText().toString().trim();
        if (email.length() == 0) {
            showToast(R.string.err_email_empty);
        } else if (!email.matches("^[\\.a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$")) {
            showToast(R.string.invalid_email);
        } else {

            // Reset before each attempt so a business-error toast from an earlier attempt does not
            // suppress the generic failure toast this time.
            toastShown = false;

            BackgroundTaskFragment loginTask = new BackgroundTaskFragment();
            loginTask.setShowProgress(true);
            loginTask.setCancelable(true);
            loginTask.setTaskBody(new BackgroundTaskFragment.BackgroundTaskBody() {
                @Override
                public Object run() {
                    RequestBuilder rb = new RequestBuilder();
                    rb.path("api/v1.5.0/Auth/login");
                    rb.method("POST");
                    rb.headers(CommonHeaders.create());
                    Map<String, Object> body = new HashMap<>();
                    body.put("email", email);
                    body.put("login_type", 2);
                    body.put("password", password);
                    rb.params(body);
                    HttpCall call = rb.build();
                    // Anything other than a String from the parser falls through to result 3, the
                    // generic failure path.
                    Object result = new ResponseParser(call.execute()).parse();
                    if (result instanceof String) {

                        String responseText = (String) result;
                        // The same response body is parsed twice, once as the login result and
                        // once as the user profile; both must parse or the attempt counts as
                        // failed.
                        LoginResult lr = ServerResponse.fromJson(responseText, LoginResult.class);
                        UserInfo me = ServerResponse.fromJson(responseText, UserInfo.class);
                        if (lr != null && me != null) {
                            // Code 2 is the success code here; success still requires a non-empty
                            // access token, otherwise the event is reported and result 3 is
                            // returned.
                            if (lr.code == 2) {
                                if (lr.firstLogin) { // 第一次登录，归因为注册
                                    FirebaseAnalyticsWrapper.logEvent("Sign_up");
                                }
                                if (lr.accessToken != null && lr.accessToken.length() > 0) {
                                    // The token is stored before the user profile is updated, so
                                    // the user manager sees the new session.
                                    WeComicsApp.getInstance().setAccessToken(lr.accessToken);
                                    WeComicsApp.getInstance().getUserManager().update(me);
                                    return 1;
                                } else {
                                    Map<String, String> eventData = new HashMap<>();
                                    eventData.put("source", "SignIn:getToken");
                                    eventData.put("exception:msg", "null or empty token");
                                    BeaconWrapper.reportEvent("10059", eventData);
                                }
                            } else if (lr.code == 1056) {
                                if (lr.recoverToken != null && lr.recoverToken.length() > 0) {
                                    // Written on the background task and read in onPostResult;
                                    // that happens only after this return, so the value is set by
                                    // then.
                                    recoverToken = lr.recoverToken;
                                    return 2;
                                }
                            } else if (lr.code > 1000) { // 业务级异常，提示给用户
                                showToast(lr.message);
                                toastShown = true;

                                Map<String, String> eventData = new HashMap<>();
                                eventData.put("source", "SignIn:exchangeToken");
                                eventData.put("exception:msg", "body=" + responseText);
                                BeaconWrapper.reportEvent("10059", eventData);
                            } else {
                                Map<String, String> eventData = new HashMap<>();
                                eventData.put("source", "SignIn:exchangeToken");
                                eventData.put("exception:msg", "body=" + responseText);
                                BeaconWrapper.reportEvent("10059", eventData);
                            }
                        } else {
                            Map<String, String> eventData = new HashMap<>();
                            eventData.put("source", "SignIn:exchangeToken");
                            eventData.put("exception:msg", "body=" + responseText);
                            BeaconWrapper.reportEvent("10059", eventData);
                        }
                    }
                    return 3;
                }
            });
            // Runs the body off the UI thread; its return value arrives in onPostResult.
            loginTask.execute(this, null, 0);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SignInPage";
    }

    @Override
    public void onClick(View v) {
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

        // The task body only ever returns 1, 2 or 3, so the cast and unboxing hold for every
        // result it produces.
        Integer oResult = (Integer) result;
        if (oResult == 1) {
            finishActivityWithDelay();
        } else if (oResult == 2) {
            Bundle args = new Bundle();
            args.putString("_recover_token", recoverToken);
            FragmentLauncher launcher = new FragmentLauncher(this);
            launcher.target(AccountRecoveryFragment.class);
            launcher.arguments(args);
            launcher.enterTransition(new d_2(1));
            launcher.exitTransition(new d_2(2));
            launcher.clearTop(false);
            // Replaces sign-in rather than stacking on it, so Back from recovery does not return
            // to this screen.
            launcher.replaceCurrent(true);
            launcher.launch();
        } else if (!toastShown) {
            showToast(R.string.login_failed);
        }
    }
}
