// Stand-in for Android-Image-Cropper's crop screen: crops the picked image and returns the cropped file.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Subclasses name their layout and the crop view in it. */
public abstract class CropImageActivity extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener {
    private CropImageView cropImageView;

    protected abstract int getCropImageViewId();

    protected abstract int getContentLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        cropImageView = findViewById(getCropImageViewId());
        Intent intent = getIntent();
        cropImageView.setFixedAspectRatio(intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
        cropImageView.setAspectRatio(intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
        cropImageView.setOnSetImageUriCompleteListener(this);
        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        if (source != null) {
            cropImageView.setImageUriAsync(source);
        }
    }

    /** A source that cannot be loaded ends the screen, cancelled. */
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error != null) {
            // The library answers a load failure with result code 204 and the error; here it is
            // RESULT_CANCELED without one.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Writes the crop to getOutputUri() as JPEG and returns its uri to the caller; a failure cancels. */
    public void cropImage() {
        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped != null) {
            Uri output = getOutputUri();
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(output)));
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** A new file in the cache folder. */
    protected Uri getOutputUri() {
        try {
            return Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
        } catch (IOException e) {
            throw new RuntimeException("cannot create the output file", e);
        }
    }
}
