/*
 * Supplies the banner library's carousel with one full-size, center-cropped image per
 * HomePageDataInfo item. The item list goes to the BannerAdapter base class in the constructor,
 * and each page loads its image through GlideImageLoader.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.adapter.BannerAdapter;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;
import com.tencent.wecomic.imgloader.GlideImageLoader;

import java.util.List;

public class HomePageBannerAdapter extends BannerAdapter<HomePageDataInfo, HomePageBannerAdapter.HomePageBannerHolder> {

    public HomePageBannerAdapter(List<HomePageDataInfo> dataList) {
        super(dataList);
    }

    @Override
    public HomePageBannerHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Each page is a bare ImageView filling the banner, so no layout is inflated.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new HomePageBannerHolder(imageView);
    }

    @Override
    public void onBindView(HomePageBannerHolder holder, HomePageDataInfo data, int position, int size) {
        ViewInfo viewInfo = data.viewInfo;
        // A null viewInfo passes a null URL to the loader rather than skipping the call.
        GlideImageLoader.load(((ImageView) holder.itemView), viewInfo != null ? viewInfo.imageUrl : null);
    }

    public static class HomePageBannerHolder extends RecyclerView.ViewHolder {
        public HomePageBannerHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
