/*
 * Keeps the registered page listeners apart from the TimeCounter, so rebuildManager() can swap in
 * a fresh counter and reattach every page to it.
 */
package com.tencent.wecomic;

import app.config.Logger;

import java.util.ArrayList;

public class UserPrivilegeHelper {

    private ArrayList<TimeCounter.TimerListener> registeredPages = new ArrayList<>();

    private TimeCounter privilegeManager;

    public UserPrivilegeHelper() {
        rebuildManager();
    }

    /**
     * Callers already holding the previous counter from getPrivilegeManager() keep that old
     * instance, which gets no new pages.
     */
    TimeCounter rebuildManager() {
        privilegeManager = new TimeCounter();
        for (TimeCounter.TimerListener page : registeredPages) {
            privilegeManager.addListener(page);
        }
        return privilegeManager;
    }

    TimeCounter getPrivilegeManager() {
        return privilegeManager;
    }

    public void registerPage(TimeCounter.TimerListener page) {
        // contains() uses equals, so a page registered twice is attached only once.
        if (!registeredPages.contains(page)) {
            Logger.info("UserPrivilegeHelper", "registerPage(), page = " + page);
            registeredPages.add(page);
            privilegeManager.addListener(page);
        } else {
            Logger.debug("UserPrivilegeHelper", "registerPage(), page " + page + " has already been registered");
        }
    }
}
