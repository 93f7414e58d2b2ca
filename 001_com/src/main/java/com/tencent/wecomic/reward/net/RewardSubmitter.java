package com.tencent.wecomic.reward.net;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.log.AppLog;
import com.tencent.wecomic.net.utils.RetrofitManager;

import i.f0.c.l_2;
import i.n;

import j.d0;

import m.d_2;
import m.m_2;

import org.json.JSONException;
import org.json.JSONObject;

@n
public final class RewardSubmitter {

    /**
     * A null context only means no success toast; tag is required and returned with every result
     * event.
     */
    public static final void submitReward(Context context, final String tag, Long num, int coinsNum) {
        l_2.c(tag, "tag");
        final String successMsg = context != null ? context.getString(R.string.reward_success) : null;
        RetrofitManager.getInstance().createService(RewardApi.class)
                .reward(String.valueOf(num), coinsNum).a(new d_2<d0>() {


            @Override
            public void a(m.b<d0> call, m_2<d0> response) {
                l_2.c(call, "call");
                l_2.c(response, "response");
                String data = null;
                {
                    d0 body = response.a();
                    if (body != null) {
                        data = body.f();
                    }

                    // An empty or missing body dispatches no event at all.
                    if (!(data == null || data.length() == 0)) {
                        try {
                            JSONObject json = new JSONObject(data);
                            int errorCode = json.optInt("error_code");
                            String msg = json.optString("msg");
                            // error_code 2 is treated as success and dispatches event 1653; any
                            // other code dispatches 1655 and logs msg.
                            if (errorCode == 2) {
                                if (!TextUtils.isEmpty(successMsg)) {
                                    Toast.makeText(WeComicsApp.getInstance(), successMsg, Toast.LENGTH_SHORT).show();
                                }

                                this.notifyResult(1653, errorCode);
                            } else {
                                this.notifyResult(1655, errorCode);
                                AppLog.logInfo(String.valueOf(msg), null, 1, null);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON escapes from the callback as the original
                            // JSONException, without a wrapper.
                            throw rethrowUnchecked(e);
                        }
                    }
                }
            }

            @Override
            public void a(m.b<d0> call, Throwable t) {
                l_2.c(call, "call");
                l_2.c(t, "t");
                // A network failure always reports event 1655 with error code 0.
                this.notifyResult(1655, (2 & 2) != 0 ? 0 : 0);
                AppLog.logInfo(String.valueOf(t.getMessage()), null, 1, null);
            }

            private void notifyResult(int rewardEvent, int errorCode) {
                WeComicsApp app = WeComicsApp.getInstance();
                l_2.b(app, "WeComicsApp.get()");
                // Event 350 is dispatched before every result, success or failure.
                app.getNetClient().dispatchEvent(350, new Object[]{null});
                app = WeComicsApp.getInstance();
                l_2.b(app, "WeComicsApp.get()");
                app.getNetClient().dispatchEvent(rewardEvent, tag, errorCode);
            }

            // 不包装地重新抛出受检异常
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    private RewardSubmitter() {
    }
}
