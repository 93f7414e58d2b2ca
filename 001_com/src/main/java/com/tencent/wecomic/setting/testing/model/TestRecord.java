/*
 * Holds the outcome of one named test: an ok flag that starts true and a list of individual check
 * results. DomainItem adds an address and ImageItem adds a URL to the base message and success
 * flag. TestingPageFragment treats any record whose ok is false as a failed run.
 */
package com.tencent.wecomic.setting.testing.model;

import java.util.ArrayList;
import java.util.List;

public class TestRecord {
    public final List<CheckItem> checkItems = new ArrayList<>(3);
    public String name = "";
    public boolean ok = true;

    public TestRecord(String testName) {
        this.name = testName;
    }

    @Override
    public String toString() {
        return "Record{name='" + this.name + ", ok=" + this.ok + '}';
    }

    public static class CheckItem {
        /**
         * success defaults to false, so a check counts as failed until something sets it true.
         */
        public String msg = "";
        public boolean success;

        @Override
        public String toString() {
            return "Item{msg='" + this.msg + ", isSuccess=" + this.success + '}';
        }
    }

    public static class DomainItem extends CheckItem {
        public String ip = "";

        public DomainItem(String ip2) {
            this.ip = ip2;
        }

        @Override
        public String toString() {
            return "DomainItem{msg='" + this.msg + ", isSuccess=" + this.success + ", ip='" + this.ip + '}';
        }
    }

    public static class ImageItem extends CheckItem {
        public String url = "";

        public ImageItem(String imageUrl) {
            this.url = imageUrl;
        }

        @Override
        public String toString() {
            return "ImageItem{msg='" + this.msg + ", isSuccess=" + this.success + ", url='" + this.url + '}';
        }
    }
}
