/*
 * Public face of a tracker of the pages visited in the current session; getInstance returns the
 * single implementation, and the package-private methods let editors read and overwrite the head
 * node.
 */
package com.tencent.wecomic.session;

import androidx.annotation.NonNull;

public abstract class SessionMonitor {

    abstract void dumpSession();
    abstract SessionNode getHead();
    abstract void replaceHead(SessionNode newHead);

    static final String TAG = "SessionMonitor";

    public static SessionMonitor getInstance() {
        return SessionMonitorImpl.obtain();
    }

    @NonNull
    public abstract SessionEditor beginNewSession2();

    @NonNull
    public abstract SessionEditor beginInsertToSession2();

    @NonNull
    public abstract PageEditor pageEditor2(int pageID);

    /**
     * The implementation returns the name of the page just before the given one, or an empty
     * string.
     */
    @NonNull
    public abstract String getPrevPageName2(int prevPageId);

    @NonNull
    public abstract String getContentSourceDesc2(int pageID);

    public abstract int getLastPageId();

    public abstract void removePage2(int pageID);

    @NonNull
    public abstract String getPrevEnterOrLeavePageName2(int pageID);
}
