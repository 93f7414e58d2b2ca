/*
 * Sends a coin reward for a comic asynchronously and turns the outcome into app events. The body
 * is read as JSON. Error code 2 counts as success: it shows a toast and sends event 1653. Every
 * other outcome sends event 1655, including another code, an empty or unreadable body, malformed
 * JSON and a network failure. Each outcome first sends event 350, then the result event carrying
 * the caller's tag and the error code.
 */
package com.tencent.wecomic.reward.net;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.log.AppLog;
import com.tencent.wecomic.net.utils.RetrofitManager;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class RewardSubmitter {

    /**
     * num becomes comic_id through String.valueOf, so a null num is sent as "null"; tag must be
     * non-null or the check throws.
     */
    public static final void submitReward(Context context, final String tag, Long num, int coinsNum) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        // The message is resolved up front from the context; a null context leaves no message, so
        // success shows no toast.
        final String successMsg = context != null ? context.getString(R.string.reward_success) : null;
        RetrofitManager.getInstance().createService(RewardApi.class)
                .reward(String.valueOf(num), coinsNum).enqueue(new Callback<ResponseBody>() {


            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                String data = null;
                {
                    // Retrofit gives a null body for non-2xx responses, so those take the
                    // empty-body branch and report 1655 with code 0.
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            data = body.string();
                        } catch (java.io.IOException e) {
                            data = null;
                        }
                    }

                    // An empty or missing body reports event 1655 with error code 0.
                    if (!(data == null || data.length() == 0)) {
                        try {
                            JSONObject json = new JSONObject(data);
                            // optInt gives 0 and optString gives "" when a key is absent. A body
                            // without error_code is therefore a failure with code 0.
                            int errorCode = json.optInt("error_code");
                            String msg = json.optString("msg");
                            // For example, {"error_code":2} shows the toast and sends 1653 with 2.
                            // {"error_code":1,"msg":"x"} sends 1655 with 1 and logs "x".
                            if (errorCode == 2) {
                                if (!TextUtils.isEmpty(successMsg)) {
                                    // The toast uses the application instance instead of the
                                    // caller's context.
                                    Toast.makeText(WeComicsApp.getInstance(), successMsg, Toast.LENGTH_SHORT).show();
                                }

                                this.notifyResult(1653, errorCode);
                            } else {
                                this.notifyResult(1655, errorCode);
                                AppLog.logi$default(String.valueOf(msg), null, 1, null);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON reports event 1655 with error code 0.
                            this.notifyResult(1655, 0);
                            AppLog.logi$default(String.valueOf(e.getMessage()), null, 1, null);
                        }
                    } else {
                        this.notifyResult(1655, 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(t, "t");
                // A transport failure always reports 1655 with error code 0.
                this.notifyResult(1655, (2 & 2) != 0 ? 0 : 0);
                AppLog.logi$default(String.valueOf(t.getMessage()), null, 1, null);
            }

            private void notifyResult(int rewardEvent, int errorCode) {
                WeComicsApp app = WeComicsApp.getInstance();
                Intrinsics.checkNotNullExpressionValue(app, "WeComicsApp.get()");
                // Event 350 is sent before the result event on every path.
                app.getNetClient().sendEvent(350, new Object[]{null});
                app = WeComicsApp.getInstance();
                Intrinsics.checkNotNullExpressionValue(app, "WeComicsApp.get()");
                app.getNetClient().sendEvent(rewardEvent, tag, errorCode);
            }
        });
    }

    /**
     * Only the static method is meant to be used, so there are no instances.
     */
    private RewardSubmitter() {
    }
}
