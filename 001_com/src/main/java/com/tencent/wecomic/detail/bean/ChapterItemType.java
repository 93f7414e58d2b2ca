package com.tencent.wecomic.detail.bean;

/**
 * Value wrapper for an item type; equal types give equal hashes, so it can serve as a map key.
 */
public final class ChapterItemType {
    private int type;

    public ChapterItemType(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        // Identical references match at once; otherwise only another ChapterItemType with the same
        // type matches.
        if (this != other) {
            if (other instanceof ChapterItemType) {
                ChapterItemType otherType = (ChapterItemType) other;
                if (this.type == otherType.type) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return this.type;
    }

    @Override
    public String toString() {
        return "ChapterItemType(type=" + this.type + ")";
    }
}
