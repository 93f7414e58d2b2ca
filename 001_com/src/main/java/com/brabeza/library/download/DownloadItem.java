/*
 * Holds one multi-file download and passes it between processes as a Parcelable. The urls, paths
 * and lengths arrays have one slot per segment file. ensureFlags2 reads those files on disk to
 * fill downloadedLengths and progressPercents, then derives totalDownloaded through
 * sumDownloadedLength and totalPercent through computePercent. filledFlags records which fields
 * carry data. copy builds a new item with only the requested fields, and writeToParcel and CREATOR
 * write and read only the flagged fields, flag word first, in one fixed order.
 */
package com.brabeza.library.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

@SuppressWarnings("unused")
public class DownloadItem implements Parcelable {

    // bits of filledFlags, telling which fields are filled
    static final int FLAG_DOWNLOAD_ID = 0x1;
    static final int FLAG_URL_ARRAY = 0x2;
    static final int FLAG_PATH_ARRAY = 0x4;
    static final int FLAG_LENGTH_ARRAY = 0x8;
    static final int FLAG_DOWNLOAD_STATUS = 0x10;
    static final int FLAG_EXTRA1 = 0x20;
    static final int FLAG_EXTRA2 = 0x40;
    static final int FLAG_EXTRA3 = 0x80;
    static final int FLAG_EXTRA4 = 0x100;
    static final int FLAG_UPDATED_TIME = 0x200;
    /**
     * FLAG_DOWNLOAD_LENGTHS through FLAG_TOTAL_PERCENT mark the fields that ensureFlags2 computes
     * from the files on disk.
     */
    static final int FLAG_DOWNLOAD_LENGTHS = 0x400;
    static final int FLAG_PROGRESS_PERCENTS = 0x800;
    static final int FLAG_TOTAL_DOWNLOADED = 0x1000;
    static final int FLAG_TOTAL_PERCENT = 0x2000;
    static final int FLAG_EXTRA5 = 0x4000;

    /**
     * copy and CREATOR both build their items through this constructor.
     */
    DownloadItem() {
    }

    public long downloadId;
    public String[] urls;       // length >= 1

    public String[] paths;      // length >= 1
    public long[] lengths;      // length >= 1, non-positive stands for unknown
    public int status;

    public long extra1;
    public long extra2;
    public String extra3;
    public String extra4;
    public int extra5;

    public long updatedTime;
    public long[] downloadedLengths;    // length >= 1
    public int[] progressPercents;      // length >= 1, -2 stands for no download file, -1 stands for length unknown
    public long totalDownloaded;
    public int totalPercent;
    /**
     * Starts at -1, which sets every bit, so a fresh item counts as fully filled until this value
     * is replaced. In that state ensureFlags2 skips recomputation and writeToParcel writes every
     * field.
     */
    public int filledFlags = -1;

    /**
     * Adds up downloadedLengths, so that array must already be set, for example by ensureFlags2;
     * e.g. 300 + 700 gives 1000.
     */
    long sumDownloadedLength() {
        int size = downloadedLengths.length;
        long sum = 0;
        for (int i = 0; i < size; i++) {
            sum += downloadedLengths[i];
        }

        return sum;
    }

    /**
     * Counts the leading segments at 100, takes the percent of the first segment that is not at
     * 100, and treats the segments after it as not started, with each segment worth 1/size of the
     * whole. E.g. [100, 100, 50, 0] with four urls: count 2, percent 50, 2*100/4 + 50/4 = 50 +
     * 12.5, rounded to 63. If the first unfinished value is -1 or -2, it adds nothing; all
     * segments at 100 give 100.
     */
    int computePercent() {
        //
        // the ratio of the downloaded files is Xi/M(file number), so we can get the
        // total percent from the last download segment file with the ratio
        //
        int size = urls.length;
        int count = 0;
        int percent = 0;
        for (int i = 0; i < size; i++) {
            int downloadSegmentPercent = progressPercents[i];
            if (downloadSegmentPercent != 100) {
                percent = downloadSegmentPercent;
                break;
            }
            count++;
        }

        // The float division keeps fractions before rounding, e.g. three of seven finished gives
        // 42.857 rather than 42 before the partial share is added.
        return Math.round(count * 100 / (float)size + (percent > 0 ? 1.0f / size * percent : 0.0f));
    }

    /**
     * Fills the disk-derived fields when the caller asks for any of them that filledFlags does not
     * mark yet. It needs non-empty urls, and paths and lengths at least as long, because all three
     * are indexed up to urls.length.
     */
    void ensureFlags2(int flags) {
        if (urls == null) {
            throw new IllegalStateException("Can not call ensureFlags() from an invalid download item" +
                    "(null urls, already a copied one?)");
        }

        int size = urls.length;
        if (size == 0) {
            throw new IllegalStateException("Can not call ensureFlags() from an invalid download item" +
                    "(empty urls, already a copied one?)");
        }

        // One requested bit that is missing is enough to recompute all four fields together, which
        // keeps the arrays and both totals consistent with each other.
        if (((flags & FLAG_DOWNLOAD_LENGTHS) != 0 && (filledFlags & FLAG_DOWNLOAD_LENGTHS) == 0) ||
                ((flags & FLAG_PROGRESS_PERCENTS) != 0 && (filledFlags & FLAG_PROGRESS_PERCENTS) == 0) ||
                ((flags & FLAG_TOTAL_DOWNLOADED) != 0 && (filledFlags & FLAG_TOTAL_DOWNLOADED) == 0) ||
                ((flags & FLAG_TOTAL_PERCENT) != 0 && (filledFlags & FLAG_TOTAL_PERCENT) == 0)) {
            long[] tmpDownloadLengths = new long[size];
            int[] tmpDownloadPercents = new int[size];

            for (int i = 0; i < size; i++) {
                // A missing path, or a directory at that path, falls to the no-file branch below.
                File localFile = new File(paths[i]);
                boolean isFile = localFile.exists() && localFile.isFile();
                if (isFile) {
                    tmpDownloadLengths[i] = localFile.length();
                    // Integer division truncates: expected 1000 with 250 on disk gives 25, and 999
                    // gives 99. The value 100 comes only from an exact length match.
                    if (lengths[i] > 0) {
                        if (lengths[i] > tmpDownloadLengths[i]) {
                            tmpDownloadPercents[i] = (int) ((tmpDownloadLengths[i] * 100) / lengths[i]);
                        }
                        else if (lengths[i] == tmpDownloadLengths[i]) {
                            tmpDownloadPercents[i] = 100;
                        }
                        else {
                            // A file larger than its expected length reports 0, not more than 100.
                            tmpDownloadPercents[i] = 0;
                        }
                    }
                    else {
                        // An unknown expected length (zero or negative) marks the segment -1,
                        // while its size on disk is still recorded.
                        tmpDownloadPercents[i] = -1;
                    }
                } else {
                    tmpDownloadLengths[i] = 0;
                    // With no file the segment counts as 0 bytes and gets -2; if it is the first
                    // unfinished segment, computePercent adds nothing for it.
                    tmpDownloadPercents[i] = -2;
                }
            }

            downloadedLengths = tmpDownloadLengths;
            progressPercents = tmpDownloadPercents;
            // The totals are computed only after both fields are assigned, because
            // sumDownloadedLength and computePercent read the fields and not the local arrays.
            totalDownloaded = sumDownloadedLength();
            totalPercent = computePercent();

            // Marking all four fields as filled lets later calls that ask for them skip the disk
            // reads.
            filledFlags |= FLAG_DOWNLOAD_LENGTHS |
                    FLAG_PROGRESS_PERCENTS |
                    FLAG_TOTAL_DOWNLOADED |
                    FLAG_TOTAL_PERCENT;
        }
    }

    /**
     * Returns a new item with only the fields named in flags. Its arrays are fresh copies, so
     * writing into them leaves this item unchanged. ensureFlags2 runs first, so any requested
     * derived field exists before it is copied.
     */
    DownloadItem copy(int flags) {
        ensureFlags2(flags);

        if (urls == null) {
            throw new IllegalStateException("Can not make copy from an invalid download item" +
                    "(null urls, already a copied one?)");
        }

        int size = urls.length;
        if (size == 0) {
            throw new IllegalStateException("Can not make copy from an invalid download item" +
                    "(empty urls, already a copied one?)");
        }

        DownloadItem copiedItem = new DownloadItem();
        // The copy's flags equal the request. A copy made without FLAG_URL_ARRAY therefore has
        // null urls, and calling ensureFlags2 or copy on it throws IllegalStateException.
        copiedItem.filledFlags = flags;

        if ((flags & FLAG_DOWNLOAD_ID) != 0) {
            copiedItem.downloadId = downloadId;
        }
        if ((flags & FLAG_URL_ARRAY) != 0) {
            // Every array copy uses urls.length, so paths, lengths, progressPercents and
            // downloadedLengths must be at least that long.
            copiedItem.urls = new String[size];
            System.arraycopy(urls, 0, copiedItem.urls, 0, size);
        }
        if ((flags & FLAG_PATH_ARRAY) != 0) {
            copiedItem.paths = new String[size];
            System.arraycopy(paths, 0, copiedItem.paths, 0, size);
        }
        if ((flags & FLAG_LENGTH_ARRAY) != 0) {
            copiedItem.lengths = new long[size];
            System.arraycopy(lengths, 0, copiedItem.lengths, 0, size);
        }
        if ((flags & FLAG_DOWNLOAD_STATUS) != 0) {
            copiedItem.status = status;
        }
        if ((flags & FLAG_EXTRA1) != 0) {
            copiedItem.extra1 = extra1;
        }
        if ((flags & FLAG_EXTRA2) != 0) {
            copiedItem.extra2 = extra2;
        }
        if ((flags & FLAG_EXTRA3) != 0) {
            copiedItem.extra3 = extra3;
        }
        if ((flags & FLAG_EXTRA4) != 0) {
            copiedItem.extra4 = extra4;
        }
        if ((flags & FLAG_UPDATED_TIME) != 0) {
            copiedItem.updatedTime = updatedTime;
        }

        if ((flags & FLAG_PROGRESS_PERCENTS) != 0) {
            copiedItem.progressPercents = new int[size];
            System.arraycopy(progressPercents, 0, copiedItem.progressPercents, 0, size);
        }
        if ((flags & FLAG_DOWNLOAD_LENGTHS) != 0) {
            copiedItem.downloadedLengths = new long[size];
            System.arraycopy(downloadedLengths, 0, copiedItem.downloadedLengths, 0, size);
        }
        if ((flags & FLAG_TOTAL_DOWNLOADED) != 0) {
            copiedItem.totalDownloaded = totalDownloaded;
        }
        if ((flags & FLAG_TOTAL_PERCENT) != 0) {
            copiedItem.totalPercent = totalPercent;
        }
        if ((flags & FLAG_EXTRA5) != 0) {
            copiedItem.extra5 = extra5;
        }

        return copiedItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "[id=" + downloadId + ", pFilledFlags=" + Integer.toHexString(filledFlags) + "]";
    }

    /**
     * Writes the flag word, then each flagged field in a fixed order that createFromParcel reads
     * back in the same order. Changing the order or adding a field on one side only misaligns
     * every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(filledFlags);
        if ((filledFlags & FLAG_DOWNLOAD_ID) != 0) {
            dest.writeLong(downloadId);
        }
        if ((filledFlags & FLAG_URL_ARRAY) != 0) {
            dest.writeStringArray(urls);
        }
        if ((filledFlags & FLAG_PATH_ARRAY) != 0) {
            dest.writeStringArray(paths);
        }
        if ((filledFlags & FLAG_LENGTH_ARRAY) != 0) {
            dest.writeLongArray(lengths);
        }
        if ((filledFlags & FLAG_DOWNLOAD_STATUS) != 0) {
            dest.writeInt(status);
        }
        if ((filledFlags & FLAG_EXTRA1) != 0) {
            dest.writeLong(extra1);
        }
        if ((filledFlags & FLAG_EXTRA2) != 0) {
            dest.writeLong(extra2);
        }
        if ((filledFlags & FLAG_EXTRA3) != 0) {
            dest.writeString(extra3);
        }
        if ((filledFlags & FLAG_EXTRA4) != 0) {
            dest.writeString(extra4);
        }
        if ((filledFlags & FLAG_UPDATED_TIME) != 0) {
            dest.writeLong(updatedTime);
        }
        if ((filledFlags & FLAG_DOWNLOAD_LENGTHS) != 0) {
            dest.writeLongArray(downloadedLengths);
        }
        if ((filledFlags & FLAG_PROGRESS_PERCENTS) != 0) {
            dest.writeIntArray(progressPercents);
        }
        if ((filledFlags & FLAG_TOTAL_DOWNLOADED) != 0) {
            dest.writeLong(totalDownloaded);
        }
        if ((filledFlags & FLAG_TOTAL_PERCENT) != 0) {
            dest.writeInt(totalPercent);
        }
        if ((filledFlags & FLAG_EXTRA5) != 0) {
            dest.writeInt(extra5);
        }
    }

    /**
     * Reads the flag word, then only the flagged fields in writeToParcel's order. Fields that are
     * not flagged keep their Java defaults of 0 or null.
     */
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        public DownloadItem createFromParcel(Parcel in) {
            int filledFlags = in.readInt();
            DownloadItem item = new DownloadItem();

            item.filledFlags = filledFlags;

            if ((filledFlags & FLAG_DOWNLOAD_ID) != 0) {
                item.downloadId = in.readLong();
            }
            if ((filledFlags & FLAG_URL_ARRAY) != 0) {
                item.urls = in.createStringArray();
            }
            if ((filledFlags & FLAG_PATH_ARRAY) != 0) {
                item.paths = in.createStringArray();
            }
            if ((filledFlags & FLAG_LENGTH_ARRAY) != 0) {
                item.lengths = in.createLongArray();
            }
            if ((filledFlags & FLAG_DOWNLOAD_STATUS) != 0) {
                item.status = in.readInt();
            }
            if ((filledFlags & FLAG_EXTRA1) != 0) {
                item.extra1 = in.readLong();
            }
            if ((filledFlags & FLAG_EXTRA2) != 0) {
                item.extra2 = in.readLong();
            }
            if ((filledFlags & FLAG_EXTRA3) != 0) {
                item.extra3 = in.readString();
            }
            if ((filledFlags & FLAG_EXTRA4) != 0) {
                item.extra4 = in.readString();
            }
            if ((filledFlags & FLAG_UPDATED_TIME) != 0) {
                item.updatedTime = in.readLong();
            }
            if ((filledFlags & FLAG_DOWNLOAD_LENGTHS) != 0) {
                item.downloadedLengths = in.createLongArray();
            }
            if ((filledFlags & FLAG_PROGRESS_PERCENTS) != 0) {
                item.progressPercents = in.createIntArray();
            }
            if ((filledFlags & FLAG_TOTAL_DOWNLOADED) != 0) {
                item.totalDownloaded = in.readLong();
            }
            if ((filledFlags & FLAG_TOTAL_PERCENT) != 0) {
                item.totalPercent = in.readInt();
            }
            if ((filledFlags & FLAG_EXTRA5) != 0) {
                item.extra5 = in.readInt();
            }

            return item;
        }

        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
