package com.tencent.wecomic.event;

/**
 * EventBus event of the new-user page's "more" row: expanded true shows every limited-free comic,
 * false only the first three.
 */
public class ExpandStateChangedEvent {
    /**
     * Final, so every subscriber of one event sees the same state.
     */
    public final boolean expanded;

    public ExpandStateChangedEvent(boolean expanded) {
        this.expanded = expanded;
    }
}
