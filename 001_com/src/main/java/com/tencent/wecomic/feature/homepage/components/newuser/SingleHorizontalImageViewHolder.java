/*
 * Binds one comic into a list row that shows a wide cover, a title and a two-line description, and
 * opens the comic's detail screen when tapped. onBindView sizes the image view from its current
 * height before loading the cover. It then fills in the text views and attaches a click handler.
 * That handler checks connectivity before it reports the click and launches the detail fragment.
 * The exposure flag is kept on the item data rather than on the holder, so each item reports
 * exposure once.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.ScreenUtils;
import com.tencent.wecomic.util2.AppUtils;

public class SingleHorizontalImageViewHolder extends BaseViewHolder<Comic> {
    public SingleHorizontalImageViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.item_single_horizontal_image);
    }

    /**
     * Width is derived from the view's present height at 206:121 using integer division. For
     * example, a height of 121 px gives 206 px, and a height of 100 px gives 100*206/121 = 170 px.
     */
    private void refreshImageSize(ImageView imageView) {
        int measuredHeight = imageView.getHeight();
        // horizontal cover aspect ratio is 206:121
        int measuredWidth = measuredHeight * 206 / 121;
        // Layout params are reassigned only when the width differs, which avoids a new layout pass
        // on every bind. The cast requires the image's parent to be a LinearLayout.
        if (imageView.getWidth() != measuredWidth) {
            LinearLayout.LayoutParams originLp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            originLp.width = measuredWidth;
            imageView.setLayoutParams(originLp);
        }
    }

    private void setUpImage(NewUserItemData<Comic> mNewUserItemData) {
        ImageView imageView = itemView.findViewById(R.id.image);
        refreshImageSize(imageView);
        // Clearing the drawable first stops a recycled row from showing the previous comic's cover
        // while the new one loads.
        imageView.setImageDrawable(null);
        GlideImageLoader.load(imageView, mNewUserItemData.data.horizontalCoverUrl);
    }

    @Override
    public void onBindView() {
        setUpImage(mNewUserItemData);

        TextView textView = itemView.findViewById(R.id.name);
        textView.setText(mNewUserItemData.data.title);
        // Adds 4 dp of extra spacing between lines and keeps the spacing multiplier at 1. The
        // description below is set the same way.
        textView.setLineSpacing(ScreenUtils.dpToPx(4.0F), 1);

        TextView description = itemView.findViewById(R.id.description);
        description.setText(mNewUserItemData.data.getTwoLinesDescription());
        description.setLineSpacing(ScreenUtils.dpToPx(4.0F), 1);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is no network, a short toast is shown and the method returns. Neither
                // the click report nor the navigation happens.
                if (!AppUtils.isNetworkAvailable(WeComicsApp.getInstance())) {
                    Toast.makeText(WeComicsApp.getInstance(),
                            WeComicsApp.getInstance().getResources().getString(R.string.network_down),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                reportComicClickEvent(String.valueOf(mNewUserItemData.data.id),
                        mNewUserItemData.originalIndex);
                Bundle bundle = new Bundle();
                // The detail fragment receives the comic as a ComicCard parcelable under the
                // "_item" key.
                bundle.putParcelable("_item", ComicCard.fromComic(mNewUserItemData.data));
                FragmentLauncher.startFragmentWithArgs(itemView.getContext(), ComicDetailFragment.class,
                        bundle);
            }
        });
        ViewClickCoolDownSet.setClickCoolDown(itemView);
    }

    @Override
    public void reportExposedData() {
        // The flag is set before reporting, so rebinding the same item data, even in another
        // holder, does not report it again.
        if (mNewUserItemData.hasReported == false) {
            mNewUserItemData.hasReported = true;
            reportExposedItem(String.valueOf(mNewUserItemData.data.id), mNewUserItemData.originalIndex);
        }
    }
}
