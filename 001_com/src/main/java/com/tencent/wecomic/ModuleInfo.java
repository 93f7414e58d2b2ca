package com.tencent.wecomic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A home module whose "see all" list a ModuleFragment shows: its id, title, the path of its list
 * (a format taking the id and the page number, or a prefix the page number is appended to), and
 * the page name and mod id its reports carry.
 */
public class ModuleInfo implements Parcelable {
    public final int id;
    public final String title;
    public final String apiPath;
    public final String pageName;
    public final String modId;

    public ModuleInfo(String id, String title, String apiPath, String pageName, String modId) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric id.
        this(Integer.parseInt(id), title, apiPath, pageName, modId);
    }

    private ModuleInfo(int id, String title, String apiPath, String pageName, String modId) {
        this.id = id;
        this.title = title;
        this.apiPath = apiPath;
        this.pageName = pageName;
        this.modId = modId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(apiPath);
        dest.writeString(pageName);
        dest.writeString(modId);
    }

    public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel in) {
            // Reads in writeToParcel's order and uses the int constructor, so the id is not parsed
            // again.
            return new ModuleInfo(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };
}
