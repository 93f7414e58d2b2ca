/*
 * Flattens one chapter-level record into a Parcelable whose fields carry comic-style names, so the
 * same object can be built from a chapter-list entry, a chapter detail, or a local read record and
 * passed between components. Each factory decides how source values map onto these fields;
 * comicId, for instance, receives a chapter id in all three. Fields a factory does not set keep
 * Java defaults (0, false, null). writeToParcel and CREATOR share one field order.
 */
package com.tencent.wecomic;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.detail.bean.Chapter;

public class ComicInfo implements Parcelable {

    public long comicId;
    public String title;
    public String coverUrl;
    public int chapterCount;
    public int readProgress;
    public boolean finished;
    public boolean subscribed;
    public int rank;
    public int sortOrder;
    public boolean vip;
    public ChapterListResponse.Chapter.LimitedActivity author;

    public boolean locked;
    public boolean hidden;
    public boolean deleted;

    /**
     * Copies the list entry's values unchanged, booleans included; hidden and deleted are left
     * false.
     */
    public static ComicInfo fromChapter(ChapterListResponse.Chapter chapter) {
        ComicInfo ret = new ComicInfo();
        ret.comicId = chapter.chapterId;
        ret.title = chapter.title;
        ret.coverUrl = chapter.cover;
        ret.chapterCount = chapter.seqNo;
        ret.readProgress = chapter.vipState;
        ret.finished = chapter.allowPointBuy;
        ret.subscribed = chapter.allowDownload;
        ret.rank = chapter.chapterPrice;
        ret.sortOrder = chapter.chapterPoint;
        ret.vip = chapter.fastPass;
        ret.author = chapter.limitedActivity;
        ret.locked = chapter.allowAdBuy;

        return ret;
    }

    /**
     * The detail bean carries integer states, and only the value 2 counts as true:
     * allowPointBuyState 2 gives finished true, while 0 or 1 gives false. The same rule sets
     * subscribed and locked.
     */
    public static ComicInfo fromComicDetail(Chapter chapter) {
        ComicInfo ret = new ComicInfo();
        ret.comicId = chapter.chapterId;
        ret.title = chapter.title;
        ret.coverUrl = chapter.coverUrl;
        ret.chapterCount = chapter.seqNo;
        ret.readProgress = chapter.vipState;
        ret.finished = (chapter.allowPointBuyState == 2);
        ret.subscribed = (chapter.allowDownloadState == 2);
        ret.rank = chapter.chpPrice;
        ret.sortOrder = chapter.chpPoint;
        ret.vip = chapter.fastPassState;
        {
            // Rebuilds the detail's activity as the list-response type so author has one type
            // whatever the source: discountValue becomes discount, discountType becomes type, and
            // a missing activity stays null.
            ChapterListResponse.Chapter.LimitedActivity createLimited;
            if (chapter.limitedActivity != null) {
                createLimited = new ChapterListResponse.Chapter.LimitedActivity();
                createLimited.discount = chapter.limitedActivity.discountValue;
                createLimited.type = chapter.limitedActivity.discountType;
            } else {
                createLimited = null;
            }
            ret.author = createLimited;
        }
        ret.locked = chapter.allowAdBuyState == 2;
        ret.hidden = chapter.isPurchased;
        ret.deleted = chapter.isLocked;
        return ret;
    }

    /**
     * A read record supplies only id, title, update text (stored in coverUrl) and order;
     * readProgress is fixed at 1 and everything else keeps its default.
     */
    public static ComicInfo fromReadRecord(DownloadHistoryManager.ChapterItem item) {
        ComicInfo result = new ComicInfo();
        result.comicId = item.chapterId;
        result.title = item.title;
        result.coverUrl = item.updateInfo;
        result.chapterCount = item.order;
        result.readProgress = 1;

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as ints 1 or 0 and are read back with == 1, so any other stored value
        // would read as false.
        dest.writeLong(comicId);
        dest.writeString(title);
        dest.writeString(coverUrl);
        dest.writeInt(chapterCount);
        dest.writeInt(readProgress);
        dest.writeInt(finished ? 1 : 0);
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeInt(rank);
        dest.writeInt(sortOrder);
        dest.writeInt(vip ? 1 : 0);
        dest.writeParcelable(author, 0);
        dest.writeInt(locked ? 1 : 0);
    }

    public static final Creator<ComicInfo> CREATOR = new Creator<ComicInfo>() {
        @Override
        public ComicInfo createFromParcel(Parcel source) {
            ComicInfo detail = new ComicInfo();
            detail.comicId = source.readLong();
            detail.title = source.readString();
            detail.coverUrl = source.readString();
            detail.chapterCount = source.readInt();
            detail.readProgress = source.readInt();
            detail.finished = (source.readInt() == 1);
            detail.subscribed = (source.readInt() == 1);
            detail.rank = source.readInt();
            detail.sortOrder = source.readInt();
            detail.vip = source.readInt() == 1;
            // The class loader of LimitedActivity lets Parcel recreate that type; this read must
            // stay between the vip and locked reads to match the write order.
            detail.author = source.readParcelable(ChapterListResponse.Chapter.LimitedActivity.class.getClassLoader());
            detail.locked = source.readInt() == 1;

            return detail;
        }

        @Override
        public ComicInfo[] newArray(int size) {
            return new ComicInfo[size];
        }
    };
}
