package com.tencent.wecomic.event;

/**
 * EventBus event asking the home title bar to switch style: blackStyle true for dark text on a
 * light bar, false for light text over the page.
 */
public class RefreshLayoutStyleEvent {
    /**
     * Final, so every subscriber of one event sees the same style.
     */
    public final boolean blackStyle;

    public RefreshLayoutStyleEvent(boolean blackStyle) {
        this.blackStyle = blackStyle;
    }
}
