/*
 * Holds the minimal identity of a comic for display (id, title and two cover URLs) and carries it
 * between Android components as a Parcelable. Each static factory builds a fresh card by copying
 * the matching fields out of one source bean, so callers can turn whichever response type they
 * hold into this one shape. The two ComicListResponse2 factories fill the vertical slot from the
 * square cover, while the other factories copy a vertical or "s" cover URL into it. writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.tencent.wecomic;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.wecomic.bean.ExploreBean;
import com.tencent.wecomic.comic.data.ComicListResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ComicParser;
import com.tencent.wecomic.detail.bean.Comic;

public class ComicCard implements Parcelable {

    public long comicId;
    public String title;
    public String verticalCoverUrl;
    public String horizontalCoverUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(comicId);
        dest.writeString(title);
        dest.writeString(verticalCoverUrl);
        dest.writeString(horizontalCoverUrl);
    }

    public static final Parcelable.Creator<ComicCard> CREATOR = new Parcelable.Creator<ComicCard>() {
        @Override
        public ComicCard createFromParcel(Parcel source) {
            ComicCard obj = new ComicCard();
            obj.comicId = source.readLong();
            obj.title = source.readString();
            obj.verticalCoverUrl = source.readString();
            obj.horizontalCoverUrl = source.readString();

            return obj;
        }

        @Override
        public ComicCard[] newArray(int size) {
            return new ComicCard[size];
        }
    };

    /**
     * Copies field for field, with coverSUrl going to the vertical slot and coverHUrl to the
     * horizontal one; a null comicInfo throws NullPointerException on the first read.
     */
    public static ComicCard fromParsedInfo(ComicParser.ComicInfo comicInfo) {
        ComicCard ret = new ComicCard();
        ret.comicId = comicInfo.comicId;
        ret.title = comicInfo.title;
        ret.verticalCoverUrl = comicInfo.coverSUrl;
        ret.horizontalCoverUrl = comicInfo.coverHUrl;

        return ret;
    }

    public static ComicCard fromBanner(ComicListResponse.ComicItem bannerItem) {
        ComicCard result = new ComicCard();
        result.comicId = bannerItem.comicId;
        result.title = bannerItem.title;
        result.horizontalCoverUrl = bannerItem.coverHUrl;
        result.verticalCoverUrl = bannerItem.coverSUrl;

        return result;
    }

    public static ComicCard fromExploreItem(ExploreBean.ComicItem item) {
        ComicCard result = new ComicCard();
        result.comicId = item.comic_id;
        result.title = item.title;
        result.verticalCoverUrl = item.cover_s_url;
        result.horizontalCoverUrl = item.cover_h_url;

        return result;
    }

    public static ComicCard fromComic(Comic comic) {
        ComicCard result = new ComicCard();
        result.comicId = comic.id;
        result.title = comic.title;
        result.verticalCoverUrl = comic.verticalCoverUrl;
        result.horizontalCoverUrl = comic.horizontalCoverUrl;

        return result;
    }

    /**
     * A server comic has no vertical cover, so its square cover fills the vertical slot.
     */
    public static ComicCard fromComic(ComicListResponse2.ComicInfo info) {
        ComicCard result = new ComicCard();
        result.comicId = info.comicId;
        result.title = info.title;
        result.verticalCoverUrl = info.squareCoverUrl;
        result.horizontalCoverUrl = info.horizontalCoverUrl;

        return result;
    }

    /**
     * Same mapping as the ComicListResponse2 overload of fromComic, square cover into the vertical
     * slot, so the two should be kept in step when editing.
     */
    public static ComicCard fromCollection(ComicListResponse2.ComicInfo info) {
        ComicCard result = new ComicCard();
        result.comicId = info.comicId;
        result.title = info.title;
        result.verticalCoverUrl = info.squareCoverUrl;
        result.horizontalCoverUrl = info.horizontalCoverUrl;

        return result;
    }
}
