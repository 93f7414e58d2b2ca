/*
 * Value holder for one ad entry that keeps a priority, tag, URL and title. It follows the Kotlin
 * default-argument pattern: the mask constructor swaps in defaults for the bits that are set, then
 * delegates to the full constructor. The system and uuid arguments are accepted but never stored,
 * so only the four getters expose data.
 */
package com.tencent.wecomic.ad;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AdItem {
    private int priority;
    private String tag;
    private String title;
    private String url;

    static {
        new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public AdItem(String system, String uuid, int priority, String tag, String url, String title) {
        this.priority = priority;
        this.tag = tag;
        this.url = url;
        this.title = title;
    }

    /**
     * Bit 2 sets uuid to "", bit 4 sets priority to -1, and bits 8, 16 and 32 blank tag, url and
     * title. Example: mask 12 gives priority -1 and tag "", and keeps the passed url and title.
     */
    public AdItem(String system, String uuid, int priority, String tag, String url, String title, int mask, DefaultConstructorMarker marker) {
        this(system, (mask & 2) != 0 ? "" : uuid, (mask & 4) != 0 ? -1 : priority, (mask & 8) != 0 ? "" : tag, (mask & 16) != 0 ? "" : url, (mask & 32) != 0 ? "" : title);
    }

    public final String getTag() {
        return this.tag;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getTitle() {
        return this.title;
    }
}
