/*
 * One page in the session list, linked both ways; ids default to -1 and strings to empty, and
 * toString, used by the session dump, leaves out the links and flags.
 */
package com.tencent.wecomic.session;

class SessionNode {

    /**
     * Bit in flags that keeps removePage2 from unlinking the node.
     */
    static final int FLAG_DONT_REMOVE = 1;

    SessionNode prev;
    SessionNode next;
    int sessionID = -1;
    int pageID = -1;
    String pageName = "";
    String enterOrLeavePageName = "";
    String modeId = "";
    String subModeId = "";
    boolean isContent;
    int flags;

    @Override
    public String toString() {
        return "{" +
                "sessionID=" + sessionID +
                ", pageID=" + pageID +
                ", pageName=" + pageName +
                ", mEnterOrLeavePageName=" + enterOrLeavePageName +
                ", modeID=" + modeId +
                ", subModeID=" + subModeId +
                ", isContent=" + isContent +
                '}';
    }
}
