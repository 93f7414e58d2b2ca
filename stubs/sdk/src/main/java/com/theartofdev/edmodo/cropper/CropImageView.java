// Stand-in for Android-Image-Cropper's crop view: shows the image and crops its centre to the aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/** No movable crop window: the crop is the largest centred area of the fixed aspect ratio. */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private boolean fixAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    private OnSetImageUriCompleteListener listener;

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixAspectRatio = fixed;
    }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    /** Loads the image and tells the listener; a failure leaves the view empty. */
    public void setImageUriAsync(Uri uri) {
        Exception error = null;
        // Unlike the library, which decodes on a background task, this decodes on the calling
        // thread and tells the listener before returning.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                error = new IllegalArgumentException("not an image: " + uri);
            }
        } catch (Exception e) {
            error = e;
        }
        setImageBitmap(bitmap);
        if (listener != null) {
            listener.onSetImageUriComplete(this, uri, error);
        }
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || !fixAspectRatio || aspectX <= 0 || aspectY <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = Math.min(w, h * aspectX / aspectY);
        int ch = Math.min(h, cw * aspectY / aspectX);
        if (cw <= 0 || ch <= 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }
}
