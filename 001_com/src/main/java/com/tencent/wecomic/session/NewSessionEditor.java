/*
 * Starts a new session by copying the editor's node into the shared head, dropping all later
 * pages.
 */
package com.tencent.wecomic.session;

import androidx.annotation.NonNull;

class NewSessionEditor extends SessionEditor {

    NewSessionEditor(@NonNull SessionMonitor monitor) {
        super(monitor);
    }

    @Override
    protected void doCommit() {
        monitor.replaceHead(node);
    }
}
