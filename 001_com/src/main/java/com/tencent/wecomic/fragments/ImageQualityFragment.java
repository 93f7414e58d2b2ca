/*
 * Lets the user choose low or high image quality, kept locally under _quality_level as 0 for low
 * and 1 for high and kept in step with the server. onFindViews checks a button from the saved
 * value, then fetchQualityLevel reads the server's level in a BackgroundTaskFragment.
 * onPostResult, matched by code 1, then overwrites the saved value and the checked button. Taps
 * update the saved value at once, and a back press posts the checked option to the server on a
 * thread pool without waiting for the reply.
 */
package com.tencent.wecomic.fragments;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ImageResolutionConfig;
import com.tencent.wecomic.comic.data.ServerResponse;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class ImageQualityFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 当前从服务端拉回的质量级别
     */
    private int qualityLevel = -1;
    /**
     * 本地已保存的图片质量级别
     */
    private int savedQualityLevel = -1;

    /** 两个选项按键，用于根据质量级别设置选中状态 */
    private RadioButton lowQualityButton, highQualityButton;

    @Override
    protected void onFindViews(@NonNull View parent) {
        lowQualityButton = parent.findViewById(R.id.radio_quality_low);
        lowQualityButton.setOnClickListener(this);
        highQualityButton = parent.findViewById(R.id.radio_quality_high);
        highQualityButton.setOnClickListener(this);
        // -1 means nothing saved yet; every value other than 0, including -1, shows high as
        // checked.
        savedQualityLevel = SharedPrefs.getInt("_quality_level", -1);
        if (savedQualityLevel == 0) {
            lowQualityButton.setChecked(true);
        } else {
            highQualityButton.setChecked(true);
        }
        fetchQualityLevel();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_choose_img_quality;
    }

    private void fetchQualityLevel() {
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setUseContainerLayout(true);
        btf.setAddToContent(true);
        btf.setRegisterBackListener(false);
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("api/v1.4.0/ImageSwitch/getList");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                // Stays -1 unless the reply parses and carries errorCode 2, which tells
                // onPostResult to change nothing.
                int level = -1;
                if (result instanceof String) {
                    String resp = (String) result;
                    if (Logger.debugEnabled) {
                        logI("Resp(api/v1.4.0/ImageSwitch/getList) = " + resp);
                    }
                    ImageResolutionConfig irc = ServerResponse
                            .fromJson2(resp, ImageResolutionConfig.class);
                    if (irc != null && irc.errorCode == 2) {
                        level = irc.resolution;
                    }
                }
                return level;
            }
        });
        // Code 1 is what onPostResult checks to pick out this result.
        btf.execBackgroundTask3(this, null, 1);
    }

    private void saveQualityLevel() {
        // The checked state is read on the pool thread when the task runs, and the reply is only
        // logged, in debug mode; nothing else acts on it.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("api/v1.4.0/ImageSwitch/update");
                builder.setMethod("POST");
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The server value differs from the local one: high sends 1 and low sends 2.
                params.put("image_resolution", highQualityButton.isChecked() ? 1 : 2);
                builder.setParams(params);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                if (result instanceof String) {
                    String resp = (String) result;
                    if (Logger.debugEnabled) {
                        logI("Resp(api/v1.4.0/ImageSwitch/update) = " + resp);
                    }
                }
            }
        });
    }

    @Override
    public boolean onNavBack(boolean canDirectly) {
        // The update is started before super handles the press, so every back navigation posts the
        // current choice, changed or not.
        saveQualityLevel();
        return super.onNavBack(canDirectly);
    }

    @Override
    protected void onPostResult(int code, @Nullable String tag, @Nullable Object data) {
        if (code == 1) {
            // A failed fetch (-1) leaves the saved choice and the radio state as they are.
            int qLevel = (qualityLevel = (int) data);
            // For example, a fetched 0 saves 0 and checks low, a fetched 3 saves 1 and checks
            // high, and -1 falls through both branches.
            if (qLevel == 0) {
                SharedPrefs.putInt2("_quality_level", 0);
                lowQualityButton.setChecked(true);
            } else if (qLevel > 0) {
                SharedPrefs.putInt2("_quality_level", 1);
                highQualityButton.setChecked(true);
            }
        }
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.resolution_level_tips;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SelectImageQualityPage";
    }

    @Override
    public void onClick(View view) {
        // A tap only updates the local value; the server hears of it on the next back press.
        switch (view.getId()) {
            case R.id.radio_quality_low:
                SharedPrefs.putInt2("_quality_level", 0);
                break;
            case R.id.radio_quality_high:
                SharedPrefs.putInt2("_quality_level", 1);
                break;
        }
    }
}
