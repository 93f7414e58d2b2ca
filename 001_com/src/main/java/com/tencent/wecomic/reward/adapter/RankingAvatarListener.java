/*
 * Glide bitmap callback that runs the parent's success handling and then shows the loaded avatar
 * bitmap in the ImageView it was built with.
 */
package com.tencent.wecomic.reward.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;

/**
 * 排行榜中用户头像的加载回调
 */
public final class RankingAvatarListener extends GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener {

    final ImageView view;

    RankingAvatarListener(ImageView imageView) {view = imageView;}

    @Override
    public void onSuccess(Bitmap bitmap) {
        super.onSuccess(bitmap);
        view.setImageBitmap(bitmap);
    }
}
