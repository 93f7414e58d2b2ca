/*
 * Keeps the session as a doubly linked list of SessionNode starting at one head object that is
 * overwritten but never replaced. beginNewSession2 resets the head and returns an editor whose
 * commit copies its node into it, while beginInsertToSession2 returns one that appends after the
 * tail. Lookups walk from the head by page id, and the name lookups return an empty string when
 * nothing matches.
 */
package com.tencent.wecomic.session;

import androidx.annotation.NonNull;

import app.config.Logger;

class SessionMonitorImpl extends SessionMonitor {

    /**
     * Session ids count up from here, so the first new session gets 10001.
     */
    private static int sessionIndex = 10000;
    private static int nextSessionID() {
        return ++sessionIndex;
    }

    private static SessionMonitorImpl instance;
    static SessionMonitorImpl obtain() {
        if (instance == null) {
            instance = new SessionMonitorImpl();
        }
        return instance;
    }

    /**
     * The same object for the monitor's whole life; new sessions overwrite its fields instead of
     * replacing it.
     */
    private SessionNode head = new SessionNode();

    private SessionMonitorImpl() {
    }

    @NonNull
    @Override
    public SessionEditor beginNewSession2() {
        Logger.d(TAG, "beginNewSession()");
        // Resetting the ids to -1 and cutting the list makes inserts fail until this editor is
        // committed; the new session id goes on the editor's node, not on the head.
        SessionNode healthyHead = head;
        healthyHead.sessionID = -1;
        healthyHead.pageID = -1;
        healthyHead.next = null;

        SessionEditor editor = new NewSessionEditor(this);
        editor.setSessionId(nextSessionID());
        return editor;
    }

    @NonNull
    @Override
    public SessionEditor beginInsertToSession2() {
        Logger.d(TAG, "beginInsertToSession()");
        SessionEditor editor = new InsertSessionEditor(this);
        // The appended node takes the head's current session id, which is -1 when no new session
        // has been committed.
        editor.setSessionId(head.sessionID);
        return editor;
    }

    @NonNull
    @Override
    public PageEditor pageEditor2(int pageID) {
        SessionNode head = this.head;
        Logger.d(TAG, "pageEditor() pageID " + pageID);
        // Returns an editor on the first node with this page id, or one wrapping null whose
        // setters do nothing.
        while (head != null) {
            if (head.pageID == pageID) {
                break;
            }
            head = head.next;
        }
        return new PageEditor(head);
    }

    @NonNull
    @Override
    public String getPrevPageName2(int pageID) {
        Logger.d(TAG, "getPrevPageName(), pageID = " + pageID);
        // findNode returns the node before the matched one, so this is the previous page's name; a
        // missing page or a match at the head yields an empty string.
        SessionNode node = findNode(pageID);
        String prevPage = node != null ? node.pageName : null;
        if (prevPage == null) {
            prevPage = "";
        }

        Logger.d(TAG, "getPrevPageName() returns " + prevPage);
        return prevPage;
    }

    @NonNull
    @Override
    public String getPrevEnterOrLeavePageName2(int pageID) {
        Logger.d(TAG, "getPrevEnterOrLeavePageName(), pageID = " + pageID);
        SessionNode node = findNode(pageID);
        String result = node != null ? node.enterOrLeavePageName : null;
        if (result == null) {
            result = "";
        }

        Logger.d(TAG, "getPrevEnterOrLeavePageName() returns " + result);
        return result;
    }

    @NonNull
    @Override
    public String getContentSourceDesc2(int pageID) {
        Logger.d(TAG, "getContentSourceDesc(), pageID = " + pageID);
        String result = findContentSourceDesc(pageID);
        if (result == null) {
            result = "";
        }

        Logger.d(TAG, "getContentSourceDesc() returns " + result);
        return result;
    }

    @Override
    public int getLastPageId() {
        // The head is never null, so last is always set; with only the head in the list its page
        // id is returned, which is -1 right after a reset.
        SessionNode node = head;
        SessionNode last = node;
        while (node != null) {
            last = node;
            node = node.next;
        }
        return last.pageID;
    }

    @Override
    public void removePage2(int pageID) {
        boolean result = removeNode(pageID);
        if (result) {
            Logger.d(TAG, "removePage() succeeded for " + pageID);
            dumpSession();
        } else {
            Logger.i(TAG, "removePage() failed for " + pageID);
        }
    }

    /*
     *  Remove the specified page.
     *  After removing, the specified page's previous page's next node is set as it's next page.
     *  Doesn't try to remove page with FLAG_DONT_REMOVE.
     *
     *  @return true if succeeded.
     */
    private boolean removeNode(int pageID) {
        SessionNode head = this.head;
        while (head != null) {
            if (head.pageID == pageID) {
                break;
            }
            head = head.next;
        }

        if (head == null) {
            return false;
        }

        // Pages with FLAG_DONT_REMOVE set are kept and reported as a failure.
        if ((head.flags & SessionNode.FLAG_DONT_REMOVE) != 0) {
            return false;
        }

        SessionNode prev = head.prev;
        SessionNode next = head.next;
        // The head has no prev, so a match at the head falls through to false and stays in the
        // list.
        if (prev != null && next != null) {
            prev.next = next;
            next.prev = prev;
            return true;
        } else if (prev != null) {
            // If this node is the tail of page linked list,
            // just set it's previous' next poin to null.
            prev.next = null;
            return true;
        }
        return false;
    }

    /**
     * Walks up to and including the matching page, remembering the last node marked as content;
     * for A(content, modeId x), B, C(content, modeId y), a lookup of B returns x. If the page
     * isn't found, the last content node in the whole list is used.
     */
    private String findContentSourceDesc(int pageID) {
        SessionNode node = head;
        SessionNode contentNode = null;
        while (node != null) {
            if (node.isContent) {
                contentNode = node;
            }
            if (node.pageID == pageID) {
                break;
            }
            node = node.next;
        }

        return contentNode != null ? contentNode.modeId : null;
    }

    private SessionNode findNode(int pageID) {
        SessionNode head = this.head;
        while (head != null) {
            if (head.pageID == pageID) {
                break;
            }
            head = head.next;
        }
        return head != null ? head.prev : null;
    }

    @Override
    public void dumpSession() {
        // The dump is built only when debug logging is on.
        if (!Logger.isDebug) {
            return;
        }

        SessionNode node = head;
        Logger.d(TAG, "Dump session {" + node.sessionID + "}:");

        int i = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("----------\n");
        while (node != null) {
            sb.append(i);
            sb.append("=").append(node.toString());
            if (node.next != null) {
                sb.append("\n");
            }
            node = node.next;
            ++i;
        }
        sb.append("\n----------");
        Logger.d(TAG, sb.toString());
    }

    @Override
    SessionNode getHead() {
        return head;
    }

    @Override
    void replaceHead(SessionNode newHead) {
        // Copies fields instead of swapping the object, so anyone holding the head from getHead
        // keeps a valid reference; prev and flags are left as they were, and next is cut, dropping
        // the old pages.
        head.sessionID = newHead.sessionID;
        head.pageID = newHead.pageID;
        head.pageName = newHead.pageName;
        head.enterOrLeavePageName = newHead.enterOrLeavePageName;
        head.modeId = newHead.modeId;
        head.subModeId = newHead.subModeId;
        head.isContent = newHead.isContent;
        head.next = null;
    }
}
