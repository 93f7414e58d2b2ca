package com.tencent.wecomic.event;

/**
 * EventBus event telling the home page that the reading history shown in its history row changed.
 */
public class HistoryRefreshEvent {
}
