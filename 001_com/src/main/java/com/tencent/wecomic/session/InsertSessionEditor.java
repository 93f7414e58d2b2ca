/*
 * Appends the editor's node after the last node of the current session's page list.
 */
package com.tencent.wecomic.session;

import androidx.annotation.NonNull;

import app.config.Logger;

class InsertSessionEditor extends SessionEditor {

    InsertSessionEditor(@NonNull SessionMonitor monitor) {
        super(monitor);
    }

    @Override
    protected void doCommit() {
        SessionNode head = monitor.getHead();
        int sessionID = head.sessionID;
        // A head sessionID of -1 means no session has been committed since beginNewSession2 reset
        // the head, so nothing is appended.
        if (sessionID == -1) {
            Logger.e(SessionMonitor.TAG, "SessionEditor.commit() error, invalid session");
            return;
        }

        SessionNode tail = head;
        SessionNode next = head.next;
        while (next != null) {
            tail = next;
            next = tail.next;
        }

        tail.next = node;
        node.prev = tail;
    }
}
