/*
 * Handles the step where the user types a six-digit code sent to their email and exchanges it for
 * a login. submitCode checks the code and runs a POST to the login endpoint inside a
 * BackgroundTaskFragment, whose body saves the token and user info and returns 1 for success, 2
 * for account recovery or 3 for failure. onPostResult reads that Integer on the result side and
 * picks the next screen from the result and from mode, which comes from the "_mode" argument with
 * 1 as the default. Mode 2 goes to setting a password; other modes go to setting a password,
 * editing the profile or finishing, depending on the saved user's state. The fields recoverToken
 * and requestFailed are written by the task body and read by onPostResult, so they must be set
 * before run() returns.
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
import com.tencent.wecomic.UserProfile;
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

public class VerificationCodeFragment extends BaseFragment implements View.OnClickListener {
    private EditText codeInput;
    /**
     * Email from the "_email" argument; it is sent with the code so the server can match the two.
     */
    private String email;
    /**
     * Selects titles, page names and the onPostResult branch; 1 gives sign-up titles and any other
     * value the forgot-password ones.
     */
    private int mode;
    /**
     * Filled by the task body only on the recovery result and forwarded as "_recover_token" to
     * AccountRecoveryFragment.
     */
    private String recoverToken;
    /**
     * True when a server message was already shown, so onPostResult skips its generic failure
     * toast.
     */
    private boolean requestFailed;

    private void submitCode() {
        final String code = codeInput.getText().toString().trim();
        // After trimming, the input must be exactly six ASCII digits: " 123456 " passes, while
        // "12345" or "12a456" shows a toast and sends nothing.
        if (!code.matches("^\\d{6}$")) {
            showToast(R.string.invalid_verification_code);
            return;
        }

        // Cleared before each attempt so a failure toast from the previous try does not silence
        // this one.
        requestFailed = false;
        BackgroundTaskFragment task = new BackgroundTaskFragment();
        task.setUseContainerLayout(true);
        task.setAddToContent(true);
        task.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setUrl("api/v1.5.0/Auth/login");
                requestBuilder.setMethod("POST");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                params.put("email", email);
                params.put("login_type", 1);
                params.put("code", code);
                requestBuilder.setParams(params);
                HttpCall httpCall = requestBuilder.build();
                ResponseParser responseParser = new ResponseParser(httpCall.execute2());
                Object response = responseParser.parse();
                if (response instanceof String) {
                    String body = ((String) response);
                    // The same body is parsed twice, once as the login result and once as user
                    // info; both must parse for any code to be checked.
                    LoginResult loginResult = ServerResponse.fromJson2(body, LoginResult.class);
                    UserInfo userInfo = ServerResponse.fromJson2(body, UserInfo.class);
                    if (loginResult != null && userInfo != null) {
                        // check account-recover token
                        if (loginResult.errorCode == 1056) {
                            if (loginResult.recoverToken != null && loginResult.recoverToken.length() > 0) {
                                recoverToken = loginResult.recoverToken;
                                return 2;
                            }
                        // fetch access-token from response
                        } else if (loginResult.errorCode == 2) {
                            if (loginResult.firstLogin) { // Firebase Analytics
                                FirebaseAnalyticsWrapper.logCommonEvent("Sign_up");
                            }
                            // A success code with a missing or empty token is reported to
                            // BeaconWrapper and ends as failure 3, so nothing is saved.
                            if (loginResult.accessToken == null || loginResult.accessToken.length() <= 0) {
                                HashMap<String, String> extras = new HashMap<>();
                                extras.put("source", "InputCode:getToken");
                                extras.put("exception:msg", "null or empty token");
                                BeaconWrapper.trackEventWithParams("10059", extras);
                                return 3;
                            }
                            // The token is saved before the user info is updated, and both finish
                            // before run() returns, so onPostResult can read the current user.
                            WeComicsApp.getInstance().saveToken(loginResult.accessToken);
                            WeComicsApp.getInstance().getAccountManager().updateUserInfo(userInfo);
                            return 1;
                        // report exception to Beacon
                        } else if (loginResult.errorCode > 1000) {
                            showToast(loginResult.message);
                            requestFailed = true;
                            HashMap<String, String> extras = new HashMap<>();
                            extras.put("source", "InputCode:exchangeToken");
                            extras.put("exception:msg", "body=" + body);
                            BeaconWrapper.trackEventWithParams("10059", extras);
                        } else {
                            HashMap<String, String> extras = new HashMap<>();
                            extras.put("source", "InputCode:exchangeToken");
                            extras.put("exception:msg", "body=" + body);
                            BeaconWrapper.trackEventWithParams("10059", extras);
                        }
                    } else {
                        // A body that cannot be read as both types ends the same way, with result
                        // 3.
                        HashMap<String, String> extras = new HashMap<>();
                        extras.put("source", "InputCode:exchangeToken");
                        extras.put("exception:msg", "body=" + body);
                        BeaconWrapper.trackEventWithParams("10059", extras);
                    }
                }
                // A non-String parse result also lands here, so every path that is not 1 or 2
                // returns 3.
                return 3;
            }
        });
        // run() returns 1, 2 or 3 boxed as an Integer, which onPostResult casts back.
        task.execBackgroundTask3(this, null, 0);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return (mode == 1) ? "SignUpCodePage" : "ResetPwdCodePage";
    }

    @Override
    protected int getTitleResourceID() {
        return (mode == 1) ? R.string.title_sign_up : R.string.title_forget_password;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_input_code;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_continue:
                submitCode();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are required here; "_mode" falls back to 1 when absent.
        email = args.getString("_email");
        mode = args.getInt("_mode", 1);
    }

    @Override
    protected void onFindViews(View root) {
        codeInput = root.findViewById(R.id.et_code);
        root.findViewById(R.id.tv_continue).setOnClickListener(this);
        AgreementText tvAgreement = root.findViewById(R.id.tv_login_agreement_tips);
        tvAgreement.setPartClickListener(new AgreementText.AgreementClickListener() {
                @Override
                public void onUserAgreementClick() {
                    FragmentLauncher builder = new FragmentLauncher(VerificationCodeFragment.this);
                    builder.setFragmentClass(TermsOfServiceFragment.class);
                    builder.setEnterTransition(new Slide(Gravity.BOTTOM));
                    builder.setExitTransition(new Slide(Gravity.BOTTOM));
                    builder.setReplace(false);
                    builder.setCover(true);
                    builder.build();
                }
                @Override
                public void onPrivacyPolicyClick() {
                    FragmentLauncher builder = new FragmentLauncher(VerificationCodeFragment.this);
                    builder.setFragmentClass(PrivacyPolicyFragment.class);
                    builder.setEnterTransition(new Slide(Gravity.BOTTOM));
                    builder.setExitTransition(new Slide(Gravity.BOTTOM));
                    builder.setReplace(false);
                    builder.setCover(true);
                    builder.build();
                }
            });
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onPostResult(int requestCode, String taskCallFrom, Object result) {
        Integer taskResult = ((Integer) result);
        // Local names for the two results the task body can return besides 3.
        final int BACKGROUND_TASK_RESULT_OK = 1;
        final int BACKGROUND_TASK_RESULT_RECOVER = 2;
        // Mode 2 always goes on to SetPasswordFragment after a good code, with no look at the
        // user's state.
        if (mode == 2) {
            if (taskResult == BACKGROUND_TASK_RESULT_OK) {
                TransitionSet setPasswordEnterTransition = new TransitionSet();
                setPasswordEnterTransition.addTransition(new Slide(Gravity.END));
                Bundle args = new Bundle();
                args.putInt("_mode", mode);
                FragmentLauncher builder = new FragmentLauncher(VerificationCodeFragment.this);
                builder.setFragmentClass(SetPasswordFragment.class);
                builder.setArguments(args);
                builder.setEnterTransition(setPasswordEnterTransition);
                builder.setCover(true);
                builder.setReplace(false);
                builder.setCommitNow(true);
                builder.build();
            } else if (taskResult == BACKGROUND_TASK_RESULT_RECOVER) {
                Bundle args = new Bundle();
                args.putString("_recover_token", recoverToken);
                FragmentLauncher builder = new FragmentLauncher(this);
                builder.setFragmentClass(AccountRecoveryFragment.class);
                builder.setArguments(args);
                builder.setEnterTransition(new Fade(1));
                builder.setExitTransition(new Fade(2));
                builder.setReplace(false);
                builder.setCommitNow(true);
                builder.build();
            } else if (!requestFailed) {
                showToast(R.string.common_request_error);
            }
        } else {
            if (taskResult == BACKGROUND_TASK_RESULT_OK) {
                TransitionSet setPasswordEnterTransition = new TransitionSet();
                setPasswordEnterTransition.addTransition(new Slide(Gravity.END));
                Bundle args = new Bundle();
                args.putInt("_mode", mode);
                UserProfile currentUser = WeComicsApp.getInstance().getCurrentUser();
                // The password check comes first, so a user needing both a password and a profile
                // sees the password screen; the profile screen appears only when just
                // perfectProfileState is 1.
                if (currentUser.passwordState == 1) {
                    FragmentLauncher builder = new FragmentLauncher(VerificationCodeFragment.this);
                    builder.setFragmentClass(SetPasswordFragment.class);
                    builder.setArguments(args);
                    builder.setEnterTransition(setPasswordEnterTransition);
                    builder.setReplace(false);
                    builder.setCover(true);
                    builder.setCommitNow(true);
                    builder.build();
                } else if (currentUser.perfectProfileState == 1) {
                    FragmentLauncher builder = new FragmentLauncher(VerificationCodeFragment.this);
                    builder.setFragmentClass(ProfileEditFragment.class);
                    builder.setArguments(args);
                    builder.setEnterTransition(setPasswordEnterTransition);
                    builder.setCover(true);
                    builder.setReplace(false);
                    builder.setCommitNow(true);
                    builder.build();
                } else {
                    // With nothing left to complete, the login is done and the activity is closed.
                    finishActivityWithDelay();
                }
            } else if (taskResult == BACKGROUND_TASK_RESULT_RECOVER) {
                // The recovery path is the same in both modes and passes the token saved by the
                // task body.
                Bundle args = new Bundle();
                args.putString("_recover_token", recoverToken);
                FragmentLauncher builder = new FragmentLauncher(this);
                builder.setFragmentClass(AccountRecoveryFragment.class);
                builder.setArguments(args);
                builder.setEnterTransition(new Fade(1));
                builder.setExitTransition(new Fade(2));
                builder.setReplace(false);
                builder.setCommitNow(true);
                builder.build();
            } else if (!requestFailed) {
                // Outside mode 2 the generic failure text is the login-failed message rather than
                // the request-error one.
                showToast(R.string.login_failed);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Focus goes back to the code field once restored state is applied, so the user can type
        // again straight away.
        codeInput.requestFocus();
    }
}
