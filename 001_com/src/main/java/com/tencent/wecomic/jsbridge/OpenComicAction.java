/*
 * Opens the comic detail page for the comic_id in the JSON parameters and reports success or
 * failure through the callback. When both beacon_page_id and beacon_session_id are non-empty, it
 * first tags the current fragment's page record in SessionMonitor with them.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.fragments.ComicDetailFragment;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.util2.FragmentLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenComicAction extends NavigationHandler.RouteHandler {
    @Override
    public void execute(BaseFragment fragment, WebView view, Uri data, String jsonParams, ResultCallback callback) {
        if (jsonParams != null && jsonParams.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonParams);
                String beaconPageId = json.optString("beacon_page_id");
                String beaconSessionId = json.optString("beacon_session_id");
                // optString yields "" for missing keys, so the tags are written only when both
                // keys carry text.
                if (beaconPageId.length() > 0 && beaconSessionId.length() > 0) {
                    // beacon 数据上报
                    int fragmentId = fragment.getFragmentID();
                    SessionMonitor monitor = SessionMonitor.getInstance();
                    PageEditor editor = monitor.pageEditor2(fragmentId);
                    editor.setPageName(beaconPageId);
                    editor.setEnterOrLeavePageName(beaconPageId);
                    editor.setModeId(beaconSessionId);
                    editor.setContent(true);
                }

                // A missing comic_id throws JSONException, which skips the launch and falls
                // through to onResult(false); the early return after success keeps false from also
                // being reported.
                String id = json.getString("comic_id");

                Bundle args = new Bundle();
                args.putString("id", id);
                FragmentLauncher.startFragmentWithArgs(fragment.getContext(), ComicDetailFragment.class, args);
                if (callback != null) {
                    callback.onResult(true);
                }
                return;
            } catch (JSONException e) {
            }
        }

        if (callback != null) {
            callback.onResult(false);
        }
    }
}
