/*
 * Lists the comics the signed-in user has set to buy automatically, lets the user tick rows and
 * deletes the ticked ones on the server. The inner adapter fetches pages by number and keeps a
 * per-item selected flag; every toggle and every finished load recounts the flags, and the remove
 * button is enabled only while at least one is ticked. Removal posts the ticked comic ids as a
 * JSON array from a background task fragment, whose Boolean result arrives in onPostResult and
 * either reloads the list or shows a network toast.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.util2.AppUtils;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AutoPayingComicsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onFindViews; holds the loaded items together with their tick flags.
     */
    private AutoPayAdapter adapter;
    private View removeButton;
    /**
     * Cached tick count, written by updateRemoveButton each time the adapter recounts.
     */
    private int selectedCount;


    @Override
    protected int getLayoutResource() {
        return R.layout.f_auto_pay_comics;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_auto_pay_comics;
    }

    @Override
    protected void onFindViews(View rootView) {
        View listView = rootView.findViewById(R.id.auto_pay_comic_list);
        adapter = new AutoPayAdapter(this, listView);
        // Loading starts here; pages come back through loadPage and completion through onLoadDone.
        adapter.startLoading();
        removeButton = rootView.findViewById(R.id.tv_auto_pay_remove);
        removeButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(removeButton);
        // Starts disabled and dimmed to 0.3 opacity because nothing is ticked yet;
        // updateRemoveButton switches between this look and full opacity.
        removeButton.setEnabled(false);
        removeButton.setAlpha(0.3f);
    }

    @Override
    protected void onPostResult(int requestCode, String tag, Object result) {
        // The result is the Boolean from the removal task built in removeSelectedAutoPay, the only
        // task started in this file; TRUE means the server accepted the deletion, so the list is
        // reloaded to drop the removed comics.
        if ((Boolean)result) {
            adapter.reload();
        } else {
            showToast(R.string.network_down);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_auto_pay_remove:
                removeSelectedAutoPay();
                break;
            default:
                break;
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "AutoPayingComicsPage";
    }

    private void removeSelectedAutoPay() {
        // Collects the ids of ticked items; the list is created lazily, so it stays null when
        // nothing is ticked and the method returns before any network check or request.
        ArrayList<AutoPayItem> items = adapter.getItems();
        ArrayList<Long> comicIdList = null;
        if (items != null) {
            for (AutoPayItem item : items) {
                if (item.selected) {
                    if (comicIdList == null) {
                        comicIdList = new ArrayList<>();
                    }
                    comicIdList.add(item.comicInfo.comicId);
                }
            }
        }

        if (comicIdList == null || comicIdList.size() <= 0) {
            return;
        }

        // Checked before the task is built, so an offline user gets the toast and no task is
        // started.
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }

        // Serialized before the task runs, so the background body reads a fixed string rather than
        // the live item list; ticked ids 12 and 34 give "[12,34]".
        final String idListJson = buildIdListJson(comicIdList);
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {

            @Override
            public Object run() {
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setMethod("POST");
                requestBuilder.setUrl("v1/Pay/android/autoBuy/del");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, String> params = new HashMap<>();
                params.put("comic_id_list", idListJson);
                requestBuilder.setParams(params);
                HttpCall call = requestBuilder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    logI("Resp(v1/Pay/android/autoBuy/del) = " + json);
                    ServerResponse resp = ServerResponse.fromJson2(json, ServerResponse.class);
                    // An errorCode of 2 is the only value treated as success; no string body,
                    // unparsable JSON or any other code returns FALSE, which onPostResult turns
                    // into a network toast.
                    if (resp != null && resp.errorCode == 2) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        btf.setAddToContent(true);
        btf.setUseContainerLayout(true);
        btf.execBackgroundTask2(this, 0);
    }

    /**
     * One or more ticked items enable the button at full opacity; zero, or any negative count,
     * disables it and dims it to 0.3.
     */
    private void updateRemoveButton(int selCnt) {
        selectedCount = selCnt;
        if (selectedCount > 0) {
            removeButton.setEnabled(true);
            removeButton.setAlpha(1.0f);
        } else {
            removeButton.setEnabled(false);
            removeButton.setAlpha(0.3f);
        }
    }

    /**
     * Each id is added in list order; for example ids 5 and 9 become "[5,9]".
     */
    private String buildIdListJson(ArrayList<Long> comicIdList) {
        JSONArray array = new JSONArray();
        for (Long id : comicIdList) {
            array.put(id);
        }
        return array.toString();
    }

    /**
     * Pairs one server comic record with an in-memory tick flag; loadPage builds fresh items, so
     * ticks do not survive a reload.
     */
    private static class AutoPayItem {
        ComicListResponse2.ComicInfo comicInfo;
        boolean selected;
    }

    /**
     * Adapter with a single row type; the two Void type arguments carry no extra data.
     */
    private class AutoPayAdapter extends BaseListAdapter<Void, AutoPayItem, Void>
            implements View.OnClickListener {

        AutoPayAdapter(Fragment fragment, View listView) {
            super(fragment, listView);
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            // The only layout, registered as type 0; createViewHolder returns the same holder
            // class for every type.
            layouts.put(0, R.layout.item_auto_paying_comic);
        }

        @Override
        protected ArrayList<AutoPayItem> loadPage(int pageNum, int pageSize) {
            // With no signed-in user no request is made and an empty page is returned instead of
            // null.
            if (WeComicsApp.getInstance().getCurrentUser() == null) {
                return new ArrayList<>();
            }

            RequestBuilder requestBuilder = new RequestBuilder();
            // The page number goes into the URL path; pageSize is not sent.
            requestBuilder.setUrl("v1/Pay/android/getAutoBuyList/page/" + pageNum);
            requestBuilder.setHeaders(CommonHeaders.getInstance());
            HttpCall call = requestBuilder.build();
            ResponseParser parser = new ResponseParser(call.execute2());
            Object obj = parser.parse();
            if (obj instanceof String) {
                String json = (String) obj;
                AutoPayingComicsFragment.this.logI("Resp(v1/Pay/android/getAutoBuyList) = " + json);
                ComicListResponse2 resp = ServerResponse.fromJson2(json, ComicListResponse2.class);
                if (resp != null && resp.errorCode == 2) {
                    // hasNextPage maps to a page limit of 0, otherwise to Integer.MAX_VALUE; the
                    // base adapter decides what each limit means.
                    if (resp.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }

                    // Each comic gets a new item whose selected flag starts false.
                    ArrayList<AutoPayItem> autoPayList = new ArrayList<>(resp.comics.size());
                    for (int i = 0; i < resp.comics.size(); ++i) {
                        AutoPayItem item = new AutoPayItem();
                        item.comicInfo = resp.comics.get(i);
                        autoPayList.add(item);
                    }
                    return autoPayList;
                }
            }
            // null marks a failed request: no string body, unparsable JSON or an errorCode other
            // than 2, unlike the empty list used for a signed-out user.
            return null;
        }

        @Override
        protected void onLoadDone(boolean firstPage, boolean noMoreData) {
            // Recounts after every load because reloaded items start unticked, keeping the remove
            // button in step with the list.
            updateSelectedCount();
        }

        @Override
        protected ViewHolder createViewHolder(int type) {
            return new AutoPayViewHolder();
        }

        @Override
        public void onClick(View view) {
            // initViews tagged the row layout with its holder, so the clicked view leads back to
            // the holder and its current position.
            AutoPayViewHolder holder = (AutoPayViewHolder)view.getTag();
            int position = holder.getPosition();
            AutoPayItem item = getItem(position);
            // Flips both the checker view and the model flag, so a recycled row shows the same
            // state when bindData runs again.
            if (item.selected) {
                holder.checkerView.setSelected(false);
                item.selected = false;
            } else {
                holder.checkerView.setSelected(true);
                item.selected = true;
            }
            updateSelectedCount();
        }

        private void updateSelectedCount() {
            // Skips the recount while the fragment's view is not attached, since
            // updateRemoveButton changes the button view.
            if (!AutoPayingComicsFragment.this.mViewAttached) {
                return;
            }
            int selectedCnt = 0;
            ArrayList<AutoPayItem> items = getItems();
            if (items != null) {
                for (AutoPayItem item : items) {
                    if (item.selected) {
                        ++selectedCnt;
                    }
                }
            }
            updateRemoveButton(selectedCnt);
        }


        /**
         * Holds the views of one row; the row layout itself is the click target that toggles the
         * tick.
         */
        private class AutoPayViewHolder extends ItemViewHolder {
            private ImageView icon;
            private TextView nameView;
            private View checkerView;
            private View itemLayout;

            @Override
            public void initViews(View rootView) {
                icon = rootView.findViewById(R.id.iv_icon);
                nameView = rootView.findViewById(R.id.tv_name);
                checkerView = rootView.findViewById(R.id.iv_auto_paying_checker);
                itemLayout = rootView.findViewById(R.id.v_fg_item_layout);
                itemLayout.setTag(this);
                itemLayout.setOnClickListener(AutoPayAdapter.this);
            }

            @Override
            protected void bindData(AutoPayItem item, int position, int type) {
                // Cleared first so a recycled row does not show the previous comic's cover while
                // the new one loads.
                icon.setImageDrawable(null);

                // Load cover
                GlideImageLoader.loadWithCallback(AutoPayingComicsFragment.this.mBaseActivity, item.comicInfo.squareCoverUrl,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                            @Override
                            public int getRequestId() {
                                return AutoPayViewHolder.this.getPosition();
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                icon.setImageBitmap(bitmap);
                            }
                        });

                // Show title
                nameView.setText(item.comicInfo.title);
                // Restores the tick from the model, since this view may have shown another item
                // before.
                checkerView.setSelected(item.selected);
            }

        }
    }

}
