/*
 * Shows one module's comics as a paged list. onCreate builds the module description either from a
 * deep-link "uri" argument or from a parcelled ModuleInfo, and onFindViews creates a ModuleAdapter
 * over the comic_list view and starts loading. The adapter's loadPage fetches each page from the
 * server and returns its items. The adapter reports an "OnView" event the first time each comic is
 * seen while the page is visible, and an "OnClick" event when one is tapped before opening
 * ComicDetailFragment. The flagged marker on each ComicInfo is shared by the exposure methods, and
 * onVisibleChanged clears it when the page is hidden.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ModuleInfo;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.PullToRefreshLoadingBar;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.comic.data.PagedListResult;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.ComicParser.ComicInfo;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleFragment extends BaseFragment {
    /**
     * Set in onCreate. The two page-name getters fall back to an empty string while it is null,
     * but the title, URL building and tracking code read it directly.
     */
    private ModuleInfo module;
    private ModuleAdapter adapter;
    /**
     * Position of this module on its source page, taken from "module_pos" or "_module_seq" and
     * sent as mod_seq with every tracked event.
     */
    private int modulePos;
    /**
     * Item decoration insets in pixels, computed once in onCreate from dimension resources and
     * applied to every list item.
     */
    private int paddingTop;
    private int paddingLeft;
    private int paddingRight;

    @Override
    public String getEnterOrLeavePageName() {
        // Both page names come from the module, so enter/leave reports and tracking use the same
        // identifier; an empty string is returned while the module is unset.
        return module != null ? module.pageName : "";
    }

    @Override
    public String getPageName() {
        return module != null ? module.pageName : "";
    }

    @Override
    protected String getTitleStr() {
        return module.title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Deep links carry the module as query parameters; otherwise the arguments must hold a
        // parcelled ModuleInfo under "_module" and its sequence under "_module_seq".
        if (bundle.containsKey("uri")) {
            Uri uri = Uri.parse(bundle.getString("uri"));
            if (uri != null) {
                // The API path is a template with two %d slots, which loadPage fills with the
                // module id and the page number.
                module = new ModuleInfo(uri.getQueryParameter("module_id"),
                    uri.getQueryParameter("module_title"),
                    "v3/HomePage/getSeeAllList/module_id/%d/page/%d", uri.getQueryParameter("see_all_page_name"),
                    uri.getQueryParameter("see_all_mod_id"));
                // Integer.parseInt throws NumberFormatException when module_pos is absent or not a
                // decimal number.
                modulePos = Integer.parseInt(uri.getQueryParameter("module_pos"));
            }
        } else {
            module = bundle.getParcelable("_module");
            modulePos = bundle.getInt("_module_seq");
        }
        // Resource sizes are scaled here. For example, if dimen_4dp resolves to 8 px and dimen_8dp
        // to 16 px, top becomes 24 px and left and right become 32 px each.
        paddingTop = getDimension(R.dimen.dimen_4dp) * 3;
        paddingLeft = getDimension(R.dimen.dimen_8dp) * 2;
        paddingRight = getDimension(R.dimen.dimen_8dp) * 2;
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("refer", getPrevPageNameSafe());
            }
        };
    }

    @Override
    protected void onFindViews(View content) {
        super.onFindViews(content);
        View list = content.findViewById(R.id.comic_list);
        adapter = new ModuleAdapter(this, list);
        adapter.setLoadMoreEnabled(true);
        // Every item gets the same left, top and right inset and no bottom inset, so the vertical
        // gap between rows comes only from the top offsets.
        adapter.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(paddingLeft, paddingTop, paddingRight, 0);
            }
        });
        adapter.startLoading();
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        // Becoming visible re-runs the exposure check for the items already on screen. Becoming
        // hidden clears every flag, so those items are reported again the next time the page is
        // shown.
        if (isVisibleToUser) {
            adapter.checkExposure();
        } else {
            adapter.resetExposure();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_module;
    }

    /**
     * Adapter with a single item type. loadPage supplies pages of ComicInfo, ComicViewHolder binds
     * each one, and the adapter itself is the click listener for every item's content view.
     */
    private class ModuleAdapter extends BaseListAdapter<Void, ComicInfo, Void> implements View.OnClickListener {

        private class ComicViewHolder extends BaseListAdapter<Void, ComicInfo, Void>.ItemViewHolder {
            private ImageView icon;
            private TextView newOrUpdateTag;
            private TextView extraTag;
            private TextView nameText;
            private TextView updateInfoText;
            private TextView freshnessText;

            @Override
            public void initViews(View itemView) {
                icon = itemView.findViewById(R.id.iv_icon);
                newOrUpdateTag = itemView.findViewById(R.id.tv_extra_new_or_update);
                extraTag = itemView.findViewById(R.id.tv_extra_other);
                nameText = itemView.findViewById(R.id.tv_name);
                updateInfoText = itemView.findViewById(R.id.tv_update_info);
                freshnessText = itemView.findViewById(R.id.tv_freshness);
                View content = itemView.findViewById(R.id.v_fg_item_layout);
                // The holder is stored as the view's tag so that onClick can recover the adapter
                // position of the tapped item.
                content.setTag(this);
                content.setOnClickListener(ModuleAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(content);
            }

            @Override
            protected void bindData(ComicInfo it) {
                // Clearing first keeps a recycled holder from showing the previous comic's cover
                // while the new one loads; the callback sets the bitmap when it arrives.
                icon.setImageDrawable(null);
                GlideImageLoader.loadWithCallback(mBaseActivity, it.coverSUrl, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public int getRequestId() {
                        // Uses the holder's current adapter position as the request id for this
                        // load.
                        return getPosition();
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        icon.setImageBitmap(bitmap);
                    }
                });

                // overtType 3 and 6 drive the new/update badge. Any other value hides it with
                // INVISIBLE, which keeps its layout space, whereas the extra tag below uses GONE
                // and collapses.
                if (it.overtInfo.overtType == 3) {
                    newOrUpdateTag.setVisibility(View.VISIBLE);
                    newOrUpdateTag.setText(R.string.comic_extra_new);
                } else if (it.overtInfo.overtType == 6) {
                    newOrUpdateTag.setVisibility(View.VISIBLE);
                    newOrUpdateTag.setText(R.string.comic_extra_update);
                } else {
                    newOrUpdateTag.setVisibility(View.INVISIBLE);
                }

                if (it.overtInfo.overtType == 1) {
                    extraTag.setVisibility(View.VISIBLE);
                    Drawable timeDrawable = getDrawable(R.drawable.ic_time_white_9dp);
                    // setCompoundDrawables draws with the drawable's own bounds, so the bounds are
                    // set to its intrinsic size first; without them the icon has zero size.
                    timeDrawable.setBounds(0, 0, timeDrawable.getIntrinsicWidth(), timeDrawable.getIntrinsicHeight());
                    extraTag.setCompoundDrawables(timeDrawable, null, null, null);
                    extraTag.setText(R.string.comic_extra_free);
                } else if (it.overtInfo.overtType == 2) {
                    extraTag.setVisibility(View.VISIBLE);
                    Drawable timeDrawable = getDrawable(R.drawable.ic_time_white_9dp);
                    timeDrawable.setBounds(0, 0, timeDrawable.getIntrinsicWidth(), timeDrawable.getIntrinsicHeight());
                    extraTag.setCompoundDrawables(timeDrawable, null, null, null);
                    extraTag.setText(getStringSafe(R.string.fmt_comic_extra_discount, it.overtInfo.discount));
                } else if (it.overtInfo.overtType == 4) {
                    extraTag.setVisibility(View.VISIBLE);
                    // Types 4 and 5 clear the compound drawable explicitly, because a recycled
                    // view may still carry the clock icon from a type 1 or type 2 item.
                    extraTag.setCompoundDrawables(null, null, null, null);
                    extraTag.setText(getStringSafe(R.string.fmt_comic_extra_crazy_update, it.overtInfo.crazyUpdateChpCount));
                } else if (it.overtInfo.overtType == 5) {
                    extraTag.setVisibility(View.VISIBLE);
                    extraTag.setCompoundDrawables(null, null, null, null);
                    extraTag.setText(R.string.comic_extra_more_update_to_come);
                } else {
                    extraTag.setVisibility(View.GONE);
                }

                nameText.setText(it.title);
                updateInfoText.setText(getStringSafe(R.string.fmt_chapter_updated_to, it.latedSeqno));
                freshnessText.setText(AppUtils.formatCount(it.pgvCount));

                // When the last loaded item is bound, the loading footer is made visible so the
                // load-more indicator shows at the end of the list.
                if (footerView != null && footerView instanceof PullToRefreshLoadingBar
                        && getPosition() == ModuleAdapter.this.getDataCount() - 1) {
                    ((PullToRefreshLoadingBar) footerView).setVisibility(View.VISIBLE);
                }
            }
        }

        ModuleAdapter(Fragment host, View element) {
            super(host, element);
        }

        /**
         * Clears the reported flag on every loaded item so that onVisibleRangeChanged reports them
         * again; nothing happens when no data is loaded.
         */
        public void resetExposure() {
            int count = getDataCount();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    ComicInfo comicInfo = getItem(i);
                    comicInfo.flagged = false;
                }
            }
        }

        /**
         * Asks the base adapter for the first and last visible indices and runs the exposure pass
         * only when it returns true.
         */
        public void checkExposure() {
            final int[] range = new int[2];
            if (getVisibleRange(range)) {
                onVisibleRangeChanged(range[0], range[1]);
            }
        }

        @Override
        protected void onVisibleRangeChanged(int floor, int ceil) {
            // While the fragment is hidden no exposure is reported, and the flags stay as they
            // are.
            if (!mIsVisibleToUser) {
                return;
            }
            // Both bounds are inclusive, and each comic is reported once until its flag is
            // cleared. For example, moving the range from 0..3 to 2..5 reports only items 4 and 5.
            for (int i = floor; i <= ceil; ++i) {
                final ComicInfo comic = getItem(i);
                if (!comic.flagged) {
                    comic.flagged = true;
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", module.modId);
                    params.put("mod_title", module.title);
                    params.put("mod_seq", String.valueOf(modulePos));
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comic.comicId));
                    params.put("item_url", "");
                    // item_seq is one-based, so the item at index 0 is reported as "1".
                    params.put("item_seq", String.valueOf(i + 1));
                    // session_id also carries the module id, as in the click event in onClick.
                    params.put("session_id", module.modId);
                    BeaconWrapper.trackEventWithParams("OnView", params);
                    if (Logger.DEBUG) {
                        Log.i(getLogTag(), module.title + " {" + i + "} exposed.");
                    }
                }
            }
        }

        @Override
        protected ArrayList<ComicInfo> loadPage(int page, int type) {
            // Builds the page URL, runs the request with the common headers, and returns the
            // page's items or null.
            RequestBuilder builder = new RequestBuilder();
            String getSeeAllListUrl;
            // Templates are filled with the module id and then the page. For example,
            // ".../module_id/%d/page/%d" with id 7 and page 2 gives ".../module_id/7/page/2". A
            // path without %d gets the page appended, so "list/page/" becomes "list/page/2".
            if (module.apiPath.contains("%d")) {
                getSeeAllListUrl = String.format(module.apiPath, module.id, page);
            } else {
                getSeeAllListUrl = module.apiPath + page;
            }
            builder.setUrl(getSeeAllListUrl);
            builder.setHeaders(CommonHeaders.getInstance());

            HttpCall request = builder.build();

            ResponseParser response = new ResponseParser(request.execute2());
            Object result = response.parse();
            // Only a String body from ResponseParser is parsed further; any other result falls
            // through to return null.
            if (result instanceof String) {
                String content = (String) result;
                if (Logger.DEBUG) {
                    Log.i(getLogTag(), "Resp(" + getSeeAllListUrl + ") = " + content);
                }
                PagedListResult res = ServerResponse.fromJson2(content, PagedListResult.class);

                // Only errorCode 2 is handled as success; a null parse result or any other code
                // also ends in null.
                if (res != null && res.errorCode == 2) {
                    // The last page sets the page limit, which stops further load-more calls;
                    // otherwise paging continues until the server says it has ended.
                    if (!res.hasNextPage) {
                        setPageLimit(Integer.MAX_VALUE);
                    } else {
                        setPageLimit(0);
                    }
                    return res.items;
                }
            }
            return null;
        }

        @Override
        protected BaseListAdapter<Void, ComicInfo, Void>.ViewHolder createViewHolder(int myItemViewType) {
            return new ComicViewHolder();
        }

        @Override
        protected void registerLayouts(final SparseIntArray itemViewTypeMap) {
            // Only view type 0 is mapped, to item_module_comic.
            itemViewTypeMap.put(0, R.layout.item_module_comic);
        }

        @Override
        public void onClick(View view) {
            // The tag set in initViews gives back the holder, and its position selects the tapped
            // comic.
            ComicViewHolder vh = (ComicViewHolder) view.getTag();
            int i = vh.getPosition();
            final ComicInfo comic = getItem(i);
            switch (view.getId()) {
                case R.id.v_fg_item_layout: {
                    // Uses the same fields and values as the OnView event in
                    // onVisibleRangeChanged; only the event name differs.
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", module.modId);
                    params.put("mod_title", module.title);
                    params.put("mod_seq", String.valueOf(modulePos));
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comic.comicId));
                    params.put("item_url", "");
                    params.put("item_seq", String.valueOf(i + 1));
                    params.put("session_id", module.modId);
                    BeaconWrapper.trackEventWithParams("OnClick", params);

                    // The session's page editor for this fragment records the module id and a
                    // content flag before the detail page opens.
                    PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                    editor.setModeId(module.modId);
                    editor.setContent(true);

                    Bundle data = new Bundle();
                    // The detail page receives a ComicCard built from the parsed comic under
                    // "_item".
                    data.putParcelable("_item", ComicCard.fromParsedInfo(comic));
                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), ComicDetailFragment.class, data);
                    break;
                }
            }
        }
    }
}
