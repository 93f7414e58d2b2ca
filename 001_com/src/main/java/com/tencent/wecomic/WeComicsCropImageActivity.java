package com.tencent.wecomic;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.HashMap;

/**
 * Custom crop image activity for customised crop image view, including customised 'done' button view.
 */
public class WeComicsCropImageActivity extends CropImageActivity implements View.OnClickListener {

    /**
     * Null until onCreate looks it up; the callback below checks for null before touching it.
     */
    private View doneButton;

    // Enables the 'done' button once the base activity has reported the image uri.
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception exception) {
        super.onSetImageUriComplete(view, uri, exception);
        if (doneButton != null) {
            doneButton.setEnabled(true);
            doneButton.setAlpha(1.0f);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click, from the done button or anything else using this listener, goes to the base
        // v().
        cropImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneButton = findViewById(R.id.tv_crop_image_done);
        // Disabled and dimmed until the crop view reports its image through a(...), so a tap
        // cannot act before the image is ready.
        doneButton.setEnabled(false);
        doneButton.setAlpha(0.3f);
        doneButton.setOnClickListener(this);
    }

    // Reports a failure of the base implementation and falls back to an empty uri.
    @Override
    protected Uri getOutputUri() {
        try {
            // Any exception from the base is reported as event "10059" with its class and message,
            // and Uri.EMPTY is returned instead of the exception propagating.
            return super.getOutputUri();
        } catch (Exception e) {
            HashMap<String, String> params = new HashMap<>();
            params.put("source", "WeComicsCropImageActivity");
            params.put("exception:class", e.getClass().getName());
            String errMsg = e.getMessage();
            // A null message is sent as "" so the params map never holds a null value.
            params.put("exception:msg", errMsg == null? "" : errMsg);
            BeaconWrapper.trackEventWithParams("10059", params);
            return Uri.EMPTY;
        }
    }

    // Id of the crop image view in the layout.
    @Override
    protected int getCropImageViewId() {
        return R.id.civ_wc;
    }

    // Layout of this activity.
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_crop_image;
    }
}
