/*
 * Shows a popup image described by a PopupListConfig.PopupItem from the arguments, resized to the
 * item's aspect ratio. Tapping the image closes the popup and opens item.link, and the close
 * button only closes it. Back presses are swallowed, so those two views are the only way out.
 * Exposure, page duration and both clicks are reported with item_type, item_id and item_url, each
 * time taken from PageRouteParser.parseRoute(2, item.link).
 */
package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.BeaconWrapper.PageRouteParser;

import java.util.HashMap;

public class InterceptPopupFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * 当前弹窗组件的信息
     */
    private PopupListConfig.PopupItem item;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later method dereferences item, so the arguments must carry _pp_item.
        item = getArguments().getParcelable("_pp_item");
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // The duration report gets the same route fields and module id as the exposure event in
        // onVisibleChanged.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(@NonNull HashMap<String, String> params) {
                String[] route = PageRouteParser.parseRoute(2, item.link);
                params.put("item_type", route[0]);
                params.put("item_id", route[1]);
                params.put("item_url", route[2]);
                params.put("mod_id", "10240000");
                params.put("mod_name", "entire");
            }
        };
    }

    @Override
    protected void onFindViews(@NonNull View parent) {
        ViewTouchBlocker.blockTouch(parent);
        final ImageView image = parent.findViewById(R.id.iv_pp_image);
        image.setOnClickListener(this);
        GlideImageLoader.load(image, item.picUrl);
        parent.findViewById(R.id.iv_pp_close).setOnClickListener(this);
        // Width and height are 0 until layout has run, so the sizing is posted to run afterwards.
        parent.post(new Runnable() {
            @Override
            public void run() {
                int w = image.getWidth(), h = image.getHeight();
                if (w == 0 || h == 0) {
                    // Re-posts itself until both sizes are non-zero.
                    parent.post(this);
                    return;
                }
                if (doLogsMatter()) {
                    logI("ImageView (w, h) = (" + w + ", " + h + ")");
                }
                // Without positive item dimensions the view keeps its laid-out size.
                if (item.width > 0 && item.height > 0) {
                    float r1 = (float) w / h;
                    float r2 = (float) item.width / item.height;
                    // Fits the picture inside the view keeping its ratio. In a 1000x1500 view (r1
                    // 0.667), a 750x500 item (r2 1.5) is wider, so h becomes round(1000 / 1.5) =
                    // 667 and w stays 1000. A 500x1000 item (r2 0.5) is narrower, so w becomes
                    // round(1500 * 0.5) = 750 and h stays 1500.
                    if (r2 > r1) {
                        h = Math.round((float) w / r2);
                    } else {
                        w = Math.round((float) h * r2);
                    }
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    image.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_intercept_popup;
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "10240000");
            params.put("mod_name", "entire");
            String[] route = PageRouteParser.parseRoute(2, item.link);
            params.put("item_type", route[0]);
            params.put("item_id", route[1]);
            params.put("item_url", route[2]);
            params.put("refer", getPrevPageNameSafe());
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_pp_image: {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10240001");
                params.put("mod_name", "buttontools");
                params.put("button_id", "activity_url");
                String[] route = PageRouteParser.parseRoute(2, item.link);
                params.put("item_type", route[0]);
                params.put("item_id", route[1]);
                params.put("item_url", route[2]);
                params.put("refer", getPrevPageNameSafe());
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                // The close is requested first and allows state loss, because openLink may start
                // another activity right after, and the activity's state can be saved before the
                // close runs.
                finishSelfAllowingStateLoss(200L);
                openLink();
                break;
            }
            case R.id.iv_pp_close: {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10240001");
                params.put("mod_name", "buttontools");
                params.put("button_id", "close");
                String[] route = PageRouteParser.parseRoute(2, item.link);
                params.put("item_type", route[0]);
                params.put("item_id", route[1]);
                params.put("item_url", route[2]);
                params.put("refer", getPrevPageNameSafe());
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                finishSelf();
                break;
            }
        }
    }

    private void openLink() {
        String itemUrl = item.link;
        // A null link opens nothing. resolveActivity guards startActivity, which would throw
        // ActivityNotFoundException when no app handles the URI, so an unhandled link also just
        // closes the popup.
        if (itemUrl != null) {
            Uri uri = Uri.parse(itemUrl);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (mBaseActivity.getPackageManager().resolveActivity(
                        intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "InterceptPopupPage";
    }

    @Override
    public String getPageName() {
        // page_id in every event uses this name, while getEnterOrLeavePageName gives the separate
        // enter and leave name.
        return "LossInterceptPage";
    }

    @Override
    public boolean onNavBack(boolean canDirectly) {
        return true; // 给个true，劫持掉User按的返回按钮
    }
}
