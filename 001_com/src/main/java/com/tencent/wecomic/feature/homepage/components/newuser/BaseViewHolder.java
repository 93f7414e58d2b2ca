/*
 * Provides the base holder for the new-user section list and a factory that maps each
 * NewUserItemViewType value to a concrete holder. Each holder inflates its own layout without
 * attaching it. The caller stores a NewUserItemData with setNewUserItemData and then calls
 * onBindView. Subclasses read the stored item and can call the reporting helpers, which build
 * event maps from its modId, modSeq and fragmentId and send them through BeaconWrapper.
 * setNewUserItemData must run before onBindView or any report call, because all of them read
 * mNewUserItemData.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.HashMap;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * The item currently bound; it stays null until setNewUserItemData is called.
     */
    NewUserItemData<T> mNewUserItemData;

    public BaseViewHolder(Context context, ViewGroup container, @LayoutRes int layoutId) {
        // attachToRoot is false because RecyclerView attaches item views itself; a view already
        // attached to the container would be rejected.
        super(LayoutInflater.from(context).inflate(layoutId, container, false));
    }

    /**
     * Returns a raw BaseViewHolder, and any type outside the listed cases, such as 0 or 10, falls
     * back to a SectionLoadRetryViewHolder.
     */
    public static BaseViewHolder getViewHolder(Context context, ViewGroup container, int itemViewType) {
        switch (itemViewType) {
            case NewUserItemViewType.COMMON_HEADER: {
                return new HeaderViewHolder(context, container);
            }
            case NewUserItemViewType.SINGLE_HORIZONTAL_IMAGE: {
                return new SingleHorizontalImageViewHolder(context, container);
            }
            case NewUserItemViewType.TWO_SQUARE_IMAGE: {
                return new TwoSquareImageViewHolder(context, container);
            }
            case NewUserItemViewType.DOWN_TIME: {
                return new DownTimeViewHolder(context, container);
            }
            case NewUserItemViewType.UP_AND_DOWN: {
                return new UpAndDownViewHolder(context, container);
            }
            case NewUserItemViewType.LOGIN_TIPS: {
                return new LoginTipsViewHolder(context, container);
            }
            case NewUserItemViewType.LOAD_RETRY: {
                return new LoadRetryViewHolder(context, container);
            }
            case NewUserItemViewType.SECTION_LOAD_RETRY:
                return new SectionLoadRetryViewHolder(context, container);
            case NewUserItemViewType.LOADING: {
                return new LoadingViewHolder(context, container);
            }
            default: {
                return new SectionLoadRetryViewHolder(context, container);
            }
        }
    }

    public void setNewUserItemData(NewUserItemData<T> newUserItemData) {
        this.mNewUserItemData = newUserItemData;
    }

    /**
     * Called after setNewUserItemData; subclasses fill their views from mNewUserItemData.
     */
    public abstract void onBindView();

    /**
     * No-op by default; subclasses that track exposure override it.
     */
    public void reportExposedData() {
    }

    /**
     * Sent as page_id by both report helpers and by the login click event; subclasses can override
     * it.
     */
    protected String getPageId() {
        return "HomePage";
    }

    /**
     * Reports a comic click and marks the module on the page's session record. session_id reuses
     * modId.
     */
    protected void reportComicClickEvent(String itemId, int itemSeq) {
        // A fresh map is built for each call, so events never share parameter state.
        HashMap<String, String> map = new HashMap<>();
        map.put("page_id", getPageId());
        // modId fills both mod_id and session_id, and a row built without it sends null for both.
        map.put("mod_id", mNewUserItemData.modId);
        map.put("mod_seq", String.valueOf(mNewUserItemData.modSeq));
        map.put("item_type", "comic");
        map.put("item_id", itemId);
        map.put("item_seq", String.valueOf(itemSeq));
        map.put("session_id", mNewUserItemData.modId);
        map.put("ext1", "comic");
        BeaconWrapper.trackEventWithParams("OnClick", map);
        // The session record is chosen by the item's fragmentId and tagged with its modId.
        SessionMonitor.getInstance().pageEditor2(mNewUserItemData.fragmentId).setModeId(mNewUserItemData.modId).setContent(true);
    }

    /**
     * Exposure event with the same keys as the click event but without ext1 and without a
     * session record update.
     */
    protected void reportExposedItem(String itemId, int itemSeq) {
        HashMap<String, String> map = new HashMap<>();
        map.put("page_id", getPageId());
        map.put("mod_id", mNewUserItemData.modId);
        map.put("mod_seq", String.valueOf(mNewUserItemData.modSeq));
        map.put("item_type", "comic");
        map.put("item_id", itemId);
        map.put("item_seq", String.valueOf(itemSeq));
        // Same session_id value as the click event, so exposure and click events for a module can
        // be matched.
        map.put("session_id", mNewUserItemData.modId);
        BeaconWrapper.trackEventWithParams("OnView", map);
    }
}
