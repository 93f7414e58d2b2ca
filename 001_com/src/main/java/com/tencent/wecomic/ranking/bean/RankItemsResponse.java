/*
 * One page of ranking data parsed by fastjson: the comics, a trend list kept as a raw string, a
 * next-page flag and header view info. The private fields are reached through the getters and
 * setters.
 */
package com.tencent.wecomic.ranking.bean;

import androidx.annotation.Keep;

import com.tencent.wecomic.detail.bean.Comic;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public final class RankItemsResponse {
    @JSONField(name = "comic_list")
    public List<Comic> comicList;
    /**
     * Kept as unparsed text, unlike comicList.
     */
    @JSONField(name = "trend_list")
    public String trendListStr;
    /**
     * Stored as an int. noNextPage treats 0 as the last page and any other value, such as 1, as
     * more to load.
     */
    @JSONField(name = "has_next_page")
    private int hasNextPage;
    @JSONField(name = "view")
    private TopViewInfo topViewInfo;

    public final List<Comic> getComicList() {
        return this.comicList;
    }

    public final int getHasNextPage() {
        return this.hasNextPage;
    }

    public final TopViewInfo getTopViewInfo() {
        return this.topViewInfo;
    }

    public final String getTrendListStr() {
        return this.trendListStr;
    }

    public final boolean noNextPage() {
        return this.hasNextPage == 0;
    }

    public final void setComicList(List<Comic> list) {
        this.comicList = list;
    }

    public final void setHasNextPage(int hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public final void setTopViewInfo(TopViewInfo topViewInfo) {
        this.topViewInfo = topViewInfo;
    }

    public final void setTrendListStr(String str) {
        this.trendListStr = str;
    }
}
