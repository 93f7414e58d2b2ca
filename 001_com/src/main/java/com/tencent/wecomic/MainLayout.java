/*
 * Tracks the status bar height from window insets and reports each change to one registered
 * listener. Below API 20, fitSystemWindows reads the top inset into one field. From API 20,
 * onApplyWindowInsets reads it into a second field, and getStatusBarHeight returns whichever field
 * matches the running API level. Both paths notify only when a positive height differs from the
 * stored one. Setting a listener replays any height already known, so it gets a callback whether
 * it is registered before or after the insets arrive.
 */
package com.tencent.wecomic;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.config.Logger;

public class MainLayout extends FrameLayout {

    /**
     * Stays -1 until a positive top inset arrives through fitSystemWindows, which only writes it
     * below API 20.
     */
    private int fitStatusBarHeight = -1;
    /**
     * Written only by onApplyWindowInsets and stays -1 until a positive top inset is seen.
     */
    private int insetStatusBarHeight = -1;
    private StatusBarListener statusBarListener;

    public MainLayout(Context context) {
        super(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Below API 20 the status bar height is taken from the top inset passed here.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (Logger.enabled) {
            Logger.log("MainLayout", "fitSystemWindows(), insets left=" + insets.left + ", top=" + insets.top
                    + ", right=" + insets.right + ", bottom=" + insets.bottom);
        }
        if (Build.VERSION.SDK_INT < 20) {
            final int statusHeight = insets.top;
            // A zero top inset is ignored so a known height is never reset, and a repeated value
            // does not notify again; for example, tops of 72, 72 and 0 give a single callback with
            // 72.
            if (statusHeight > 0 && statusHeight != fitStatusBarHeight) {
                fitStatusBarHeight = statusHeight;
                if (statusBarListener != null) {
                    statusBarListener.onStatusBarHeightChanged(statusHeight);
                }
            }
        }
        // Returning true tells the framework these insets were applied here and should not be
        // passed further down the hierarchy.
        return true;
    }

    /**
     * Gets the current height of the status bar, or -1 if it is not known yet.
     */
    public int getStatusBarHeight() {
        if (Build.VERSION.SDK_INT >= 20) return insetStatusBarHeight;
        return fitStatusBarHeight;
    }

    @Override
    @TargetApi(20)
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Logger.enabled) {
            Logger.log("MainLayout", "onApplyWindowInsets(), top inset height is " + insets.getSystemWindowInsetTop());
        }
        final int statusHeight = insets.getSystemWindowInsetTop();
        if (statusHeight > 0 && statusHeight != insetStatusBarHeight) {
            insetStatusBarHeight = statusHeight;
            if (statusBarListener != null) {
                statusBarListener.onStatusBarHeightChanged(statusHeight);
            }
        }
        // The insets are returned as received, not consumed.
        return insets;
    }

    public void setStatusBarListener(StatusBarListener statusBarListener) {
        this.statusBarListener = statusBarListener;
        if (statusBarListener != null) {
            // The API 20+ value is replayed first; the older value is used only when no inset
            // height has been recorded.
            if (insetStatusBarHeight > 0) {
                Logger.log("MainLayout", "setStatusBarListener(), status bar height1 is " + insetStatusBarHeight);
                statusBarListener.onStatusBarHeightChanged(insetStatusBarHeight);
            }
            else if (fitStatusBarHeight > 0){
                Logger.log("MainLayout", "setStatusBarListener(), status bar height2 is " + fitStatusBarHeight);
                statusBarListener.onStatusBarHeightChanged(fitStatusBarHeight);
            }
        }
    }

    public interface StatusBarListener {
        void onStatusBarHeightChanged(int height);
    }

}
