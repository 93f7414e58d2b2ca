/*
 * Ranking category that fastjson fills from JSON and that Android can pass in a Parcel. Only id,
 * name and modId go into the parcel, written and read in that order, so rankList is null on a copy
 * rebuilt from a Parcel.
 */
package com.tencent.wecomic.ranking.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public class Rank implements Parcelable {
    @JSONField(name = "type_id")
    public int id;
    @JSONField(name = "rank_name")
    public String name = "";
    /**
     * Holds nested ranks of the same type.
     */
    @JSONField(name = "rank_list")
    public List<Rank> rankList;
    @JSONField(name = "mod_id")
    public long modId;

    public Rank(int id, String name, long modId) {
        this.id = id;
        this.name = name;
        this.modId = modId;
    }

    public Rank() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.modId);
    }

    /**
     * Must read fields in the same order writeToParcel wrote them. name can come back null even
     * though the field defaults to an empty string.
     */
    protected Rank(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.modId = in.readLong();
    }

    public static final Parcelable.Creator<Rank> CREATOR = new Parcelable.Creator<Rank>() {
        @Override
        public Rank createFromParcel(Parcel source) {
            return new Rank(source);
        }

        @Override
        public Rank[] newArray(int size) {
            return new Rank[size];
        }
    };
}
