/*
 * Holds one row of the new-user list: its view type, its payload and the module fields used for
 * event reporting. Rows built with the shorter constructors leave modId null and the numeric
 * fields at 0. hasReported starts false and changes only through setHasReported.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

public class NewUserItemData<T> {
    public int itemViewType;
    public T data;
    public int originalIndex;
    public String modId;
    public int modSeq;
    public int fragmentId;
    public boolean hasReported;

    public NewUserItemData(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    public NewUserItemData(int itemViewType, T data) {
        this.itemViewType = itemViewType;
        this.data = data;
    }

    /**
     * Constructor for rows that send events; modId, modSeq and fragmentId feed the report helpers
     * in BaseViewHolder.
     */
    public NewUserItemData(int itemViewType, int originalIndex, String modId, int modSeq, int fragmentId, T data) {
        this.itemViewType = itemViewType;
        this.originalIndex = originalIndex;
        this.modId = modId;
        this.modSeq = modSeq;
        this.fragmentId = fragmentId;
        this.data = data;
    }

    public void setHasReported(boolean hasReported) {
        this.hasReported = hasReported;
    }
}
