/*
 * Confirms recovery of an account with a token passed in the fragment arguments. Tapping recover
 * runs a POST as a BackgroundTaskFragment task. On success that task stores the returned access
 * token and user info, then delivers the parsed result to onPostResult under transaction id 1.
 * onPostResult closes the host activity on success or shows an error toast, while cancel just
 * navigates back.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.tencent.wecomic.R;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.LoginResult;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class AccountRecoveryFragment extends BaseFragment implements View.OnClickListener {

    private String recoverToken;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recover:
                recoverAccount();
                break;
            case R.id.tv_cancel:
                performNavBack(false);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, or onCreate throws. A missing key gives an empty
        // token, which is still sent to the server.
        recoverToken = getArguments().getString("_recover_token", "");
    }

    @Override
    protected void onFindViews(View contentView) {
        ViewTouchBlocker.blockTouch(contentView);
        // Both buttons share this fragment as their listener, and onClick dispatches by view id.
        View tv = contentView.findViewById(R.id.tv_recover); tv.setOnClickListener(this);
        View tv2 = contentView.findViewById(R.id.tv_cancel); tv2.setOnClickListener(this);
    }

    @Override
    protected void onPostResult(int transactionID, String tag, Object result) {
        // 1 is the transaction id passed to execBackgroundTask2 in recoverAccount, so only that
        // task's result is handled here.
        if (transactionID == 1) {
            LoginResult loginResult = (LoginResult) result;
            // errorCode 2 is the value the task treats as success. Codes above 1000 carry a server
            // message to show. Anything else, including a null result from an unparsed response,
            // falls back to the generic failure text.
            if (loginResult != null && loginResult.errorCode == 2) {
                mBaseActivity.finish();
            } else if (loginResult != null && loginResult.errorCode > 1000) {
                showToast(loginResult.message);
            } else {
                showToast(R.string.login_failed);
            }
        }
    }

    private void recoverAccount() {
        BackgroundTaskFragment f = new BackgroundTaskFragment();
        f.setRegisterBackListener(false);
        f.setAddToContent(true);
        f.setUseContainerLayout(true);
        f.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder rb = new RequestBuilder();
                rb.setUrl("api/v1.5.0/User/recover");
                rb.setMethod("POST");
                rb.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<>();
                params.put("recover_token", recoverToken);
                rb.setParams(params);
                HttpCall call = rb.build();
                ResponseParser rp = new ResponseParser(call.execute2());
                Object obj = rp.parse();
                if (obj instanceof String) {
                    String result = (String) obj;
                    // the response carries an access token, so it is only logged in debug builds
                    if (Logger.DEBUG) logI("Resp(api/v1.5.0/User/recover) = " + result);

                    // Both objects are read from the same JSON body: LoginResult supplies the
                    // access token and UserInfo supplies the account fields.
                    LoginResult loginResult = ServerResponse.fromJson2(result, LoginResult.class);
                    UserInfo userInfo = ServerResponse.fromJson2(result, UserInfo.class);
                    // The session is only updated when both parses report code 2 and the token is
                    // non-empty. A response that satisfies only one of these stores neither the
                    // token nor the user info.
                    if (loginResult != null && loginResult.errorCode == 2 &&
                        userInfo != null && userInfo.errorCode == 2) {
                        String token = loginResult.accessToken;
                        if (token != null && token.length() > 0) {
                            WeComicsApp.getInstance().saveToken(loginResult.accessToken);
                            WeComicsApp.getInstance().getAccountManager().updateUserInfo(userInfo, true);
                        }
                    }

                    // loginResult is returned even when it reports failure, so onPostResult can
                    // show its message. Only a non-string parse result yields null.
                    return loginResult;
                }
                return null;
            }
        });
        f.execBackgroundTask2(this, 1);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_account_recovery;
    }

}
