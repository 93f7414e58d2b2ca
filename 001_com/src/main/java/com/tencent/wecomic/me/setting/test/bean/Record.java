/*
 * Data holders for a settings test screen. A Record names one test run and collects its checks as
 * Item entries, and DomainItem and ImageItem add the IP or URL each check used. All fields are
 * public and mutable.
 */
package com.tencent.wecomic.me.setting.test.bean;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Record {
    /**
     * Starts with room for three items. The list reference is final, but its contents can change.
     */
    public final List<Item> checkItems = new ArrayList<>(3);
    public String name = "";
    /**
     * Defaults to true, so a record with no checks reads as passed.
     */
    public boolean ok = true;

    public Record(String name) {
        this.name = name;
    }

    /**
     * Base check result. isSuccess defaults to false and msg to an empty string.
     */
    @Keep
    public static class Item {
        public boolean isSuccess;
        public String msg = "";

        @Override
        public String toString() {
            return "Item{" +
                    "msg='" + msg +
                    ", isSuccess=" + isSuccess +
                    '}';
        }
    }

    @Keep
    public static class DomainItem extends Item {
        public String ip = "";

        public DomainItem(String ip) {
            this.ip = ip;
        }

        @Override
        public String toString() {
            return "DomainItem{" +
                    "msg='" + msg +
                    ", isSuccess=" + isSuccess +
                    ", ip='" + ip +
                    '}';
        }
    }

    @Keep
    public static class ImageItem extends Item {
        public String url = "";

        public ImageItem(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "ImageItem{" +
                    "msg='" + msg +
                    ", isSuccess=" + isSuccess +
                    ", url='" + url +
                    '}';
        }
    }

    /**
     * Reports only name and ok, not the check items.
     */
    @Override
    public String toString() {
        return "Record{" +
                "name='" + name +
                ", ok=" + ok +
                '}';
    }
}
