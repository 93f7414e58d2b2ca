/*
 * Callback invoked with a clicked banner item's data and its index.
 */
package com.tencent.wecomic.custom.banner.listener;

public interface OnBannerListener<T> {
    void OnBannerClick(T data, int index);
}
