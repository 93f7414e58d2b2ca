package com.tencent.wecomic.event;

/**
 * EventBus event asking the home page to reload its modules from the first page.
 */
public class HomePageRefreshEvent {
}
