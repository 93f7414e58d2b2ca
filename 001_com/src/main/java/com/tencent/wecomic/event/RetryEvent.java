package com.tencent.wecomic.event;

/**
 * EventBus event asking the new-user page to load again: sectionRetry true for the limited-free
 * section only, false for the whole page.
 */
public class RetryEvent {
    /**
     * Final, so every subscriber of one event sees the same scope.
     */
    public final boolean sectionRetry;

    public RetryEvent(boolean sectionRetry) {
        this.sectionRetry = sectionRetry;
    }
}
