/*
 * Runs the login screen, where four buttons start a Facebook, Google, email sign-up or
 * existing-account sign-in flow, and each click is logged to BeaconWrapper. For the two social
 * flows, the provider SDK returns a token: Facebook's comes through the callback registered in
 * onCreate, and Google's comes through onActivityResult. A BackgroundTaskFragment then exchanges
 * that token with the server, fetches the user's info and hands an outcome code of 1, 2 or 3 to
 * onPostResult. The field recoverToken is shared between the background exchange, which writes it,
 * and onPostResult, which passes it to AccountRecoveryFragment. When the view is built, a "last
 * login" marker is placed beside the button of the previous auth type, read from SharedPrefs or
 * fetched from the server and then cached.
 */
package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.Fade;
import androidx.transition.Slide;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.AuthTypeResult;
import com.tencent.wecomic.comic.data.LoginResult;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;

import java.util.Arrays;
import java.util.HashMap;

/**
 * UI fragment to handle login/signup events.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for the Google account picker; onActivityResult routes only this code to
     * handleGoogleSignInResult.
     */
    private static final int RC_GOOGLE_SIGN_IN = 20;
    /**
     * Action ids that let onPostResult tell the two background tasks apart: ACTION_LOGIN delivers
     * an Integer outcome 1, 2 or 3, while ACTION_FETCH_LAST_AUTH_TYPE delivers an auth type, or -1
     * when none was found.
     */
    private static final int ACTION_LOGIN = 100;
    private static final int ACTION_FETCH_LAST_AUTH_TYPE = 101;

    /**
     * Rebuilt on every Google button click with fresh options, so it is null until the first
     * click.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Created in onCreate by setupFacebookCallback; it must exist before onActivityResult, which
     * dereferences it for every result.
     */
    private CallbackManager callbackManager;
    private LoginManager facebookLoginManager;
    /**
     * Marker view that showLastLoginHint makes visible and re-anchors next to one login button.
     */
    private TextView lastLoginView;
    /**
     * Written on the background thread by an exchange method when the server answers 1056 with a
     * non-empty recover token, then read in onPostResult for outcome 2.
     */
    private String recoverToken;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google picker's result intent is turned into a completed task here and handled at
        // once on the main thread.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
        // Forwarded for every request code, including the Google one, so the Facebook SDK can
        // complete its own login and fire the callback registered in setupFacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Each branch starts its flow and then logs an OnPageClick event with this page's name,
        // the shared mod_id and its own sub_mod_id, from 101 to 104.
        switch (v.getId()) {
            case R.id.tv_login_facebook:
                // Logs out any current Facebook session before requesting public_profile again, so
                // each click starts a new login whose result arrives in the registered callback.
                facebookLoginManager.logOut();
                facebookLoginManager.logInWithReadPermissions(this, Arrays.asList("public_profile"));
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10150001");
                    params.put("sub_mod_id", "101");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                }
                break;
            case R.id.tv_login_google: {
                // Requests an ID token for the server client id, which exchangeGoogleToken later
                // posts to the server, plus email and profile scopes.
                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                builder.requestIdToken(getStringSafe(R.string.server_client_id));
                builder.requestEmail();
                builder.requestProfile();
                GoogleSignInOptions googleSignInOptions = builder.build();
                googleSignInClient = GoogleSignIn.getClient(mBaseActivity, googleSignInOptions);
                // Signing out clears the cached Google account before the intent is built, so the
                // user is offered the account picker again instead of silently reusing the last
                // account.
                googleSignInClient.signOut();
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // The picker's result returns to onActivityResult under RC_GOOGLE_SIGN_IN.
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10150001");
                    params.put("sub_mod_id", "102");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                }
                break;
            }
            case R.id.tv_login_email: {
                // This page slides out toward the start while the email page slides in from the
                // end; with replace off and back stack on, pressing back brings this page back.
                setExitTransition(new Slide(Gravity.START));
                Slide slideRight = new Slide(Gravity.END);
                Bundle extraData = new Bundle();
                extraData.putInt("_mode", 1);
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(EmailInputFragment.class);
                launcher.setArguments(extraData);
                launcher.setReplace(false);
                launcher.setAddToBackStack(true);
                launcher.setEnterTransition(slideRight);
                launcher.build();
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10150001");
                    params.put("sub_mod_id", "103");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                }
                break;
            }
            case R.id.tv_login_with_account: {
                // The account sign-in page slides up over this page and is kept on the back stack,
                // so back returns here.
                Slide slideDown = new Slide(Gravity.BOTTOM);
                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(SignInFragment.class);
                launcher.setEnterTransition(slideDown);
                launcher.setReplace(false);
                launcher.setAddToBackStack(true);
                launcher.build();
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "10150001");
                    params.put("sub_mod_id", "104");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so callbackManager exists before any onActivityResult call can
        // reach it.
        setupFacebookCallback();
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> map) {
                // Page-duration reports carry the previous page's name under "refer".
                map.put("refer", LoginFragment.this.getPrevPageNameSafe());
            }
        };
    }

    @Override
    protected void onFindViews(View view) {
        // All four buttons share onClick, which branches on the view id.
        view.findViewById(R.id.tv_login_facebook).setOnClickListener(this);
        view.findViewById(R.id.tv_login_google).setOnClickListener(this);
        view.findViewById(R.id.tv_login_email).setOnClickListener(this);
        view.findViewById(R.id.tv_login_with_account).setOnClickListener(this);

        lastLoginView = view.findViewById(R.id.tv_last_login);

        // Both clickable parts of the agreement text open their page sliding in and out from the
        // bottom, added over this page and kept on the back stack.
        AgreementText agreementTips = view.findViewById(R.id.tv_login_agreement_tips);
        agreementTips.setPartClickListener(new AgreementText.AgreementClickListener() {
            @Override
            public void onPrivacyPolicyClick() {
                FragmentLauncher launcher = new FragmentLauncher(LoginFragment.this);
                launcher.setFragmentClass(PrivacyPolicyFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setAddToBackStack(true);
                launcher.build();
            }

            @Override
            public void onUserAgreementClick() {
                FragmentLauncher launcher = new FragmentLauncher(LoginFragment.this);
                launcher.setFragmentClass(TermsOfServiceFragment.class);
                launcher.setEnterTransition(new Slide(Gravity.BOTTOM));
                launcher.setExitTransition(new Slide(Gravity.BOTTOM));
                launcher.setReplace(false);
                launcher.setAddToBackStack(true);
                launcher.build();
            }
        });
        // LinkMovementMethod lets the clickable spans receive taps; the transparent highlight
        // hides the colour flash on press.
        agreementTips.setMovementMethod(LinkMovementMethod.getInstance());
        agreementTips.setHighlightColor(Color.TRANSPARENT);

        // -1 means no auth type is cached yet; the server is asked instead, and onPostResult
        // caches its answer under the same key so later visits skip the request.
        int lastAuthType = SharedPrefs.getInt("_last_auth_type", -1);
        if (Logger.DEBUG) {
            logI("lastAuthType = " + lastAuthType);
        }

        if (lastAuthType != -1) {
            showLastLoginHint(lastAuthType);
        } else {
            fetchLastAuthType();
        }
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.login_one_phrase;
    }

    @Override
    protected boolean isBackIconOfCloseImg() {
        return true;
    }

    @Override
    protected boolean isBackOrCloseWhite() {
        return true;
    }

    @Override
    public void onPostResult(int action, String taskTag, Object result) {
        switch (action) {
            case ACTION_LOGIN: {
                int code = (int) result;
                // Outcome 1 means a token was saved and user info stored: when the current user's
                // authType is 1, ProfileEditFragment opens with no transition and no back stack
                // entry; otherwise the host activity closes.
                if (code == 1) {
                    int authType = WeComicsApp.getInstance().getCurrentUser().authType;
                    if (authType == 1) {
                        FragmentLauncher launcher = new FragmentLauncher(this);
                        launcher.setFragmentClass(ProfileEditFragment.class);
                        launcher.setEnterTransition(null);
                        launcher.setExitTransition(null);
                        launcher.setAddToBackStack(false);
                        launcher.build();
                    } else {
                        mBaseActivity.finish();
                    }
                } else if (code == 2) {
                    Bundle extraData = new Bundle();
                    extraData.putString("_recover_token", recoverToken);
                    FragmentLauncher launcher = new FragmentLauncher(this);
                    launcher.setFragmentClass(AccountRecoveryFragment.class);
                    launcher.setArguments(extraData);
                    launcher.setEnterTransition(new Fade(Fade.IN));
                    launcher.setExitTransition(new Fade(Fade.OUT));
                    launcher.setAddToBackStack(false);
                    launcher.build();
                } else {
                    showToast(R.string.login_failed);
                }
                break;
            }
            case ACTION_FETCH_LAST_AUTH_TYPE: {
                int authType = (int) result;
                // -1 means the request failed, the body did not parse or errorCode was not 2; in
                // that case nothing is cached and no marker is shown.
                if (authType != -1) {
                    SharedPrefs.putInt2("_last_auth_type", authType);
                    showLastLoginHint(authType);
                }
            }
            break;
        }
    }

    /**
     * Called on the background thread, it posts the Google ID token as access_token and returns 1
     * when errorCode is 2 with a non-empty token (which is saved), 2 when errorCode is 1056 with a
     * non-empty recover token, and 3 otherwise; for example, errorCode 2 with an empty token logs
     * a "getToken" event and returns 3.
     */
    private int exchangeGoogleToken(String idToken) {
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("api/v1.5.0/Auth/social/google");
        builder.setMethod("POST");
        builder.setHeaders(CommonHeaders.getInstance());

        HashMap map = new HashMap<>();
        map.put("access_token", idToken);
        builder.setParams(map);
        HttpCall httpCall = builder.build();
        // httpCall.execute() runs synchronously on this thread; only a String result is parsed,
        // and any other result leaves ret at 3 without logging an event.
        ResponseParser response = new ResponseParser(httpCall.execute());
        Object result = response.getResult();
        int ret = 3; // 1: ok (perhaps new account), 2: account-recover, 3: failed
        if (result instanceof String) {
            String body = (String) result;
            LoginResult jsonResult = ServerResponse.fromJson2(body, LoginResult.class);
            if (jsonResult != null && jsonResult.errorCode == 2) {
                // Sign_up is logged whenever the server flags a first login, even if the token
                // check below then fails.
                if (jsonResult.firstLogin) {
                    FirebaseAnalyticsWrapper.logCommonEvent("Sign_up");
                }
                if (jsonResult.accessToken != null && jsonResult.accessToken.length() > 0) {
                    WeComicsApp.getInstance().saveToken(jsonResult.accessToken);
                    ret = 1;
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "Google:getToken");
                    params.put("exception:msg", "null or empty token");
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            } else if (jsonResult != null && jsonResult.errorCode == 1056) {
                // the account can be recovered with the returned token
                if (jsonResult.recoverToken != null && jsonResult.recoverToken.length() > 0) {
                    // When errorCode is 1056 but the recover token is empty, ret stays 3 and no
                    // event is logged.
                    recoverToken = jsonResult.recoverToken;
                    ret = 2;
                }
            } else {
                // Covers both an unparseable body and any error code other than 2 or 1056, logging
                // the raw body.
                HashMap<String, String> params = new HashMap<>();
                params.put("source", "Google:exchangeToken");
                params.put("exception:msg", "body=" + body);
                BeaconWrapper.trackEventWithParams("10059", params);
            }
        }
        return ret;
    }

    /**
     * Runs the exchange and the user-info fetch off the main thread, and the returned outcome
     * reaches onPostResult under ACTION_LOGIN.
     */
    private void loginWithGoogleToken(final String idToken) {
        BackgroundTaskFragment taskFragment = new BackgroundTaskFragment();
        taskFragment.setAddToContent(true);
        taskFragment.setUseContainerLayout(true);
        taskFragment.setRegisterBackListener(false);
        taskFragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // Outcome 2 skips the user-info fetch; outcome 1 needs both a successful exchange
                // and a successful fetchUserInfo(1); the && short-circuits, so a failed exchange
                // never fetches. For example, exchange 1 and fetch false give 3.
                int exchangeResult = exchangeGoogleToken(idToken);
                if (exchangeResult == 2) {
                    return 2;
                } else if (exchangeResult == 1 && fetchUserInfo(1)) {
                    return 1;
                } else {
                    return 3;
                }
            }
        });
        taskFragment.execBackgroundTask3(LoginFragment.this, null, ACTION_LOGIN);
    }

    /**
     * A successful login passes the provider access token to loginWithFacebookToken; a cancel
     * shows only a toast; an error shows a toast and logs the SDK message under "Facebook:login".
     */
    private void setupFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();
        facebookLoginManager = LoginManager.getInstance();
        facebookLoginManager.registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                logI("Facebook sign in: onSuccess(), login token = " + loginResult.getAccessToken());
                // The full token object is logged, and then only its string value is sent on to
                // the server exchange.
                loginWithFacebookToken(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                logI("Facebook sign in: onCancel()");
                showToast(R.string.login_canceled);
            }

            @Override
            public void onError(FacebookException error) {
                logI("Facebook sign in: onError(), error = " + error.getMessage());
                showToast(R.string.login_failed);
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "Facebook:login");
                    params.put("exception:msg", error.getMessage());
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            }
        });

    }

    /**
     * Mirrors exchangeGoogleToken against the Facebook endpoint, with the same 1, 2 and 3
     * outcomes, the same writes to the token store and recoverToken, and event sources labelled
     * "Facebook".
     */
    private int exchangeFacebookToken(String accessToken) {
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("api/v1.5.0/Auth/social/facebook");
        builder.setMethod("POST");
        builder.setHeaders(CommonHeaders.getInstance());
        HashMap map = new HashMap<>();
        map.put("access_token", accessToken);
        builder.setParams(map);
        HttpCall httpCall = builder.build();
        ResponseParser response = new ResponseParser(httpCall.execute());
        Object result = response.getResult();
        int ret = 3; // 1: ok (perhaps new account), 2: account-recover, 3: failed
        if (result instanceof String) {
            String body = (String) result;
            LoginResult jsonResult = ServerResponse.fromJson2(body, LoginResult.class);
            if (jsonResult != null && jsonResult.errorCode == 2) {
                if (jsonResult.firstLogin) {
                    FirebaseAnalyticsWrapper.logCommonEvent("Sign_up");
                }
                if (jsonResult.accessToken != null && jsonResult.accessToken.length() > 0) {
                    WeComicsApp.getInstance().saveToken(jsonResult.accessToken);
                    ret = 1;
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "Facebook:getToken");
                    params.put("exception:msg", "null or empty token");
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            } else if (jsonResult != null && jsonResult.errorCode == 1056) {
                // the account can be recovered with the returned token
                if (jsonResult.recoverToken != null && jsonResult.recoverToken.length() > 0) {
                    recoverToken = jsonResult.recoverToken;
                    ret = 2;
                }
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("source", "Facebook:exchangeToken");
                params.put("exception:msg", "body=" + body);
                BeaconWrapper.trackEventWithParams("10059", params);
            }
        }
        return ret;
    }

    /**
     * Mirrors loginWithGoogleToken, but passes 2 to fetchUserInfo, which makes its failure events
     * read "Facebook".
     */
    private void loginWithFacebookToken(final String accessToken) {
        // login with access_token
        BackgroundTaskFragment taskFragment = new BackgroundTaskFragment();
        taskFragment.setAddToContent(true);
        taskFragment.setUseContainerLayout(true);
        taskFragment.setRegisterBackListener(false);
        taskFragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                int exchangeResult = exchangeFacebookToken(accessToken);
                if (exchangeResult == 2) {
                    return 2;
                } else if (exchangeResult == 1 && fetchUserInfo(2)) {
                    return 1;
                } else {
                    return 3;
                }
            }
        });
        taskFragment.execBackgroundTask3(LoginFragment.this, null, ACTION_LOGIN);
    }

    /**
     * Asks the server for the last auth type of this install and returns it when errorCode is 2,
     * or -1 otherwise; onPostResult receives it under ACTION_FETCH_LAST_AUTH_TYPE.
     */
    private void fetchLastAuthType() {
        BackgroundTaskFragment taskFragment = new BackgroundTaskFragment();
        taskFragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v3/User/getUserAuthTypeLastQimei");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall httpCall = builder.build();
                ResponseParser response = new ResponseParser(httpCall.execute());
                Object result = response.getResult();
                if (result instanceof String) {
                    String body = (String) result;
                    if (Logger.DEBUG) {
                        logI("Resp(v3/User/getUserAuthTypeLastQimei) = " + body);
                    }
                    AuthTypeResult jsonResult = ServerResponse.fromJson2(body, AuthTypeResult.class);
                    if (jsonResult != null && jsonResult.errorCode == 2) {
                        return jsonResult.authType;
                    }
                }
                return -1;
            }
        });
        taskFragment.execBackgroundTask2(LoginFragment.this, ACTION_FETCH_LAST_AUTH_TYPE);
    }

    /**
     * Only auth types 4 and 2 map to a button; any other value leaves targetId at 0, and the
     * marker stays as it was.
     */
    private void showLastLoginHint(int lastAuthType) {
        int targetId = 0;
        switch (lastAuthType) {
            case 4:
                targetId = R.id.tv_login_google;
                break;
            case 2:
                targetId = R.id.tv_login_facebook;
                break;
            default:
                // not supported, do nothing
                break;
        }
        if (targetId != 0) {
            lastLoginView.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lastLoginView.getLayoutParams();
            // Clears the start constraint and anchors the view to the target button: its bottom to
            // the button's top and its top to the button's top, which centres it on that edge,
            // with its end aligned to the button's end and a 12dp right margin.
            lp.startToStart = -1;
            lp.bottomToTop = targetId;
            lp.topToTop = targetId;
            lp.endToEnd = targetId;
            lp.rightMargin = getDimension(R.dimen.dimen_12dp);
            lastLoginView.setLayoutParams(lp);
        }
    }

    /**
     * Called on the background thread after a token is saved; it returns true only when errorCode
     * is 2, after storing the info in the account manager. The authType argument only picks the
     * event label, where 1 means "Google" and any other value means "Facebook".
     */
    private boolean fetchUserInfo(int authType) {
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("v1/User/getUserInfo");
        builder.setHeaders(CommonHeaders.getInstance());
        HttpCall httpCall = builder.build();
        ResponseParser response = new ResponseParser(httpCall.execute());
        Object result = response.getResult();
        if (result instanceof String) {
            String body = (String) result;
            if (Logger.DEBUG) {
                logI("Resp(v1/User/getUserInfo) = " + body);
            }
            UserInfo jsonResult = ServerResponse.fromJson2(body, UserInfo.class);
            if (jsonResult != null) {
                if (jsonResult.errorCode == 2) {
                    // great, we can get account data json.
                    WeComicsApp.getInstance().getAccountManager().updateUserInfo(jsonResult);
                    return true; // everything is ok
                } else if (jsonResult.errorCode > 1000) {
                    // server-side error, show its message
                    showToast(jsonResult.message);
                    {
                        String from = authType == 1 ? "Google" : "Facebook";
                        HashMap<String, String> params = new HashMap<>();
                        params.put("source", from + ":getAccount");
                        params.put("exception:msg", "body=" + body);
                        BeaconWrapper.trackEventWithParams("10059", params);
                    }
                } else {
                    String from = authType == 1 ? "Google" : "Facebook";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", from + ":getAccount");
                    params.put("exception:msg", "body=" + body);
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            } else {
                String from = authType == 1 ? "Google" : "Facebook";
                HashMap<String, String> params = new HashMap<>();
                params.put("source", from + ":getAccount");
                params.put("exception:msg", "body=" + body);
                BeaconWrapper.trackEventWithParams("10059", params);
            }
        }
        return false;
    }

    /**
     * Called on the main thread from onActivityResult; a successful result passes the ID token to
     * the background login, and an ApiException turns into a toast.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            logI("Google sign in: getId() = " + account.getId());
            logI("getDisplayName() = " + account.getDisplayName());
            loginWithGoogleToken(account.getIdToken());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            int code = e.getStatusCode();
            logW("Google sign in: failed code = " + code);
            // Every status code other than 12501 shows the failure toast and logs the code
            // together with the exception message.
            if (code == 12501) { // sign-in cancelled by the user
                showToast(R.string.login_canceled);
            } else {
                showToast(R.string.login_failed);
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "Google:login");
                    params.put("exception:msg", "code=" + code + ", e=" + e.getMessage());
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_login_entry;
    }

    /**
     * The same page name feeds both the click events and the page-duration and enter/leave
     * reports.
     */
    @Override
    public String getPageName() {
        return "LoginPage";
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "LoginPage";
    }
}
