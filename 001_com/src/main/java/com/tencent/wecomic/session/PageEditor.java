/*
 * Chainable setters that change, in place, the page node found by id, with no commit step. When no
 * node matched, every setter does nothing and still returns this editor.
 */
package com.tencent.wecomic.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.Logger;

public class PageEditor {

    private SessionNode node;

    /**
     * A null node is only logged; the field stays null, so each setter skips its write.
     */
    PageEditor(@Nullable SessionNode node) {
        if (node != null) {
            this.node = node;
        } else {
            Logger.i(SessionMonitor.TAG, "Try to edit a null page node");
        }
    }

    public PageEditor setContent(boolean isContent) {
        if (node != null) {
            node.isContent = isContent;
        }
        return this;
    }

    public PageEditor setModeId(@NonNull String modeId) {
        if (node != null) {
            node.modeId = modeId;
        }
        return this;
    }

    public PageEditor setPageName(@NonNull String pageName) {
        if (node != null) {
            node.pageName = pageName;
        }
        return this;
    }

    public PageEditor setEnterOrLeavePageName(@NonNull String pageName) {
        if (node != null) {
            node.enterOrLeavePageName = pageName;
        }
        return this;
    }
}
