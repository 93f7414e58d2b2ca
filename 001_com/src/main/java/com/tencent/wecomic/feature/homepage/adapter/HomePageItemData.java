/*
 * One adapter row: the view type that chooses its holder, metadata copied from its module, a
 * per-row startIndex and payload, and display and reporting flags.
 */
package com.tencent.wecomic.feature.homepage.adapter;

public class HomePageItemData<T> {
    public int homePageItemViewType; // 对应HomePageItemViewType
    public int styleType; // 对应HomePageStyleType
    public String modId;
    public int moduleId;
    public String moduleTitle;
    public int modulePosition;
    /**
     * Row offset within its module as set by HomePageAdapter; header rows use 0.
     */
    public int startIndex;
    public boolean isVisible = true;
    public boolean isShouldResetReport;
    public T data;

    public HomePageItemData(int viewType, int styleType,
                            String modId, int moduleId, String moduleTitle, int modulePosition,
                            int startIndex, T data) {
        this.homePageItemViewType = viewType;
        this.styleType = styleType;
        this.modId = modId;
        this.moduleId = moduleId;
        this.moduleTitle = moduleTitle;
        this.modulePosition = modulePosition;
        this.startIndex = startIndex;
        this.data = data;
    }
}
