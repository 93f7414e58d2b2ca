/*
 * Builder for one new page node: callers fill it through chainable setters, then commit2 lets the
 * subclass link it into the monitor's list, marks it committed and dumps the session.
 */
package com.tencent.wecomic.session;

import androidx.annotation.NonNull;

import app.config.Logger;

public abstract class SessionEditor {

    protected SessionMonitor monitor;
    protected SessionNode node = new SessionNode();
    private boolean committed;

    SessionEditor(@NonNull SessionMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Package-private so only the monitor sets the id, either from a new counter value or from the
     * current head.
     */
    SessionEditor setSessionId(int sessionId) {
        node.sessionID = sessionId;
        return this;
    }

    public SessionEditor setPageName(@NonNull String pageName) {
        node.pageName = pageName;
        return this;
    }

    public SessionEditor setPageId(int pageId){
        node.pageID = pageId;
        return this;
    }

    public SessionEditor setEnterOrLeavePageName(@NonNull String pageName) {
        node.enterOrLeavePageName = pageName;
        return this;
    }

    abstract protected void doCommit();
    public final void commit2() {
        doCommit();
        committed = true;
        monitor.dumpSession();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs when the editor is garbage collected; committed is set even when doCommit returned
        // early, so only editors whose commit2 was never called are logged.
        if (!committed) {
            Logger.i(SessionMonitor.TAG,
                    "ISessionEditor was created, but it's commit() method was never called. " +
                            "Page is " +
                            node.pageName);
        }
    }
}
